/*
 * Wraps one jSSC serial port per port name as a Connection, offering ASCII command and reply
 * exchange, raw byte reads and XModem-1K transfers. getHHRSerial looks the instance up in the
 * static connectionInUse map or creates it there; open adds the entry and close removes it. open
 * builds the port, applies baud, parity, data bits and stop bits parsed from the colon-separated
 * connection line, and wraps the port in the two inner stream classes. The methods that touch the
 * streams directly hold the getSynchronizedReader monitor, so exchanges and parameter changes on
 * one port do not interleave.
 */
package it.smart.hhr.connection.serial;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.util.ARes;
import it.smart.util.HexUtil;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.log4j.Category;

/**
 * Serial communication on the jSSC driver
 *
 */
public class HHRSerial extends Connection
{
	/**
	 * Shared with HHRSerialUtility: maps a port name to the single HHRSerial on that port. open
	 * puts the entry and close removes it, so after close getHHRSerial builds a new instance.
	 */
	public static Map connectionInUse=new HashMap();
	private static Category log = Category.getInstance(HHRSerial.class.getName());
	/**
	 * One shared empty array, returned by the receive methods when nothing arrived; callers test
	 * its length, not null.
	 */
	private static byte[] nullRx = new byte[0];
	/**
	 * Port names marked by setUSBCOM, shared by all instances; for these ports setConnectionLine
	 * leaves the port settings untouched.
	 */
	private static List isUSBCOM = new ArrayList();
	/**
	 * A command containing any of these substrings gets four times the retry count and sleep time
	 * in _sendReceive.
	 */
	private static String [] cmdSlowList = {"$AE", "$Ae", "$a", "$JE", "$JH", "$JF", "$JD", "$u"};
	private static final String XMODEM_CONN = "$?@CONN\r";
	private static final String XMODEM_DISC = "$?@DISC";
	
	private static final String READ_CONFIGURATION2D = "$?@GUI\r";
	private static final String READ_PARAM           = "$?@READ\r";
	private static final String XMODEM_STATUS        = "$?@GETS\r";
	
	/**
	 * Set by startXM1K, startXM1KMuseo2D or receiveXM1K2 and cleared by stopXM1K; sendReceiveXM1K
	 * and receiveXM1K need it set.
	 */
	private HHRXModem1K xModem1K = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	private SerialPort serialPort;
	
	/**
	 * 10 MiB (10,485,760 bytes), allocated anew on each receive and receiveImage call as the upper
	 * bound of one read.
	 */
	private final int INPUT_BUFFER_SIZE = 1024*1024*10;
	
	/**
	 * Returns the instance registered for the port name, creating and opening it if absent, then
	 * reapplies the line's settings. Two lines naming the same port therefore share one object,
	 * which keeps the settings of the last call.
	 */
	public static synchronized HHRSerial getHHRSerial(String connLine) throws Exception {
		String portName = ConnectionLine.getPortName(connLine);
		
		HHRSerial serial = (HHRSerial)connectionInUse.get(portName); 
		if (serial == null) 
		{
			serial = new HHRSerial(connLine);
			if (connLine==null)
				System.out.println(connLine);
			connectionInUse.put(portName, serial);
		}
		serial.setParamByConnectionLine(connLine);

		return serial;
	}
	/**
	 * Opens the port at construction, so getHHRSerial throws if the port cannot be opened.
	 */
	private HHRSerial(String connLine) throws Exception
	{
		connectionLine = connLine;
		
		open();
 	}
	/**
	 * Serial port close and open
	 */
	public boolean reopen() throws Exception
	{
		// close removes the map entry and nulls serialPort, so the following open builds a new
		// SerialPort and registers this instance again.
		close();
		
		if (!connectionLine.isEmpty()) {
			open();
			return true;
		}
		
		return false;
	}
	/**
	 * Parses a line such as RS232:COM10:9600:N:8:1 by position. Field 2 is the baud rate (9600).
	 * Field 3 maps parity N/O/E to 0/1/2, the jSSC PARITY constants. Field 4 gives 8 data bits
	 * only for "8" and 7 otherwise, and field 5 gives 2 stop bits only for "2" and 1 otherwise. A
	 * line with fewer than six fields, or a baud that is not a number, throws.
	 */
	public void setParamByConnectionLine(String connLine) throws Exception
	{
		// There is nothing to configure after close; open reapplies the line once the port is open
		// again.
		if (serialPort == null) {
			return;
		}
		if(!this.connectionLine.equalsIgnoreCase(connLine))
		{
			this.connectionLine=connLine;
		}
		String[] param = SmartUtil.splitAndTrim(connLine, ":");
		int _baudRate = Integer.parseInt(param[2]);
		int _parity = 0;
		//---
		if (param[3].equals("O")) {
			_parity = 1;
		} else if (param[3].equals("E")) {
			_parity = 2;	
		}
		//---
		int _databits = 7;
		if (param[4].equals("8")) {
			_databits = 8;
		}
		//---
		int _stopbits = 1;
		if (param[5].equals("2")) {
			_stopbits = 2;
		}
		
		// Holds the same monitor as the exchanges, so settings are not changed in the middle of a
		// command and its reply.
		synchronized (getSynchronizedReader()) 
		{
			serialPort.setParams(_baudRate, _databits, _stopbits, _parity);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		}
	}
	public boolean hasParameter(){
		return true;
	}
	public boolean isUSBCOM() {
		String portName = ConnectionLine.getPortName(connectionLine);
		return isUSBCOM.contains(portName);
	}
	public void setUSBCOM() {
		String portName = ConnectionLine.getPortName(connectionLine);
		isUSBCOM.add(portName);
	}
	public boolean isUSB() {
		return false;
	}

