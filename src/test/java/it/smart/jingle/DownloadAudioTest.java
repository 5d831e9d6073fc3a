/*
 * Each test opens a Connection to a fresh DeviceStandIn. run drives a DownloadAudio step by step
 * until it returns 100 or -1, and list reads back the device's stored files.
 */
package it.smart.jingle;

import static org.junit.Assert.*;

import it.smart.hhr.connection.Connection;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceStandIn;

/** DownloadAudio's steps against the stand-in: store, pre-hear, AME record, refused format, missing file. */
public class DownloadAudioTest {

	/**
	 * Resolved against the working folder, two levels up.
	 */
	static final File BEEP = new File("../../examples/beep.wav");

	private DeviceStandIn device;
	private Connection c;

	@Before
	public void start() throws Exception {
		device = new DeviceStandIn("GX100", "201", "0x1234");
		c = Connection.get("ETHERNET:127.0.0.1:" + device.listen(0));
	}

	@After
	public void stop() {
		Connection.shutDown();
		device.close();
	}

	private int run(DownloadAudio da) throws Exception {
		int ret;
		do {
			ret = da.go();
			assertNotNull(da.faseMessage);
			// Every step must set a phase message and return either -1 or a value from 1 to 100.
			assertTrue(ret == -1 || ret > 0 && ret <= 100);
		} while (ret != -1 && ret != 100);
		return ret;
	}

	private AudioFileStore list() throws Exception {
		// The reply to $JR is read with receiveJ and parsed into the shared AudioFileStore.
		c.send("$JR");
		return new JingleProtocol().parseFileStore(c.receiveJ());
	}

	@Test
	public void storesPreHearsAndRecordsTheAme() throws Exception {
		JingleProtocol jp = new JingleProtocol();
		DownloadAudio da = new DownloadAudio(jp, c, "hear.wav", BEEP);
		// With download off, the file is only pre-heard: the run completes, yet the store stays
		// empty.
		da.setDownload(false);
		assertEquals(100, run(da));
		assertTrue(list().getIndexList().isEmpty());

		// After $JM05, the downloaded file shows up at index 5 with the file's full size.
		assertEquals("$>", c.sendReceive("$JM05"));
		da = new DownloadAudio(jp, c, "good.wav", BEEP);
		// setAme ties the file to GOODREAD, which $JC then reports as GOODREAD=good.wav.
		da.setAme("GOODREAD", 1);
		da.setDownload(true);
		assertEquals(100, run(da));
		AudioFileStore afs = list();
		assertEquals("good.wav", afs.get(5).fileName);
		assertEquals(BEEP.length(), afs.get(5).fileSize);
		assertEquals("$>GOODREAD=good.wav", c.sendReceive("$JC"));
	}

	@Test
	public void aRefusedFormatAsksForSoxAndAMissingFileDoesNot() throws Exception {
		byte[] stereo = Files.readAllBytes(BEEP.toPath());
		// Offset 22 of a WAV header holds the channel count, so 2 turns the copy into a stereo
		// file that the device refuses.
		stereo[22] = 2;
		File f = File.createTempFile("stereo", ".wav");
		f.deleteOnExit();
		Files.write(f.toPath(), stereo);
		DownloadAudio da = new DownloadAudio(new JingleProtocol(), c, "s.wav", f);
		da.setDownload(true);
		assertEquals(-1, run(da));
		// A refused format sets repeatSox and an error starting with FORMAT, and nothing is
		// stored. A missing file also fails, but without repeatSox.
		assertTrue(da.repeatSox);
		assertTrue(da.errorMessage, da.errorMessage.startsWith("FORMAT"));
		assertTrue(list().getIndexList().isEmpty());

		da = new DownloadAudio(new JingleProtocol(), c, "x.wav", new File("missing.wav"));
		da.setDownload(true);
		assertEquals(-1, run(da));
		assertFalse(da.repeatSox);
		assertNotNull(da.errorMessage);
	}
}
