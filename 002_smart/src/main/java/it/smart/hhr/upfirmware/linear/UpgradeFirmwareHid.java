package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import java.util.Iterator;

import org.apache.log4j.Category;

    /**
     * Runs the upgrade sequence (pid check, cradle join, download, end) over a UsbHidTask.
     */
    public class UpgradeFirmwareHid {
        
        static Category log = Category.getInstance(UpgradeFirmwareHid.class.getName());
        
        private FirmwareData fwData;
        UsbHidTask usbHidTask;
        
        /**
         * The task timeout comes from fwData, or is 7000 ms when fwData is null.
         */
        public UpgradeFirmwareHid(FirmwareData fwData, UsbHidTask usbHidTask) {
            this.fwData = fwData;
            this.usbHidTask = usbHidTask;
            
            if (fwData != null){
                usbHidTask.setTimeout(fwData.timeout);
            } else {
                usbHidTask.setTimeout(7000);
            }
            
        }
        
        /**
         * Always throws, so the break after each call in the switches below is never reached.
         */
        private void stopUpgrade(String message) throws Exception{
            throw new SmartException(message);
        }
        
        /**
         * fwData must be non-null, so this fails after end() has cleared it.
         */
        public int getNumBlock(){
            int n=0;
            if (fwData.sendApplication){
                n+=fwData.getApplicationNumBlock();
            }
            if (fwData.sendBoot){
                n+=fwData.getBootNumBlock();
            }
            return n;
        }
        
        public void joinDevice(ProgressMonitorInterface monitor) throws Exception{
            
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
            String pidHID = usbHidTask.getPidHID();
            // A null pid from the device skips every pid check.
            if(pidHID != null){
                if(!fwData.byCradle){
                    // Direct link: the pid must match fwData.pid, ignoring case, when checkPid is
                    // set.
                    if(fwData.checkPid && !pidHID.equalsIgnoreCase(fwData.pid) ){
                        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")+" - "+LRes.getString("PID_LABEL")+" "+pidHID);
                    }
                } else {
                    // Cradle: the pid must equal, case-sensitively, one entry of validPidCradle.
                    // With checkPid off, any pid passes.
                    boolean ok = !fwData.checkPid;
                    for (int pi=0; pi<fwData.validPidCradle.length && !ok; pi++){
                        if (fwData.validPidCradle[pi].equals(pidHID)) ok=true;
                    }
                    if (!ok){
                        stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL")+" - "+LRes.getString("PID_LABEL")+" "+pidHID);
                    }
                }
            }
            
            if (fwData.byCradle){
                usbHidTask.join(fwData.pid);
                //0x06 ACK joined; 0x15 NAK
                boolean ok=false;
                long time = System.currentTimeMillis();
                // Waits up to 35 s. A null read skips to the next turn but still re-checks the
                // time and stop conditions.
                while (System.currentTimeMillis()-time < 35000 && !ok && !monitor.isStopped()){
                    String rx = usbHidTask.readData();
                    if (rx == null) continue;
                    // rx is hex text. Characters 2-3 are the second byte, so "0006" gives 0x06. rx
                    // needs at least 4 characters.
                    String b = rx.substring(2,4); //get byte 2
                    byte answer = (byte)Integer.parseInt(b, 16);
                    // 0x21 and 0x22 only update the status and keep waiting. 0x06 ends the wait,
                    // and 0x15, 0x23 or any other code aborts.
                    switch (answer){
                        case 0x15:
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                            break;
                        case 0x21:
                            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                            break;
                        case 0x22:
                            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
                            break;
                        case 0x23:
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
                            break;
                        case 0x06:
                            ok = true;
                            break;
                        default:
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
                            break;
                    }
                }
                // Reached on timeout or on a user stop without ACK.
                if (!ok){
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
                }

        
            }
        }

        public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception{
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"),0);
            //send signature first
            if (fwData.sendBoot && fwData.sendSignature){
                boolean ok = usbHidTask.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
                if (!ok){
                    stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
                }
            }
            
            if (fwData.sendApplication){
                sendApplication(monitor);
            }

            if (fwData.sendBoot){
                sendBoot(monitor);
            }
        }

        private void sendBoot(ProgressMonitorInterface monitor) throws Exception{
            String bootS = LRes.getString("UPGRADE_BOOT");
            for (Iterator ip = fwData.getFirmwareBootPageList().iterator(); ip.hasNext();) {
                FirmwarePage fp = (FirmwarePage)ip.next();
                for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext();) {
                    HexPage hp = (HexPage)it1.next();
                    sendHexPage(monitor, bootS, hp);
                }
            }
        }
        
        private void sendApplication(ProgressMonitorInterface monitor) throws Exception{
            String applS = LRes.getString("UPGRADE_APPLICATION");
            for (Iterator ip = fwData.getFirmwareApplicationPageList().iterator(); ip.hasNext();) {
                FirmwarePage fp = (FirmwarePage)ip.next();
                for (Iterator it1 = fp.getHPages().iterator(); it1.hasNext();) {
                    HexPage hp = (HexPage)it1.next();
                    sendHexPage(monitor, applS, hp);
                }
            }
        }

        private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage) throws Exception{
            
            int numBlock = hPage.getNumBlock();
            
            HexBlock hBlock = null;
            do{
                hBlock = hPage.getNextHexBlock();
                // The ratio is computed in double before truncation, so block 5 of 20 shows 25%.
                int perc = (int)(hBlock.numBlock*100.0/numBlock);
                monitor.setCurrent("["+hPage.getNumPage()+"] "+labelS+" "+LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL")+": "+perc+"%",hBlock.numBlock);
                boolean ok = usbHidTask.sendData(hBlock.address, hBlock.data);
                if (!ok){
                    stopUpgrade(labelS+" "+LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")+" on frame "+hBlock.numBlock);
                }
            } while (!hBlock.last);
        }

        public boolean end() throws Exception{
            // After this, getNumBlock and the send methods fail because fwData is null.
            fwData=null;
            return usbHidTask.end();
        }

        public boolean startApp()  throws Exception{
            return usbHidTask.startApp();
        }
        
        public boolean startAppAndDelete()  throws Exception{
            return usbHidTask.startAppAndDelete();
        }

        public void waitEnd(ProgressMonitorInterface monitor) throws Exception{
            
            monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
            long time=System.currentTimeMillis();
            // Polls every 250 ms for up to 40 s. It returns without error on timeout or on a user
            // stop.
            while (System.currentTimeMillis()-time < 40000){
                if (usbHidTask.receiveEnd()) return;
                if (monitor.isStopped()) return;
                Thread.sleep(250);
            }
        }

    }
