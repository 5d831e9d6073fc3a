package it.smart.remote;

import it.smart.hhr.connection.Connection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Category;

/**
 * One remote client's session on the AladdinMultiServer: its id and the device connection that
 * CONNECT opens and DISCONNECT (or the end of the session) closes, and the terminal that shows its traffic.
 */
public class ClientSession {

	static Category log = Category.getInstance("ALADDIN_REMOTE");

	private static final AtomicInteger counter = new AtomicInteger();
	private final String sessionId = String.valueOf(counter.incrementAndGet());
	private Connection connection;
	private Connection.LogListener terminal;

	public String getSessionId() {
		return sessionId;
	}

	/** Opens the connection on a line, in place of the one the session had. */
	public void connect(String connectionLine) throws Exception {
		disconnect();
		connection = Connection.get(connectionLine);
		if (connection == null)
			throw new IOException("no connection on " + connectionLine);
		if (terminal != null)
			connection.addLogListener(terminal);
	}

	/** Hands the traffic of the session's connection, now and after a new connect, to a terminal (null: none). */
	public void setTerminal(Connection.LogListener terminal) {
		if (connection != null && this.terminal != null)
			connection.removeLogListener(this.terminal);
		if (connection != null && terminal != null)
			connection.addLogListener(terminal);
		this.terminal = terminal;
	}

	/** Closes the session's connection, if any. */
	public void disconnect() {
		if (connection != null) {
			if (terminal != null)
				connection.removeLogListener(terminal);
			try {
				connection.close();
			} catch (Exception e) {
				log.debug("close " + connection, e);
			}
			connection = null;
		}
	}
}
