package it.smart.jingle;

/**
 * Parsing of the device's audio (jingle) replies: file list, free space, sound index, delete.
 * Replies are "$>" + data, ended by CR; anything else is a device error.
 * "$JR" gives "$>" + entries "<index hh>,<name>,<size>" separated by ';', "$JF" gives "$>" + the free
 * bytes, "$c<slot>" gives "$>hh".
 */
public class JingleProtocol {

	/** The reply's data after "$>" without the CR, or null when the reply is not an OK reply. */
	static String data(String reply) {
		if (reply == null || !reply.startsWith("$>"))
			return null;
		return reply.substring(2).trim();
	}

	private static String data(byte[] reply) {
		return reply == null ? null : data(new String(reply));
	}

	/** Parses the "$JR" reply into the shared AudioFileStore.get(); null when nothing parses. */
	public AudioFileStore parseFileStore(byte[] reply) {
		AudioFileStore store = AudioFileStore.get();
		store.entries.clear();
		String s = data(reply);
		if (s == null)
			return null;
		for (String e : s.split(";")) {
			String[] f = e.split(",");
			if (f.length < 3)
				continue;
			AudioFileStore entry = new AudioFileStore();
			entry.fileName = f[1];
			entry.fileSize = Long.parseLong(f[2].trim());
			store.entries.put(Integer.parseInt(f[0].trim(), 16), entry);
		}
		return store;
	}

	/** Sets AudioFileStore.get().freeSpace from the reply (0 when it does not parse). */
	public void parseFreeSpace(byte[] reply) {
		String s = data(reply);
		AudioFileStore.get().freeSpace = s == null || s.isEmpty() ? 0 : Long.parseLong(s);
	}

	/** Parses "$>hh\r"; 0 means unassigned, and so does a reply that is not an OK reply. */
	public int parseIndexSound(byte[] reply) {
		String s = data(reply);
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s, 16);
	}

	/** Null on success (a reply starting with "$>"), otherwise a message for the user. */
	public String parseDeleteFile(String reply) {
		return data(reply) != null ? null : "Delete failed: " + error(reply);
	}

	/** The device's error text of a refused reply ("$<" + reason), or "no reply". */
	static String error(String reply) {
		if (reply == null || reply.isEmpty())
			return "no reply";
		return reply.startsWith("$<") ? reply.substring(2) : reply;
	}
}
