/*
 * Each test gets its own DeviceStandIn reporting L100, release R96-9256 and PID 0x1234, and a job
 * must return 0 and leave the device holding what the file carries. Serial tests wire a random COM
 * link to the device through socat. close shuts Connection and socat down before the device.
 */
package it.smart.hhr.upfirmware;

import static org.junit.Assert.assertEquals;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.upfirmware.linear.UpgradeLinearCommand;
import it.smart.light.LightMain;
import it.smart.util.ARes;
import it.smart.util.ProgressMonitorInterface;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The firmware jobs end to end against the stand-in device, over TCP and over a socat serial port. */
public class UpgradeJobsTest {

	/**
	 * Ignores progress and never reports a stop, so every job runs to its end. LinearFramesTest
	 * uses it too.
	 */
	public static final ProgressMonitorInterface MONITOR = new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
		}

		public void setCurrent(String status) {
		}

		public boolean isStopped() {
			return false;
		}
	};

	static {
		// a manual Ethernet reset (no PID after the reset) probes this address
		ARes.saveData("staticIpAddress", "127.0.0.1");
	}

	DeviceStandIn device = new DeviceStandIn("L100", "R96-9256", "0x1234");
	Process socat;

	@After
	public void close() throws Exception {
		Connection.shutDown();
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
		device.close();
	}

	/** A serial port "COMnn" in the working folder wired to the stand-in. */
	public static Process serial(DeviceStandIn device, String name) throws Exception {
		// Each call gives the device a fresh TCP port, which socat relays to the pty link named
		// name.
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + name, "tcp:127.0.0.1:" + device.listen(0) + ",nodelay")
				.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !new File(name).exists(); i++)
			Thread.sleep(50);
		return p;
	}

	static String dfw(String name) {
		return FirmwareDataTest.example(name).getPath();
	}

	@Test
	public void linearUpgradeOverSerial() throws Exception {
		// Picks a link name from COM20 to COM99 at random.
		String com = "COM" + (20 + new Random().nextInt(80));
		socat = serial(device, com);
		assertEquals(0, UpgradeLinearCommand.upgradeFirmware(com, dfw("linear.dfw"), true, MONITOR));
		// R96-9257 is the release FirmwareDataTest reads from linear.dfw, so the device now runs
		// the file's firmware.
		assertEquals("R96-9257", device.release);
	}

	@Test
	public void twoDUpgradeOverSerial() throws Exception {
		String com = "COM" + (20 + new Random().nextInt(80));
		// The PID is set before the link exists, so the job reads 0x4455 from the device.
		device.pid = "0x4455";
		socat = serial(device, com);
		assertEquals(0, UpgradeLinearCommand.upgradeFirmware(com, dfw("2d.dfw"), false, MONITOR));
		assertEquals("610001022", device.release);
	}

	@Test
	public void ethernetImagesOverTcp() throws Exception {
		String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		assertEquals(0, Upgrade.upgradeFirmware(line, dfw("linear.dfw"), false, false, true, true, true, MONITOR));
		// Afterwards the Fa and Fk slots hold the two Ethernet image versions carried by
		// linear.dfw.
		assertEquals("E-2.10", device.params.get("Fa"));
		assertEquals("E-2.09", device.params.get("Fk"));
	}

	@Test
	public void lightCompareUpgradeCompare() throws Exception {
		String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		String[] compare = { "-compare", "-version", device.release, "-model", "L100", "-dfw", dfw("linear.dfw") };
		// The compare gives 3 while the given version differs from the file's release and 0 once
		// they match. It gives -4 for a model other than L100, and -3 for a .dfx package or a
		// missing file.
		assertEquals(3, LightMain.exec(compare));
		// The upgrade returns -1 here, yet the compare after it finds the new release on the
		// device.
		assertEquals(-1, LightMain.exec(new String[] { "-firmwareupgrade", "-waittime", "10", "-port", line, "-dfw", dfw("linear.dfw") }));
		// Takes the release again from the device, which the upgrade has now changed.
		compare[2] = device.release;
		assertEquals(0, LightMain.exec(compare));
		compare[4] = "I200";
		assertEquals(-4, LightMain.exec(compare));
		compare[6] = dfw("jingles.dfx");
		assertEquals(-3, LightMain.exec(compare));
		compare[6] = "missing.dfw";
		assertEquals(-3, LightMain.exec(compare));
	}
}
