package it.smart.hhr.configuration;

/**
 * The device configuration tree (returned by DeviceManager.getConf()): parameter lookup by code
 * or by name.
 */
public class Configuration {

	/** The parameter with the given device code (e.g. "AUEN"), or null. */
	public Parameter getParameterByCode(String code) {
		throw new UnsupportedOperationException("TODO");
	}

	/** The parameter with the given name (e.g. "AJ_SOUND_SETTINGS"), or null. */
	public Parameter getParameterByName(String name) {
		throw new UnsupportedOperationException("TODO");
	}
}
