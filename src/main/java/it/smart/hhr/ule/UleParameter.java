package it.smart.hhr.ule;

import it.smart.util.HexUtil;
import it.smart.util.SmartUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoding of the ULE ("$u") reply and its list of commands. The device sends the ULE text as hex
 * of its bytes; it is written back with "$U" (clears it) followed by "$U" + hex of each chunk
 * (appended).
 */
public class UleParameter {

	/** Characters of ULE text sent by one "$U" command. */
	private static final int CHUNK = 32;

	/** The ULE text of a "$u" reply (after "$>"): hex of its bytes. */
	public static String cmdToString(String uleCmd) {
		return new String(SmartUtil.hexStringToByteArray(uleCmd.trim()));
	}

	/** The commands that write the ULE text back to the device. */
	public static List getUleCmdList(String ule) {
		List cmds = new ArrayList();
		cmds.add("$U");
		for (int i = 0; i < ule.length(); i += CHUNK)
			cmds.add("$U" + HexUtil.toHexString(ule.substring(i, Math.min(ule.length(), i + CHUNK)).getBytes()));
		return cmds;
	}
}
