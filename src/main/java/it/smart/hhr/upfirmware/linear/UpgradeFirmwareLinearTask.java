/*
 * Runs the linear firmware-download protocol with one device over a Connection: HostFrame writes
 * command frames and DeviceFrame reads the replies. The constructor can probe for the device
 * first, trying other baud rates on serial lines, and keeps the line that answered as the
 * programming line. The connection line is state shared through the Connection. setMaxSpeed,
 * testSpeed and resetDevice change it, and some of them restore it afterwards. Data blocks go out
 * through sendData as framed hex with a length, an address and a byte-sum checksum, and end reads
 * the device's answer to the END command.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ByteArrayBuilder;
import it.smart.util.HexUtil;
import it.smart.util.SmartUtil;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class UpgradeFirmwareLinearTask {
  static Category log = Category.getInstance(UpgradeFirmwareLinearTask.class
      .getName());
  /**
   * foundDevice may replace this with a Connection for another speed, and hf and df are built from
   * it only after probing.
   */
  Connection connection;

  /**
   * The line at construction time: the non-Museo reset returns to it, and setMaxSpeed falls back
   * to it when the first speed tested fails.
   */
  public String defConnectionLine;
  
  /**
   * Captured on the first Museo reset and reused on later ones, so each reset starts from this
   * line and not from the service line the previous reset left active.
   */
  private String oldConnectionLine;
  private String _defConnectionLineMuseo;
  
  /**
   * Replaced by the connection's line after a successful probe, so it can differ from
   * defConnectionLine in speed.
   */
  String progConnectionLine; //con il quale lo apro nel caso di resend

  HostFrame hf;
  DeviceFrame df;

  boolean deviceFound = false;
  boolean debug = false;
  /**
   * Any non-empty reply to this probe counts as a device found; the constructor replaces it for
   * Museo devices.
   */
  String cmdDeviceFound = "\r#+ABD\r";
  boolean isMuseo = false;

  /**
   * When false, sendData1 builds and logs the frame but sends nothing and reports success.
   */
  private boolean sendDataToDevice = true;
  boolean isETH;

  /**
   * Museo mode is set before probing so the probe uses the Museo command. Probe exceptions are
   * printed and leave deviceFound false, which keeps progConnectionLine equal to
   * defConnectionLine.
   */
  public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo,
                                   boolean _debug, boolean skipAutodetect) {
    debug = _debug;
    this.connection = connection;
    this.isMuseo = isMuseo;
    defConnectionLine = connection.getConnectionLine();
    progConnectionLine = defConnectionLine;
    isETH = connection.isSocket();
    if (isMuseo) {
      connection.setMuseo(true);
      cmdDeviceFound = "$+$!";
    }
    if (!skipAutodetect) {
		try {
			deviceFound = foundDevice();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    if (deviceFound) {
    	progConnectionLine = connection.getConnectionLine();
    }
    hf = new HostFrame(connection);
    df = new DeviceFrame(connection);
  }
  
  /**
   * Same as the full constructor, with autodetect enabled.
   */
  public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo,
			boolean _debug) {
	  this(connection, isMuseo, _debug, false);
  }

  public void setTimeout(int timeout) {
    df.setTimeout(timeout);
  }
  
  public String getActualConnectionLine() {
	  return connection.getConnectionLine();
  }

  /**
   * se ritorna true allora dovra' aspettare per la risposta end
   * @return boolean
   * @throws Exception
   */
  public boolean end() throws Exception {

    hf.send(HostFrame.END_B);

    // Leaves the device 250 ms to answer before the single read.
    Thread.sleep(250);

    byte[] b = df.receive();
    if (b != null && b.length > 0) {
      log.error("Response frame end: " + HexUtil.byteArrayToHexString(b));
    }

    int i = 0, j, irun = 0;

    byte[] frameRx = new byte[3];

    boolean waitEnd = false;

    // The reply is read in 3-byte chunks of START, code and TERMINATOR, so a 6-byte reply gives
    // two chunks. WAIT_END sets the result and scanning continues, while WAIT_END_OK returns false
    // at once.
    while (irun < b.length) {
      i = 0;
      for (j = irun; j < b.length && i < frameRx.length; j++) {
        frameRx[i++] = b[j];
        irun++;
      }
      if (frameRx[0] == DeviceFrame.START &&
          frameRx[1] == DeviceFrame.WAIT_END &&
          frameRx[2] == DeviceFrame.TERMINATOR) {
        waitEnd = true;

      }
      else if (frameRx[0] == DeviceFrame.START &&
               frameRx[1] == DeviceFrame.WAIT_END_OK &&
               frameRx[2] == DeviceFrame.TERMINATOR) {
    	  // firmware nondownloadato
        return false;
      }
    }

    return waitEnd;

  }

  /**
   * Sends the begin and end subsystem frames 50 ms apart and reads no reply.
   */
  public void subSys() throws Exception {
    hf.send(HostFrame.SUBSYS1_BEGIN_B);
    Thread.sleep(50);
    hf.send(HostFrame.SUBSYS1_END_B);
    Thread.sleep(50);

  }

  public void resetDevice() throws Exception {
	// Museo: "$S" goes on the original line, then the line switches to the service line from
	// ConnectionLine.setMuseoService and "$i\r" is sent. The reply is drained after 250 ms and the
	// service line stays active.
	if (isMuseo) {
		if (oldConnectionLine == null) {
			oldConnectionLine = connection.getConnectionLine();
		} else {
			connection.setConnectionLine(oldConnectionLine);
		}
		_defConnectionLineMuseo = ConnectionLine.setMuseoService(oldConnectionLine);
		connection.sendReceive("$S");
		connection.setConnectionLine(_defConnectionLineMuseo);
		byte[] bb = "$i\r".getBytes();
		connection.sendBytes(bb);
		Thread.sleep(250);
		connection.receive();
	} else {
		// The reset is sent at the speed the probe found, which may differ from the default line's
		// speed.
		connection.setConnectionLine(progConnectionLine);
		hf.send(HostFrame.RESET_B);
	    System.out.println("\n\nsend RESET_B " + connection.getConnectionLine());
	    Thread.sleep(50);
	    // ritorna alla connectionline di default per la scheda di download (altri comandi)
	    connection.setConnectionLine(defConnectionLine); 
	}
  }

  public void sendEchoB() throws Exception {
    hf.send(HostFrame.ECHO_B);
  }


  /**
   * Waits time*10 ms before reading, so getPID() waits 20 ms and testSpeed's call waits 2.5 s.
   * Returns "0x" plus hex, or null when the reply is empty or holds no PID.
   */
  public String getPID(long time) throws Exception {
    hf.send(HostFrame.ECHO_B);

    Thread.sleep(time*10);

    byte[] b = df.receive();

    if (b.length > 0) {
      byte[] pid = DeviceFrame.getPID(b);
      if (pid != null) {
        return "0x" + HexUtil.toHexString(pid);
      }
    }
    return null;
  }
  
  public String getPID() throws Exception {
      return getPID(2);
  }

  /**
   * Tells the device to change speed, drains its reply, then reopens the local line at the same
   * speed and checks it with a PID echo. It returns the new line on success and null otherwise,
   * and in both cases the connection stays at the new speed.
   */
  private String testSpeed(HostFrame.Speed speed) throws Exception {

    hf.sendSetSpeed(speed.speedB);
    Thread.sleep(200);
    df.receive();

//ora devo riaprirmi
    String connectionLine = connection.getConnectionLine();
        connectionLine = ConnectionLine.setSpeed(connectionLine, speed.speedS);
    connection.setConnectionLine(connectionLine);

    Thread.sleep(50);

    String pid = getPID(250);
    if (pid != null) {
      return connectionLine;
    }

    return null;

  }
/**
 * imposta la maxSpeed in connection
 * e la restituisce
 * @param _maxSpeed
 * @return
 */
  public String setMaxSpeed(String _maxSpeed) throws Exception {

	// An unparsable argument keeps the 115200 limit.
	int maxSpeed = 115200;
	try {
		maxSpeed = Integer.parseInt(_maxSpeed);
	} catch (NumberFormatException e) {
	}

	// Museo devices try only 115200; on failure the line is restored and the general scan runs.
	if (isMuseo) {
		HostFrame.Speed maxSpedd = HostFrame.s115200;
		String museoLine = connection.getConnectionLine();
	    String line = testSpeed(maxSpedd);
	    if (line != null) {
	      return line;
	    }
	    connection.setConnectionLine(museoLine);
	}

	String maxSpeedLine = defConnectionLine;
	HostFrame.Speed maxSpedd = HostFrame.s9600;
    // speedList is tested in its own order, and entries faster than maxSpeed are skipped: with
    // "57600", a 115200 entry is never tried. A non-numeric speedS is printed and tested anyway.
    for (Iterator it = HostFrame.speedList.iterator(); it.hasNext(); ) {
      HostFrame.Speed speed = (HostFrame.Speed) it.next();
      try {
      	int testSpeedInt = Integer.parseInt(speed.speedS);
      	if (testSpeedInt > maxSpeed) {
      		continue;
      	}
      } catch (NumberFormatException ex) {
    	  ex.printStackTrace();
      }
      String line = testSpeed(speed);
      // At the first failure the last good line is reopened, the device is told to use the last
      // good speed again, and the scan stops.
      if (line == null) {
        connection.setConnectionLine(maxSpeedLine);
        // provo questa  che e' sicuro che funziona
        testSpeed(maxSpedd);
        break;
      }
      maxSpeedLine = line;
      maxSpedd = speed;
    }
    Thread.sleep(500);
    //siccome l'ultimo pid non e' sicuro che sia connesso
    getPID(1000);
    log.debug("maxSpeedLine: " + maxSpeedLine);
    return maxSpeedLine;
  }

  public boolean sendData(String address, String data) throws Exception {
	  boolean ok = false;
	  int attempt = 0;
	  // Up to three attempts; stops at the first frame the device accepts.
	  while (attempt < 3 && ! ok) {
		  attempt++;
		  ok = sendData1(address, data);
	  }
	  return ok;
  }
	/**
	 * send data
	 * 
	 * @param address
	 * @param data
	 * @return true if is ok the frame
	 * @throws Exception
	 */
  public boolean sendData1(String address, String data) throws Exception {

    // calcola len
    int len = data.length() / 2;

    // The length counts bytes, two hex characters each, so 100 characters give 50. After bigEndian
    // it is padded on the right with zeros to four hex digits.
    String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
    lenS = StringUtils.rightPad(lenS, 4, "0");
    
    String frame = lenS + address + data;

    // calcola checksum
    int checksum = 0;

    // Sums every byte of the length, address and data fields, and ignores an odd trailing
    // character. Example: "0200"+"10"+"AB" gives 0x02+0x00+0x10+0xAB = 0xBD.
    for (int i = 0; i + 2 <= frame.length(); i += 2) {
      String b = frame.substring(i, i + 2);
      checksum += Integer.parseInt(b, 16);
    }

    String chkS = Integer.toHexString(checksum).toUpperCase();
    // Left-padded to eight hex digits before bigEndian, so 0xBD becomes "000000BD".
    chkS = StringUtils.leftPad(chkS, 8, "0");
    chkS = SmartUtil.bigEndian(chkS);
    
    log.debug("----- Send len: " + lenS + ", adr bigEndian: " + address + " -> " + SmartUtil.bigEndian(address) + ", chkS: " + chkS);
    log.debug("----- Send data: " + StringUtils.abbreviate(data, 128));
	boolean ok = true;
	if (sendDataToDevice) {
		ByteArrayBuilder ba = new ByteArrayBuilder(1024);

		// Wire order is START, DATA, length, address, data, checksum, TERMINATOR. The address
		// bytes go out as given; only the log shows their bigEndian form.
		ba.append(HostFrame.START);
		ba.append(HostFrame.DATA);
		ba.append(getBytes(lenS));
		ba.append(getBytes(address));
		ba.append(getBytes(data));
		ba.append(getBytes(chkS));
		ba.append(HostFrame.TERMINATOR);

		hf.send(ba.toByteArray());

		ok = df.isSendDataOk();
	}
	return ok;

  }  

  /**
   * Two hex characters per byte: "0A1F" gives {0x0A, 0x1F}. An odd trailing character is dropped
   * and non-hex text throws NumberFormatException.
   */
  private byte[] getBytes(String frame) {

    byte[] frameB = new byte[frame.length() / 2];

    for (int i = 0; i + 2 <= frame.length(); i += 2) {
      String b = frame.substring(i, i + 2);
      frameB[i / 2] = (byte) Integer.parseInt(b, 16);
    }

    return frameB;
  }

  public void join(String pid) throws Exception {
    // Discards pending input before sending the join frame.
    df.receive();
    hf.sendJoin(pid);
  }

  public boolean receiveEnd() throws Exception {
    // Reads the raw connection; any received byte counts as the end answer.
    byte[] b = connection.receive();
    return b.length > 0;
  }
  /**
   * Returns null instead of an empty array when nothing arrived.
   */
  public byte[] receiveFromGunByCradle() throws Exception {
	byte[] b = df.receive();
    if (b.length == 0) {
    	b = null;
    }
    return b;
  }
  
  public void clearRx() throws Exception {
	  df.receive();
  }
  /**
   * Probes on the current line first. On serial lines it then tries 9600 and 115200, skips the
   * current speed and stops at the first answer. Each try replaces this.connection, which stays at
   * the last speed tried even when nothing answers.
   */
  public boolean foundDevice() throws Exception {
	  boolean devicefound = false;
	  String cmd = connection.sendReceive(cmdDeviceFound);
	  if (cmd != null && cmd.length() > 0) {
		  devicefound = true;
	  }
	  if (!devicefound && !isETH) {
		  String speedDefault = ConnectionLine.getSpeed(connection.getConnectionLine());
		  String baudRate[] = {
				  "9600", "115200"
		  };
		  String actualSpeed = "";
		  String line = connection.getConnectionLine();
		  for (int i = 0; i < baudRate.length; i++) {
			  if (devicefound) {
				  break;
			  }
			  actualSpeed = baudRate[i];
			  if (!actualSpeed.equals(speedDefault)) {
				  line = ConnectionLine.setSpeed(line, actualSpeed);
		  		  connection = Connection.get(line);
		  		  log.debug("test device at " + line);
				  cmd = connection.sendReceive(cmdDeviceFound);
				  if (cmd != null && cmd.length() > 0) {
					  devicefound = true;
				  }
			  }
		  }
	  }
      return devicefound;
  }
 /**
  * Prints the hex form of two sample PID bytes.
  */
 public static void main(String[] args) throws Exception {
	 byte[] pidB = new byte[]{
			 0x62, (byte) 0xff
	 };
	 String pidS = HexUtil.toHexString(pidB);
	 System.out.println(pidS);
 
 }
  
}
