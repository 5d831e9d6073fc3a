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

  public static final int WRITE_FLASH_OK = 0;
  public static final int WRITE_FLASH_STOP_BY_USER = 1;
  public static final int WRITE_FLASH_TIMEOUT = 2;

  static Category log = Category.getInstance(UpgradeFirmwareLinear.class.getName());

  protected Connection connection;
  FirmwareData fwData;
  String port;

  UpgradeFirmwareLinearTask uf = null;
  String pid = null;
  boolean isETH;

  public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
    this.port = port;
    this.fwData = fwData;
    this.isETH = port.startsWith("ETHERNET");
  }

  /**
   * Always throws; callers rely on this to abort the upgrade.
   */
  private void stopUpgrade(String message) throws Exception {
    throw new SmartException(message);
  }

  /**
   * Counts only the parts that will be sent.
   */
  public int getNumBlock() {
    int n = 0;
    if (fwData.sendApplication)
      n += fwData.getApplicationNumBlock();
    if (fwData.sendBoot)
      n += fwData.getBootNumBlock();
    return n;
  }

  public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect) throws Exception {
    return resetDevice(monitor, skipAutodetect, true);
  }

  public String resetDevice(ProgressMonitorInterface monitor, boolean skipAutodetect, boolean withReset) throws Exception {
    String deviceConnectionLine;
    String defaultConnectionLine;
    if (port.startsWith("RS232")) {
      deviceConnectionLine = port;
      String portName = ConnectionLine.getPortName(deviceConnectionLine);
      defaultConnectionLine = fwData.getDefaultConnectionLine(portName);
    } else {
      if (!isETH) {
        deviceConnectionLine = fwData.getDefaultConnectionLine(port);
        defaultConnectionLine = fwData.getDefaultConnectionLine(port);
      } else {
        deviceConnectionLine = port;
        defaultConnectionLine = port;
      }
      // The Museo service line is used only when no reset is done on a non-RS232 port.
      if (!withReset && fwData.isMuseo)
        deviceConnectionLine = ConnectionLine.setMuseoService(deviceConnectionLine);
    }
    connection = Connection.get(deviceConnectionLine);
    connection.suspendLog(true);

    if (!isETH)
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));

    // uf is created only here; resetDeviceManually, joinDevice and the send methods need this call
    // to have run first.
    uf = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo, false, skipAutodetect);
    if (port.startsWith("RS232"))
      uf.defConnectionLine = defaultConnectionLine;
    uf.setTimeout(fwData.timeout);

    // Ethernet always runs the reset loop, even when withReset is false.
    if (withReset || isETH) {
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));
      long time = System.currentTimeMillis();
      // Up to 10 s of reset rounds; each round reads the PID up to 25 times, 25 ms apart, or once
      // when skipAutodetect is set.
      while ((System.currentTimeMillis() - time) < 10000 && pid == null && !monitor.isStopped()) {
        log.debug("reset device");
        uf.resetDevice();
        if (connection.isSocket())
          Thread.sleep(250);
        // On RS232 autodetect is forced back on after the first reset, so later rounds get all 25
        // reads.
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

  public String resetDeviceManually(ProgressMonitorInterface monitor) throws Exception {
    if (!isETH) {
      if (fwData.isMuseo) {
        ((JmProgressMonitor) monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
        ((JmProgressMonitor) monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
      } else
        monitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
      long timeS = System.currentTimeMillis();
      // Polls the PID every 50 ms for up to 50 s, until found or stopped.
      while ((System.currentTimeMillis() - timeS) < (50) * 1000 && pid == null && !monitor.isStopped()) {
        pid = uf.getPID();
        Thread.sleep(50);
      }
    } else { // ETH
      monitor.setCurrent(LRes.getString("FIRMWARE_ETH_RECOVER"));
      long timeS = System.currentTimeMillis();
      // Each round tries a socket connect with a 1 s timeout; failures are logged and retried
      // until 50 s pass, a PID arrives or the user stops.
      String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
      while ((System.currentTimeMillis() - timeS) < (50) * 1000 && pid == null && !monitor.isStopped()) {
        try {
          SocketAddress sockaddr = new InetSocketAddress(staticIp, HHRSocket.getPort());
          log.debug("test connection to " + staticIp);
          Socket socket = new Socket();
          socket.connect(sockaddr, 1000);
          pid = uf.getPID();
        } catch (Exception x) {
          log.debug(x.getMessage());
        }
      }
    }
    return pid;
  }

  public void joinDevice(ProgressMonitorInterface monitor, boolean ethernet) throws Exception {
    log.debug("check pid : " + fwData.checkPid);
    if (!fwData.byCradle) {
      // pid must be non-null here when checkPid is set, so a device must have answered in
      // resetDevice first.
      if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid))
        stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);
      // Direct cable RS232 links, not sockets, use the cable timeout.
      if (connection.isRS232() && !connection.isSocket()) {
        int directTimeout = ARes.getInt("timeout_FwUpgrade_Cable", 1000);
        uf.setTimeout(directTimeout);
      }
    } else {
      // With checkPid off any cradle PID is accepted.
      boolean ok = !fwData.checkPid;
      for (int i = 0; i < fwData.validPidCradle.length && !ok; i++)
        if (fwData.validPidCradle[i].equals(pid))
          ok = true;
      if (!ok)
        stopUpgrade(LRes.getString("UPGRADE_INVALID_CRADLE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + pid);

      monitor.setCurrent(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL"));
      ok = false;
      uf.join(fwData.pid);
      // Over Ethernet the first reply is awaited 5 s and later polls run every 1 s, against 5 ms
      // on other links.
      if (ethernet)
        Thread.sleep(5000);
      long time = System.currentTimeMillis();
      // 24 hours (86,400,000 ms), so the loop ends in practice only on ok, user stop or an
      // exception from stopUpgrade.
      long timeout = 1000 * 60 * 60 * 24L;
      while ((System.currentTimeMillis() - time) < timeout && !ok && !monitor.isStopped()) {
        System.out.println("\n  debug_2 time: " + (System.currentTimeMillis() - time) + " ms");
        if (ethernet)
          Thread.sleep(1000);
        else
          Thread.sleep(5);
        byte[] reply = uf.receiveFromGunByCradle();
        // No reply: the join request is sent again and polling goes on.
        if (reply == null) {
          uf.join(fwData.pid);
          continue;
        }
        log.debug("join answer: " + SmartUtil.bytesToHex(reply));
        // reply[1] carries the status; the 0x31 branch also reads reply[2] and reply[3].
        switch (reply[1]) {
        case 0x31:
          // delay in ms, 16 bit big endian
          int iDelayTime = 0;
          // Masking with 0xFF stops sign extension of bytes at 0x80 or above; e.g. 0x01, 0xF4
          // gives 500 ms.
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
          // This reply counts as success only when the PID check is off.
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

    // Museo devices keep their current speed.
    if (!fwData.isMuseo) {
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
      uf.setMaxSpeed(fwData.maxSpeed);
    }
  }

  public void upgradeLinearDownload(ProgressMonitorInterface monitor, FwUpgradeMultisteps fwUpgradeMultisteps) throws Exception {
    if (fwUpgradeMultisteps != null) {
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_MULTISTEP_LABEL"), 0);
      // In multistep mode each call sends one part, chosen by step; other steps send nothing.
      switch (fwUpgradeMultisteps.FwUpgradeStep) {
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
    } else {
      monitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"), 0);
      // The fixed boot block is sent before application and boot pages; a non-zero result aborts.
      if (fwData.sendBoot && fwData.sendSignature) {
        int result = uf.sendData(FirmwareData.addrBootFirm, FirmwareData.dataBootFirm);
        if (result != 0)
          stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
      }
      if (fwData.sendApplication) {
        System.out.println("upgrade firmare: send application");
        sendApplication(monitor);
      }
      // In a single run the boot goes after the application.
      if (fwData.sendBoot) {
        System.out.println("upgrade firmare: send boot");
        sendBoot(monitor);
      }
    }
  }

  private void sendBoot(ProgressMonitorInterface monitor) throws Exception {
    String bootS = LRes.getString("UPGRADE_BOOT");
    Iterator pageIterator = fwData.getFirmwareBootPageList().iterator();
    while (pageIterator.hasNext()) {
      FirmwarePage fp = (FirmwarePage) pageIterator.next();
      int totPage = fp.getHPages().size();
      Iterator hexPageIterator = fp.getHPages().iterator();
      while (hexPageIterator.hasNext()) {
        HexPage hp = (HexPage) hexPageIterator.next();
        sendHexPage(monitor, bootS, hp, totPage);
      }
    }
  }

  private void sendApplication(ProgressMonitorInterface monitor) throws Exception {
    String applS = LRes.getString("UPGRADE_APPLICATION");
    Iterator pageIterator = fwData.getFirmwareApplicationPageList().iterator();
    while (pageIterator.hasNext()) {
      FirmwarePage fp = (FirmwarePage) pageIterator.next();
      int totPage = fp.getHPages().size();
      Iterator hexPageIterator = fp.getHPages().iterator();
      while (hexPageIterator.hasNext()) {
        HexPage hp = (HexPage) hexPageIterator.next();
        sendHexPage(monitor, applS, hp, totPage);
      }
    }
  }

  private void sendHexPage(ProgressMonitorInterface monitor, String labelS, HexPage hPage, int totPage) throws Exception {
    int result;
    int perc;
    int iRetry, iNAK;
    int current;
    HexBlock hBlock = null;

    int numBlock = hPage.getNumBlock();
    hPage.resetHexhBlock();

    String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE"); //$NON-NLS-1$

    // per barra di progresso ottenuto percentuale del totale

    int monitorTotal = ((JmProgressMonitor) monitor).getTotal();
    // Sends at least one block; ends after the block flagged last or on user stop.
    do {
      hBlock = hPage.getNextHexBlock();
      // Percentage within this page only; e.g. block 25 of 200 gives 12%.
      perc = (int) ((double) ((double) hBlock.numBlock * 100.) / (double) numBlock);
      current = (hBlock.numBlock * monitorTotal) / numBlock;
      // Keeps the bar one step short of full while the block number is still below the bar total;
      // e.g. total 100, 50 blocks, block 50 gives 100, shown as 99.
      if (current >= (monitorTotal - 1) && hBlock.numBlock < monitorTotal)
        current = monitorTotal - 1;
      monitor.setCurrent("<html>" + UPGRADE_DONT_REMOVE_CABLE + "<br>" + labelS + " " + LRes.getString("UPGRADE_PAGE") + " " + hPage.getNumPage()
              + "/" + totPage + ": " + perc + "%</html>", current);
      // 0 = ok, 1 = nak, 2 = timeout
      result = 2;
      iNAK = 0;
      // At most 30 attempts per block; a NAK (1) is retried at once, and the third NAK ends the
      // loop with result 1, so the upgrade aborts.
      for (iRetry = 0; iRetry < 30 && result != 0 && !monitor.isStopped(); iRetry++) {
        result = uf.sendData1(hBlock.address, hBlock.data);
        log.debug("** sendHexPage: frame " + hBlock.numBlock + ": attempt " + (iRetry + 1) + "; result: " + result);
        if (result == 1) {
          if (++iNAK < 3)
            continue;
          else
            break;
        }
        // Timeouts and other non-zero results wait 50 ms before the next attempt.
        if (result != 0)
          Thread.sleep(50);
      }
      // A user stop before a successful send also leaves result non-zero and lands here.
      if (result != 0)
        stopUpgrade(labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame " + hBlock.numBlock);
    } while (!hBlock.last && !monitor.isStopped());
    log.debug("** sendHexPage: frame " + hBlock.numBlock + " is the last block  ");
    log.debug("*****************************************************************");
  }

  public boolean end() throws Exception {
    boolean wait = uf.end();
    if (!wait && connection.isOpen()) {
    }
    return wait;
  }

  public void subSys() throws Exception {
    uf.subSys();
  }

  public int waitEnd(ProgressMonitorInterface monitor) throws Exception {
    monitor.setCurrent(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"));
    long time = System.currentTimeMillis();
    // Polls every 250 ms up to the configured timeout, 40 s by default.
    long timeout = ARes.getInt("timeout_wait_flash_write", 40000);
    while ((System.currentTimeMillis() - time) < timeout) {
      if (uf.receiveEnd()) {
        System.out.println("write flash ok");
        return WRITE_FLASH_OK;
      } else if (monitor.isStopped()) {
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
   * @return Returns the connection.
   */
  public Connection getConnection() {
    return connection;
  }
}
