package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.util.Iterator;

import org.apache.log4j.Category;

public class UpgradeFirmwareHid 
{
	static Category log = Category.getInstance(UpgradeFirmwareHid.class.getName());
	
	private FirmwareData fwData;
	UsbHidTask usbHidTask;
	
	/**
	 * Without firmware data the task timeout falls back to 7000 ms.
	 */
	public UpgradeFirmwareHid(FirmwareData fwData, UsbHidTask usbHidTask)
	{
		this.fwData = fwData;	
		this.usbHidTask = usbHidTask;
		if(fwData!=null){
		    usbHidTask.setTimeout(fwData.timeout);
		}
		else{
		    usbHidTask.setTimeout(7000);
		}
	}	

	public void setFwData(FirmwareData _fwData)
	{
		fwData = _fwData;
	}	
	
	

	private void stopUpgrade(String message ) throws Exception
	{
		log.debug("***** tbrown debug[12]: stopUpgrade = " + message);
		throw new SmartException (message);
	}
	
	
	/**
	 * Counts only the parts that will be sent, so fwData must be set.
	 */
	public int getNumBlock()
	{
		int n = 0;
		if (fwData.sendApplication)
			n += fwData.getApplicationNumBlock();
		if (fwData.sendBoot)
			n += fwData.getBootNumBlock();
		
		return n;
	}
		

	/**
	 * PID checks run only when the HID PID is known. stopUpgrade always throws, so a failed check
	 * ends the method.
	 */
	public void joinDevice(ProgressMonitorInterface monitor ) throws Exception
	{
	    log.debug("**************************************************");
	    log.debug("***** tbrown debug[00]: start joinDevice");
		monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
		
		// read device pid
		String pidHID = usbHidTask.getPidHID();
		log.debug("***** tbrown debug[01]: pidHID = " + pidHID);
		log.debug("***** tbrown debug[02]: fwData.byCradle = " + fwData.byCradle);
		log.debug("***** tbrown debug[03]: fwData.checkPid = " + fwData.checkPid);
		log.debug("***** tbrown debug[04]: fwData.pid = " + fwData.pid);
		if (pidHID != null)
		{
			if (!fwData.byCradle)
			{

                // On a direct connection the device PID must match fwData.pid when checkPid is
                // set.
                if (fwData.checkPid && !pidHID.equalsIgnoreCase(fwData.pid)) {
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
                    log.debug("***** tbrown debug[05]: " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
                }
			}
			else
			{
                // test if cradle is valid
                boolean ok = !fwData.checkPid;
                // With checkPid off, ok starts true and the list is not scanned.
                for (int pi = 0; pi < fwData.validPidCradle.length && !ok; pi++) {
                    log.debug("***** tbrown debug[06]: fwData.validPidCradle[" + pi+ "] = " + fwData.validPidCradle[pi]);
                    if (fwData.validPidCradle[pi].equalsIgnoreCase(pidHID))
                        ok = true;
                }
                if (!ok) {
                    stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pidHID);
                    log.debug("***** tbrown debug[07]: " + LRes.getString("UPGRADE_INVALID_CRADLE_LABEL"));
                }
            }
		}

		
		if (fwData.byCradle)
		{
			boolean ok = false;
			long time = System.currentTimeMillis();
			// Repeats the join command for up to 120 s until the cradle acknowledges, the user
			// stops, or a reply aborts.
			while (System.currentTimeMillis() - time < 120000 && !ok && !monitor.isStopped())
			{

			    log.debug("***** debug time: " + (System.currentTimeMillis() - time) + " ms");


			    // issue the join command
				usbHidTask.join(fwData.pid);

				// read the response
				String rx = usbHidTask.readData(1000, 50);
				if (rx != null && !rx.isEmpty())
                {
                    log.debug("***** tbrown debug[10]: rx = " + rx);
                    // The reply is hex text and characters 2-3 hold the answer byte, so a reply
                    // shorter than 4 characters throws.
                    String b = rx.substring(2, 4);
                    log.debug("***** tbrown debug[11]: b = " + b);
                    byte answer = (byte) Integer.parseInt(b, 16);

                    switch (answer)
                    {
                        case 0x06:
                            // ack
                            ok = true;
                            break;
                        case 0x15:
                            // A NAK is accepted as a join only when PID checking is off.
                            if (fwData.checkPid)
                                stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                            else
                                ok = true;
                            break;
                        case 0x21:
                            // send application via radio
                            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                            // ok stays false, so the join is sent again on the next pass. The
                            // radio flag stays set in fwData for the block transfer.
                            fwData.upgradeFwViaRadio = true;
                            break;
                        case 0x22:
                            // send application via wire
                            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
                            break;
                        case 0x23:
                            // stop boot modality
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
                            break;
                        case 0x31:
                             // Bytes 2 and 3 of the reply give a big-endian wait in ms. For
                             // example, "0031" followed by "01F4" gives 0x01F4 = 500 ms. This case
                             // needs an 8-character reply.
                             int iDelayTime = 0;  
                             // boot waiting time
                             b = rx.substring(4, 6);
                             iDelayTime += Integer.parseInt(b, 16)<<8;
                             b = rx.substring(6, 8);
                             iDelayTime += Integer.parseInt(b, 16);
                             if (iDelayTime>0){ 
                                  Thread.sleep(iDelayTime);
                             }
                             System.out.println("\n  debug_1.3 ... suspendFind = "+usbHidTask.isSuspendFind()+" PID = "+usbHidTask.getPidHID());
                             log.debug("***** debug_1.3 ... Waiting for Cradle Boot. suspendFind = "+usbHidTask.isSuspendFind()+" PID = "+usbHidTask.getPidHID());
                             boolean pidFound = false;
                             // After the wait the cradle must report a PID again within 20 s. ok
                             // stays false, so join is reissued once it does.
                             usbHidTask.startScanPidHID();
                             long localTime = System.currentTimeMillis();
                             while (!monitor.isStopped() && System.currentTimeMillis() - localTime < 20000){
                                 log.debug("***** debug_1.4 ... Waiting for Cradle Boot. suspendFind = "+usbHidTask.isSuspendFind()+" PID = "+usbHidTask.getPidHID());
                                 System.out.println("\n  debug_1.4 ... suspendFind = "+usbHidTask.isSuspendFind()+" PID = "+usbHidTask.getPidHID());
                                 if(usbHidTask.getPidHID()!=null){
                                     pidFound = true;
                                     usbHidTask.stopScanPidHID();
                                     break;
                                 }
                             }
                             if (pidFound == false)
                                 stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
                             break;
                            
                        default:
                            // unknown
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
                            break;
                    }
                }
				else
                {
                    log.debug("***** tbrown debug[10]: rx = null");
                    // A null or empty reply pauses 1 s before the next join.
                    Thread.sleep(1000);

                }
            }
		
			// Reached on the 120 s limit or a user stop without an ACK.
			if (!ok)
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
		}
		log.debug("**************************************************");

	}
	
	
	
