/*
 * Drives a device firmware upgrade over a serial line, a named port or Ethernet, and hands each
 * protocol step to an UpgradeFirmwareLinearTask kept in uf. The usual call order is resetDevice,
 * which opens the connection, creates uf and polls for the device PID; then resetDeviceManually if
 * no PID came back; then joinDevice, which checks the PID, joins through a cradle when needed and
 * raises the speed; then upgradeLinearDownload, which sends the hex pages block by block; and
 * finally end, subSys and waitEnd. The fields connection, uf and pid are set by resetDevice and
 * read by every later step, so calling those steps first leaves them null. Failures are thrown as
 * SmartException through stopUpgrade, and progress text and user cancellation both pass through
 * the ProgressMonitorInterface given to each step.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.FirmwarePage;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.util.JUtil;
import it.smart.util.ARes;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;
import it.smart.util.SmartUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

public class UpgradeFirmwareLinear {
    /**
     * Result codes returned by waitEnd.
     */
    public static final int WRITE_FLASH_OK = 0;
    public static final int WRITE_FLASH_STOP_BY_USER = 1;
    public static final int WRITE_FLASH_TIMEOUT = 2;

    static Category log = Category.getInstance(UpgradeFirmwareLinear.class.getName());

    /**
     * Null until resetDevice runs; getConnection returns it as is.
     */
    protected Connection connection;

    //parametri
    FirmwareData fwData;
    /**
     * A connection line when it starts with "RS232" or "ETHERNET"; otherwise a port name, which
     * fwData resolves to its default connection line.
     */
    String port;

    //variabili
    UpgradeFirmwareLinearTask uf = null;
    /**
     * Stays null until the device answers. Each polling loop ends once it is non-null, and it is
     * never cleared, so a later resetDevice call skips the reset loop and returns the PID it
     * already has.
     */
    String pid = null;
    /**
     * Fixed in the constructor from the port prefix. It selects the Ethernet paths in resetDevice
     * and resetDeviceManually.
     */
    boolean isETH;

    public UpgradeFirmwareLinear(String port,
            FirmwareData fwData) {
        this.port = port;
        this.fwData = fwData;
        //remoto
        isETH = port.startsWith("ETHERNET");
    }

    /**
     * Always throws, so the statements after a call to it never run, and the break lines in
     * joinDevice after it are never reached.
     */
    private void stopUpgrade(String message) throws Exception {
        throw new SmartException(message);
    }

    /**
     * Adds up only the parts that will be sent. For example, with 120 application blocks and 40
     * boot blocks and both flags set, the result is 160; with only sendApplication set it is 120.
     */
    public int getNumBlock() {
        int n = 0;
        if (fwData.sendApplication)
            n += fwData.getApplicationNumBlock();
        if (fwData.sendBoot)
            n += fwData.getBootNumBlock();
        return n;
    }

    /**
     * Same as the three-argument form with withReset true.
     */
    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect) throws Exception {
        return resetDevice(monitor, skipAutodetect, true);
    }

    /**
     * Picks the connection line, opens the connection with logging suspended, creates uf, and
     * then, only when withReset is true or the link is Ethernet, resets the device and polls for
     * its PID. It returns the PID, which is null if no device answered, time ran out or the user
     * stopped.
     */
    public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset) throws Exception {
        String deviceConnectionLine;
        String defaultConnectionLine;

        // An RS232 line is used as given, and the default line for its port is passed to uf so the
        // task can fall back to it. A plain port name is mapped to its default line. An Ethernet
        // line is used unchanged.
        if (port.startsWith("RS232")) {
            deviceConnectionLine = port;
            String p = ConnectionLine.getPortName(deviceConnectionLine);
            defaultConnectionLine = fwData.getDefaultConnectionLine(p);
        } else {
            //port nome della porta
            if (!isETH) {
                deviceConnectionLine = fwData.getDefaultConnectionLine(port);
                defaultConnectionLine = fwData.getDefaultConnectionLine(port);
            } else {
                deviceConnectionLine = port;
                defaultConnectionLine = port;
            }

            // Only for the non-RS232 paths: when no reset is wanted on a museum device, the line
            // is switched to the museum service.
            if (!withReset && fwData.isMuseo)
                deviceConnectionLine = ConnectionLine.setMuseoService(deviceConnectionLine);
        }

        connection = Connection.get(deviceConnectionLine);

        // log sospeso
        connection.suspendLog(true);

        if (!isETH)
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));

        uf = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo, false, skipAutodetect);

        if (port.startsWith("RS232"))
            uf.defConnectionLine = defaultConnectionLine;
        uf.setTimeout(fwData.timeout);

        // Retries for up to 10 s. Each round sends one reset, then reads the PID up to 25 times 25
        // ms apart, or just once when skipAutodetect is true.
        if (withReset || isETH) {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
            long time = System.currentTimeMillis();
            while ((System.currentTimeMillis() - time < 10000) && (pid == null) && !monitor.isStopped()) {
                log.debug("reset device");
                uf.resetDevice();
                // Socket connections get a 250 ms pause after the reset before the PID is read.
                if (connection.isSocket())
                    Thread.sleep(250);
                // On RS232 only the first round may take the single-read shortcut; every later
                // round uses all 25 reads.
                if (port.startsWith("RS232"))
                    skipAutodetect = false;
                for (int j = 0; j < 25 && pid == null; j++) {
                    log.debug("read PID");
                    pid = uf.getPID();
                    Thread.sleep(25);
                    if (skipAutodetect)
                        break;
                }
            }
        }

        return pid;
    }

    public String resetDevice(ProgressMonitorInterface monitor) throws Exception {
        return resetDevice(monitor, false);
    }

    /**
     * Needs the uf created by resetDevice. Without Ethernet, it asks the user to reset the device
     * and reads the PID every 50 ms for up to 50 s. With Ethernet, it probes the static address
     * before each read. Both loops stop early on a PID or a user stop, and the result may still be
     * null.
     */
    public String resetDeviceManually(ProgressMonitorInterface monitor)
            throws Exception {
        if (!isETH) {
            // The museum prompt casts the monitor to JmProgressMonitor so it can show an image, so
            // this path needs that concrete monitor type.
            if (fwData.isMuseo) {
                ((JmProgressMonitor)monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
                ((JmProgressMonitor)monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
            } else {
                monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
            }

            long timeS = System.currentTimeMillis();
            while ((System.currentTimeMillis() - timeS < 50000) && (pid == null) && !monitor.isStopped()) {
                pid = uf.getPID();
                Thread.sleep(50);
            }
        } else {
            //retry connection
            monitor.setCurrent(LRes.getString("FIRMWARE_ETH_RECOVER"));
            long timeS = System.currentTimeMillis();
            // The address comes from the "staticIpAddress" resource, with the shown default when
            // the resource is absent.
            String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
            while ((System.currentTimeMillis() - timeS < 50000) && (pid == null) && !monitor.isStopped()) {
                try {
                    // A 1 s TCP connect to the static address, closed again, comes before each PID
                    // request. A failed connect is only logged, and the loop keeps going until the
                    // 50 s window ends.
                    SocketAddress sockaddr = new InetSocketAddress(staticIp, HHRSocket.getPort());
                    log.debug("test connection to " + staticIp);
                    try (Socket socket = new Socket()) {
                        socket.connect(sockaddr, 1000);
                    }
                    pid = uf.getPID();
                } catch (Exception x) {
                    log.debug(x.getMessage());
                }
            }
        }
        return pid;
    }

    /**
     * Without a cradle, it checks the PID against fwData.pid when checkPid is set; pid must be
     * non-null at that point. With a cradle, it first checks the PID against validPidCradle, then
     * sends join requests and acts on the replies until one is accepted. In both cases it ends by
     * raising the link speed, except for museum devices.
     */
    public void joinDevice(ProgressMonitorInterface monitor) throws Exception {
        //controllo pid
        log.debug("check pid : " + fwData.checkPid);
        if (!fwData.byCradle) {
            if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
            }

            //timeout per collegamento diretto via cavo
            if (connection.isRS232() && !connection.isSocket()) {
                // Direct cable links that are RS232 and not a socket use the
                // "timeout_FwUpgrade_Cable" resource, 1000 ms by default.
                int directTimeout = ARes.getInt("timeout_FwUpgrade_Cable", 1000);
                uf.setTimeout(directTimeout);
            }

        } else {
            // If checkPid is off, every cradle PID is accepted; otherwise the PID must equal one
            // of the validPidCradle entries exactly, case included.
            boolean ok = !fwData.checkPid;
            for (int pi = 0; pi < fwData.validPidCradle.length && !ok; pi++) {
                if (fwData.validPidCradle[pi].equals(pid))
                    ok = true;
            }

            if (!ok)
                stopUpgrade(
                        LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
            ok = false;
            uf.join(fwData.pid);
            long time = System.currentTimeMillis();
            // This is 86,400,000 ms (24 hours), which still fits in an int, so in practice the
            // loop ends only on an accepted reply, a thrown stop or a user stop.
            long timeout = 1000 * 60 * 60 * 24;
            while ((System.currentTimeMillis() - time < timeout) && !ok && !monitor.isStopped()) {
                Thread.sleep(5);
                byte[] b = uf.receiveFromGunByCradle();
                // No reply yet: the join is sent again and the loop polls once more after another
                // 5 ms.
                if (null == b) {
                    uf.join(fwData.pid);
                    continue;
                }
                log.debug("join answer: " + SmartUtil.bytesToHex(b));
                // The reply code is the second byte, so a non-null reply must hold at least two
                // bytes, and code '1' needs four.
                byte answer = b[1];
                switch (answer) {
                    case '1':
                        // The wait time is bytes 2 and 3, big-endian. For example, 0x01, 0xF4
                        // gives 256 + 244 = 500 ms.
                        int iDelayTime = 0;
                        iDelayTime += ((b[2] & 0xFF) << 8);
                        iDelayTime += (b[3] & 0xFF);

                        //aspetto il numero di ms che stabiliscono il tempo in cui la barella non risponde
                        if (iDelayTime > 0) {
                            Thread.sleep(iDelayTime);

                            //verifico riuscita operazione controllando scambio di PID
                            String _pid = null;
                            // After the wait, the PID is read up to 25 times only to confirm the
                            // device answers again. The value is only logged, and the join is then
                            // sent again.
                            for (int j = 0; j < 25 && _pid == null; j++) {
                                log.debug("read PID");
                                _pid = uf.getPID();
                                log.debug("receive pid: " + _pid);
                                Thread.sleep(25);
                                if (monitor.isStopped())
                                    break;
                            }

                            uf.join(fwData.pid);
                        }
                        break;
                    case 0x15:
                        // Code 0x15 aborts when PID checking is on; when it is off, the reply
                        // counts as a successful join.
                        if (fwData.checkPid)
                            stopUpgrade(
                                    LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                        else {
                            ok = true;
                        }
                        break;
                    case 0x06:
                        ok = true;
                        break;
                    case 0x22:
                        // Code 0x22 only updates the status text, and waiting continues.
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
                        break;
                    case '!':
                        monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                        // Code '!' marks the upgrade as going over radio and, on direct RS232
                        // links, applies the "timeout_FwUpgrade_Radio" resource, 1000 ms by
                        // default.
                        fwData.upgradeFwViaRadio = true;

                        //timeout per aggiornamento via radio
                        if (connection.isRS232() && !connection.isSocket()) {
                            int radioTimeout = ARes.getInt("timeout_FwUpgrade_Radio", 1000);
                            uf.setTimeout(radioTimeout);
                        }

                        break;
                    case '#':
                        stopUpgrade(
                                LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
                        break;
                    default:
                        stopUpgrade(
                                LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
                        break;
                }

            }
            // Reached without an accepted reply only when time ran out or the user stopped, and
            // both cases are reported as a firmware error.
            if (!ok)
                stopUpgrade(
                        LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
        }

        if (!fwData.isMuseo) {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
            uf.setMaxSpeed(fwData.maxSpeed);
        }
    }

    /**
     * Same flow as joinDevice(monitor); the case values 0x31, 0x21 and 0x23 are the characters
     * '1', '!' and '#'. When ethernet is true it waits 5 s after the first join and polls once per
     * second instead of every 5 ms.
     */
    public void joinDevice(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
        log.debug("check pid : " + fwData.checkPid);
        if (!fwData.byCradle) {
            if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid))
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
            if (connection.isRS232() && !connection.isSocket()) {
                int directTimeout = ARes.getInt("timeout_FwUpgrade_Cable", 1000);
                uf.setTimeout(directTimeout);
            }
        } else {
            boolean ok = !fwData.checkPid;
            for (int i = 0; i < fwData.validPidCradle.length && !ok; i++)
                if (fwData.validPidCradle[i].equals(pid))
                    ok = true;
            if (!ok)
                stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);

            monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
            ok = false;
            uf.join(fwData.pid);
            if (ethernet)
                Thread.sleep(5000);
            long time = System.currentTimeMillis();
            // The L suffix makes the timeout a long. It is the same 24-hour span as the other
            // overload.
            long timeout = 1000 * 60 * 60 * 24L;
            while ((System.currentTimeMillis() - time) < timeout && !ok && !monitor.isStopped()) {
                System.out.println("\n  debug_2 time: " + (System.currentTimeMillis() - time) + " ms");
                if (ethernet)
                    Thread.sleep(1000);
                else
                    Thread.sleep(5);
                byte[] reply = uf.receiveFromGunByCradle();
                if (reply == null) {
                    uf.join(fwData.pid);
                    continue;
                }
                log.debug("join answer: " + SmartUtil.bytesToHex(reply));
                switch (reply[1]) {
                case 0x31:
                    // delay in ms, 16 bit big endian
                    int iDelayTime = 0;
                    iDelayTime += (reply[2] & 0xFF) << 8;
                    iDelayTime += reply[3] & 0xFF;
                    if (iDelayTime > 0) {
                        Thread.sleep(iDelayTime);
                        String _pid = null;
                        for (int j = 0; j < 25 && _pid == null; j++) {
                            log.debug("read PID");
                            _pid = uf.getPID();
                            log.debug("receive pid: " + _pid);
                            Thread.sleep(25);
                            if (monitor.isStopped())
                                break;
                        }
                        uf.join(fwData.pid);
                    }
                    break;

                case 0x21:
                    monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
                    fwData.upgradeFwViaRadio = true;
                    if (connection.isRS232() && !connection.isSocket()) {
                        int radioTimeout = ARes.getInt("timeout_FwUpgrade_Radio", 1000);
                        uf.setTimeout(radioTimeout);
                    }
                    break;

                case 0x15:
                    if (fwData.checkPid) {
                        stopUpgrade(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
                    } else {
                        ok = true;
                    }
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
            if (!ok) {
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }
        }

        if (!fwData.isMuseo) {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
            uf.setMaxSpeed(fwData.maxSpeed);
        }
    }

    /**
     * With a multistep object, only one part is sent per call: Step1 sends the boot and Step2 the
     * application, and any other step sends nothing. Without one, the signature block goes first
     * when both sendBoot and sendSignature are set, then the application, then the boot, each only
     * if its flag is set.
     */
    public void upgradeLinearDownload(ProgressMonitorInterface monitor, FwUpgradeMultisteps fwUpgradeMultisteps) throws Exception {

        if (fwUpgradeMultisteps != null) {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MULTISTEP_LABEL"), 0);
            switch (fwUpgradeMultisteps.FwUpgradeStep) {
                case Step1:
                    sendBoot(monitor);
                    fwUpgradeMultisteps.updateMonitor();
                    break;
                case Step2:
                    sendApplication(monitor);
                    fwUpgradeMultisteps.updateMonitor();
                    break;
            }
        } else {
            monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);

            if (fwData.sendBoot && fwData.sendSignature) {
                // The signature is sent in a single call with no retry; a false result aborts the
                // upgrade.
                boolean ok = uf.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);

                if (!ok)
                    stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
            }

            if (fwData.sendApplication) {
                System.out.println("upgrade firmare: send application");
                sendApplication(monitor);
            }

            if (fwData.sendBoot) {
                System.out.println("upgrade firmare: send boot");
                sendBoot(monitor);
            }
        }

    }

    /**
     * Walks every boot firmware page and then every hex page inside it. totPage is the number of
     * hex pages in the current firmware page only, and it feeds the "page n/total" text.
     */
    private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
        String bootS = LRes.getString("UPGRADE_BOOT");

        FirmwarePage fp;
        Iterator ip = fwData.getFirmwareBootPageList().iterator();
        int totPage;
        while (ip.hasNext()) {
            fp = (FirmwarePage)ip.next();
            totPage = fp.getHPages().size();
            Iterator it1 = fp.getHPages().iterator();
            while (it1.hasNext()) {
                HexPage hp = (HexPage)it1.next();
                sendHexPage(monitor, bootS, hp, totPage);
            }
        }
    }

    /**
     * The same walk as sendBoot, over the application page list with the application label.
     */
    private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
        String applS = LRes.getString("UPGRADE_APPLICATION");

        FirmwarePage fp;
        Iterator ip = fwData.getFirmwareApplicationPageList().iterator();
        int totPage;
        while (ip.hasNext()) {
            fp = (FirmwarePage)ip.next();
            totPage = fp.getHPages().size();
            Iterator it1 = fp.getHPages().iterator();
            while (it1.hasNext()) {
                HexPage hp = (HexPage)it1.next();
                sendHexPage(monitor, applS, hp, totPage);
            }
        }
    }

    /**
     * Rewinds the page's block cursor and sends blocks until one is flagged last. The do-while
     * reads at least one block, so the page must hold at least one.
     */
    private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception {
        HexBlock hBlock = null;
        boolean ok;
        int iRetry, numBlock = hPage.getNumBlock();
        hPage.resetHexhBlock();
        String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
        do {
            hBlock = hPage.getNextHexBlock();
            // For example, block 25 of 50 shows 50%. The block number is also passed to the
            // monitor as the progress value.
            int perc = (int)(100.0 * hBlock.numBlock / numBlock);
            monitor.setCurrent("<html>" + UPGRADE_DONT_REMOVE_CABLE + "<br>" + labelS + " " + LRes.getString("UPGRADE_PAGE") + " " +
                    hPage.getNumPage() + "/" + totPage + ": " + perc + "%</html>",
                    hBlock.numBlock);

            //sendData con tentativi inseriti all'esterno
            ok = false;
            // Each block gets up to 30 attempts, 50 ms apart after each failure. The log shows the
            // attempts left, not the attempts made.
            iRetry = 30;
            while (iRetry > 0 && !ok && !monitor.isStopped()) {
                --iRetry;
                ok = uf.sendData1(hBlock.address, hBlock.data);
                log.debug("** sendHexPage: frame " + hBlock.numBlock +
                        ": attempt " + iRetry + "; result: " + ok);
                if (!ok)
                    Thread.sleep(50);
            }
            // A user stop ends the retry loop with ok still false, so stopping in the middle of a
            // block is also thrown as an error for that frame.
            if (!ok)
                stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
        } while (!hBlock.last && !monitor.isStopped());
        log.debug("** sendHexPage: frame " + hBlock.numBlock + " is the last block  ");
        log.debug("*****************************************************************");
    }

    /**
     * Delegates to the task; resetDevice must have created uf first.
     */
    public boolean end() throws Exception {
        return uf.end();
    }

    public void subSys() throws Exception {
        uf.subSys();
    }

    /**
     * Checks for the end-of-write reply every 250 ms until the "timeout_wait_flash_write" resource
     * runs out, 40,000 ms by default, which is about 160 checks. A received reply is checked
     * before a user stop, so a write that has finished wins over a stop in the same round.
     */
    public int waitEnd(ProgressMonitorInterface monitor) throws Exception {
        monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
        long time = System.currentTimeMillis();
        long timeout = ARes.getInt("timeout_wait_flash_write", 40000);
        while (System.currentTimeMillis() - time < timeout) {
            if (uf.receiveEnd()) {
                System.out.println("write flash ok");
                return WRITE_FLASH_OK;
            }
            if (monitor.isStopped()) {
                System.out.println("stop by user");
                return WRITE_FLASH_STOP_BY_USER;
            }
            Thread.sleep(250);
        }

        System.out.println("timeout");
        return WRITE_FLASH_TIMEOUT;
    }

    public static void main(String[] args) {
    }

    /**
     * Null until resetDevice has run.
     */
    public Connection getConnection() {
        return connection;
    }

}
