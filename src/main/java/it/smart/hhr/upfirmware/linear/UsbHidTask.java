/*
 * Keeps one shared instance that owns a hid4java service and polls every five seconds for a device
 * matching either of two vendor/product pairs. It reports finds and losses to the registered
 * UsbHidFindEvent callback. A device is adopted only after it answers an ECHO feature report; the
 * two-byte identifier from that reply goes into pidHID, and the device into hidDevice. Command
 * methods return early or false while hidDevice is null. checkTaskBehavior must run before
 * sendData, because sendData delegates framing to the behavior that checkTaskBehavior installs in
 * taskStrategy. Most public methods lock the instance, and the timer thread takes the same lock
 * when it clears hidDevice.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.util.SmartUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

/**
 * Polls for the USB HID dongle and handles the communication with it.
 */
public class UsbHidTask implements HidServicesListener {

    static Category log = Category.getInstance(UsbHidTask.class.getName());
    /**
     * Defaults used by the no-argument readData: 10000 ms split into 50 ms steps gives 200 read
     * attempts.
     */
    public int timeout = 10000;
    public int waitperiod = 50;
    /**
     * Size of every receive buffer, including the one getPid parses the identifier from.
     */
    private static final int PACKET_LENGTH = 64;
    /**
     * Fixed command frames, each sent as a feature report with report id 0.
     */
    private byte[] ECHO = new byte[]{0x45, 0x69, 0x0D, 0x00, 0x00};
    private byte[] END = new byte[]{0x45, 0x6C, 0x0D, 0x00, 0x00}; // to terminate
    private byte[] START_APP = new byte[]{0x45, 0x70, 0x0D, 0x00, 0x00};
    private byte[] START_APP_AND_DELETE = new byte[]{0x45, 0x71, 0x0D, 0x00, 0x00};
    private byte[] REJECT = new byte[]{0x45, 0x6E, 0x0D, 0x00, 0x00};
    /**
     * join() overwrites bytes 2 and 3 of this array in place, so they keep the last joined
     * identifier for any later send.
     */
    private byte[] JOIN = new byte[]{0x45, 0x6D, 0x00, 0x00, 0x0D};
    private byte[] PKT_LEN = new byte[]{0x45, 0x73, 0x00, 0x00, 0x0D};
    /**
     * A device matches only when both IDs of one pair agree; mixing one pair's vendor with the
     * other's product is rejected.
     */
    private short FirstVendorID = 0x080C;
    private short SecondVendorID = 0x05F9;
    private short SecondProductID = 0x5204;
    private short FirstProductID = 0x0700;

    String r;
    /**
     * Null means no device is currently announced. The timer fires hidLose only when this changes
     * from non-null to null, so a loss is reported once.
     */
    String pidHID = null;
    UsbHidFindEvent usbHidFindEvent;
    /**
     * When true, the timer task returns at once, so no find or loss is reported until
     * startScanPidHID clears it.
     */
    private boolean suspendFind = false;
    Timer timer;
    /**
     * Counts sendData calls; it is used only to log every 50th write.
     */
    private int countWr = 0;
    private static UsbHidTask usbHid = null;
    private UsbHidTaskStrategy taskStrategy = new UsbHidTaskStrategy();
    private HidServicesSpecification hidServicesSpecification = null;
    private HidServices hidServices = null;
    private HidDevice hidDevice = null;

    /**
     * The first call builds the instance, which starts the HID services and the polling timer.
     * Every call replaces the callback, so only the most recent caller's listener receives later
     * found and lost events.
     */
    public static UsbHidTask activeUsbHidTask(UsbHidFindEvent _usbHidFind) {
        if (usbHid == null) {
            usbHid = new UsbHidTask();
        }
        usbHid.usbHidFindEvent = _usbHidFind;
        return usbHid;
    }

