package it.smart.jingle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The audio files stored on the device (shared singleton, filled by JingleProtocol) and, as an
 * entry of it, one file with its name and size.
 */
public class AudioFileStore {

	private static AudioFileStore instance;

	Map<Integer, AudioFileStore> entries = new TreeMap<Integer, AudioFileStore>();

	public String fileName;
	public long fileSize;
	public long freeSpace;

	public static synchronized AudioFileStore get() {
		if (instance == null)
			instance = new AudioFileStore();
		return instance;
	}

	/** The entry with the given index, or null. */
	public AudioFileStore get(int index) {
		return entries.get(index);
	}

	public List<Integer> getIndexList() {
		return new ArrayList<Integer>(entries.keySet());
	}
}