	public  boolean isOpen()
	{
		if (serialPort != null) {
			return serialPort.isOpened(); 
		}
		return false;
	}
			
	/**
	 * Serial port open
	 */
	public void open() throws Exception 
	{
		// The send and receive paths call open before each exchange, so a port that is already
		// open must be left as it is.
		if (isOpen()) {
			return;
		}
		
		log.debug("[dev1] Open [" + connectionLine+ "]");
		String portName = ConnectionLine.getPortName(connectionLine);
		log.debug("[dev2] portName [" + portName + "]");
		
		if (serialPort == null) {
			serialPort = new SerialPort(portName); 
		}
		
		// Settings are applied only when openPort reports success; the streams below are built
		// either way.
		if (serialPort.openPort()) {
			setParamByConnectionLine(connectionLine);
		}
		
		inputStream = new HHRSerialInputStream(serialPort);
		outputStream = new HHRSerialOutputStream(serialPort);
		
		// Registers the instance again after close or reopen, since close removed the entry.
		connectionInUse.put(portName, this);
	}
	
	public void close() throws Exception {
		String portName = ConnectionLine.getPortName(connectionLine);
		connectionInUse.remove(portName);
		endSerial();
	}

	/**
	 * Closes both streams, then the port, and drops serialPort. The map entry is left to the
	 * caller, which is why end leaves connectionInUse filled.
	 */
	private void endSerial() throws Exception
	{
		if (serialPort != null)
		{
			log.debug("[dev1] EndSerial "+serialPort.getPortName());
			
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (serialPort.isOpened()) {
				serialPort.closePort();
			}
			serialPort = null;
		}
	}
	/**
	 * Shuts down every registered port without removing the entries; an exception on one port is
	 * ignored so the rest are still ended.
	 */
	public static void end()
	{
		Iterator it =connectionInUse.values().iterator();
		while (it.hasNext())
		{
			HHRSerial serial = (HHRSerial)it.next();
			try
			{
				serial.endSerial();
			}catch(Exception ex){
				
			}
		}
	}
	/**
	 * A line that differs only in letter case is ignored. For ports marked by setUSBCOM the new
	 * line is only stored by the superclass and is not applied to the port.
	 */
	public void setConnectionLine(String newConnectionLine) throws Exception
	{
		if (!newConnectionLine.equalsIgnoreCase(connectionLine))
		{
			if (isUSBCOM() == false) {
				setParamByConnectionLine(newConnectionLine);
			}
			super.setConnectionLine(newConnectionLine);
		}
	}
	public String getConnName()
	{
		return serialPort.getPortName();
	}
	public SerialPort getSerialPort(){
		return serialPort;
	}
	public InputStream getInputStream(){
		return inputStream;
	}
	public OutputStream getOutputStream(){
		return outputStream;
	}
	
