/*
 * Checks ConfigRepository against parameter files written under a temporary folder that becomes
 * user.dir before each test and is restored after it. Each test writes entries with write, calls
 * reload on the singleton so it rereads the folder, and then queries the result.
 */
package it.smart.hhr.configuration;

import static org.junit.Assert.*;

import it.smart.hhr.device.DeviceId;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The repository folder and its parameter file. */
public class ConfigRepositoryTest {

	private String userDir;
	private File dir;

	@Before
	public void setUp() throws Exception {
		userDir = System.getProperty("user.dir");
		dir = Files.createTempDirectory("repo").toFile();
		// The repository finds the entries written below only through user.dir, so each test sees
		// just its own files.
		System.setProperty("user.dir", dir.getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Writes the given lines as the PARAMETERS file of one entry folder, creating the folders on
	 * the way.
	 */
	private void write(String entry, String... lines) throws Exception {
		File f = new File(dir, "resource/ConfigRepository/" + entry + "/" + ConfigRepository.PARAMETERS);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
	}

	@Test
	public void parsesGroupsAndFallsBackToTheNewestRelease() throws Exception {
		// Fields are code;name;context;value, separated by ';'. Comment and blank lines are
		// skipped, and the two lines with a leading space after the empty-code SOUNDS line become
		// its children.
		write("M_X_7", "# comment", "", "BPVO;VOLUME;Volume;02", ";SOUNDS;Sounds;", " AUGR;GOOD;Good read;00", " AUPW;POWER;Power up;01");
		write("M_X_12", "BPVO;VOLUME;Volume;03");
		write("OTHER_7", "ABCD;A;A;00");
		ConfigRepository.get().reload();
		assertEquals(Arrays.asList("M_X_12", "M_X_7", "OTHER_7"), ConfigRepository.get().getEntries());

		Configuration c = ConfigRepository.get().getConfiguration(new DeviceId("M_X", "7", "OFFLINE"));
		assertEquals(3, c.getParameters().size());
		Parameter group = c.getParameterByName("SOUNDS");
		// A group line has no code of its own.
		assertNull(group.getCode());
		assertEquals(2, group.getChildParameters().size());
		assertEquals("Power up", c.getParameterByCode("AUPW").getContext());
		assertEquals("01", c.getParameterByCode("AUPW").getActualValue());
		assertNull(c.getParameterByCode("NONE"));

		// Release 9 has no entry of its own, so the lookup falls back to M_X_12, the newest
		// release of model M_X. Model M matches nothing, giving a null entry and an empty
		// configuration.
		assertEquals("M_X_12", ConfigRepository.get().getEntry(new DeviceId("M_X", "9", "OFFLINE")));
		assertNull(ConfigRepository.get().getEntry(new DeviceId("M", "7", "OFFLINE")));
		assertTrue(ConfigRepository.get().getConfiguration(new DeviceId("M", "7", "OFFLINE")).getParameters().isEmpty());
	}

	/**
	 * The two-field line must make reload or the setDeviceIdInfo after it throw.
	 */
	@Test(expected = Exception.class)
	public void aLineWithoutItsFourFieldsIsRefused() throws Exception {
		write("M_1", "BPVO;VOLUME");
		ConfigRepository.get().reload();
		ConfigRepository.get().setDeviceIdInfo(new DeviceId("M", "1", "OFFLINE"));
	}
}
