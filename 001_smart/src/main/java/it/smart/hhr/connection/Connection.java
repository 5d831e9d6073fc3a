package it.smart.hhr.connection;

import it.smart.util.ProgressMonitorInterface;

import java.util.List;

import org.apache.log4j.Category;

/**
 * Base of every device connection (HHRSerial, HHRSocket): the connection line, the museo framing,
 * the I/O lock, the log events, and the factory/lookup of connections by line.
 */
public abstract class Connection {

	private static Category log = Category.getInstance(Connection.class.getName());

	protected String connectionLine;
	private boolean museo;
	private boolean logSuspended;
	private final Object synchronizedReader = new Object();

	/** Returns the (cached) connection for a line: "RS232:..." or "ETHERNET:ip:port". */
	public static Connection get(String connectionLine) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Sends the identification request and returns the reply, or null when there is none. */
	public static String readIdentification(Connection c) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Closes every open connection (called before System.exit). */
	public static void shutDown() {
		throw new UnsupportedOperationException("TODO");
	}

	/** Returns the DeviceIds found on a connection line, never null. */
	public static List searchDevice(String connectionLine) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public String getConnectionLine() {
		return connectionLine;
	}

	public void setConnectionLine(String connectionLine) throws Exception {
		this.connectionLine = connectionLine;
	}

	public void setMuseo(boolean museo) {
		this.museo = museo;
	}

	public boolean isMuseo() {
		return museo;
	}

	/** Stops notifyLogEvent from reaching the log while true. */
	public void suspendLog(boolean suspend) {
		this.logSuspended = suspend;
	}

	/** The one lock for I/O and re-parameterisation of this connection. */
	public Object getSynchronizedReader() {
		return synchronizedReader;
	}

	/** Logs the bytes exchanged: direction 1 = sent, 0 = received. */
	public void notifyLogEvent(byte[] data, int direction) {
		if (!logSuspended && log.isDebugEnabled())
			log.debug((direction == 1 ? "TX: " : "RX: ") + new String(data));
	}

	public boolean isRS232() {
		return connectionLine != null && connectionLine.startsWith("RS232");
	}

	public boolean isSocket() {
		return false;
	}

	/** Reads a jingle (audio) reply; HHRSerial overrides it. */
	public byte[] receiveJ() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public abstract boolean hasParameter();

	public abstract boolean isUSBCOM();

	public abstract void setUSBCOM();

	public abstract boolean isUSB();

	public abstract boolean isOpen();

	public abstract void open() throws Exception;

	public abstract void close() throws Exception;

	public abstract void clearRx() throws Exception;

	public abstract String sendReceive(String cmd) throws Exception;

	public abstract void send(String cmd) throws Exception;

	public abstract void sendBytes(byte[] b) throws Exception;

	public abstract byte[] receive() throws Exception;

	public abstract byte[] receiveFast() throws Exception;

	public abstract byte[] receiveImage() throws Exception;

	public abstract byte[] sendReceive(byte[] cmd) throws Exception;

	public abstract void startXM1K() throws Exception;

	public abstract void stopXM1K() throws Exception;

	public abstract byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface monitor) throws Exception;

	public abstract String getConnName();
}
