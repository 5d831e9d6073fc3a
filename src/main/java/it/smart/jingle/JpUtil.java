package it.smart.jingle;

import java.text.NumberFormat;

/**
 * Formatting helpers of the jingle protocol and dialogs.
 */
public class JpUtil {

	/** Two upper-case hex digits, zero-padded. */
	public static String toHexString2(int value) {
		return String.format("%02X", value);
	}

	/** A number formatted for display. */
	public static String formatN(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}
}
