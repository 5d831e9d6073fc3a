/*
 * Starts AladdinMultiServer once for the class, with the remotePort setting pointing at a free
 * port, and a DeviceStandIn on a local Ethernet line. The tests talk to the server through Client:
 * each request is one line of semicolon-separated fields, and answers come back as lines, some
 * after the immediate reply. All tests share the one server and device, each in its own session.
 * Two tests instead run main in a child JVM with its own settings file and stop it through
 * standard input; the last test checks message parsing directly.
 */
package it.smart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.smart.remote.command.ConnectCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.util.ARes;
import it.smart.util.HexUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

public class AladdinMultiServerTest {

	private static DeviceStandIn device;
	private static String line;

	@BeforeClass
	public static void startServer() throws Exception {
		device = new DeviceStandIn("SCANNER", "R1.0", "0x1234");
		line = "ETHERNET:127.0.0.1:" + device.listen(0);
		// Saved before start; the no-argument Client constructor reads the same setting.
		ARes.saveData("remotePort", String.valueOf(freePort()));
		AladdinMultiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		AladdinMultiServer.stop();
		device.close();
	}

	/**
	 * Binds port 0, takes the port the system chose, and closes the socket before returning it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A remote client: one line out, lines in. */
	static class Client implements Closeable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		/**
		 * Connection refusals are retried every 100 ms for 10 seconds, since the server may still
		 * be starting; after that the last ConnectException is thrown.
		 */
		Client(int port) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			Socket s;
			while (true) {
				try {
					s = new Socket("127.0.0.1", port);
					break;
				} catch (ConnectException e) {
					if (System.currentTimeMillis() > end)
						throw e;
					Thread.sleep(100);
				}
			}
			socket = s;
			// A 15-second read timeout makes a missing reply fail with an exception instead of
			// blocking the test.
			socket.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Auto-flush, so each println reaches the server at once.
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		Client() throws Exception {
			// 4440 is the port used when the setting is absent.
			this(ARes.getInt("remotePort", 4440));
		}

		/**
		 * Reads exactly one reply line; later lines of the same request stay to be read with
		 * in.readLine.
		 */
		String ask(String message) throws IOException {
			out.println(message);
			return in.readLine();
		}

