/*
 * Chooses and runs a firmware upgrade from a firmware file and a port name. Linear firmware goes
 * over a COM port or USB HID, and other firmware goes over a COM port with XModem-1K blocks.
 * upgradeFirmware loads FirmwareData, routes on the file type and port prefix, and turns the
 * result into a status code; upgradeFirmwareTask runs it on its own thread. Between stages each
 * path checks the progress monitor and returns false once it reports stopped. The HID path waits
 * on a static volatile PID that the HID listener callbacks set and clear.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.serial.HHRXModem1K;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade2D;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

/**
 * Command for upgrade a firmware port can be a com file.dfw, file.hex (version 2D) port must be "USB-HID" firmware
 * must be a DFW
 *
 */
public class UpgradeLinearCommand {
	/**
	 * Each outcome has its own return code, so a bad file is told from a failed upgrade.
	 */
	final static int FIRMWARE_UPGRADE_OK = 0;
	final static int FIRMWARE_DATA_ERROR = 1;
	final static int PORT_ERROR = 2;
	final static int FIRMWARE_UPGRADE_ERROR = 3;

	public UpgradeLinearCommand() {
	}

	/**
	 * Always selects the application and adds the boot part only when withBoot is set; no macro
	 * steps are passed.
	 */
	private static boolean upgradeCom(	final ProgressMonitorInterface monitor, final String port,
										final FirmwareData fwData, boolean withBoot) {
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		return upgradeCom(monitor, port, fwData, null);
	}

