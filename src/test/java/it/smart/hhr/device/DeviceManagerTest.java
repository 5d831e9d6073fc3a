/*
 * Tests DeviceManager against a DeviceStandIn set up from the SCANNER_100 parameters file in
 * examples. setUp copies that file into a temporary repository under user.dir, reloads
 * ConfigRepository, and points the device at the same file through standin.parameters, so model
 * and device agree on codes and defaults.
 */
package it.smart.hhr.device;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceStandIn;

/** DeviceManager reads and writes the parameters of its model against the stand-in. */
public class DeviceManagerTest {

	private String userDir;
	private DeviceStandIn device;
	private int port;

	@Before
	public void setUp() throws Exception {
		userDir = System.getProperty("user.dir");
		File dir = Files.createTempDirectory("dm").toFile();
		File repo = new File(dir, "resource/ConfigRepository/SCANNER_100");
		repo.mkdirs();
		// When basedir is set, the examples folder is found from it; otherwise it is found two
		// levels up from the working folder.
		File params = new File(System.getProperty("basedir", "../.."), "examples/ConfigRepository/SCANNER_100/parameters.txt");
		Files.copy(params.toPath(), new File(repo, "parameters.txt").toPath());
		System.setProperty("user.dir", dir.getPath());
		// reload must come after the user.dir change, or the repository would not see the
		// SCANNER_100 entry.
		it.smart.hhr.configuration.ConfigRepository.get().reload();
		System.setProperty("standin.parameters", params.getPath());
		device = new DeviceStandIn("SCANNER", "100", "0x1234");
		port = device.listen(0);
	}

	@After
	public void tearDown() {
		Connection.shutDown();
		device.close();
		System.setProperty("user.dir", userDir);
	}

	@Test
	public void readsTheDeviceAndWritesOnlyWhatChanged() throws Exception {
		// Before the read, BPVO is changed on the device and RDTO is removed. The read must then
		// take 03 from the device and fall back to 32 for RDTO without marking it changed.
		device.params.put("BPVO", "03");
		device.params.remove("RDTO");
		DeviceManager dm = new DeviceManager(new DeviceId("SCANNER", "100", "ETHERNET:127.0.0.1:" + port));
		dm.readAllParam();
		Parameter volume = dm.getConf().getParameterByCode("BPVO");
		assertEquals("03", volume.getActualValue());
		assertEquals("32", dm.getConf().getParameterByCode("RDTO").getActualValue());
		assertFalse(dm.getConf().getParameterByCode("RDTO").isChanged());

		// the device changed a slot itself: writing the changed parameters must not put it back
		device.params.put("AUGR", "05");
		volume.setActualValue("01");
		// Only BPVO was changed locally, so only it is written and its changed flag is cleared.
		// AUGR keeps the 05 the device set.
		dm.writeAllParam();
		assertEquals("01", device.params.get("BPVO"));
		assertEquals("05", device.params.get("AUGR"));
		assertFalse(volume.isChanged());

		Parameter enable = dm.getConf().getParameterByCode("AUEN");
		enable.setActualValue("01");
		// writeParameterList writes just the parameters it is given.
		dm.writeParameterList(Arrays.asList(enable));
		assertEquals("01", device.params.get("AUEN"));
	}

	@Test
	public void anOfflineDeviceShowsDefaultsAndWritesNothing() throws Exception {
		DeviceManager dm = new DeviceManager(new DeviceId("SCANNER", "100", "OFFLINE"));
		// An OFFLINE line gives no connection. Reading then shows the file's defaults (BPVO 02),
		// and writing leaves the device untouched.
		assertNull(dm.getConnection());
		dm.readAllParam();
		assertEquals("02", dm.getConf().getParameterByCode("BPVO").getActualValue());
		dm.getConf().getParameterByCode("BPVO").setActualValue("00");
		dm.writeAllParam();
		assertEquals("02", device.params.get("BPVO"));
	}
}
