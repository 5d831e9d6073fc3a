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
	// Not shown by the callers: chosen in the same form (README, "Boot-loader frames").
	public static byte[] RESET_B = { 'E', 'r', TERMINATOR };
	public static byte[] SUBSYS1_BEGIN_B = { 'E', 'b', TERMINATOR };
	public static byte[] SUBSYS1_END_B = { 'E', 'e', TERMINATOR };
	static byte SET_SPEED = 'v';
	static byte JOIN = 'm';

	/** A line speed: the code sent by sendSetSpeed and the baud rate as text. */
	public static class Speed {
		public byte speedB;
		public String speedS;

		public Speed(byte speedB, String speedS) {
			this.speedB = speedB;
			this.speedS = speedS;
		}
	}

	// The code is the place of the speed in 9600, 19200, 38400, 57600, 115200.
	public static Speed s9600 = new Speed((byte) '1', "9600");
	public static Speed s115200 = new Speed((byte) '5', "115200");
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
		send(new byte[] { START, SET_SPEED, speedB, TERMINATOR });
	}

	/** Joins the device with the given PID ("0x1234") through the cradle. */
	public void sendJoin(String pid) throws Exception {
		int p = Integer.parseInt(pid.substring(2), 16);
		send(new byte[] { START, JOIN, (byte) (p >> 8), (byte) p, TERMINATOR });
	}
}
