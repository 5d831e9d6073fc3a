package it.smart.hhr.upfirmware;

import it.smart.hhr.connection.Connection;
import it.smart.util.ProgressMonitorInterface;

/**
 * 2D firmware upgrade over serial: PID search, reset to the download menu, start of the XMODEM
 * upgrade and restart of the 2D application.
 */
public class Upgrade2D {

	private Connection connection;
	private ProgressMonitorInterface monitor;

	public Upgrade2D(Connection connection, ProgressMonitorInterface monitor) throws Exception {
		this.connection = connection;
		this.monitor = monitor;
	}

	public boolean isUsbCom() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** The device PID, or null. */
	public String searchPid() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** True when the download menu was reached. */
	public boolean resetDevice() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Polled while the user resets the device by hand. */
	public boolean resetDeviceManually() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void startUpgrade() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Starts the 2D application (on every exit). */
	public void start2DAppl() {
		throw new UnsupportedOperationException("TODO");
	}
}
