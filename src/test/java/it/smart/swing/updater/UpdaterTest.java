/*
 * Checks Updater against a local HTTP server started with python3 on the stubs/updater directory.
 * The server's URL is saved as "updaterServer" through ARes. setUp points user.dir at a fresh
 * temporary directory, so downloads land there, and tearDown restores user.dir. The test asks for
 * the newest release of a model and its file list. It then downloads the files and compares one
 * byte for byte. A second query lists no files, and an unknown model gives null.
 */
package it.smart.swing.updater;

import static org.junit.Assert.*;

import it.smart.util.ARes;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Updater against the update server stand-in (stubs/updater served by python3 -m http.server). */
public class UpdaterTest {

	private String userDir;
	private File dir;
	private Process server;

	@Before
	public void setUp() throws Exception {
		// user.dir is a JVM-wide property, so its value is kept here for tearDown to put back.
		userDir = System.getProperty("user.dir");
		dir = Files.createTempDirectory("upd").toFile();
		// Updater writes under user.dir, so each test gets an empty resource tree.
		System.setProperty("user.dir", dir.getPath());
		server = startServer();
	}

	@After
	public void tearDown() throws Exception {
		server.destroy();
		// Waiting makes sure the server process has ended before the next test starts another one.
		server.waitFor();
		System.setProperty("user.dir", userDir);
	}

	/** Serves stubs/updater on a free loopback port and sets it as the update server. */
	public static Process startServer() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and then released for
		// python3 to bind.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		// Uses the basedir property when it is set, otherwise the absolute path of the current
		// directory.
		File root = new File(System.getProperty("basedir", userDir()), "stubs/updater");
		Process p = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1", "--directory",
				root.getAbsolutePath()).redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "updater-" + port + ".log")).start();
		// Polls up to 100 times, 100 ms apart (about 10 s), until a connection is accepted. It
		// goes on without failing if none is.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		ARes.saveData("updaterServer", "http://127.0.0.1:" + port);
		return p;
	}

	private static String userDir() {
		return new File("").getAbsolutePath();
	}

	@Test
	public void listsAndDownloadsTheNewestReleaseOnce() throws Exception {
		Updater u = new Updater();
		assertEquals("101", u.getNewFirmwareFromServer("SCANNER", "100"));
		// The list holds the paths relative to the server root of the release's files, in this
		// order.
		assertEquals(Arrays.asList("SCANNER_101/101.DFW", "SCANNER_101/DR93-101.pdf", "SCANNER_101/parameters.txt"), u.fileToUpdate);
		u.downloadUpdates(null);
		// The download lands under resource/ConfigRepository inside the temporary user.dir.
		File got = new File(dir, "resource/ConfigRepository/SCANNER_101/DR93-101.pdf");
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("basedir", userDir()), "stubs/updater/SCANNER_101/DR93-101.pdf").toPath()),
				Files.readAllBytes(got.toPath()));
		// The same query still reports 101 but lists no files, because they are now on disk.
		assertEquals("101", u.getNewFirmwareFromServer("SCANNER", "100"));
		assertTrue(u.fileToUpdate.isEmpty());
		assertNull(u.getNewFirmwareFromServer("UNKNOWN", "1"));
	}
}
