package it.smart.hhr.ule;

import java.util.List;

/**
 * Decoding of the ULE ("$u") reply and its list of commands.
 */
public class UleParameter {

	public static String cmdToString(String uleCmd) {
		throw new UnsupportedOperationException("TODO");
	}

	public static List getUleCmdList(String ule) {
		throw new UnsupportedOperationException("TODO");
	}
}
