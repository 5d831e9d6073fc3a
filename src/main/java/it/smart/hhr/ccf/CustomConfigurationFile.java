package it.smart.hhr.ccf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Custom configuration: the interface-type codes and the comparison of a configuration with its
 * default.
 */
public class CustomConfigurationFile {

	/** The interface-type codes, as sent after "$HA" and "$M". */
	public static String[] listIfType = { "00", "01", "02", "03", "04", "05" };

	/**
	 * The parameters of confA that differ from confB, each ready to follow "$C". Both are "$a"
	 * replies ("$>" then the parameters, comma separated); a reply without "$>" has none.
	 */
	public static List compareConf(String confA, String confB) {
		List params = new ArrayList(Arrays.asList(parameters(confA)));
		params.removeAll(Arrays.asList(parameters(confB)));
		return params;
	}

	private static String[] parameters(String conf) {
		if (conf == null || !conf.startsWith("$>"))
			return new String[0];
		return StringUtils.split(conf.substring(2), ",");
	}
}