    /**
     * Scanning is off and auto shutdown is disabled, so the service does not look for devices by
     * itself. Discovery is driven instead by the timer below, which enumerates attached devices on
     * each tick.
     */
    private UsbHidTask() {
        hidServicesSpecification = new HidServicesSpecification();
        hidServicesSpecification.setAutoShutdown(false);
        hidServicesSpecification.setScanInterval(1000);
        hidServicesSpecification.setPauseInterval(5000);
        hidServicesSpecification.setScanMode(ScanMode.NO_SCAN);
        // Get HID services
        hidServices = HidManager.getHidServices(hidServicesSpecification);
        hidServices.addHidServicesListener(this);
        System.out.println("Starting HID services.");
        hidServices.start();
        timer = new Timer();
        // periodically looks for a known dongle and reports found / lost
        TimerTask task = new TimerTask() {
            public void run() {
                if (suspendFind) {
                    return;
                }
                try {
                    HidDevice _hidDevice = null;

                    // If several matching devices are attached, the last one in the enumeration is
                    // kept, because each match overwrites _hidDevice.
                    for (HidDevice _hidDev : hidServices.getAttachedHidDevices()) {

                        if ((_hidDev.getVendorId() == FirstVendorID && _hidDev.getProductId() == FirstProductID)
                                || (_hidDev.getVendorId() == SecondVendorID 
                                && _hidDev.getProductId() == SecondProductID)) {
                            _hidDevice = _hidDev;

                        }
                    }
                    if (_hidDevice != null) {  //found
                        log.debug("[jdoe] _hidDevice = " + _hidDevice.toString());
                        // This runs on every tick while the device stays attached. Each tick
                        // therefore reopens the device, probes it again, and calls hidFound again,
                        // roughly every five seconds.
                        pidHID = getPid(_hidDevice);

                        if (pidHID != null) {
                            hidDevice = _hidDevice;
                            usbHidFindEvent.hidFound(pidHID);
                        }
                    } else {
                        log.debug("[jdoe] _hidDevice = null");

                        // The guard keeps later ticks with no device silent once the loss has been
                        // reported.
                        if (pidHID != null) {
                            synchronized (UsbHidTask.this) { hidDevice = null; }
                            pidHID = null;
                            usbHidFindEvent.hidLose();
                        }
                    }
                } catch (Exception x) {
                    // Any failure during enumeration or probing is treated as a loss, and hidLose
                    // is called here whether or not a device had been announced.
                    log.debug("[jdoe] HID detection error: " + x.getMessage());
                    synchronized (UsbHidTask.this) { hidDevice = null; }
                    pidHID = null;
                    usbHidFindEvent.hidLose();
                }
            }
        };

        // The first run comes after 1 ms, then every 5000 ms on the Timer's own thread.
        timer.schedule(task, 1, 5 * 1000);

    }

    /**
     * Closes and reopens the device so each probe starts on a fresh handle, sends ECHO, and waits
     * up to 500 ms for one reply. Reply bytes 2 and 3 form the identifier; for example, 0xAB and
     * 0x01 give "0xab01". No reply or any exception yields null.
     */
    private synchronized String getPid(HidDevice _hidDevice) {
        String _pid = null;
        try {

            if (_hidDevice == null) {
                return null;

            }

            _hidDevice.close();
            // A failed open is only logged; the ECHO is still attempted, and an exception from it
            // is caught below, giving null.
            if (!_hidDevice.open()) {
                log.debug("[jdoe] getPid - open: err = " + _hidDevice.getLastErrorMessage());
            } else {
                log.debug("[jdoe] getPid - open: ok ");
            }
            _hidDevice.sendFeatureReport(ECHO, (byte) 0);
            byte[] data = new byte[PACKET_LENGTH];
            int val = _hidDevice.read(data, 500);

            if (val > 0) {
                _pid = String.format("0x%02x%02x", data[2], data[3]);
                log.debug("[jdoe] _pid = " + _pid);       
            }
        } catch (Exception x) {
            log.debug("[jdoe] hidDeviceAttached exception: " + x.getMessage());
            _pid = null;
        }
        return _pid;
    }

    /**
     * Clearing pidHID before resuming means a missing device on the next tick produces no hidLose,
     * while a present one is announced afresh.
     */
    public synchronized void startScanPidHID() {
        pidHID = null;

        setSuspendFind(false);
    }

    public synchronized void stopScanPidHID() {

        setSuspendFind(true);
    }
    