	/** The same sequence with the parts already chosen in fwData (Upgrade, the upgrade dialog's macro steps). */
	public static boolean upgradeCom(final ProgressMonitorInterface monitor, final String port, final FirmwareData fwData,
			FwUpgradeMultisteps macro) {
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);
		try {
			// An automatic reset comes first, a manual reset follows when it finds no PID, and a
			// PID still missing aborts the upgrade.
			String pid = upgradeFirmware.resetDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}
			if (pid == null) {
				pid = upgradeFirmware.resetDeviceManually(monitor);
				if (monitor.isStopped()) {
					return false;
				}
			}
			if (pid == null) {
				return false;
			}
			upgradeFirmware.joinDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}
			/* from here updates the bar */
			upgradeFirmware.upgradeLinearDownload(monitor, macro);
			// When end reports that no wait is needed the upgrade counts as done. Otherwise
			// waitEnd must return WRITE_FLASH_OK.
			boolean wait = upgradeFirmware.end();
			if (!wait) {
				return true;
			}
			int result = upgradeFirmware.waitEnd(monitor);
			if (result == UpgradeFirmwareLinear.WRITE_FLASH_OK) {
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			// For any exception except IOException, end is sent twice and its own failures are
			// printed; the result stays false.
			if (upgradeFirmware != null && !(x instanceof IOException)) {
				try {
					upgradeFirmware.end();
					upgradeFirmware.end();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * Shared by all calls and set from the HID callbacks. It is cleared at the start of
	 * upgradeHid, so only a PID found for this call ends the wait.
	 */
	private static volatile String pidHID = null;

	/**
	 * Polls every 250 ms for up to 15 s until a listener callback reports a PID or the monitor
	 * stops, and turns device search off once a PID is found or the wait ends. An interrupt
	 * returns false. It then joins, sends the data and checks the end answer.
	 */
	private static boolean upgradeHid(final ProgressMonitorInterface monitor, final FirmwareData fwData,
									  boolean withBoot) {
		pidHID = null;
		UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {

			public void hidFound(String pid) {
				pidHID = pid;
			}

			public void hidLose() {
				pidHID = null;
			}
		});
		usbHidTask.setSuspendFind(false);
		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < 15000 && pidHID == null && !monitor.isStopped()) {
			try {
				monitor.setCurrent("wait HID");
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		usbHidTask.setSuspendFind(true);
		if (pidHID == null) {
			return false;
		}
		// HID upgrades always go over the cable, never via radio.
		fwData.upgradeFwViaRadio = false;
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		try {
			ufHid.joinDevice(monitor);
			if (monitor.isStopped()) {
				return false;
			}
			ufHid.upgradeLinearDownload(monitor, null);
			boolean wait = ufHid.end(5000, 50);
			if (!wait) {
				return true;
			}
			// Success needs the end answer within the wait and the monitor not stopped.
			return ufHid.waitEnd(monitor, 500, 50) && !monitor.isStopped();
		} catch (Exception x) {
			x.printStackTrace();
			try {
				ufHid.end(5000, 50);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		} finally {
			// Runs on every return and exception, so device search is always off when this method
			// ends.
			usbHidTask.setSuspendFind(true);
		}
	}

	/**
	 * Always throws, so each call inside upgrade2D's try ends in its catch with false.
	 */
	private static void stopUpgrade(final String message) throws Exception {
		throw new SmartException(message);
	}

	/**
	 * Rejects USB-COM ports, reads and optionally checks the PID, resets into the device menu,
	 * starts the upgrade and sends the data with XModem-1K. The finally block always starts the
	 * application once the upgrader exists, failure included.
	 */
	public static boolean upgrade2D(FirmwareData fwData, final String port, final ProgressMonitorInterface monitor) {
		final String defConnectionLine = fwData.getDefaultConnectionLine(port);
		Connection connection = null;
		Upgrade2D upgrader = null;

		try {
			connection = Connection.get(defConnectionLine);
			connection.suspendLog(true);
			ConnectionLine.readParamList();
			upgrader = new Upgrade2D(connection, monitor);
			boolean isUsb = upgrader.isUsbCom();
			String text;
			if (isUsb) {
				text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), new Object[]{
					port
				});
				stopUpgrade(text);
			}
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
			// rileggi pid
			String pid = upgrader.searchPid();
			if (pid == null) {
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}
			if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - "
							+ LRes.getString("PID_LABEL") + " " + pid);
			}
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
			boolean menuFound = upgrader.resetDevice();
			if (!menuFound) {
				if (fwData.isMuseo) {
					((JmProgressMonitor)monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
					((JmProgressMonitor)monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
				} else {
					monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}
				long timeS = System.currentTimeMillis();
				// Retries the manual reset every 50 ms for up to 50 s while the monitor is
				// running.
				while (System.currentTimeMillis() - timeS < 50000 && !menuFound && !monitor.isStopped()) {
					menuFound = upgrader.resetDeviceManually();
					Thread.sleep(50);
				}
			}
			if (!menuFound) {
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
			// avvia aggiornamento
			upgrader.startUpgrade();
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			// Keeps only hex digits, so "3A 0F\r\n" becomes "3A0F", which makes two bytes.
			fwData.hex = fwData.hex.replaceAll("[^0-9A-Fa-f]", "");
			byte[] dataToSend = new byte[fwData.hex.length() / 2];
			for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
				String b = fwData.hex.substring(ii, ii + 2);
				dataToSend[ii / 2] = (byte)Integer.parseInt(b, 16);
			}
			// The blocks sent, rounded up: 2500 bytes go in 3 blocks.
			final double totBlocks = Math.ceil(dataToSend.length / 1024.);
			// The connection is used as HHRSerial; a ClassCastException lands in the catch and
			// returns false.
			HHRSerial serial = (HHRSerial)connection;
			serial.getInputStream();
			serial.getOutputStream();
			HHRXModem1K xmodem = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());
			xmodem.open();
			xmodem.setProperty("BLOCKSIZE", "1024");
			xmodem.setMonitor(new ProgressMonitorInterface() {

				public void setCurrent(String status, int current) {
					// Percentage of blocks sent: block 2 of 3 gives 66.
					int perc = (int)((current * 100.) / totBlocks);
					monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%", current);
				}

				public void setCurrent(String status) {
				}

				// This inner monitor never reports stopped, so the user's stop does not interrupt
				// the transfer.
				public boolean isStopped() {
					return false;
				}
			});
			xmodem.getOutputStream().write(dataToSend);
			xmodem.getOutputStream().flush();
			xmodem.close();
			// attendi fine aggiornamento
			Thread.sleep(1000);
			// The reply is read and dropped; success does not depend on its content.
			byte[] rxBuff = connection.receive();
			new String(rxBuff);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		} finally {
			if (upgrader != null) {
				upgrader.start2DAppl();
			}
		}
	}

	/**
	 * A file that cannot be loaded gives FIRMWARE_DATA_ERROR. Linear files accept "COM…" and
	 * "USB-HID…" ports, other files only "COM…", and any other port gives PORT_ERROR: a linear
	 * file on "LPT1" returns 2.
	 */
	public static int upgradeFirmware(final String port, String fileDFW, boolean withBoot,
									  final ProgressMonitorInterface monitor) {
		FirmwareData fwData = null;
		try {
			fwData = new FirmwareData(new File(fileDFW));
		} catch (Exception ex) {
			ex.printStackTrace();
			// internal error
			return FIRMWARE_DATA_ERROR;
		}
		if (fwData.linear) {
			if (port.startsWith("COM")) {
				boolean ok = upgradeCom(monitor, port, fwData, withBoot);
				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else if (port.startsWith("USB-HID")) {
				boolean ok = upgradeHid(monitor, fwData, withBoot);
				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		} else {
			if (port.startsWith("COM")) {
				boolean ok = upgrade2D(fwData, port, monitor);
				if (!ok) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		}
		return FIRMWARE_UPGRADE_OK;
	}

	/**
	 * Returns at once; the result code is only printed when the thread ends.
	 */
	public static void upgradeFirmwareTask(	final String port, final String fileDFW, final boolean withBoot,
											final ProgressMonitorInterface monitor) {
		Thread upgradeTask = new Thread() {

			public void run() {
				int ret = upgradeFirmware(port, fileDFW, withBoot, monitor);
				System.out.println("upgradeFirmwareTask end: " + ret);
			}
		};
		upgradeTask.start();
	}

	/**
	 * Starts two upgrade threads together, one on COM1 and one over USB HID.
	 */
	public static void main(String args[]) {
		final ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
			public void setCurrent(String status, int current) {
				System.out.println(status);
			}

			public void setCurrent(String status) {
				System.out.println(status);
			}

			public boolean isStopped() {
				return false;
			}
		};
		final String[] ports = new String[]{"COM1", "USB-HID"};
		final String[] files = new String[]{"C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
											"C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
											"C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
											"C:\\Documents and Settings\\user\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW"};
		String port = ports[1];
		String file = files[0];
		boolean withBoot = false;
		upgradeFirmwareTask(ports[0], files[3], withBoot, monitor);
		upgradeFirmwareTask(ports[1], files[0], withBoot, monitor);
	}
}
