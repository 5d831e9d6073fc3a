/*
 * Runs a firmware upgrade over a USB HID link through the shared UsbHidTask. joinDevice checks the
 * device PID and, when a cradle is used, keeps sending join requests until the cradle answers.
 * upgradeLinearDownload then streams the boot and/or application hex pages block by block, and
 * waitEnd polls until the flash write is reported done. The FirmwareData in fwData decides which
 * images are sent, the timeout and the PID rules, and joinDevice may set its upgradeFwViaRadio
 * flag. end clears fwData, so setFwData must be called again before any method that reads it.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.util.Iterator;

import org.apache.log4j.Category;

public class UpgradeFirmwareHid {

	static Category log = Category.getInstance(UpgradeFirmwareHid.class.getName());

	private FirmwareData fwData;
	UsbHidTask usbHidTask;

	/**
	 * The task timeout comes from fwData, or is 7000 when fwData is null; usbHidTask itself must
	 * not be null.
	 */
	public UpgradeFirmwareHid (FirmwareData fwData, UsbHidTask usbHidTask) {
		this.fwData = fwData;
		this.usbHidTask = usbHidTask;
		if(fwData != null) {
			usbHidTask.setTimeout(fwData.timeout);
		} else {
			usbHidTask.setTimeout(7000);
		}
	}

	public void setFwData(FirmwareData _fwData) {
		this.fwData = _fwData;
	}

	/**
	 * Always throws a SmartException with the message, so each call aborts the current upgrade
	 * step and propagates to the caller.
	 */
	private void stopUpgrade(String message) throws Exception {
		log.debug("***** devx debug[12]: stopUpgrade = " + message);
		throw new SmartException(message);
	}

	/**
	 * Only the parts flagged for sending are counted; for example, 120 application blocks plus 30
	 * boot blocks, both flagged, give 150.
	 */
	public int getNumBlock () {

		int n = 0;
		if (fwData.sendApplication) {
			n += fwData.getApplicationNumBlock();
		}
		if (fwData.sendBoot) {
			 n += fwData.getBootNumBlock();
		}
		return n;
	}

	public void joinDevice (ProgressMonitorInterface monitor) throws Exception{
		
		log.debug("**************************************************");
		log.debug("***** devx debug[00]: start joinDevice");
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
		
		String pidHID = usbHidTask.getPidHID();
		log.debug("***** devx debug[01]: pidHID = " + pidHID);
		log.debug("***** devx debug[02]: fwData.byCradle = " + fwData.byCradle);
		log.debug("***** devx debug[03]: fwData.checkPid = " + fwData.checkPid);
		log.debug("***** devx debug[04]: fwData.pid = " + fwData.pid);
		// If no PID could be read, both PID checks are skipped and the join phase proceeds.
		if (pidHID != null) {
			// On a direct connection the PID must equal fwData.pid, ignoring case, but only when
			// checkPid is set.
			if (!fwData.byCradle) {
				if (fwData.checkPid) {
					if (!pidHID.equalsIgnoreCase(fwData.pid)) {
						stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
						log.debug("***** devx debug[05]: " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
					}
				}
			} else {
				// With checkPid false, found starts true and the loop never runs; otherwise the
				// PID must match one entry of validPidCradle.
				boolean found = !fwData.checkPid;
				for (int i=0; i<fwData.validPidCradle.length && !found; i++) {
					log.debug("***** devx debug[06]: fwData.validPidCradle[" + i + "] = " + fwData.validPidCradle[i]);
					if (fwData.validPidCradle[i].equalsIgnoreCase(pidHID)) {
						found = true;
					}
				}
				if (!found) {
					stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
					log.debug("***** devx debug[07]: " + LRes.getString("UPGRADE_INVALID_CRADLE_LABEL"));
				}
			}
		}
		
		if (fwData.byCradle) {
			boolean completed = false;
			long time = System.currentTimeMillis();
			// Each pass sends a join for fwData.pid and reads one reply, for at most 120000 ms in
			// total, until the cradle completes or the user stops.
			while (System.currentTimeMillis()-time < 120000 && !completed && !monitor.isStopped()) {
				usbHidTask.join(fwData.pid);
				String rx = usbHidTask.readData(1000,50);
				
				// An empty or null reply waits 1 s and then sends the join again.
				if ((rx == null) || rx.isEmpty()) {
					log.debug("***** devx debug[10]: rx = null");
					Thread.sleep(1000);
					continue;
				}
				else {
					log.debug("***** devx debug[10]: rx = " + rx);
				}
				
				// Characters 2 to 4 of the hex reply hold the answer code; for example, a reply
				// "0206..." gives 0x06.
				String b = rx.substring(2,4);
				log.debug("***** devx debug[11]: b = " + b);
				byte answer = (byte) Integer.parseInt(b, 16);
				
				switch (answer) {
					// 0x06 completes the join; 0x15 is fatal only when checkPid is set; 0x22 only
					// updates the status and loops again; any unlisted code aborts.
					case (byte) 0x06:
						completed = true;
						break;
					case (byte) 0x15:
						if (fwData.checkPid) {
							stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
						}
						else {
							completed = true;
						}
						break;
					case (byte) 0x21:
						monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
						// This flag stays set in fwData and is read by sendHexPage for every
						// block.
						fwData.upgradeFwViaRadio = true;
						break;
					case (byte) 0x22:
						monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
						break;
					case (byte) 0x23:
						stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
						break;
					// Characters 4 to 8 give the delay; for example, "01F4" gives (0x01 << 8) +
					// 0xF4 = 500 ms.
					case (byte) 0x31:
						// 16-bit delay in ms (high byte, low byte) before rescanning the PID
						int iDelayTime = 0;
						b = rx.substring(4, 6);
						iDelayTime +=  Integer.parseInt(b, 16)<< 8;
						b = rx.substring(6, 8);
						iDelayTime +=  Integer.parseInt(b, 16);
						
						if (iDelayTime>0) {
							Thread.sleep(iDelayTime);
						}
						
						usbHidTask.startScanPidHID();
						// Polls without sleeping until a PID appears or the user stops. The scan
						// is stopped in both cases.
						while (!monitor.isStopped()) {
							if (usbHidTask.getPidHID() != null) {
								break;
							}
						}
						usbHidTask.stopScanPidHID();
						break;
					default:
						stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
				}
			}
			// Reaching the time limit, or a user stop, leaves completed false and aborts the
			// upgrade.
			if (!completed) {
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
		}
		log.debug("**************************************************");
	}

	public void upgradeLinearDownload (ProgressMonitorInterface monitor, FwUpgradeMultisteps fwUpgradeMultisteps) throws Exception{

		usbHidTask.checkTaskBehavior();

		if (fwUpgradeMultisteps!=null) {

			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MULTISTEP_LABEL"),0);

			// In multistep mode only one image is sent per call: Step1 sends the boot and Step2
			// the application. Any other step sends nothing.
			switch (fwUpgradeMultisteps.FwUpgradeStep) {
				case Step1: {
					sendBoot(monitor);
					fwUpgradeMultisteps.updateMonitor();
					break;
				}
				case Step2: {
					sendApplication(monitor);
					fwUpgradeMultisteps.updateMonitor();
					break;
				}
				default:
					break;
			}
		} else {
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"),0);

			// The signature block goes first, before any image, and only when the boot is also
			// being sent.
			if (fwData.sendBoot && fwData.sendSignature) {
				boolean ok = usbHidTask.sendData(FirmwareData.addrBootFirm,FirmwareData.dataBootFirm,500,50);
				if (!ok) {
					stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
				}
			}

			// In a single pass the application is written before the boot.
			if (fwData.sendApplication) {
				sendApplication(monitor);
			}

			if (fwData.sendBoot) {
				sendBoot(monitor);
			}
		}
	}

	private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
		String bootS = LRes.getString("UPGRADE_BOOT");
		// Each firmware page passes the number of its hex pages as totPage, which is used only in
		// the progress label.
		for (Iterator ip = fwData.getFirmwareBootPageList().iterator(); ip.hasNext(); ) {
			FirmwarePage fp = (FirmwarePage) ip.next();
			int totPage = fp.getHPages().size();
			for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext(); ) {
				HexPage hp = (HexPage) it1.next();
				sendHexPage(monitor, bootS, hp, totPage);
			}
		}
	}
	
	private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
		String applS = LRes.getString("UPGRADE_APPLICATION");
		for (Iterator ip = fwData.getFirmwareApplicationPageList().iterator(); ip.hasNext(); ) {
			FirmwarePage fp = (FirmwarePage) ip.next();
			int totPage = fp.getHPages().size();
			for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext(); ) {
				HexPage hp = (HexPage) it1.next();
				sendHexPage(monitor, applS, hp, totPage);
			}
		}
	}

	/**
	 * Pulls blocks from the page until one is flagged last. Because this is a do-while, at least
	 * one block is always requested, so the page must hold one or more blocks.
	 */
	private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception{

		int numBlock = hPage.getNumBlock();

		HexBlock hBlock = null;

		String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");

		do {
			hBlock = hPage.getNextHexBlock();
			// The percentage comes from the block index over the page's block count; for example,
			// block 25 of 50 shows 50%.
			int perc = (int) (hBlock.numBlock*100.0/numBlock);
			monitor.setCurrent("<html>" +UPGRADE_DONT_REMOVE_CABLE + "<br>" +labelS+ " "+LRes.getString("UPGRADE_PAGE")+" "+hPage.getNumPage()+"/"+totPage+": "+perc+"%</html>", hBlock.numBlock);

			boolean ok = false;
			// Each block gets up to 5 attempts, with a 5000 timeout and 20 as the last argument.
			// The logged attempt number is the count of attempts remaining.
			int iRetry = 5;
			while (iRetry>0 && !ok) {
				iRetry--;
				if (fwData.upgradeFwViaRadio) {
					ok = usbHidTask.sendData(hBlock.address, hBlock.data,5000,20);
				} else {
					ok = usbHidTask.sendData(hBlock.address, hBlock.data,5000,20);
				}
				log.debug("** sendHexPage: frame " + hBlock.numBlock + ": attempt " + iRetry + "; result: " + ok);
			}
			// If all five attempts fail, the upgrade is aborted and the failing frame number is
			// reported.
			if (!ok) {
				stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame "+  hBlock.numBlock);
			}

		} while (!hBlock.last);
	}

	/**
	 * fwData is cleared before the end command is sent, even if that command fails.
	 */
	public boolean end(int xtimeout, int iwaitperiod) throws Exception{
		this.fwData = null;
		return usbHidTask.end(xtimeout, iwaitperiod);
	}

	public boolean startApp() throws Exception{
		return usbHidTask.startApp();
	}

	public boolean startAppAndDelete() throws Exception{
		return usbHidTask.startAppAndDelete();
	}

	public boolean waitEnd(ProgressMonitorInterface monitor, int xtimeout, int iwaitperiod)  throws Exception {
		monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		long time = System.currentTimeMillis();
		// Wait limit comes from the resources, 40000 ms by default. Running out returns false.
		long timeout = ARes.getInt("timeout_wait_flash_write",40000);
		System.out.println("\nwait write flash ...");
		while (System.currentTimeMillis() - time < timeout) {
			// A user stop also returns true, so a true result does not by itself prove the flash
			// was written.
			if (usbHidTask.receiveEnd(xtimeout, iwaitperiod) || monitor.isStopped()) {
				return true;
			}
			// Sleeps 10 ms between polls so the loop does not spin.
			Thread.sleep(10);
		}
		return false;
	}
}
