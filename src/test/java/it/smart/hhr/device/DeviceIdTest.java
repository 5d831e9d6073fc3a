/*
 * Checks how DeviceId parses an identification string with its connection line, how equality
 * behaves, and the OFFLINE form.
 */
package it.smart.hhr.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceIdTest {

	@Test
	public void parsesTheIdentificationAndRecognisesTheSameDevice() {
		// The identification is split on spaces: GX100 becomes the name, and also the model, and
		// 201 the release.
		DeviceId id = new DeviceId("GX100 201 0x1234", "RS232:COM3:9600:N:8:1");
		assertEquals("GX100", id.getName());
		assertEquals("GX100", id.getModel());
		assertEquals("201", id.getSwRelease());
		assertEquals("COM3", id.getPortName());
		assertEquals(id, new DeviceId("GX100 201 0x1234", "RS232:COM3:9600:N:8:1"));
		// Equality includes the port, so the same identification on COM4 is a different DeviceId.
		assertFalse(id.equals(new DeviceId("GX100 201 0x1234", "RS232:COM4:9600:N:8:1")));
		// For Ethernet the port name is host and port together. An identification without its
		// third field is accepted.
		assertEquals("127.0.0.1:1959", new DeviceId("GX100 201", "ETHERNET:127.0.0.1:1959").getPortName());
		assertTrue(new DeviceId("GX100", "201", "OFFLINE").isOffline());
	}
}
