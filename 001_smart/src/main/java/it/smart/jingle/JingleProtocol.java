package it.smart.jingle;

/**
 * Parsing of the device's audio (jingle) replies: file list, free space, sound index, delete.
 */
public class JingleProtocol {

	/** Parses the "$JR" reply into the shared AudioFileStore.get(); null when nothing parses. */
	public AudioFileStore parseFileStore(byte[] reply) {
		throw new UnsupportedOperationException("TODO");
	}

	/** Sets AudioFileStore.get().freeSpace from the reply. */
	public void parseFreeSpace(byte[] reply) {
		throw new UnsupportedOperationException("TODO");
	}

	/** Parses "$>hh\r"; 0 means unassigned. */
	public int parseIndexSound(byte[] reply) {
		throw new UnsupportedOperationException("TODO");
	}

	/** Null on success (a reply starting with "$>"), otherwise a message for the user. */
	public String parseDeleteFile(String reply) {
		return reply != null && reply.startsWith("$>") ? null : "Delete failed: " + reply;
	}
}
