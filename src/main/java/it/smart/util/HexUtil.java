package it.smart.util;

/** Hex text of bytes, for PIDs and logs. */
public class HexUtil {

	/** Upper-case hex of every byte, e.g. {0x12,0xAB} gives "12AB". */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	/** Hex of every byte, separated by spaces. */
	public static String byteArrayToHexString(byte[] b) {
		if (b == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X ", x & 0xFF));
		return sb.toString().trim();
	}

	public static String toPrint(byte[] b) {
		return toPrint(b, Integer.MAX_VALUE);
	}

	/** Printable characters as they are, the others as &lt;hh&gt;; at most maxLen bytes. */
	public static String toPrint(byte[] b, int maxLen) {
		if (b == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length && i < maxLen; i++) {
			int c = b[i] & 0xFF;
			if (c >= 0x20 && c < 0x7F)
				sb.append((char) c);
			else
				sb.append(String.format("<%02X>", c));
		}
		if (b.length > maxLen)
			sb.append("...");
		return sb.toString();
	}
}
