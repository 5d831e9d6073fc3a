package it.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The device configuration tree (returned by DeviceManager.getConf()): parameter lookup by code
 * or by name.
 */
public class Configuration {

	private List<Parameter> parameters;

	public Configuration(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	/** Every parameter that has a code, children included, in file order. */
	public List<Parameter> getParameters() {
		List<Parameter> l = new ArrayList<Parameter>();
		collect(parameters, l);
		return l;
	}

	private static void collect(List ps, List<Parameter> l) {
		for (Iterator it = ps.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			if (p.getCode() != null)
				l.add(p);
			collect(p.getChildParameters(), l);
		}
	}

	/** The parameter with the given device code (e.g. "AUEN"), or null. */
	public Parameter getParameterByCode(String code) {
		for (Parameter p : getParameters())
			if (p.getCode().equals(code))
				return p;
		return null;
	}

	/** The parameter with the given name (e.g. "AJ_SOUND_SETTINGS"), or null. */
	public Parameter getParameterByName(String name) {
		return byName(parameters, name);
	}

	private static Parameter byName(List ps, String name) {
		for (Iterator it = ps.iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			Parameter found = name.equals(p.getName()) ? p : byName(p.getChildParameters(), name);
			if (found != null)
				return found;
		}
		return null;
	}
}
