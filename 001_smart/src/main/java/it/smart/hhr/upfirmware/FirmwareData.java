package it.smart.hhr.upfirmware;

import java.io.File;
import java.util.List;

/**
 * The content of a firmware file (.dfw): boot and application pages (linear) or hex image (2D),
 * and the upgrade options (PIDs, cradle, timeout, max speed).
 */
public class FirmwareData {

	/** Signature block address (8 hex digits) and data, sent first with the boot. */
	public static String addrBootFirm;
	public static String dataBootFirm;

	public boolean sendApplication;
	public boolean sendBoot;
	public boolean sendSignature;
	public boolean linear;
	public boolean isMuseo;
	public boolean checkPid;
	public boolean byCradle;
	public boolean upgradeFwViaRadio;
	public String pid;
	public String hex;
	public String maxSpeed;
	public String[] validPidCradle;
	public int timeout;

	/** Parses a .dfw file. */
	public FirmwareData(File file) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public int getApplicationNumBlock() {
		throw new UnsupportedOperationException("TODO");
	}

	public int getBootNumBlock() {
		throw new UnsupportedOperationException("TODO");
	}

	/** The default RS232 line for a port, from the file. */
	public String getDefaultConnectionLine(String portName) {
		throw new UnsupportedOperationException("TODO");
	}

	public List getFirmwareBootPageList() {
		throw new UnsupportedOperationException("TODO");
	}

	public List getFirmwareApplicationPageList() {
		throw new UnsupportedOperationException("TODO");
	}
}
