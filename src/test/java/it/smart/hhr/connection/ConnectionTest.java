/*
 * Exercises Connection and HHRSocket over TCP on localhost. Each test starts a DeviceStandIn on a
 * free port and shuts connections down afterwards. The last test plays the device itself with a
 * raw ServerSocket to check how a reply line is cut from what follows it.
 */
package it.smart.hhr.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.device.DeviceId;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceStandIn;

public class ConnectionTest {

	private DeviceStandIn device;
	private int port;

	@Before
	public void start() throws Exception {
		device = new DeviceStandIn("GX100", "201", "0x1234");
		// listen(0) binds a free port and returns it, so the lines below use whatever port the
		// system chose.
		port = device.listen(0);
	}

	@After
	public void stop() {
		Connection.shutDown();
		device.close();
	}

	@Test
	public void searchDeviceFindsTheDeviceOnAnEthernetLine() throws Exception {
		String line = "ETHERNET:127.0.0.1:" + port;
		List found = Connection.searchDevice(line);
		assertEquals(1, found.size());
		DeviceId id = (DeviceId) found.get(0);
		assertEquals("GX100", id.getName());
		assertEquals("201", id.getSwRelease());
		assertEquals(line, id.getConnectionLine());
	}

	@Test
	public void searchDeviceGivesAnEmptyListWhereNothingAnswers() throws Exception {
		// Binding a server socket and closing it gives a port with nothing listening, so the
		// search must come back empty rather than throw.
		ServerSocket s = new ServerSocket(0);
		int unused = s.getLocalPort();
		s.close();
		assertTrue(Connection.searchDevice("ETHERNET:127.0.0.1:" + unused).isEmpty());
	}

	@Test
	public void logListenersGetWhatIsSentAndReceivedUntilRemoved() throws Exception {
		Connection c = Connection.get("ETHERNET:127.0.0.1:" + port);
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		Connection.LogListener l = new Connection.LogListener() {
			public void logEvent(byte[] data, int direction) {
				// Direction 1 is marked '>' and any other value '<'. The expected log shows 1 for
				// what is sent and the other value for what is received.
				log.write(direction == 1 ? '>' : '<');
				log.write(data, 0, data.length);
			}
		};
		c.addLogListener(l);
		assertEquals("$>", c.sendReceive("$S"));
		c.removeLogListener(l);
		c.sendReceive("$R");
		// Only the $S exchange is logged, and neither side shows a line end. The $R sent after
		// removeLogListener leaves no trace.
		assertEquals(">$S<$>", log.toString());
	}

	@Test
	public void whatTheDeviceSendsAfterAReplyLineIsLeftForTheNextRead() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					StringBuilder got = new StringBuilder();
					// The server waits for $+$! before the test's own command, so getHHRSocket
					// sends it while opening. It then answers $?@CONN with $>\r followed by an
					// extra C.
					for (String[] step : new String[][] { { "$+$!", "$>\r" }, { "$?@CONN", "$>\rC" } }) {
						while (got.indexOf(step[0]) < 0)
							got.append((char) in.read());
						s.getOutputStream().write(step[1].getBytes());
					}
					// Blocks until the client closes, so the socket stays open while the test
					// reads the trailing C.
					in.read();
				} catch (Exception e) {
				}
			}
		}.start();
		HHRSocket c = HHRSocket.getHHRSocket("ETHERNET:127.0.0.1:" + server.getLocalPort());
		// sendReceive stops at the first \r and drops it. The C that came in the same write is
		// kept for the next receive instead of being lost.
		assertEquals("$>", c.sendReceive("$?@CONN"));
		assertEquals("C", new String(c.receive()));
		c.close();
		server.close();
	}
}
