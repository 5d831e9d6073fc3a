package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerial;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.device.DeviceId;
import it.smart.util.ProgressMonitorInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
	private final List<LogListener> logListeners = new CopyOnWriteArrayList<LogListener>();

	/** Receives the bytes a connection exchanges: direction 1 = sent, 0 = received. */
	public interface LogListener {
		void logEvent(byte[] data, int direction);
	}

	/** Returns the (cached) connection for a line: "RS232:..." or "ETHERNET:ip:port". */
	public static Connection get(String connectionLine) throws Exception {
		if (connectionLine.startsWith("RS232:"))
			return HHRSerial.getHHRSerial(connectionLine);
		if (connectionLine.startsWith(HHRSocket.CONN_NAME + ":"))
			return HHRSocket.getHHRSocket(connectionLine);
		log.debug("no connection for line " + connectionLine);
		return null;
	}

	/** Sends the identification request and returns the reply, or null when there is none. */
	public static String readIdentification(Connection c) throws Exception {
		if (c == null)
			return null;
		String id = c.sendReceive("$+$!");
		return id == null || id.trim().length() == 0 ? null : id.trim();
	}

	/** Closes every open connection (called before System.exit). */
	public static synchronized void shutDown() {
		List all = new ArrayList(HHRSerial.connectionInUse.values());
		all.addAll(HHRSocket.connectionInUse.values());
		for (Iterator it = all.iterator(); it.hasNext();) {
			try {
				((Connection) it.next()).close();
			} catch (Exception e) {
				log.debug("close on shutDown: " + e);
			}
		}
	}

	/** Returns the DeviceIds found on a connection line, never null: empty when nothing answers. */
	public static List searchDevice(String connectionLine) throws Exception {
		List<DeviceId> found = new ArrayList<DeviceId>();
		try {
			Connection c = get(connectionLine);
			if (c != null) {
				c.setMuseo(true);
				String id = readIdentification(c);
				if (id != null)
					found.add(new DeviceId(id, connectionLine));
			}
		} catch (Exception e) {
			log.debug("searchDevice " + connectionLine + ": " + e);
		}
		return found;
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

	public void addLogListener(LogListener l) {
		logListeners.add(l);
	}

	public void removeLogListener(LogListener l) {
		logListeners.remove(l);
	}

	/** Hands the bytes exchanged to the log listeners: direction 1 = sent, 0 = received. */
	public void notifyLogEvent(byte[] data, int direction) {
		if (logSuspended)
			return;
		if (log.isDebugEnabled())
			log.debug((direction == 1 ? "TX: " : "RX: ") + new String(data));
		for (LogListener l : logListeners)
			l.logEvent(data, direction);
	}

	public boolean isRS232() {
		return connectionLine != null && connectionLine.startsWith("RS232");
	}

	public boolean isSocket() {
		return false;
	}

	/** Reads a jingle (audio) reply: up to a final CR, at most 6 s; HHRSerial overrides it. */
	public byte[] receiveJ() throws Exception {
		ByteArrayOutputStream rx = new ByteArrayOutputStream();
		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < 6000) {
			byte[] b = receiveFast();
			rx.write(b);
			if (b.length > 0 && b[b.length - 1] == 0x0d)
				break;
			if (b.length == 0)
				Thread.sleep(5);
		}
		return rx.toByteArray();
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
