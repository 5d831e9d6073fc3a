package it.smart.hhr.upfirmware;

import it.smart.util.ProgressMonitorInterface;

/**
 * Top-level firmware upgrade of a device on a port ("COMx" or an ETHERNET line); 0 is success.
 */
public class Upgrade {

	public static int upgradeFirmware(String port, String file, boolean withApplication, boolean withBoot,
			boolean sendImageBin, boolean sendBackupImageBin, boolean checkPid, ProgressMonitorInterface monitor) {
		throw new UnsupportedOperationException("TODO");
	}

	public static int upgradeFirmware(String port, String file, boolean withApplication, boolean withBoot,
			boolean checkPid, ProgressMonitorInterface monitor) {
		throw new UnsupportedOperationException("TODO");
	}
}
