package it.smart.hhr.upfirmware;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.upfirmware.linear.UpgradeLinearCommand;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Top-level firmware upgrade of a device on a port ("COMx" or an ETHERNET line); 0 is success,
 * 1 an unreadable file or a failed upgrade (as UpgradeLinearCommand).
 */
public class Upgrade {

	static Category log = Category.getInstance(Upgrade.class.getName());

	/**
	 * Sends the application and/or the boot (linear sequence of UpgradeLinearCommand, or the 2D one),
	 * then, on an ETHERNET line, the Ethernet module image and/or its backup over XMODEM-1K.
	 */
	public static int upgradeFirmware(String port, String file, boolean withApplication, boolean withBoot,
			boolean sendImageBin, boolean sendBackupImageBin, boolean checkPid, ProgressMonitorInterface monitor) {
		FirmwareData fwData;
		try {
			fwData = new FirmwareData(new File(file));
		} catch (Exception ex) {
			ex.printStackTrace();
			return 1;
		}
		fwData.sendApplication = withApplication;
		fwData.sendBoot = withBoot;
		fwData.checkPid = checkPid;
		boolean ok = true;
		if (withApplication || withBoot) {
			if (fwData.linear)
				ok = UpgradeLinearCommand.upgradeCom(monitor, port, fwData, null);
			else
				ok = UpgradeLinearCommand.upgrade2D(fwData, port, monitor);
		}
		// The Ethernet module takes its images over its Ethernet line only: on a serial port ("ALL")
		// the application and the boot are sent.
		boolean eth = port.startsWith("ETHERNET");
		if (ok && eth && sendImageBin)
			ok = sendImage(port, "$FI0", fwData.ethImage, monitor);
		if (ok && eth && sendBackupImageBin)
			ok = sendImage(port, "$FI1", fwData.ethBackup, monitor);
		return ok ? 0 : 1;
	}

	public static int upgradeFirmware(String port, String file, boolean withApplication, boolean withBoot,
			boolean checkPid, ProgressMonitorInterface monitor) {
		return upgradeFirmware(port, file, withApplication, withBoot, false, false, checkPid, monitor);
	}

	/** cmd makes the Ethernet module receive the image (cmd "$FI0") or the backup ("$FI1"). */
	private static boolean sendImage(String port, String cmd, byte[] image, ProgressMonitorInterface monitor) {
		try {
			if (image == null)
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_NO_ETH_IMAGE_LABEL"));
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_ETH_IMAGE_LABEL"));
			HHRSocket socket = (HHRSocket) Connection.get(port);
			socket.send(cmd);
			HHRXModem1K xmodem = new HHRXModem1K(socket.getInputStream(), socket.getOutputStream());
			xmodem.open();
			xmodem.setProperty("BLOCKSIZE", "1024");
			xmodem.setMonitor(monitor);
			xmodem.getOutputStream().write(image);
			xmodem.getOutputStream().flush();
			xmodem.close();
			return true;
		} catch (Exception x) {
			log.error("Ethernet image " + cmd + " not sent", x);
			return false;
		}
	}
}
