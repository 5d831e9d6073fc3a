package it.smart.hhr.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the device configuration tree: device code (read with "$c", written with "$C"), name,
 * label, current value (hex text) and children. A group has no code, only children.
 */
public class Parameter {

	private String code;
	private String name;
	private String context;
	private String actualValue;
	// the value the device holds, as last read or written
	private String deviceValue;
	private List childParameters = new ArrayList();

	public Parameter(String code, String name, String context, String value) {
		this.code = code;
		this.name = name;
		this.context = context;
		this.actualValue = value;
	}

	public void setActualValue(String actualValue) {
		this.actualValue = actualValue;
	}

	public String getActualValue() {
		return actualValue;
	}

	/** The device holds this value now: sets it as the actual value too. */
	public void setDeviceValue(String value) {
		actualValue = value;
		deviceValue = value;
	}

	/** True when the actual value is not the one the device holds. */
	public boolean isChanged() {
		return actualValue != null && !actualValue.equals(deviceValue);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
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