	public String toString()
	{
		return connectionLine;
	}	
	
	public int available() throws IOException
	{
		return inputStream.available();
	}
	/**
	 * Discards whatever the device sent earlier, so the next read sees only the reply to the next
	 * command.
	 */
	public void clearRx() throws Exception
	{
		open();
		while (inputStream.available() > 0)
			inputStream.read();
	}
	/**
	 * Logs the outgoing text with direction 1 and the reply with direction 0, then passes the
	 * reply through SmartUtil.removeComment.
	 */
	public String sendReceive(String cmd) throws Exception
	{
		if( cmd != null && cmd.length() > 0)
			notifyLogEvent(cmd.getBytes(), 1);
		
		String rx =_sendReceive(cmd);
		if (rx != null)
			notifyLogEvent(rx.getBytes(), 0);

		rx = SmartUtil.removeComment(rx);
		
		return rx;
	}
	// Museo devices get the command terminated by CR only, the others get a leading CR as well
	private String getCmdElab(String cmd) 
	{
		if (isMuseo()) {
			cmd = cmd + "\r";
		}
		else {	
			cmd = "\r" + cmd + "\r";
		}
		
		return cmd;
	}
	/**
	 * Writes the framed command, then collects characters until a carriage return, which is left
	 * out of the result. If the line stays silent too long, it returns what it has so far,
	 * possibly empty, without an error.
	 */
	public String _sendReceive(String cmd) throws Exception
	{
		synchronized (getSynchronizedReader()) 
		{
			StringBuffer bufOut;
			char charRd = 0;
			String data = new String(); 
			
			boolean cmdSlowB = false;
			
			try
			{
				// A command containing "$!" forces a close and reopen of the port before sending;
				// any other command only makes sure the port is open.
				if (cmd.contains("$!")) {
					reopen();
				}else {
					open();
				}
				if (cmd != null && cmd.length() > 0) 
				{
					for(String cmdSlow : cmdSlowList) 
					{
						if(cmd.indexOf(cmdSlow) >= 0) {
							cmdSlowB = true;
						}
					}
					
					// Drains the input before writing, so stale bytes are not taken for the start
					// of the reply.
					clearRx();
					String cmdToSend = getCmdElab(cmd);
					bufOut = new StringBuffer(cmdToSend);
					for (int i = 0; i < bufOut.length(); i++) {
						outputStream.write(bufOut.charAt(i));
					}
					try {
						outputStream.flush();
					}catch(Exception x){
						x.printStackTrace();
					}
				}
				
				int RETRY = 0;
				
				// Only the exact command "$+$!" reads its retry count from the serial-discovery
				// key; both keys default to 10.
				if(cmd.contentEquals("$+$!"))
					RETRY = ARes.getInt("device_response_try_number_serial_discovery", 10);
				else
					RETRY = ARes.getInt("device_response_try_number", 10);
									
				int SLEEPTIME = ARes.getInt("device_response_try_timeout", 5);
				
				int retry = RETRY;
				int sleepTime = SLEEPTIME;
				
				// For slow commands the defaults of 10 retries of 5 ms become 40 retries of 20 ms.
				if(cmdSlowB) 
				{
					retry *= 4;
					sleepTime *= 4;
				}
				
				while(true)
				{
					if (inputStream.available() > 0) // devo ricevere dati
					{
						charRd = (char)inputStream.read();
						
						if (charRd == 13)
						{
							log.debug("[dev1] "+ serialPort.getPortName()+" tx: " + cmd + " rx: " + data + "[0x0D]");
							return data;
						}
						else
						{
							data = data + charRd;
							// Each received character restores the unscaled RETRY budget while
							// sleepTime keeps its scaling, so the timeout counts silence after the
							// last character, not total time.
							retry = RETRY;
						}
					}
					else // aspetto dei dati
					{
						// The post-decrement lets retry run from its start value down to 0 before
						// giving up. With 10 and 5 ms that is 11 sleeps, about 55 ms of silence; a
						// slow command starting at 40 with 20 ms waits about 820 ms.
						if (retry-- < 0) {
							log.debug("[dev1] "+ serialPort.getPortName()+" tx: " + cmd + ", timeout rx data: " + data);
							return data;
						}
						else
						{
							Thread.sleep(sleepTime);
						}			
					}			
				}
			}
			catch(Exception ex)
			{
				log.debug("[dev1] _sendReceive raised exception on tx "+cmd);
				throw ex;
			}
		}
	}

