package it.smart.hhr.connection.serial;

import it.smart.util.ProgressMonitorInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * XMODEM-1K sender and receiver over a connection's streams (2D configuration read, 2D firmware
 * send).
 */
public class HHRXModem1K {

	private InputStream in;
	private OutputStream out;
	private ProgressMonitorInterface monitor;
	private Properties properties = new Properties();

	public HHRXModem1K(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public void setMonitor(ProgressMonitorInterface monitor) {
		this.monitor = monitor;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/** Sends a text command before a receive. */
	public void send(String cmd) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Runs an XMODEM-1K receive and returns the whole payload. */
	public ByteArrayOutputStream receive() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Starts a send: waits for the receiver's start character. */
	public void open() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** The stream whose data is sent in 1024-byte blocks. */
	public OutputStream getOutputStream() {
		throw new UnsupportedOperationException("TODO");
	}

	/** Ends a send (EOT). */
	public void close() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