		/** The lines read up to the one that starts with last, included. */
		List<String> readUntil(String last) throws IOException {
			List<String> lines = new ArrayList<String>();
			String l;
			do {
				l = in.readLine();
				lines.add(l);
			} while (l != null && !l.startsWith(last));
			return lines;
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void searchOnALineFindsTheDeviceAndByeEndsTheSession() throws Exception {
		try (Client c = new Client()) {
			assertTrue(c.ask("INIT").startsWith("INIT;RESULT=OK;SESSION="));
			// The immediate reply only acknowledges; the found device and the END line with the
			// count follow as separate lines.
			assertEquals("SEARCH;ID=1;RESULT=OK", c.ask("SEARCH;ID=1;LINE=" + line));
			assertEquals("SEARCH;ID=1;RESULT=DEVICE;LINE=" + line + ";NAME=SCANNER;MODEL=SCANNER;RELEASE=R1.0",
					c.in.readLine());
			assertEquals("SEARCH;ID=1;RESULT=END;FOUND=1", c.in.readLine());
			assertEquals("BYE;RESULT=OK", c.ask("BYE"));
			// After BYE the server closes the connection, so the next read sees end of stream.
			assertNull(c.in.readLine());
		}
	}

	@Test
	public void terminalShowsTheConnectionTrafficWhileOn() throws Exception {
		try (Client c = new Client()) {
			c.ask("INIT");
			assertEquals("CONNECT;ID=2;RESULT=OK;LINE=" + line, c.ask("CONNECT;ID=2;LINE=" + line));
			assertEquals("TERMINAL;RESULT=OK", c.ask("TERMINAL;TERMINAL=ON"));
			c.out.println("SEARCH;ID=3;LINE=" + line);
			// Terminal lines come between the search replies, so everything up to the END line is
			// read and then searched.
			String on = c.readUntil("SEARCH;ID=3;RESULT=END").toString();
			// The traffic is reported as hex of the bytes sent (TX) and received (RX) on the
			// connection.
			assertTrue(on, on.contains("TERMINAL;RESULT=TX;DATA=" + HexUtil.toHexString("$+$!".getBytes())));
			assertTrue(on, on.contains("TERMINAL;RESULT=RX;DATA=" + HexUtil.toHexString("SCANNER R1.0".getBytes())));
			assertEquals("TERMINAL;RESULT=OK", c.ask("TERMINAL;TERMINAL=OFF"));
			c.out.println("SEARCH;ID=4;LINE=" + line);
			String off = c.readUntil("SEARCH;ID=4;RESULT=END").toString();
			assertFalse(off, off.contains("TERMINAL"));
			assertEquals("DISCONNECT;RESULT=OK", c.ask("DISCONNECT"));
		}
	}

	@Test
	public void stopEndsASearchOverAllLinesEarly() throws Exception {
		String port;
		// A random name from /dev/ttyUSB20 to /dev/ttyUSB99 that is not already taken.
		do
			port = "/dev/ttyUSB" + (20 + new Random().nextInt(80));
		while (new File(port).exists());
		// a silent serial port, so that the search over all lines has a line to wait on
		Process socat = new ProcessBuilder("socat", "-u", "pty,raw,echo=0,link=" + port, "OPEN:/dev/null").start();
		try (Client c = new Client()) {
			// Waits up to 50 × 100 ms = 5 seconds for the link to appear.
			for (int i = 0; i < 50 && !new File(port).exists(); i++)
				Thread.sleep(100);
			c.ask("INIT");
			// No LINE field, so the search runs over every line.
			assertEquals("SEARCH;ID=7;RESULT=OK", c.ask("SEARCH;ID=7"));
			assertEquals("STOP;ID=7;RESULT=OK", c.ask("STOP;ID=7"));
			String l;
			// The device may already have been found before STOP arrived; those lines are skipped.
			while ((l = c.in.readLine()).contains("RESULT=DEVICE"))
				;
			assertTrue(l, l.startsWith("SEARCH;ID=7;RESULT=STOPPED;FOUND="));
		} finally {
			socat.destroy();
			socat.waitFor();
		}
	}

	@Test
	public void aSilentClientHoldsUpNoOtherSession() throws Exception {
		// c1 stays silent after INIT while c2 searches, and is still answered afterwards.
		try (Client c1 = new Client(); Client c2 = new Client()) {
			assertTrue(c1.ask("INIT").startsWith("INIT;RESULT=OK;SESSION="));
			assertTrue(c2.ask("INIT").startsWith("INIT;RESULT=OK;SESSION="));
			assertEquals("SEARCH;ID=8;RESULT=OK", c2.ask("SEARCH;ID=8;LINE=" + line));
			List<String> lines = c2.readUntil("SEARCH;ID=8;RESULT=END");
			assertEquals("SEARCH;ID=8;RESULT=END;FOUND=1", lines.get(lines.size() - 1));
			assertEquals("BYE;RESULT=OK", c1.ask("BYE"));
		}
	}

	@Test
	public void sessionEndsWhenTheClientStopsSending() throws Exception {
		try (Client c = new Client()) {
			c.ask("INIT");
			// Only the sending half is closed, so the reply side still shows whether the server
			// ended the session.
			c.socket.shutdownOutput();
			assertNull(c.in.readLine());
		}
	}

	@Test
	public void wrongCommandIsAnsweredAndTheSessionGoesOn() throws Exception {
		try (Client c = new Client()) {
			c.ask("INIT");
			assertEquals("WRONG;RESULT=ERROR;MESSAGE=unknown command SERCH", c.ask("SERCH;ID=5"));
			// A field without "=" makes the whole message unreadable.
			assertEquals("WRONG;RESULT=ERROR;MESSAGE=unreadable message", c.ask("SEARCH;ID"));
			// Command and field names are matched without regard to case. The port comes from
			// freePort with nothing listening, so the search finds no device.
			assertEquals("SEARCH;ID=6;RESULT=OK", c.ask("search;id=6;Line=ETHERNET:127.0.0.1:" + freePort()));
			assertEquals("SEARCH;ID=6;RESULT=END;FOUND=0", c.in.readLine());
		}
	}

	/** Runs main in a child JVM on the port, connects first when asked, then ends it with a line on standard input. */
	static void runMainAndStopIt(int port, boolean connect) throws Exception {
		File dir = new File("remote-main");
		new File(dir, "resource").mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "resource/settings.properties"))) {
			w.write("remotePort=" + port + "\n");
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AladdinMultiServer.class.getName()).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		try {
			// When asked, waits until the child accepts a connection, then closes it at once.
			if (connect)
				new Client(port).close();
			// A single newline on the child's standard input asks the server to stop; it must exit
			// with 0 within 10 seconds.
			p.getOutputStream().write('\n');
			p.getOutputStream().flush();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Ends the child in any case, including when it did not stop in time.
			p.destroy();
		}
	}

	@Test
	public void aLineOnStandardInputStopsTheServer() throws Exception {
		runMainAndStopIt(freePort(), true);
	}

	@Test
	public void aPortInUseIsReportedAndTheStopStillEnds() throws Exception {
		// The port stays bound by this socket while the child runs, so the server's own bind
		// fails; the child must still stop on the input line and log the BindException.
		try (ServerSocket taken = new ServerSocket(0)) {
			runMainAndStopIt(taken.getLocalPort(), false);
		}
		String log = new String(Files.readAllBytes(new File("remote-main/server.log").toPath()));
		assertTrue(log, log.contains("AladdinMultiServer stopped: java.net.BindException"));
	}

	@Test
	public void messageFieldsAndCommandNames() throws Exception {
		// The command class is chosen by name regardless of case, and field names are looked up in
		// upper case.
		RemoteCommand rc = RemoteUtil.getCommand("connect;id=3;Line=ETHERNET:127.0.0.1:1959");
		assertTrue(rc instanceof ConnectCommand);
		assertEquals("3", rc.getIdRequest());
		assertEquals("ETHERNET:127.0.0.1:1959", rc.getValue("LINE"));
		assertNull(rc.getValue("TERMINAL"));
		// Spaces around the name and value are trimmed, and only the first "=" splits them, so "
		// terminal = ON=1 " gives "ON=1".
		assertEquals("ON=1", RemoteUtil.getCommand("TERMINAL; terminal = ON=1 ").getValue("TERMINAL"));
	}
}
