package it.smart.hhr.upfirmware.hex;

import java.util.ArrayList;
import java.util.List;

/**
 * One firmware page: its blocks, read in order through a cursor.
 */
public class HexPage {

	private List<HexBlock> blocks = new ArrayList<HexBlock>();
	private int numPage;
	private int cursor;

	public int getNumBlock() {
		return blocks.size();
	}

	/** Rewinds the block cursor. */
	public void resetHexhBlock() {
		cursor = 0;
	}

	public HexBlock getNextHexBlock() {
		return cursor < blocks.size() ? blocks.get(cursor++) : null;
	}

	public int getNumPage() {
		return numPage;
	}
}
