/*
 * Brings a device into service mode and reports the outcome as a PrdRetCode value. forceConnection
 * picks the route by port name. Names starting with COM go through resetCom, which works directly
 * on that serial port. Other names go through resetHID, which waits for the device to appear as a
 * USB HID and then for a new serial port to show up. Both routes finish alike: they read the
 * device identification, send $S and accept only the reply $>.
 */
package it.smart.prd;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.util.ARes;
import it.smart.util.SmartUtil;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class AladdinPrdExecution1 {
    static Category log = Category.getInstance(AladdinPrdExecution1.class.getName());

    private String action;
    private String port;
    private String baudrate;
    private String databits;
    private String parity;
    private String stopbits;
    private String section;
    private String checkpid;
    private String wait;
    private String reto;
    private String bcto;
    private String erase;
    private String setif;

    /**
     * Set and cleared by the HID find callback and polled by resetHID; volatile so a value written
     * from the HID task, which may run on another thread, reaches the loop.
     */
    private volatile String pidHID = null;
    private UsbHidTask usbHidTask;

    private long waitTimeOut;
    private long retoTimeOut;
    private long bctoTimeOut;

    public AladdinPrdExecution1(String action, String port, String baudrate, String databits, String parity, String stopbits,
            String section, String checkpid, String wait, String reto, String bcto, String erase, String setif) {

        this.action = action;
        this.port = port;
        this.baudrate = baudrate;
        this.databits = databits;
        this.parity = parity;
        this.stopbits= stopbits;
        this.section = section;
        this.checkpid = checkpid;
        this.wait = wait;
        this.reto = reto;
        this.bcto = bcto;
        this.erase = erase;
        this.setif = setif;

        // Null or unparseable strings fall back to the defaults: wait 120000 ms, reto 15000 ms,
        // bcto 1000 ms; for example wait "abc" gives 120000.
        this.waitTimeOut = PrdRetCode.getLong(wait,120000);
        this.retoTimeOut = PrdRetCode.getLong(reto,15000);
        this.bctoTimeOut = PrdRetCode.getLong(bcto,1000);
    }

    /**
     * Reloads the serial port list and copies the names into a new Vector, so removeAll on the
     * result, as in resetHID, leaves ConnectionLine.portNames untouched.
     */
    public static Vector getPorts() {

        HHRSerialUtility.clearPortList();
        ConnectionLine.readParamList();
        Vector ports = new Vector();
        ports.addAll(Arrays.asList(ConnectionLine.portNames));

        return ports;

    }

    private void initHID() throws Exception {
        usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
            public void hidFound(String pid) {
                pidHID = pid;
            }
            public void hidLose() {
                pidHID = null;
            }
        });

        usbHidTask.setSuspendFind(false);
    }
    
    private int resetHID() throws Exception{
    	initHID();
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(null,usbHidTask);

        // Only USBCOM ports print the manual reset prompt; other names wait without one.
        if (port.startsWith("USBCOM")){
        	PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
        } else if (port.startsWith("USBHID")){
        } 

        long timeS = System.currentTimeMillis ();
        // Polls every 500 ms until the callback reports a PID or waitTimeOut passes; the default
        // 120000 ms gives up to about 240 checks.
        while ((System.currentTimeMillis ()-timeS)<waitTimeOut && pidHID==null){
        	Thread.sleep(500);
        }

        if (pidHID == null) {
            log.error("HID not found: timeout "  + (System.currentTimeMillis ()-timeS));
            return PrdRetCode.PRD_ERR_HID_ERROR;
        } else {        
        	PrdRetCode.printMsg("find pidHID: " + pidHID);
		}
        
        // Snapshot taken before the start command, so the port the device opens afterwards shows
        // up as the difference.
        Vector startPorts = getPorts();
        boolean ok = false;

    	// Only the text true, in any case, selects the delete variant; erase must not be null.
    	if (erase.equalsIgnoreCase("true")) {
    		ok = ufHid.startAppAndDelete();
    	} else {
    		ok = ufHid.startApp();
    	}
    	if (ok) {
    		timeS = System.currentTimeMillis ();
    		// Rechecks ports every 500 ms until bctoTimeOut; the default 1000 ms allows about two
    		// checks. The first new port is opened at 9600 8N1, and if it gives no identification
    		// the loop keeps trying until time runs out.
    		while ((System.currentTimeMillis ()-timeS) < bctoTimeOut){
    			Thread.sleep(500);
        		Vector endPorts = getPorts ();
        		endPorts.removeAll (startPorts);

        		if (endPorts.size () > 0) {
        			String newPort = (String)endPorts.get (0);
        			String connectionLine = "RS232:" + newPort + ":9600:N:8:1";
        			Connection connection = Connection.get(connectionLine);
        			String id = Connection.readIdentification(connection);
            		PrdRetCode.printMsg("device found: " + id);

            		if (id != null) {
            			String respone = connection.sendReceive("$S");
            			PrdRetCode.printMsg("device service mode response: " + respone);
            			if(!StringUtils.equals(respone, "$>")){
            				return PrdRetCode.PRD_ERR_SERVICE_MODE;
            			}
            			return PrdRetCode.PRD_ERR_NONE;
            		}
        		}
        	} 
    	} 

        // Reached when the start command fails or no new port identifies itself in time.
        return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
    }

    private int resetCom() throws Exception {
        String pid = null;
    	PrdRetCode.printMsg("Reset device manually keeping trigger pulled");

        // Built from a 9600 line but switched to 115200 before any frame is sent, so echo polling
        // runs at 115200.
        String defConnectionLine = "RS232:"+port+":9600:N:8:1";
    	Connection connection = Connection.get(defConnectionLine);
    	// FORZA CONNESSIONE A 115200
		String resetConnectionLine = ConnectionLine.setSpeed (defConnectionLine,"115200");
		connection.setConnectionLine (resetConnectionLine);

		HostFrame hf = new HostFrame(connection);
    	DeviceFrame df = new DeviceFrame(connection);

        long timeS = System.currentTimeMillis ();
        // Each attempt sends an echo frame, waits 2 ms and reads; the PID comes from the first
        // reply that carries one. The 50 ms pause gives roughly 20 attempts a second.
        while ((System.currentTimeMillis ()-timeS)<waitTimeOut && pid==null){ // timeOut

    		hf.send(HostFrame.ECHO_B);
    		Thread.sleep(2);
    		byte b[] = df.receive();
    		if (b.length>0){
    			byte pidB[]  = DeviceFrame.getPID(b);
    			if (pidB!=null) {
    				pid = SmartUtil.bytesToHex(pidB);
    			}
    		}
    		Thread.sleep(50);
        }

        if (pid==null){ // nessuna risposta....
            log.error("reset device tiemout "+(System.currentTimeMillis ()-timeS));
          	return PrdRetCode.PRD_ERR_RESET_DEVICE;
        } else {
    		PrdRetCode.printMsg("find pid: " + pid);
        }

    	// A fixed, configurable delay (default 8000 ms, separate keys for the two cases) follows
    	// the start command instead of polling for the device.
    	if (erase.equalsIgnoreCase("true")) {
    		log.debug("send start app. and delete:"+new String(HostFrame.START_APP_AND_DELETE_B));
    		hf.send(HostFrame.START_APP_AND_DELETE_B);
        	long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
        	log.debug("force_device_connectiom_delete_conf_timeout: " + timeout);
    		Thread.sleep(timeout);
    	} else {
    		log.debug("send start app.:"+new String(HostFrame.START_APP_B));
    		hf.send(HostFrame.START_APP_B);
    	   	long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
        	log.debug("force_device_connectiom_rs232_timeout: " + timeout);
    		Thread.sleep(timeout);
    	}
    	
    	String id = Connection.readIdentification(connection);
		if (StringUtils.isNotBlank(id)){
    		if (id != null) {
    			String respone = connection.sendReceive("$S");
    			PrdRetCode.printMsg("device service mode response: " + respone);
    			if(!StringUtils.equals(respone, "$>")){
    				return PrdRetCode.PRD_ERR_SERVICE_MODE;
    			}
    			return PrdRetCode.PRD_ERR_NONE;
    		}
    	}

		return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
    }
    
    
    /**
     * USBCOM and USBHID do not start with COM, so both take the HID route; port must not be null.
     */
    public int forceConnection() throws Exception {
    	int retCode = PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;

    	if (port.startsWith("COM")){
    		retCode = resetCom();
            
    	} else {
    		retCode = resetHID();
    	}

    	return retCode;
	}
}