	/**
	 * Works like _sendReceive without the read: frames the command with getCmdElab, writes it, and
	 * returns without clearing the input or waiting for a reply.
	 */
	public void send(String cmd) throws Exception
	{
		synchronized (getSynchronizedReader()) 
		{
			StringBuffer bufOut;
			open();
			if( cmd != null && cmd.length() > 0)
				notifyLogEvent(cmd.getBytes(), 1);
			
			try
			{
				if (cmd != null && cmd.length() > 0)
				{
					log.debug("[dev1] Send cmd:" + cmd);
					bufOut = new StringBuffer(getCmdElab(cmd));
					for (int i = 0; i < bufOut.length(); i++) {
						outputStream.write(bufOut.charAt(i));
					}
					outputStream.flush();
				}
			}
			catch(Exception ex)
			{
				log.debug("[dev1] Exception on sending cmd "+ cmd +": " + ex.getMessage());
				throw ex;
			}
		}
	}
	/**
	 * Writes the bytes without framing. The bytes become a String in the platform charset only so
	 * they can be searched for "$Eh2".
	 */
	public void sendBytes(byte[] b) throws Exception
	{
		synchronized (getSynchronizedReader()) 
		{
			String strTx = new String(b);
			// the port is reopened before sending "$Eh2"
			if (strTx.contains("$Eh2")) {
				reopen(); 
			}else {
				open();
			}

			log.debug("[dev1] SendBytes size = " + b.length);
			
			outputStream.write(b);
			outputStream.flush();
		}
	}
	
	/**
	 * Reads up to 1024 bytes, stopping at a trailing carriage return, which stays in the result.
	 * It also stops 6000 ms after the start, not after the last byte. It does not call open, so
	 * the port must already be open.
	 */
	public byte[] receiveJ() throws Exception
	{
		synchronized (getSynchronizedReader())
		{
			long timeout = 6000;
			long time = System.currentTimeMillis();
			int chNum = 0;
			byte[] rxFromHost = new byte [1024];
			while ( ((System.currentTimeMillis() - time) < timeout) && chNum < rxFromHost.length )
			{
				int iAvaiableBytes = inputStream.available();
				if( iAvaiableBytes > 0)
				{
					int readBytes = rxFromHost.length - chNum;
					if( readBytes > iAvaiableBytes)
						readBytes = iAvaiableBytes;
					int i;
					int numR;
					
					for (i=0; i<readBytes;i++) 
					{
						numR = inputStream.read();
						rxFromHost[chNum++] = (byte)numR;
					}
				}
				
				// Only the last byte read so far is checked, so a carriage return inside a burst
				// that goes on with more bytes does not end the read.
				if(chNum>0 && rxFromHost[chNum-1] == 0x0d)
					break;
			}
	
			if (chNum > 0) {
				byte[] rx = new byte[chNum];
				System.arraycopy(rxFromHost, 0, rx, 0, chNum);
				log.debug("[dev1] ReceiveJ = " + HexUtil.toPrint(rx));
				return rx;
			}
			return nullRx;
		}
	}
	