	public void upgradeLinearDownload(ProgressMonitorInterface monitor, FwUpgradeMultisteps fwUpgradeMultisteps) throws Exception
	{
		usbHidTask.checkTaskBehavior();
		
		// In multistep mode each call sends one part: Step1 the boot, Step2 the application. Other
		// steps send nothing.
		if(fwUpgradeMultisteps != null)
		{
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MULTISTEP_LABEL"), 0);
			switch(fwUpgradeMultisteps.FwUpgradeStep)
			{
			    case Step1:
			    	sendBoot(monitor);
			    	fwUpgradeMultisteps.updateMonitor();	
			    	break;
			    case Step2:
			    	sendApplication(monitor);
			    	fwUpgradeMultisteps.updateMonitor();		
			    	break;
			    default:
			    	break;
			}
		}
		else
		{
			// Order is signature block, then application, then boot.
			monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);

			if (fwData.sendBoot && fwData.sendSignature)
			{
				// A nonzero result for the signature block aborts before any page is sent.
				int result  = usbHidTask.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm, 500, 50);
				if (result != 0)
					   stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			}					

			// send application
			if (fwData.sendApplication)
				sendApplication(monitor);
			
			// send boot
			if (fwData.sendBoot)
				sendBoot(monitor);

		}
		

		
	}
	
	
	private void sendBoot(ProgressMonitorInterface monitor) throws Exception
	{
		String bootS = LRes.getString("UPGRADE_BOOT");
		Iterator ip = fwData.getFirmwareBootPageList().iterator();
		while (ip.hasNext())
		{
			FirmwarePage fp = (FirmwarePage) ip.next();
			int totPage = fp.getHPages().size();
			Iterator it = fp.getHPages().iterator();
			while (it.hasNext())
			{
				HexPage hp = (HexPage) it.next();
				sendHexPage(monitor, bootS, hp, totPage);
			}
		}
	}
	
	
	private void sendApplication(ProgressMonitorInterface monitor) throws Exception
	{
		String applS = LRes.getString("UPGRADE_APPLICATION");
		Iterator ip = fwData.getFirmwareApplicationPageList().iterator();
		while (ip.hasNext())
		{
			FirmwarePage fp = (FirmwarePage) ip.next();
			int totPage = fp.getHPages().size();
			Iterator it = fp.getHPages().iterator();
			while (it.hasNext())
			{
				HexPage hp = (HexPage) it.next();
				sendHexPage(monitor, applS, hp, totPage);
			}
		}
	}
	
	
	private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception
	{
		int numBlock = hPage.getNumBlock();
		HexBlock hBlock = null;
		String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
		
		// The monitor must be a JmProgressMonitor, otherwise the cast throws.
		int monitorTotal = ((JmProgressMonitor) monitor).getTotal();
		int embeddedTimeout = 5000;
		// Sends blocks until one is marked last, so the page must yield at least one.
		do
		{
			hBlock = hPage.getNextHexBlock();

			// numBlock must be above zero. For example, block 5 of 20 gives 25%, and with a
			// monitor total of 1000, current is 250.
			int perc = (int) (100.0 * hBlock.numBlock / numBlock);
			int current = (hBlock.numBlock * monitorTotal) / numBlock;
			
			// Holds the bar one below its total. For example, block 20 of 20 with total 1000 gives
			// 1000, which is shown as 999.
			if (current >= monitorTotal - 1 && hBlock.numBlock < monitorTotal)
				current = monitorTotal - 1;
			monitor.setCurrent("<html>" + UPGRADE_DONT_REMOVE_CABLE + "<br>" + labelS + " " + LRes.getString("UPGRADE_PAGE") + " " + hPage.getNumPage() + "/" + totPage + ": " + perc + "%" + "</html>", current);
			int result = DeviceFrame.RESULT_TIMEOUT;
			
			int iNAK = 0;
			int iRetry = 0;
			// with a long device timeout only a single attempt is made
			if (fwData.timeout > embeddedTimeout)
				iRetry = 4;
			// Allows up to 5 attempts, or one with a long timeout. Three NAKs end the retries
			// early. Each attempt waits at least 5000 ms.
			while (iRetry < 5 && result != DeviceFrame.RESULT_ACK)
			{
				if (fwData.upgradeFwViaRadio)
				    result = usbHidTask.sendData(hBlock.address, hBlock.data, Integer.max(fwData.timeout,embeddedTimeout), 20);
				else
				    result = usbHidTask.sendData(hBlock.address, hBlock.data, Integer.max(fwData.timeout,embeddedTimeout), 20);

				iRetry++;
				
				log.debug("** sendHexPage: frame " + hBlock.numBlock + ": attempt " + iRetry + "; result: " + result);
				
				if (result == DeviceFrame.RESULT_NAK)
				{
					iNAK++;
					if (iNAK >= 3)
						break;
				}
			}
			
			// Any block that is not acknowledged aborts the whole upgrade.
			if (result != DeviceFrame.RESULT_ACK)
				stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
			
		} while (!hBlock.last);
	}
	

	
	
	public boolean end(int xtimeout, int iwaitperiod) throws Exception
	{
		// Clears the firmware data, so setFwData is needed before getNumBlock, joinDevice or
		// another download.
		fwData = null;	
		return usbHidTask.end(xtimeout, iwaitperiod);
	}	
	
	public boolean startApp() throws Exception
	{
		return usbHidTask.startApp();
	}
	
	public boolean startAppAndDelete() throws Exception
	{
		return usbHidTask.startAppAndDelete();
	}
	

	public void waitEnd(ProgressMonitorInterface monitor, int xtimeout, int iwaitperiod) throws Exception
	{
		monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		long time = System.currentTimeMillis();
		// The limit comes from the "timeout_wait_flash_write" resource, 40000 ms by default.
		long timeout = ARes.getInt("timeout_wait_flash_write", 40000);
		System.out.println("\nwait write flash ...");

		// Also returns silently when the limit runs out, so a missing end confirmation raises no
		// error.
		while (System.currentTimeMillis() - time < timeout)
		{
			if (usbHidTask.receiveEnd(xtimeout, iwaitperiod) || monitor.isStopped())
				return;
			Thread.sleep(10);
		}	
	}
	

	
}
