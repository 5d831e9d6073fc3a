package it.smart.hhr.ccf;

import java.util.List;

/**
 * Custom configuration: the interface-type codes and the comparison of a configuration with its
 * default.
 */
public class CustomConfigurationFile {

	/** The interface-type codes, as sent after "$HA" and "$M". */
	public static String[] listIfType = new String[0]; // TODO

	/** The parameters of confA that differ from confB, each ready to follow "$C". */
	public static List compareConf(String confA, String confB) {
		throw new UnsupportedOperationException("TODO");
	}
}
