package it.smart.hhr.connection;

import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.util.ARes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Static helpers for connection lines ("RS232:COM3:9600:N:8:1", "ETHERNET:ip:port", "USB BULK",
 * "OFFLINE") and the lists of serial ports and RS232 parameters.
 */
public class ConnectionLine {

	private static Category log = Category.getInstance(ConnectionLine.class.getName());

	/** Index of the port field, for getParameter. */
	public static final int COM = 1;

	public static String[] portNames = new String[0];

	public static String[] baudRate = { "9600", "19200", "38400", "57600", "115200" };
	public static String[] parity = { "N", "E", "O" };
	public static String[] dataBit = { "7", "8" };
	public static String[] stopBit = { "1", "2" };

	public static String[] splitConnectionLine(String line) {
		return line.split(":");
	}

	/** Field at index of a line; a line without it (USB BULK) gives the line itself. */
	public static String getParameter(String line, int index) {
		String[] p = splitConnectionLine(line);
		return index < p.length ? p[index] : line;
	}

	public static String getPortName(String line) {
		return splitConnectionLine(line)[COM];
	}

	public static String getSpeed(String line) {
		return splitConnectionLine(line)[2];
	}

	/** The same line at another speed; lines other than RS232 are returned unchanged. */
	public static String setSpeed(String line, String speed) {
		if (!line.startsWith("RS232"))
			return line;
		String[] p = splitConnectionLine(line);
		p[2] = speed;
		return StringUtils.join(p, ":");
	}

	/**
	 * The service-mode line used after "$S" has answered "$>": the same port at the setting
	 * museo_service_param (default 115200:N:8:1); lines other than RS232 are returned unchanged.
	 */
	public static String setMuseoService(String line) {
		if (!line.startsWith("RS232"))
			return line;
		return "RS232:" + getPortName(line) + ":" + ARes.getString("museo_service_param", "115200:N:8:1");
	}

	/** Rebuilds portNames from the serial ports found. */
	public static void readParamList() {
		try {
			portNames = HHRSerialUtility.getPortNames();
		} catch (Exception e) {
			log.error("serial ports not read", e);
			portNames = new String[0];
		}
	}

	/**
	 * Every line to probe, in probing order: each serial port with each line setting of
	 * autodetection_param (comma separated, default "115200:N:8:1,9600:N:8:1").
	 */
	public static List getConnectionLines() {
		readParamList();
		String[] params = ARes.getString("autodetection_param", "115200:N:8:1,9600:N:8:1").split(",");
		List<String> lines = new ArrayList<String>();
		for (String port : portNames)
			for (String param : params)
				lines.add("RS232:" + port + ":" + param.trim());
		return lines;
	}
}
