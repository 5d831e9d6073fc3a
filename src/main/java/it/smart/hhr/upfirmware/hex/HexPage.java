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

	/** numPage: 1-based number of the page in its part. */
	public HexPage(int numPage) {
		this.numPage = numPage;
	}

	/** Appends a block; its numBlock is its 1-based index in the page. */
	public void add(HexBlock block) {
		blocks.add(block);
		block.numBlock = blocks.size();
	}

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
