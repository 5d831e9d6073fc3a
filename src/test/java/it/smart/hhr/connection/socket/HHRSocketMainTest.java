/*
 * Runs HHRSocket.main against a DeviceStandIn listening on TCP port 59180, and on a UDP port that
 * the addp.address and addp.port properties point main at. It then checks the printed discovery
 * result and the four version queries.
 */
package it.smart.hhr.connection.socket;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;

import org.junit.Assume;
import org.junit.Test;

import stubs.DeviceStandIn;

public class HHRSocketMainTest {

	@Test
	public void mainFindsTheDeviceByAddpAndPrintsItsVersions() throws Exception {
		DeviceStandIn device = new DeviceStandIn("GX100", "201", "0x1234");
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			try {
				device.listen(59180); // the port main uses
			} catch (BindException e) {
				// If something else holds the port, the test is skipped rather than failed.
				Assume.assumeNoException(e);
			}
			System.setProperty("addp.address", "127.0.0.1");
			System.setProperty("addp.port", String.valueOf(device.listenUdp(0)));
			System.setOut(new PrintStream(out, true));
			HHRSocket.main(new String[0]);
		} finally {
			System.setOut(old);
			System.clearProperty("addp.port");
			device.close();
		}
		String text = out.toString().replace("\r", "");
		assertTrue(text, text.contains("found:\n IP: 127.0.0.1, MAC: 00:40:9D:00:12:34, name: GX100"));
		// Each query prints its command, a label and the device's raw reply. The DeviceStandIn
		// answers 201 to all four.
		assertTrue(text, text.contains("$! Appl base: $>201\n$yB! Boot base: $>201\n$Fa Appl Digi: $>201\n$Fk Backup Digi: $>201\n"));
	}
}
