package it.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the device configuration tree: device code, label, current value (hex text) and
 * children.
 */
public class Parameter {

	private String code;
	private String context;
	private String actualValue;
	private List childParameters = new ArrayList();

	public void setActualValue(String actualValue) {
		this.actualValue = actualValue;
	}

	public String getCode() {
		return code;
	}

	public String getContext() {
		return context;
	}

	public boolean hasChilds() {
		return !childParameters.isEmpty();
	}

	public List getChildParameters() {
		return childParameters;
	}
}
