package it.smart.hhr.upfirmware;

import it.smart.hhr.connection.Connection;
import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import it.smart.util.SmartException;

import org.apache.log4j.Category;

/**
 * 2D firmware upgrade over serial: PID search, reset to the download menu, start of the XMODEM
 * upgrade and restart of the 2D application. The commands are "$?@" commands, as the 2D XMODEM
 * session ones (README, "2D boot menu").
 */
public class Upgrade2D {

	static Category log = Category.getInstance(Upgrade2D.class.getName());

	/** The banner the 2D boot loader shows when its download menu is reached. */
	static final String MENU = "BOOT MENU";

	private Connection connection;

	public Upgrade2D(Connection connection, ProgressMonitorInterface monitor) throws Exception {
		this.connection = connection;
	}

	public boolean isUsbCom() throws Exception {
		return connection.isUSBCOM();
	}

	/** The device PID, or null. */
	public String searchPid() throws Exception {
		String reply = connection.sendReceive("$?@PID");
		return reply.startsWith("$>") ? reply.substring(2) : null;
	}

	/** True when the download menu was reached. */
	public boolean resetDevice() throws Exception {
		return connection.sendReceive("$?@BOOT").contains(MENU);
	}

	/** Polled while the user resets the device by hand: true once its menu banner came. */
	public boolean resetDeviceManually() throws Exception {
		return new String(connection.receive()).contains(MENU);
	}

	/** Chooses the download in the menu; the device then waits for the XMODEM-1K send. */
	public void startUpgrade() throws Exception {
		if (!connection.sendReceive("$?@DOWN").startsWith("$>"))
			throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
	}

	/** Starts the 2D application (on every exit). */
	public void start2DAppl() {
		try {
			connection.send("$?@APPL");
		} catch (Exception x) {
			log.error("2D application not started", x);
		}
	}
}
