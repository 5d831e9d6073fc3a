package it.smart.hhr.upfirmware.hex;

/**
 * One firmware data block: 1-based index in its page, address (8 hex digits), data (hex) and
 * whether it is the last one.
 */
public class HexBlock {

	public int numBlock;
	public String address;
	public String data;
	public boolean last;
}
