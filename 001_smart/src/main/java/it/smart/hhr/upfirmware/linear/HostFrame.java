package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;

import java.util.Arrays;
import java.util.List;

/**
 * Frames sent by the host to the linear boot loader over a serial or socket connection
 * (echo, end, start application, speed change, join, data).
 */
public class HostFrame {

	public static byte START = 'E';
	public static byte DATA = 'k';
	public static byte TERMINATOR = 0x0D;

	// Same commands as the HID feature reports of UsbHidTask.
	public static byte[] ECHO_B = { 'E', 'i', TERMINATOR };
	public static byte[] END_B = { 'E', 'l', TERMINATOR };
	public static byte[] START_APP_B = { 'E', 'p', TERMINATOR };
	public static byte[] START_APP_AND_DELETE_B = { 'E', 'q', TERMINATOR };
	// TODO: not shown by the callers
	public static byte[] RESET_B;
	public static byte[] SUBSYS1_BEGIN_B;
	public static byte[] SUBSYS1_END_B;

	/** A line speed: the code sent by sendSetSpeed and the baud rate as text. */
	public static class Speed {
		public byte speedB;
		public String speedS;

		public Speed(byte speedB, String speedS) {
			this.speedB = speedB;
			this.speedS = speedS;
		}
	}

	// TODO: speed codes are not shown by the callers
	public static Speed s9600 = new Speed((byte) 0, "9600");
	public static Speed s115200 = new Speed((byte) 0, "115200");
	/** Speeds in ascending order. */
	public static List speedList = Arrays.asList(s9600, s115200);

	private Connection connection;

	public HostFrame(Connection connection) {
		this.connection = connection;
	}

	public void send(byte[] frame) throws Exception {
		connection.sendBytes(frame);
	}

	public void sendSetSpeed(byte speedB) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Joins the device with the given PID ("0x1234") through the cradle. */
	public void sendJoin(String pid) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
