package it.smart.hhr.upfirmware;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads an audio package (.dfx): its jingles by index, in index order.
 */
public class DFXReader {

	private Map<Integer, JingleDFX> jingles = new TreeMap<Integer, JingleDFX>();

	public DFXReader read(File file) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public Map<Integer, JingleDFX> getJingles() {
		return jingles;
	}
}
