package it.smart.hhr.upfirmware;

/**
 * One jingle of a .dfx package: name on the device, local WAV path, AME (sap) name.
 */
public class JingleDFX {

	public String wavName;
	public String file;
	public String sapName;
}