	/**
	 * Collects bytes while any are waiting, pausing 10 ms after each burst so bytes still in
	 * transit join the same result. It returns once the input is empty after a pause, or returns
	 * nullRx at once if nothing was waiting; it never waits for a reply to start.
	 */
	public byte[] receive() throws Exception
	{
		synchronized (getSynchronizedReader())
		{
			int chNum = 0;
			int readBytes;
			byte[] rxFromHost = new byte [INPUT_BUFFER_SIZE];
			int iAvaiableBytes;
			int i;
			int numR;

			open();
			
			while ( inputStream.available() > 0 && chNum < rxFromHost.length) 
			{				
				iAvaiableBytes = inputStream.available();
				readBytes = rxFromHost.length - chNum;
				
				if( readBytes > iAvaiableBytes)
					readBytes = iAvaiableBytes;
				
				for (i=0; i<readBytes;i++) 
				{
					numR = inputStream.read();
					rxFromHost[chNum++] = (byte)numR; 
				}
				
				Thread.sleep(10);
			}
			
			if (chNum > 0)
			{
				byte[] rx = new byte[chNum];
				System.arraycopy(rxFromHost, 0, rx, 0, chNum);
				log.debug("[dev1] Receive = " + HexUtil.toPrint(rx));
				return rx;
			}
			
			return nullRx;
		}
		
	}
	/**
	 * Same as receive but without the pause and capped at 256 bytes, so it returns only what is
	 * already buffered; anything past 256 bytes stays for the next call.
	 */
	public byte[] receiveFast() throws Exception
	{
		synchronized (getSynchronizedReader())
		{
			int chNum = 0;
			int readBytes;
			byte[] rxFromHost = new byte [256];
			int iAvaiableBytes;
			int i;
			int numR;

			open();
			
			while ( inputStream.available() > 0 && chNum < rxFromHost.length) 
			{				
				iAvaiableBytes = inputStream.available();
				readBytes = rxFromHost.length - chNum;
				
				if( readBytes > iAvaiableBytes)
					readBytes = iAvaiableBytes;
				
				for (i=0; i<readBytes;i++) 
				{
					numR = inputStream.read();
					rxFromHost[chNum++] = (byte)numR; 
				}
			}
			
			if (chNum > 0)
			{
				byte[] rx = new byte[chNum];
				System.arraycopy(rxFromHost, 0, rx, 0, chNum);
				log.debug("[dev1] ReceiveFast = " + HexUtil.toPrint(rx));
				return rx;
			}
			
			return nullRx;
		}
		
	}
	/**
	 * Reads until the line has been silent for receive_image_timeout ms (default 2000) or the 10
	 * MiB buffer is full. The clock restarts after each burst, so a long transfer is not cut off
	 * while data keeps arriving.
	 */
	public byte[] receiveImage() throws Exception
	{
		synchronized (getSynchronizedReader()) 
		{
			int chNum = 0;
			int readBytes;
			int i;
			int numR;
			byte[] rxFromHost = new byte [INPUT_BUFFER_SIZE];
			long time = System.currentTimeMillis();
			long timeout = ARes.getInt("receive_image_timeout", 2000);
			log.debug("[dev1] ReceiveImage: Timeout = " + timeout);
			
			open();
			while (   (System.currentTimeMillis() - time) < timeout && chNum < rxFromHost.length ) 
			{			
				int iAvaiableBytes = inputStream.available();
				
				if (iAvaiableBytes > 0)
				{
					readBytes = rxFromHost.length - chNum;
					if( readBytes > iAvaiableBytes)
						readBytes = iAvaiableBytes;
					
					for (i=0; i<readBytes;i++) 
					{
						numR = inputStream.read();
						rxFromHost[chNum++] = (byte)numR; 
					}
					
					time = System.currentTimeMillis();
				}
			}

			if (chNum > 0) 
			{
				byte[] rx = new byte[chNum];
				System.arraycopy(rxFromHost, 0, rx, 0, chNum);
				log.debug("[dev1] ReceiveImage: size = " + chNum);
				return rx;
			}
	
			log.debug("[dev1] ReceiveImage: size = nullRx");
			return nullRx;
		}
	}
	/**
	 * Sends the bytes unframed, then polls receive up to device_response_try_number times (default
	 * 100 here, 10 in _sendReceive), sleeping between polls. It returns the first non-empty burst,
	 * logged with direction 0, or null rather than nullRx when nothing came.
	 */
	public  byte[] sendReceive(byte[] cmd) throws Exception
	{
		int iRetry = ARes.getInt("device_response_try_number", 100);
		int iSleepTime = ARes.getInt("device_response_try_timeout", 5);
		
		sendBytes(cmd);
		
		while (iRetry > 0)
		{
			byte[] b = receive();
			if (b.length > 0) {
				notifyLogEvent(b, 0);
				
				return b;
			}
				
			iRetry--;
			Thread.sleep(iSleepTime);
		}
		
		return null;
	}
	/**
	 * Wakes the device with carriage returns and sends XMODEM_CONN through sendReceive, which
	 * frames both with getCmdElab. It then builds the XModem-1K handler on the current streams.
	 */
	public void startXM1K()	throws Exception 
	{
		log.debug("[dev1] StartXM1K");
		sendReceive("\r\r\r"); 
		sendReceive(XMODEM_CONN); 
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}

