package it.smart.hhr.upfirmware;

import it.smart.hhr.upfirmware.hex.HexPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the firmware (boot or application) as a list of hex pages.
 */
public class FirmwarePage {

	private List<HexPage> hPages = new ArrayList<HexPage>();

	public List<HexPage> getHPages() {
		return hPages;
	}
}
