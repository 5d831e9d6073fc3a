/*
 * Runs AladdinPrd's main in a child JVM for each call, using this JVM's class path, in a temporary
 * directory that holds copies of example files. socat links a pseudo-terminal named COM3 in that
 * directory to the DeviceStandIn's TCP port. prd checks the reported return code and the exit
 * value, and the tests then inspect the device's state. stop ends socat and the connections, then
 * empties and removes the directory.
 */
package it.smart.prd;

import static org.junit.Assert.*;

import it.smart.hhr.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The command line in a child JVM (it ends with System.exit), on a socat serial port named COM3. */
public class AladdinPrdTest {

	private DeviceStandIn device;
	private File dir;
	private Process socat;

	@Before
	public void start() throws Exception {
		device = new DeviceStandIn("SCANNER", "100", "0x1234");
		dir = Files.createTempDirectory("prd").toFile();
		// These four example files are copied so the child works on copies inside its own
		// directory.
		for (String f : new String[] { "jingles.dfx", "beep.wav", "chime.wav", "linear.dfw" })
			Files.copy(new File("../../examples", f).toPath(), new File(dir, f).toPath());
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM3", "tcp:127.0.0.1:" + device.listen(0) + ",nodelay").directory(dir).start();
		// Waits up to 100 × 20 ms = 2 seconds for socat to create the link, then goes on either
		// way.
		for (int i = 0; i < 100 && !new File(dir, "COM3").exists(); i++)
			Thread.sleep(20);
	}

	@After
	public void stop() {
		socat.destroy();
		Connection.shutDown();
		device.close();
		// Files under resource are deleted first, because File.delete fails on a directory with
		// entries; the emptied resource directory then goes in the next loop.
		for (File f : new File(dir, "resource").exists() ? new File(dir, "resource").listFiles() : new File[0])
			f.delete();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/** Runs AladdinPrd with the arguments; returns its output, which must end with the return code. */
	static String prd(File dir, int code, String... args) throws Exception {
		// The java launcher of the running JVM, with the same class path and AladdinPrd as the
		// main class.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), AladdinPrd.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		// All output is read to end of stream before waitFor, so the child is never left blocked
		// on a full pipe.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		p.waitFor();
		// The trailing space keeps, for example, "returnCode: -1 " from matching a -100 code.
		assertTrue(out.toString(), out.toString().contains("returnCode: " + code + " "));
		// Only the low 8 bits of a code reach the exit value: -1005 & 0xFF is 19 and -15 & 0xFF is
		// 241.
		assertEquals(code & 0xFF, p.exitValue());
		return out.toString();
	}

	@Test
	public void audioUpgradeDownloadsThePackage() throws Exception {
		String out = prd(dir, 0, "-action", "AudioUpgrade", "-port", "COM3", "-file", new File(dir, "jingles.dfx").getPath());
		assertTrue(out, out.contains("sap wav files downloaded:\nGOODREAD=beep.wav,POWERUP=chime.wav\n"));
		// A second listen on the same DeviceStandIn gives a new port, so its file list can be read
		// directly.
		Connection c = Connection.get("ETHERNET:127.0.0.1:" + device.listen(0));
		assertEquals("$>01,beep.wav,844;02,chime.wav,844", c.sendReceive("$JR"));
		// A .dfx with just this line must fail with -1005.
		Files.write(new File(dir, "bad.dfx").toPath(), "1=beep.wav\n".getBytes());
		prd(dir, -1005, "-action", "AudioUpgrade", "-port", "COM3", "-file", new File(dir, "bad.dfx").getPath());
	}

	/** The stand-in answers the echo frames as a device reset by hand into its boot loader; -erase puts the defaults back. */
	@Test
	public void forceConnectionStartsTheApplicationWithOrWithoutErasing() throws Exception {
		new File(dir, "resource").mkdir();
		Files.write(new File(dir, "resource/settings.properties").toPath(),
				"force_device_connectiom_rs232_timeout=200\nforce_device_connectiom_delete_conf_timeout=200\n".getBytes());
		// Set before the DeviceStandIn is built, and the previous value is put back at the end.
		String old = System.setProperty("standin.parameters", "../../examples/ConfigRepository/SCANNER_100/parameters.txt");
		DeviceStandIn d = new DeviceStandIn("SCANNER", "100", "0x1234");
		// The old socat is ended and awaited so its COM3 link is gone before a new one is linked
		// to the second DeviceStandIn.
		socat.destroy();
		socat.waitFor();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM3", "tcp:127.0.0.1:" + d.listen(0) + ",nodelay").directory(dir).start();
		for (int i = 0; i < 100 && !new File(dir, "COM3").exists(); i++)
			Thread.sleep(20);
		d.params.put("BPVO", "03");
		// Without -erase the value set just before must survive, and without -log no log.txt may
		// appear.
		prd(dir, 0, "-action", "ForceConnection", "-port", "COM3");
		assertEquals("03", d.params.get("BPVO"));
		assertFalse(new File(dir, "log.txt").exists());
		// With -erase the parameter must return to 02, and with -log the log must show the port
		// name in lower case.
		prd(dir, 0, "-action", "ForceConnection", "-port", "COM3", "-erase", "true", "-log", "true");
		assertEquals("02", d.params.get("BPVO"));
		String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()));
		assertTrue(log, log.contains("Parameter used: port=com3"));
		d.close();
		if (old == null)
			System.clearProperty("standin.parameters");
		else
			System.setProperty("standin.parameters", old);
	}

	@Test
	public void firmwareUpgradeOnSerialEthernetAndUsb() throws Exception {
		String dfw = new File(dir, "linear.dfw").getPath();
		prd(dir, 0, "-action", "FirmwareUpgrade", "-port", "COM3", "-file", dfw);
		assertEquals("R96-9257", device.release);
		prd(dir, 0, "-action", "FirmwareUpgrade", "-port", "COM3", "-file", dfw, "-section", "ALL");
		prd(dir, -15, "-action", "FirmwareUpgrade", "-port", "COM3", "-file", dfw, "-section", "ethImage");
		new File(dir, "resource").mkdir();
		// socketDevicePort tells the child which port to use for the ETHERNET upgrade.
		Files.write(new File(dir, "resource/settings.properties").toPath(), ("socketDevicePort=" + device.listen(0)).getBytes());
		prd(dir, 0, "-action", "FirmwareUpgrade", "-port", "ETHERNET", "-ipadd", "127.0.0.1", "-file", dfw, "-section", "ethImage");
		assertEquals("E-2.10", device.params.get("Fa"));
		// A USB HID port with a 500 wait must end with -1003.
		prd(dir, -1003, "-action", "FirmwareUpgrade", "-port", "USBHID", "-file", dfw, "-wait", "500");
	}

	@Test
	public void optionsAreCheckedBeforeAnyAction() throws Exception {
		// The help output carries return code 0.
		assertTrue(prd(dir, 0, "-help").contains("usage: AladdinPRD.exe"));
		assertTrue(prd(dir, -100, "-v", "-action", "AudioUpgrade").contains("Missing param 'port'"));
		prd(dir, -100, "-action", "Dance", "-port", "COM3");
		prd(dir, -103, "-action", "ForceConnection", "-port", "COM3", "-baudrate", "1234");
		// A .wav given where the package is expected gives -117; an audio upgrade on USBHID gives
		// -118.
		prd(dir, -117, "-action", "AudioUpgrade", "-port", "COM3", "-file", new File(dir, "beep.wav").getPath());
		prd(dir, -118, "-action", "AudioUpgrade", "-port", "USBHID", "-file", new File(dir, "jingles.dfx").getPath());
	}
}
