package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;

import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Firmware upgrade through UpgradeFirmwareLinearTask
**/
public class UpgradeFirmwareLinear {
	
    static Category log = Category.getInstance(UpgradeFirmwareLinear.class.getName());
	
    FirmwareData fwData;
    String port;
    
    UpgradeFirmwareLinearTask uf = null;
    /**
     * pid persists across calls. Once set, the reset and manual loops skip, and the calls return
     * it at once.
     */
    String pid = null;
	
    String defConnectionLine;
    Connection connection;

    public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
        this.port = port;
        this.fwData = fwData;
    }

    private void stopUpgrade(String message) throws Exception{
        throw new SmartException(message);
    }
	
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
	
    public String resetDevice(ProgressMonitorInterface monitor,boolean skipAutodetect) throws Exception{
        return resetDevice(monitor, skipAutodetect, true);
    }
	
    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset) throws Exception{
        defConnectionLine = fwData.getDefaultConnectionLine(port);
        // The Museo service line is used only when no reset is done.
        if (!withReset && fwData.isMuseo){
            defConnectionLine = ConnectionLine.setMuseoService(defConnectionLine);
        }
        connection = Connection.get(defConnectionLine);
        //sospende registrazione
        connection.suspendLog(true);
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));
        uf = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo, false, skipAutodetect);
        uf.setTimeout(fwData.timeout);

        // Without reset, the connection and task are set up and the current pid, possibly null, is
        // returned.
        if (!withReset) return pid;
		
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));

        long time = System.currentTimeMillis();
        // The 5 s window is checked only between rounds. One round resets, then polls up to 250
        // times at 25 ms (about 6.25 s), so it can overrun. With skipAutodetect, each reset gets a
        // single poll.
        while (System.currentTimeMillis()-time < 5000 && pid == null && !monitor.isStopped()){
            uf.resetDevice();
            for (int j=0; j<250 && pid == null; ++j){
                pid = uf.getPID();
                Thread.sleep(25);
                log.debug("pid: "+pid);

                if (skipAutodetect){
                    break;
                }
            }
        }
        return pid;
    }
	
    public String resetDevice(ProgressMonitorInterface monitor) throws Exception{
        return resetDevice(monitor, false);
    }
	
    /**
     * Needs uf from an earlier resetDevice call. Polls every 50 ms for up to 50 s.
     */
    public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception{
        if (fwData.isMuseo){
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_MUSEO_LABEL"));
        } else {
            monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
        }
        long timeS = System.currentTimeMillis();
        while (System.currentTimeMillis()-timeS < 50000 && pid == null && !monitor.isStopped()){
            pid = uf.getPID();
            Thread.sleep(50);
        }
        return pid;
    }
	
    public void joinDevice(ProgressMonitorInterface monitor) throws Exception{
			
        log.debug("check pid : "+fwData.checkPid);
        if(!fwData.byCradle){

            // With checkPid set, pid must be non-null here or equalsIgnoreCase throws.
            if(fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid) ){
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")+" - "+LRes.getString("PID_LABEL")+" "+pid);
            }

        } else {

            boolean ok = !fwData.checkPid;

            for (int pi=0; pi<fwData.validPidCradle.length && !ok; pi++){
                // equals with a null pid is false, so a null pid fails when checkPid is set.
                if (fwData.validPidCradle[pi].equals(pid)){
                    ok = true;
                }
            }

            if (!ok){
                stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL")+" - "+LRes.getString("PID_LABEL")+" "+pid);
            }
            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
            
                
            ok=false;
            uf.join(fwData.pid); 
            //0x06 ACK joined; 0x15 NAK
            
            long time = System.currentTimeMillis();
            // This makes the wait last in practice until an answer or a user stop.
            long timeout = 1000L*3600L*24L; //1 day
            while (System.currentTimeMillis()-time < timeout && !ok && !monitor.isStopped()){

                Thread.sleep(5);
                byte[] b = uf.receiveFromGunByCradle();
                // A null read skips to the next turn; the 5 ms sleep keeps the loop from spinning.
                if (b == null) continue;
                log.debug("join answer: "+SmartUtil.bytesToHex(b));
                // The answer code is the second byte, so b needs at least 2 bytes.
                byte answer = b[1];
                switch (answer){
                    case 0x15:
                        // NAK aborts only when pids are checked.
                        if (fwData.checkPid){
                            stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                        } else {
                            //pid not checked: go on
                            ok = true;
                        }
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
            if (!ok){
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
        }

        // Max speed is set only for non-Museo devices, after any cradle join.
        if (!fwData.isMuseo){
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
            uf.setMaxSpeed(fwData.maxSpeed);
        }
    }
	
    public void upgradeLinearDownload(ProgressMonitorInterface monitor) throws Exception{
        monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"),0);
        //send signature first
        if (fwData.sendBoot && fwData.sendSignature){
            boolean ok = uf.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
            if (!ok){
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            }
        }
        if (fwData.sendApplication){
            System.out.println("upgrade firmare: send application");
            sendApplication(monitor);
        }
		
        if (fwData.sendBoot){
            System.out.println("upgrade firmare: send boot");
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
        // Resets the page so that every send starts from its first block.
        hPage.resetHexhBlock(); //reset page index
        HexBlock hBlock = null;
        do{
            hBlock = hPage.getNextHexBlock();
		
            // The ratio is computed in double before truncation, so block 5 of 20 shows 25%.
            int perc = (int)(hBlock.numBlock*100.0/numBlock);
            monitor.setCurrent("["+hPage.getNumPage()+"] "+labelS+" "+LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL")+": "+perc+"%",hBlock.numBlock);
            boolean ok = uf.sendData(hBlock.address, hBlock.data);
            if (!ok){
                stopUpgrade(labelS+" "+LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")+" on frame "+hBlock.numBlock);
            }
        } while (!hBlock.last);
    }
	
    public boolean end() throws Exception{
		
        boolean wait = uf.end();
        // When end() returns true the connection stays open.
        if (!wait && connection.isOpen()){
            connection.close();
        }
        return wait;
    }
	
    public void waitEnd(ProgressMonitorInterface monitor) throws Exception{
			
        monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
		
        long time=System.currentTimeMillis();
        // Polls every 250 ms for up to 40 s. It returns without error on timeout or on a user
        // stop.
        while (System.currentTimeMillis()-time < 40000){
            if (uf.receiveEnd()) return;
            if (monitor.isStopped()) return;
            Thread.sleep(250);
        }
    }
 
 
    public static void main(String[] args) {
    }
 
}
