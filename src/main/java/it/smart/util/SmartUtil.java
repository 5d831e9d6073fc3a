package it.smart.util;

/** String and hex helpers. */
public class SmartUtil {

	public static String[] splitAndTrim(String s, String sep) {
		String[] parts = s.split(java.util.regex.Pattern.quote(sep), -1);
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	/** Drops a comment, the text from "//" on, from a device reply. */
	public static String removeComment(String reply) {
		if (reply == null)
			return null;
		int i = reply.indexOf("//");
		return i < 0 ? reply : reply.substring(0, i).trim();
	}

	/** Reverses the byte order of a hex string; an odd length is first left-padded with 0. */
	public static String bigEndian(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length() - 2; i >= 0; i -= 2)
			sb.append(hex, i, i + 2);
		return sb.toString();
	}

	public static String bytesToHex(byte[] b) {
		return HexUtil.toHexString(b);
	}

	public static String printBytesToHex(byte[] b) {
		return HexUtil.byteArrayToHexString(b);
	}

	/** Upper-case hex of all the bytes, with no separators. */
	public static String byteArrayToHexString(byte[] b) {
		return HexUtil.toHexString(b);
	}

	/** Bytes of a hex string, either case. */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
