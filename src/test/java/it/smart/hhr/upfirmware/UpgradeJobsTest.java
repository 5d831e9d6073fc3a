package it.smart.hhr.upfirmware;

import static org.junit.Assert.assertEquals;
import it.smart.util.ProgressMonitorInterface;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The firmware jobs end to end against the stand-in device. */
public class UpgradeJobsTest {

	static final ProgressMonitorInterface MONITOR = new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
		}

		public void setCurrent(String status) {
		}

		public boolean isStopped() {
			return false;
		}
	};

	DeviceStandIn device = new DeviceStandIn("Gryphon-D41xx", "R96-9256", "0x1234");

	@After
	public void close() {
		device.close();
	}

	@Test
	public void ethernetUpgradeWithImages() throws Exception {
		String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		String dfw = FirmwareDataTest.example("linear.dfw").getPath();
		assertEquals(0, Upgrade.upgradeFirmware(line, dfw, true, false, false, false, true, MONITOR));
		assertEquals("R96-9257", device.release);
	}
}
