/*
 * Runs the serial code over pseudo-terminals made by socat processes started by name from the
 * PATH. A COM10 link relays to the TCP port of one DeviceStandIn shared by the whole class, and
 * some tests make links of their own. Every socat started is kept in socats so that stop can end
 * them after the last test. closeConnections shuts Connection down after each test, so every test
 * opens its ports afresh.
 */
package it.smart.hhr.connection.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The serial jobs against the stand-in behind socat ports. */
public class SerialJobsTest {

	private static DeviceStandIn device;
	private static int port;
	private static List<Process> socats = new ArrayList<Process>();
	/**
	 * Gives a suffix from 20 to 99 for the link names made by the tests, so repeated runs are less
	 * likely to collide over names.
	 */
	private static int id = 20 + new Random().nextInt(80);

	@BeforeClass
	public static void start() throws Exception {
		device = new DeviceStandIn("GX100", "201", "0x1234");
		port = device.listen(0);
		// Creates a raw pty with echo off, linked as COM10 in the working folder, and relays it
		// over TCP with nodelay so short replies are not held back.
		socat("COM10", "pty,raw,echo=0,link=COM10", "tcp:127.0.0.1:" + port + ",nodelay");
	}

	@After
	public void closeConnections() {
		Connection.shutDown();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process p : socats) {
			p.destroy();
			// waitFor makes sure each socat has exited before the device closes.
			p.waitFor();
		}
		device.close();
	}

	/** Starts socat and waits for its link; it ends with the test class. */
	static void socat(String link, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("socat"));
		cmd.addAll(Arrays.asList(args));
		socats.add(new ProcessBuilder(cmd).redirectErrorStream(true).start());
		// Polls every 50 ms, up to 100 times (about 5 s). If the link never appears, the method
		// returns anyway without an error.
		for (int i = 0; i < 100 && !new File(link).exists(); i++)
			Thread.sleep(50);
	}

	@Test
	public void mainPrintsIdentificationAndServiceModeTwice() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// The second run reopens the port that the first one closed: socat must still serve it.
			HHRSerial.main(new String[0]);
			Connection.shutDown();
			HHRSerial.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// Each run prints the replies to $+$! and to $S. The CRs are removed so the check does not
		// depend on the line end in the output.
		assertEquals("$+$!: GX100 201 0x1234\n$S: $>\n$+$!: GX100 201 0x1234\n$S: $>\n", out.toString().replace("\r", ""));
	}

	@Test
	public void searchDeviceFindsTheDeviceOnASerialLine() throws Exception {
		List found = Connection.searchDevice("RS232:COM10:115200:N:8:1");
		assertEquals(1, found.size());
		assertEquals("GX100", ((DeviceId) found.get(0)).getName());
	}

	@Test
	public void getPortNamesListsAUsbSerialPortAndKeepsOpenConnectionsOpen() throws Exception {
		String name = "/dev/ttyUSB" + id;
		socat(name, "pty,raw,echo=0,link=" + name, "tcp:127.0.0.1:" + port + ",nodelay");
		HHRSerial held = HHRSerial.getHHRSerial("RS232:COM10:115200:N:8:1");
		// Clears the port list so that getPortNames builds it again and sees the new /dev/ttyUSB
		// link. The held COM10 connection must stay open through that, and stay registered under
		// its port name.
		HHRSerialUtility.clearPortList();
		assertTrue(Arrays.asList(HHRSerialUtility.getPortNames()).contains(name));
		assertTrue(held.isOpen());
		assertSame(held, HHRSerial.connectionInUse.get("COM10"));
	}

	@Test
	public void xmodemCarriesEveryByteValueBetweenTwoSerialPorts() throws Exception {
		// Joins two ptys, XMA and XMB, to each other with no device involved, so the transfer runs
		// between the two HHRSerial ends.
		socat("XMB" + id, "pty,raw,echo=0,link=XMA" + id, "pty,raw,echo=0,link=XMB" + id);
		final HHRSerial a = HHRSerial.getHHRSerial("RS232:XMA" + id + ":115200:N:8:1");
		HHRSerial b = HHRSerial.getHHRSerial("RS232:XMB" + id + ":115200:N:8:1");
		final byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// The sender runs on its own thread because receive blocks until the transfer ends. Its
		// exception comes back through this array and is checked after join.
		final Exception[] failed = new Exception[1];
		Thread sender = new Thread() {
			public void run() {
				try {
					HHRXModem1K x = new HHRXModem1K(a.getInputStream(), a.getOutputStream());
					x.open();
					x.getOutputStream().write(data);
					x.close();
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		};
		sender.start();
		byte[] got = new HHRXModem1K(b.getInputStream(), b.getOutputStream()).receive().toByteArray();
		sender.join();
		assertEquals(null, failed[0]);
		assertArrayEquals(data, got);
	}
}