    /**
     * Asks the device for its packet length and installs the matching framing strategy. Only a
     * reply starting "4C73" counts; hex characters 4 to 7 are parsed as the length. A length from
     * 1 to 2057 selects multi-frame; no reply, another prefix, zero, or more than 2057 selects
     * mono-frame. For example, "4C730040…" gives 0x40 = 64, which selects multi-frame with 64-byte
     * frames. With no device, no strategy is set.
     */
    public synchronized void checkTaskBehavior() throws Exception 
    {
        int packSize = 0;
        if (this.hidDevice == null) {
            log.debug("[jdoe] checkTaskBehavior with hidDevice = null");
            return;
        }
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        
        log.debug("[jdoe] send PKT_LEN");
        hidDevice.sendFeatureReport(PKT_LEN, (byte) 0);
        

        String packet = readData(3000, 50);
        if (packet != null && StringUtils.isNotBlank(packet)) 
        {
            if (packet.startsWith("4C73")) 
            {
                String size = packet.substring(4, 8);
                packSize = Integer.parseInt(size, 16);
            }
            else
            {
                taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(this.hidDevice));
                return;
            }
            if (packSize > 2057) {
                taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(this.hidDevice));
                return;
            }
            if (packSize != 0) {
                taskStrategy.setHidBehavior(new UsbHidTaskStrategyMultiFrame(this.hidDevice, packSize));
            } else {
                taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(this.hidDevice));
            }
        } else  {
            taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(this.hidDevice));
        }
    }

    public void setTimeout(int _timeout) {
        this.timeout = _timeout;
    }

    public synchronized String getPidHID() {
        return pidHID;
    }

    /**
     * Strips an optional "0x" prefix and turns the next four hex digits into two bytes; for
     * example, "0x1234" becomes 0x12 and 0x34. Fewer than four digits makes substring or parseInt
     * throw. With no device, it returns before parsing.
     */
    public synchronized void join(String pid) throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] join with hidDevice == null");
            return;
        }
        if (pid.startsWith("0x")) {
            pid = pid.substring(2);
        }

        String b = pid.substring(0, 2);
        JOIN[2] = (byte) Integer.parseInt(b, 16);
        b = pid.substring(2, 4);
        JOIN[3] = (byte) Integer.parseInt(b, 16);

        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        
        log.debug("[jdoe] send JOIN: " + SmartUtil.printBytesToHex(JOIN));
        hidDevice.sendFeatureReport(JOIN, (byte) 0);
    }

    /**
     * The frame is built and written by the strategy set in checkTaskBehavior. The method then
     * expects two replies: hex characters 2 and 3 must be "03" in the first and "06" in the
     * second. A blank first reply, or a first reply without "03", returns false.
     */
    public synchronized boolean sendData(String address, String data, int xtimeout, int iWaitPeriod) throws Exception {
        taskStrategy.sendData(address, data);
        countWr++;
        if (countWr % 50 == 0) {
            log.debug("WriteData " + countWr);
        }
        boolean ok = false;
        String rx = readData(xtimeout, iWaitPeriod);
        if (StringUtils.isNotBlank(rx)) {
            ok = rx.substring(2, 4).equals("03");
            if (!ok) {
                return false;
            }
            rx = readData(xtimeout, iWaitPeriod);

            if (StringUtils.isNotBlank(rx)) {
                ok = rx.substring(2, 4).equals("06");
            }
        }
        return ok;
    }

    /**
     * Uses the same polling as readData, except that a negative read result throws instead of
     * being retried, so callers can tell a device error from silence. The attempt count is
     * xtimeout / iWaitPeriod; for example, 5000 / 50 gives 100 attempts. Each attempt is a 1 ms
     * read followed by an iWaitPeriod sleep. An xtimeout smaller than iWaitPeriod gives zero
     * attempts and returns null, and an iWaitPeriod of 0 throws ArithmeticException.
     */
    public synchronized String readDataWithCheckDeviceException(int xtimeout, int iWaitPeriod) throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] readData with this.hidDevice = null");
            return null;
        }

        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }

        int iRetry = xtimeout / iWaitPeriod;
        byte[] data = new byte[PACKET_LENGTH];

        while (iRetry > 0) {
            int val = hidDevice.read(data, 1);

            if (val > 0) {
                String sRet = SmartUtil.byteArrayToHexString(data);

                log.debug("[jdoe] readData (" + iRetry + "): " + sRet);
                return sRet;
            } else if (val == 0) {
                log.debug("[jdoe] readData (" + iRetry + "): TIME-OUT");
            } else {
                log.debug("[jdoe] readData (" + iRetry + ") - error: " + hidDevice.getLastErrorMessage());
                throw new Exception(hidDevice.getLastErrorMessage());
            }
            iRetry--;
            sleepUninterruptibly(iWaitPeriod, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Read errors are only logged here, and polling continues until the attempts run out.
     */
    public synchronized String readData(int xtimeout, int iWaitPeriod) throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] readData with this.hidDevice = null");
            return null;
        }

        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }

        int iRetry = xtimeout / iWaitPeriod;
        byte[] data = new byte[PACKET_LENGTH];

        while (iRetry > 0) {
            int val = hidDevice.read(data, 1);

            if (val > 0) {
                String sRet = SmartUtil.byteArrayToHexString(data);

                log.debug("[jdoe] readData (" + iRetry + "): " + sRet);
                return sRet;
            } else if (val == 0) {
                log.debug("[jdoe] readData (" + iRetry + "): TIME-OUT");
            } else {
                log.debug("[jdoe] readData (" + iRetry + ") - error: " + hidDevice.getLastErrorMessage());
            }
            iRetry--;
            // The sleep happens while the instance lock is held, so the timer's loss handling
            // waits until the read finishes.
            sleepUninterruptibly(iWaitPeriod, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    public synchronized String readData() throws Exception {
        return readData(this.timeout, this.waitperiod);
    }

    /**
     * START_APP is sent only when both a device and an identifier are known. Any non-empty reply
     * within 5 s counts as success, and so does a device error while waiting. Silence for the
     * whole window returns false.
     */
    public synchronized boolean startApp() throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] startApp with hidDevice = null");
            return false;
        }
        if (pidHID != null) {
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }

            log.debug("[jdoe] send START_APP");
            hidDevice.sendFeatureReport(START_APP, (byte) 0);

            try {
                String rx = readDataWithCheckDeviceException(5000, 50);
                log.debug("[jdoe] startApp hidDevice: " + hidDevice.getId() + " - result: " + rx);

                return StringUtils.isNotEmpty(rx);
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same flow and results as startApp, but sends START_APP_AND_DELETE.
     */
    public synchronized boolean startAppAndDelete() throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] startAppAndDelete with hidDevice = null");
            return false;
        }
        if (pidHID != null) {
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }

            log.debug("[jdoe] send START_APP_AND_DELETE");
            hidDevice.sendFeatureReport(START_APP_AND_DELETE, (byte) 0);

            try {
                String rx = readDataWithCheckDeviceException(5000, 50);
                log.debug("[jdoe] startAppAndDelete hidDevice: " + hidDevice.getId() + " - result: " + rx);

                return StringUtils.isNotEmpty(rx);
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends END once and returns true without waiting for any reply.
     */
    public synchronized boolean xend() throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] xend with hidDevice = null");
            return false;
        }
        if (pidHID != null) {
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }

            hidDevice.sendFeatureReport(END, (byte) 0);
            log.debug("[jdoe] xend hidDevice: " + hidDevice.getId());
            return true;
        }
        return false;
    }

    /**
     * Returns true without touching the device.
     */
    public synchronized boolean xreceiveEnd() throws Exception {
        return true;
    }

    /**
     * Resends END before each one-second read window until a reply arrives. The window count is
     * xtimeout rounded up to whole seconds; for example, 2500 ms gives 2 + 1 = 3. The first
     * non-blank reply decides the result: true unless hex characters 2 and 3 are "25". A device
     * error, or running out of windows, returns false.
     */
    public synchronized boolean end(int xtimeout, int iwaitperiod) throws Exception {
        if (hidDevice == null) {
            log.debug("[jdoe] end with hidDevice = null");
            return false;
        }
        if (pidHID != null) {
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }

            int iTimeoutPerRead = 1000;
            int iRetry = xtimeout / iTimeoutPerRead;
            iRetry += xtimeout % iTimeoutPerRead > 0 ? 1 : 0;

            while (iRetry > 0) {
                log.debug("[jdoe] send END [" + iRetry + "]");
                hidDevice.sendFeatureReport(END, (byte) 0);
                try {
                    String rx = readDataWithCheckDeviceException(iTimeoutPerRead, iwaitperiod);
                    log.debug("[jdoe] end hidDevice: " + hidDevice.getId() + " - result: " + rx);
                    if (StringUtils.isNotBlank(rx)) {
                        return !rx.substring(2, 4).equals("25");
                    }
                } catch (Exception ex) 
                {
                    return false;
                }
                iRetry--;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Waits for one reply and returns true only when hex characters 2 and 3 are "25". Silence, or
     * no device at all, gives false, while a device error gives true.
     */
    public synchronized boolean receiveEnd(int xtimeout, int iwaitperiod) throws Exception {
        boolean ok = false;
        try
        {
            String rx = readDataWithCheckDeviceException(xtimeout, iwaitperiod);
            log.debug("[jdoe] receiveEnd: " + rx);
            if (StringUtils.isNotBlank(rx))
            {
                ok = rx.substring(2, 4).equals("25");
            }
            return ok;
        }catch (Exception ex){
            return true;
        }
    }

    public boolean isSuspendFind() {
        return suspendFind;
    }

    /**
     * The timer reads this flag at the start of each tick, so a change takes effect on the next
     * tick rather than part-way through a scan.
     */
    public void setSuspendFind(boolean suspendFind) {
        this.suspendFind = suspendFind;
        log.debug("[jdoe] setSuspendFind: " + suspendFind);
    }

    /**
     * Sleeps the full duration even when interrupted: each interrupt recomputes the time left
     * against a fixed deadline and sleeps again. The interrupt flag is restored on exit so the
     * caller can still see it.
     */
    public static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
        boolean interrupted = false;
        try {
            long remainingNanos = unit.toNanos(sleepFor);
            long end = System.nanoTime() + remainingNanos;
            while (true) {
                try {
                    // TimeUnit.sleep() treats negative timeouts just like zero.
                    TimeUnit.NANOSECONDS.sleep(remainingNanos);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                    remainingNanos = end - System.nanoTime();
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * These listener callbacks are intentionally empty, because the timer task handles detection.
     */
    @Override
    public synchronized void hidDeviceAttached(HidServicesEvent hse) {

    }

    @Override
    public synchronized void hidDeviceDetached(HidServicesEvent hse) {

    }

    @Override
    public synchronized void hidFailure(HidServicesEvent hse) {

    }

}
