/*
 * Performs one device operation with the parameters that AladdinPrd has checked, and returns a
 * PrdRetCode value. forceConnection either resets a serial device through its boot loader with
 * echo frames (resetCom) or waits for a USB HID device and starts its application (resetHID).
 * upgradeFw sends firmware through the HID upgrader after resetHIDForFirmware, or through
 * Upgrade.upgradeFirmware for COM and ETHERNET ports. upgradeAudio downloads jingles over a serial
 * service-mode link. The HID paths share pidHID, which a background find callback sets and the
 * waits poll, and ufHid, which the reset methods build and upgradeFw uses afterwards.
 */
package it.smart.prd;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.upfirmware.DFXReader;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.JingleDFX;
import it.smart.hhr.upfirmware.Upgrade;
import it.smart.hhr.upfirmware.linear.DeviceFrame;
import it.smart.hhr.upfirmware.linear.HostFrame;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import it.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import it.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import it.smart.hhr.upfirmware.linear.UsbHidTask;
import it.smart.jingle.DownloadAudio;
import it.smart.jingle.JingleProtocol;
import it.smart.jingle.JpUtil;
import it.smart.util.ARes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class AladdinPrdExecution
{
  static Category log = Category.getInstance(AladdinPrdExecution.class.getName());
  private final String action;
  private final String port;
  private final String file;

  private final String baudrate;
  private final String databits;
  private final String parity;
  private final String stopbits;
  private final String section;
  private final String checkpid;
  private final String wait;
  private final String reto;
  private final String bcto;

  private final String erase;

  /**
   * Written by the UsbHidTask callback and read by the polling loops on the calling thread;
   * volatile lets each loop see the change. null means no HID device is currently found.
   */
  private volatile String pidHID = null;
  private UsbHidTask usbHidTask;
  /**
   * Created by resetHID and resetHIDForFirmware; upgradeFw uses it only after resetHIDForFirmware
   * has set it.
   */
  private UpgradeFirmwareHid ufHid;
  /**
   * In milliseconds: waitTimeOut bounds the wait for the HID device, and retoTimeOut bounds the
   * search for the new serial port in resetHID.
   */
  private final long waitTimeOut;
  private final long retoTimeOut;

  private final long bctoTimeOut;
  /**
   * Prints one dot for each progress step that carries a number and never asks to stop. The
   * status-only setCurrent prints nothing, so upgradeAudio's progress calls produce no output.
   */
  private ProgressMonitorInterface monitor = new ProgressMonitorInterface()
  {
    public void setCurrent(String status, int current)
    {
      System.out.print(".");
    }

    public void setCurrent(String status)
    {
    }

    public boolean isStopped()
    {
      return false;
    }
  };

  public AladdinPrdExecution(String action, String port, String file, String baudrate, String databits, String parity, String stopbits, String section , String checkpid, String wait, String reto, String bcto, String erase)
  {
    this.action = action;
    this.port = port;
    this.file = file;

    this.baudrate = baudrate;
    this.databits = databits;
    this.parity = parity;
    this.stopbits = stopbits;
    this.section = section;
    this.checkpid = checkpid;
    this.wait = wait;
    this.reto = reto;
    this.bcto = bcto;

    this.erase = erase;

    // The defaults given to PrdRetCode.getLong, 120000, 15000 and 1000 ms, match the values the
    // command-line help states.
    waitTimeOut = PrdRetCode.getLong(wait, 120000L);
    retoTimeOut = PrdRetCode.getLong(reto, 15000L);
    bctoTimeOut = PrdRetCode.getLong(bcto, 1000L);

  }

  public static Vector getPorts()
  {
    // The serial list is cleared before being read again, so each call shows the ports present
    // now. A new Vector is returned so that the caller can removeAll without changing
    // ConnectionLine.portNames.
    HHRSerialUtility.clearPortList();
    ConnectionLine.readParamList();
    Vector ports = new Vector();
    ports.addAll(Arrays.asList(ConnectionLine.portNames));
    return ports;
  }

  private void initHID() throws Exception
  {
    // The find callbacks keep pidHID current: the reported PID when a device appears, null when it
    // is lost.
    usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent()
    {
      public void hidFound(final String pid)
      {
        pidHID = pid;
      }

      public void hidLose()
      {
        pidHID = null;
      }
    });
    usbHidTask.setSuspendFind(false);

  }

  private int resetHID() throws Exception
  {
    initHID();
    ufHid = new UpgradeFirmwareHid(null, usbHidTask);

    // Only USBCOM gets the manual-reset prompt; USBHID waits for the device without a message.
    if (port.startsWith("USBCOM"))
    {

      PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
    }
    else if (port.startsWith("USBHID"))
    {
    }
    // Polls every 500 ms until a PID arrives or waitTimeOut passes; with the default 120000 ms
    // that is about 240 checks.
    long timeS = System.currentTimeMillis();
    while (System.currentTimeMillis() - timeS < waitTimeOut && pidHID == null)
    {
      Thread.sleep(500);
    }

    if (pidHID == null)
    {
      log.error("HID not found: timeout " + (System.currentTimeMillis() - timeS));
      return PrdRetCode.PRD_ERR_HID_ERROR;
    }

    PrdRetCode.printMsg("find pidHID: " + pidHID);

    // The port list is captured before the application starts so that the port added afterwards
    // can be found by difference.
    Vector startPorts = getPorts();


    boolean ok = false;
    if (erase.equalsIgnoreCase("true"))
    {
      ok = ufHid.startAppAndDelete();
    }
    else
    {
      ok = ufHid.startApp();
    }
    if (ok)
    {
      // the device shows up as a new serial port once the application starts
      timeS = System.currentTimeMillis();
      // Rescans for up to retoTimeOut and opens the first port that is not in startPorts at 9600
      // 8N1, asking it for its identity with $+$!. A null identity keeps the scan going. Otherwise
      // $S must be answered with exactly $>, or the result is PRD_ERR_SERVICE_MODE.
      while (System.currentTimeMillis() - timeS < retoTimeOut)
      {
        Vector endPorts = getPorts();

        endPorts.removeAll(startPorts);
        if (endPorts.size() > 0)
        {
          //ok HHR found

          String newPort = (String) endPorts.get(0);
          String connectionLine = "RS232:" + newPort + ":9600:N:8:1";
          Connection connection = Connection.get(connectionLine);
          String id = connection.sendReceive("$+$!");
          PrdRetCode.printMsg("device found: " + id);

          if (id != null)
          {
            String respone=connection.sendReceive( "$S" );
            PrdRetCode.printMsg("device service mode response: " + respone);
            if (!StringUtils.equals( respone ,"$>"))
            {
              return PrdRetCode.PRD_ERR_SERVICE_MODE;
            }
            return PrdRetCode.PRD_ERR_NONE;
          }
        }
      }
    }


    // Reached when starting the application fails or no new port answers before retoTimeOut.
    return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
  }

  /**
   * Runs the same HID wait as resetHID but stops once a PID is seen, leaving ufHid ready for
   * upgradeFw to load firmware data into.
   */
  private int resetHIDForFirmware() throws Exception
  {
    initHID();
    ufHid = new UpgradeFirmwareHid(null, usbHidTask);

    if (port.startsWith("USBCOM"))
    {
      PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
    }
    else if (port.startsWith("USBHID"))
    {
    }
    long timeS = System.currentTimeMillis();
    while (System.currentTimeMillis() - timeS < waitTimeOut && pidHID == null)
    {
      Thread.sleep(500);
    }

    if (pidHID == null)
    {
      log.error("HID not found: timeout " + (System.currentTimeMillis() - timeS));
      return PrdRetCode.PRD_ERR_HID_ERROR;
    }

    PrdRetCode.printMsg("find pidHID: " + pidHID);
    return PrdRetCode.PRD_ERR_NONE;

  }

  private int resetCom() throws Exception
  {
    new UpgradeFirmwareLinear(port, null);

    String pid = null;

    PrdRetCode.printMsg("Reset device manually keeping trigger pulled");
    // The port is opened at 9600 8N1, and ConnectionLine.setSpeed then switches the line to
    // 115200, the speed the boot-loader polling below runs at.
    String defConnectionLine = "RS232:" + port + ":9600:N:8:1";

    Connection connection = Connection.get(defConnectionLine);
    String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");

    connection.setConnectionLine(resetConnectionLine);

    HostFrame hf = new HostFrame(connection);
    DeviceFrame df = new DeviceFrame(connection);

    // poll with echo frames until the boot loader answers with its PID
    long timeS = System.currentTimeMillis();
    // Each round sends ECHO_B, waits 2 ms and reads a frame, keeping the PID if the frame holds
    // one, then pauses 50 ms. The loop gives up after a fixed 50000 ms, whatever the wait option
    // says.
    while (System.currentTimeMillis() - timeS < 50000L && pid == null)
    {
      log.debug("send " + new String(HostFrame.ECHO_B));
      hf.send(HostFrame.ECHO_B);

      Thread.sleep(2);
      byte[] b = df.receive();
      if (b.length > 0)
      {

        byte[] pidB = DeviceFrame.getPID(b);
        if (pidB != null)
        {
          pid = SmartUtil.bytesToHex(pidB);
        }
      }
      Thread.sleep(50);
    }

    if (pid != null)
    {

      // After the start command the code sleeps for a delay read from the ARes keys shown, 8000 ms
      // by default, before it queries the device.
      if(erase.equalsIgnoreCase("true"))
      {
        log.debug("send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
        hf.send(HostFrame.START_APP_AND_DELETE_B);
        long timeout=ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
        log.debug("force_device_connectiom_delete_conf_timeout: "+timeout);
        Thread.sleep(timeout);

      }else
      {
        log.debug("send start app.:" + new String(HostFrame.START_APP_B));
        hf.send(HostFrame.START_APP_B);
        long timeout=ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
        log.debug("force_device_connectiom_rs232_timeout: "+timeout);
        Thread.sleep(timeout);
      }



        // The identity request goes over the same connection, still set to the 115200 line; any
        // non-null reply counts as success.
        String id = connection.sendReceive("$+$!");
        if (id != null)
        {
          return PrdRetCode.PRD_ERR_NONE;
        }
      }
    // Returned when no PID arrives within 50000 ms or the started application gives no identity.
    return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;

  }


  public int forceConnection() throws Exception
  {
    // Ports starting with COM use the serial boot-loader reset; every other port, USBCOM and
    // USBHID included, goes through resetHID.
    if (port.startsWith("COM"))
    {
      return resetCom();
    }
    else
    {
      return resetHID();
    }

  }


  public int upgradeFw() throws Exception
  {
    boolean withApplication = false;
    boolean withBoot = false;
    boolean checkPid = true;

    boolean sendImageBin=false;
    boolean sendbackUpImageBin=false;


    // application and boot each select only their own section, and BOTH selects both. ALL adds the
    // image and backup images to both sections, while ethImage and ethBackup send only their
    // image. An unlisted value leaves all four flags false.
    if (section.equalsIgnoreCase("application"))
    {
      withApplication = true;
      withBoot = false;
    }
    else  if (section.equalsIgnoreCase("boot"))
    {
      withApplication = false;
      withBoot = true;
    }
    else if(section.equalsIgnoreCase("BOTH"))
    {
      withApplication = true;
      withBoot = true;
    }
    else if (section.equalsIgnoreCase("ALL"))
    {
      withApplication = true;
      withBoot = true;
      sendImageBin=true;
      sendbackUpImageBin=true;
    }

    else if(section.equalsIgnoreCase("ethImage"))
    {
      sendImageBin=true;
    }
    else if(section.equalsIgnoreCase("ethBackup"))
    {
      sendbackUpImageBin=true;
    }

    // Only an explicit false disables the PID check; any other value keeps it on.
    if (checkpid.equalsIgnoreCase("false"))
    {
      checkPid = false;
    }

    // Ports starting with neither COM nor ETHERNET use the HID upgrader, with the flags copied
    // into the FirmwareData read from the file.
    if (!port.startsWith("COM")  && !port.startsWith("ETHERNET") )
    {
      initHID();
      FirmwareData fwData = new FirmwareData(new File(file));
      fwData.sendApplication = withApplication;
      fwData.sendBoot = withBoot;
      fwData.checkPid = checkPid;

      int retCode = resetHIDForFirmware();
      // Only a zero result from the HID wait goes on to the download; any other code is returned
      // unchanged.
      if (retCode == 0)
      {
        ufHid.setFwData(fwData);
        ufHid.upgradeLinearDownload(monitor, null);

        // The local wait hides the wait field. waitEnd is consulted only when end returns true,
        // and a false waitEnd makes the result PRD_ERR_FWUP; a false end leaves retCode at zero.
        boolean wait = ufHid.end(5000, 50);
          // no end answer within the wait: the upgrade failed
          if (wait && !ufHid.waitEnd(monitor,500,50))
          {
            retCode = PrdRetCode.PRD_ERR_FWUP;
          }

      }
      return retCode;



    }
    else
    {
      // Upgrade.upgradeFirmware reports success as 0; any other value becomes PRD_ERR_FWUP, so its
      // own code is not passed on.
      int ret = Upgrade.upgradeFirmware(port, file, withApplication, withBoot,sendImageBin,sendbackUpImageBin, checkPid, monitor);
      if (ret == 0)
        return PrdRetCode.PRD_ERR_NONE;
      else
        return PrdRetCode.PRD_ERR_FWUP;

    }
  }

  /**
   * Downloads every jingle of the dfx file through service mode. Each checked reply must start
   * with "$>" or the program exits with -1006; a failed download exits with -1007. Any other
   * failure (an unreadable dfx file, say) returns -1005.
   */
  public int upgradeAudio() throws Exception
  {
    // Stays 0 unless an exception reaches the catch below.
    int retCode = 0;

    Connection connection = null;
    try
    {
      DFXReader dwx = new DFXReader().read(new File(file));
      System.out.println("-------------");

      String tx = null;
      String response = null;

      // Built from the serial options, for example RS232:COM3:115200:N:8:1 with the defaults.
      String connectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
      connection = Connection.get(connectionLine);
      connection.setMuseo(true);
      tx = "$+$!";
      // The identity reply is not checked; clearRx then drops any leftover input so that the $S
      // reply is read on its own.
      response = connection.sendReceive(tx);

      connection.clearRx();

      tx = "$S";
      response = connection.sendReceive(tx);

      testResponse(response);

      // Once the device is in service mode, ConnectionLine.setMuseoService rewrites the connection
      // line before the jingle commands are sent.
      String newConLine = ConnectionLine.setMuseoService(connectionLine);
      connection.setConnectionLine(newConLine);

      //cancella e conta file audio
      response = connection.sendReceive("$JE");
      testResponse(response);
      //cancella ame
      response = connection.sendReceive("$JECR");
      testResponse(response);

      JingleProtocol jp = new JingleProtocol();

      // Each jingle takes the next number for setAme, starting at 1: the first jingle gets 1, the
      // second 2, and so on; the jingle is selected by its index in hex through
      // JpUtil.toHexString2.
      int ameCounter = 1;
      for (Integer index : dwx.getJingles().keySet())
      {
        JingleDFX jingleDFX = dwx.getJingles().get(index);
        //seleziona jingle
        response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
        testResponse(response);
        //scarica audio
        DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
        da.setDownload(true);
        da.setAme(jingleDFX.sapName, ameCounter);
        ameCounter++;
        da.setDownload(true);

        int ret = -1;
        // go() is called repeatedly. 100 ends the loop for this jingle, and -1 logs the phase and
        // error, then exits through end. Any other value only reports progress.
        do
        {
          ret = da.go();
          if (ret == -1)
          {
            log.error("Jingle " + da.faseMessage + ": " + da.errorMessage);
            AladdinPrd.end(PrdRetCode.PRD_ERR_AUDIO_DOWNLOAD);
          }
          else
          {
            monitor.setCurrent(da.faseMessage);
          }
        }
        while (ret != -1 && ret != 100);

      }
      response = connection.sendReceive("$JC");
      testResponse(response);
      // The first two characters, the $> prefix that testResponse required, are dropped before the
      // list is printed.
      response = response.substring(2);
      System.out.println("\n-----------------------------------------");
      System.out.println("sap wav files downloaded:");
      System.out.println(response);
      System.out.println("-----------------------------------------");
      // $R is sent without waiting for a reply, and the finally block then closes the connection.
      connection.send("$R");
    }
    catch (Exception x)
    {
      log.error("AudioUpgrade", x);
      retCode = PrdRetCode.PRD_ERR_EXECUTION;
    }
    finally
    {
      // Exits through end inside this method skip this block, because System.exit does not return;
      // those paths rely on the Connection.shutDown call inside end.
      if (connection != null)
        connection.close();
    }

    return retCode;
  }

  private void testResponse(String response)
  {
    // A null reply throws NullPointerException instead, which upgradeAudio's catch turns into
    // PRD_ERR_EXECUTION rather than the communication code.
    if (!response.startsWith("$>"))
    {
      AladdinPrd.end(PrdRetCode.PRD_ERR_DEVICE_COMMUNICATION);
    }
  }


}