	/**
	 * Builds the handler without the connect exchange that startXM1K sends.
	 */
	public void startXM1KMuseo2D()	throws Exception 
	{
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}
	
	/**
	 * Sends XMODEM_DISC and drops the handler; afterwards only receiveXM1K2 works without a new
	 * start.
	 */
	public void stopXM1K()	throws Exception 
	{ 
		log.debug("[dev1] StopXM1K");
		sendReceive(XMODEM_DISC); xModem1K = null;
	}

	/**
	 * Needs a started handler. Sends cmd through it, then receives the transfer into memory; the
	 * progress monitor is attached only for this one call.
	 */
	public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface _monitor) throws Exception
	{
		xModem1K.setMonitor(_monitor);
		
		log.debug("[dev1] SendReceiveXM1K: " + cmd);
		
		xModem1K.send(cmd);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		
		return dataOutputStream.toByteArray();
	}
	
	public byte[] receiveXM1K(ProgressMonitorInterface _monitor) throws Exception
	{
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		
		return dataOutputStream.toByteArray();
	}
	
	/*
	 * Like receiveXM1K, but creates the XModem receiver if it is not started yet
	 */
	public byte[] receiveXM1K2(ProgressMonitorInterface _monitor) throws Exception
	{
		if(xModem1K==null)
			xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
		
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		
		return dataOutputStream.toByteArray();
	}
	
	/**
	 * Demo on a fixed port with Museo framing: sends "$+$!", clears the input, then sends "$S",
	 * printing each reply.
	 */
	public static void main(String[] args) throws Exception
	{
		Connection connection = Connection.get("RS232:COM10:9600:N:8:1");
		connection.setMuseo(true);
		String tx = "$+$!";
		String respone = connection.sendReceive(tx);
		System.out.println(tx + ": " + respone);
		
		connection.clearRx();
		
		tx = "$S";
		respone = connection.sendReceive(tx);
		System.out.println(tx + ": " + respone);
	}		
	
	/**
	 * Adapts the jSSC port to InputStream; the loops above call available before read, so each
	 * read has a byte waiting.
	 */
	class HHRSerialInputStream extends InputStream{
		private SerialPort serialPort;
		
		public HHRSerialInputStream(SerialPort inputPort) {
			this.serialPort = inputPort;
		}
		
		@Override
		public int read() throws IOException {
			try{
				byte[] charRd = serialPort.readBytes(1);
				// Masking gives 0..255, as InputStream requires, so a 0xFF byte is not confused
				// with -1 for end of stream.
				return charRd[0] & 0xFF;
			} catch (SerialPortException ex){
				log.debug("[dev1] Error in HHRSerialInputStream.read: " + ex);
				throw new IOException(ex.getMessage());
			}
		}
		
		@Override
		public int available() throws IOException {
			try {
				return serialPort.getInputBufferBytesCount();
			} catch (SerialPortException ex) {
				log.debug("[dev1] Error in HHRSerialInputStream.available: " + ex);
				throw new IOException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Only write(int) is overridden, so write(byte[]) goes byte by byte through it and flush is
	 * the no-op of OutputStream.
	 */
	class HHRSerialOutputStream extends OutputStream{
		private SerialPort serialPort;
		
		public HHRSerialOutputStream(SerialPort outputPort) {
			this.serialPort = outputPort;
		}
		
		@Override
		public void write(int b) throws IOException {
			try {
				// Bytes written while the port is closed are dropped without an error.
				if (serialPort.isOpened()) {
					serialPort.writeByte((byte)b);
				}
			} catch (SerialPortException e) {
				log.debug("[dev1] Error in HHRSerialOutputStream.write: " + e);
				throw new IOException(e.getMessage());
			}
		}
	}

}
