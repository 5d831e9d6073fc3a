/*
 * Drives JFrameMain and its dialogs in the test JVM. user.dir points at a temporary directory
 * holding a configuration repository copied from the examples, and a DeviceStandIn listens on a
 * local TCP port. Helpers find components by type and visible text, click through invokeLater so
 * modal dialogs never hold up the test thread, and poll with waitFor; settings changed with
 * ARes.saveData are put back. Serial tests link a pseudo-terminal to the device port with socat.
 * The search-first test runs SearchFirst in a child JVM inside new network and mount namespaces
 * and reads its output lines.
 */
package it.smart.swing;

import static org.junit.Assert.*;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.config.JDeviceConfiguration;
import it.smart.swing.preferences.PrefsBean;
import it.smart.swing.updater.UpdaterTest;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.welcome.JAutodetection;
import it.smart.swing.welcome.JHome;
import it.smart.swing.welcome.JSelectConnectionDialog;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The main window's jobs under Xvfb, against the stand-in device and the update server stand-in. */
public class JFrameMainTest {

	static File dir;
	static String userDir = System.getProperty("user.dir");
	static File examples = new File(System.getProperty("basedir", "../.."), "examples");
	/**
	 * Also assigned by SearchFirst.main inside the child JVM.
	 */
	static DeviceStandIn device;
	static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		for (Window w : Window.getWindows()) // left by other classes in this JVM
			w.dispose();
		dir = Files.createTempDirectory("main").toFile();
		// The repository copy and the settings.properties checked later live under this directory;
		// tearDown puts the old user.dir back.
		System.setProperty("user.dir", dir.getPath());
		File repo = new File(dir, "resource/ConfigRepository/SCANNER_100");
		repo.mkdirs();
		File params = new File(examples, "ConfigRepository/SCANNER_100/parameters.txt");
		Files.copy(params.toPath(), new File(repo, "parameters.txt").toPath());
		// Reloaded so the repository sees the SCANNER_100 folder just copied.
		ConfigRepository.get().reload();
		System.setProperty("standin.parameters", params.getAbsolutePath());
		device = new DeviceStandIn("SCANNER", "100", "0x1234");
		port = device.listen(0);
		// 0 is the baseline; every test that changes this setting resets it to 0.
		ARes.saveData("resourceSearchOption", "0");
		ARes.saveData("broadcastAddress", "127.0.0.1");
	}

	@AfterClass
	public static void tearDown() {
		for (Frame f : Frame.getFrames())
			f.dispose();
		Connection.shutDown();
		device.close();
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Polls every 100 ms and fails after 300 tries, that is 30 seconds.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (Boolean.TRUE.equals(c.call()))
				return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** The first component of the type whose text (button, label) is text; null text: any. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			String t = k instanceof AbstractButton ? ((AbstractButton) k).getText() : k instanceof JLabel ? ((JLabel) k).getText() : null;
			if (type.isInstance(k) && (text == null || text.equals(t)))
				return type.cast(k);
			T found = k instanceof Container ? find((Container) k, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits for a shown dialog of the type holding a label or button with the text. */
	static <T extends JDialog> T dialog(final Class<T> type, final String text) throws Exception {
		final List<T> got = new ArrayList<T>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing() && (text == null || find(type.cast(w), Component.class, text) != null))
						got.add(type.cast(w));
				return !got.isEmpty();
			}
		});
		return got.get(0);
	}

	/**
	 * The frame is built and shown on the event thread; content 0 gives the JHome screen and 1
	 * gives JAutodetection, as the tests' casts rely on.
	 */
	static JFrameMain frame(final int content) throws Exception {
		final JFrameMain[] jf = new JFrameMain[1];
		edt(new Runnable() {
			public void run() {
				jf[0] = new JFrameMain();
				jf[0].setContent(content, null);
				jf[0].setVisible(true);
			}
		});
		return jf[0];
	}

	static void action(final javax.swing.Action a) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A null event is passed, so the action must not need one.
				a.actionPerformed(null);
			}
		});
	}

	@Test
	public void mainOpensOnTheHomeScreen() throws Exception {
		JFrameMain.main(new String[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Frame f : Frame.getFrames())
					if (f instanceof JFrameMain && f.isShowing() && ((JFrameMain) f).getContentPane() instanceof JHome)
						return true;
				return false;
			}
		});
	}

	@Test
	public void configureReadsTheParametersAndWritesTheChangedOne() throws Exception {
		// Set on the device before the screen reads it, so 03 in the table proves the value was
		// read.
		device.params.put("BPVO", "03");
		WelcomeDeviceList.get().setDeviceId(new DeviceId("SCANNER", "100", "ETHERNET:127.0.0.1:" + port));
		final JFrameMain jf = frame(0);
		action(jf.ACT_CONFIGURE_DEVICE);
		final JTable[] table = new JTable[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				table[0] = jf.getContentPane() instanceof JDeviceConfiguration ? find(jf.getContentPane(), JTable.class, null) : null;
				// Waits until the first row shows 03 in column 2; that row must be BPVO.
				return table[0] != null && table[0].getRowCount() > 0 && "03".equals(table[0].getValueAt(0, 2));
			}
		});
		assertEquals("BPVO", table[0].getValueAt(0, 1));
		edt(new Runnable() {
			public void run() {
				// The cell edit runs on the event thread, and the write button must then send the
				// new value to the device.
				table[0].setValueAt("01", 0, 2);
			}
		});
		click(find(jf.getContentPane(), AbstractButton.class, LRes.getString("CONFIG_WRITE_LABEL")));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "01".equals(device.params.get("BPVO"));
			}
		});
		click(find(jf.getContentPane(), AbstractButton.class, LRes.getString("CONFIG_UPGRADE_FIRMWARE_LABEL")));
		JDialogUpgradeFirmware upgrade = dialog(JDialogUpgradeFirmware.class, null);
		// The firmware dialog opened from the configuration screen must show the device's
		// connection line.
		assertEquals("ETHERNET:127.0.0.1:" + port, upgrade.jtfConnection.getText());
		upgrade.dispose();
		jf.dispose();
	}

	@Test
	public void chooseDevicePreferencesAndHelp() throws Exception {
		final JFrameMain jf = frame(0);
		action(jf.ACT_CHOOSE_DEVICE);
		JDialog d = dialog(JDialog.class, null);
		// The choice offered first is the SCANNER_100 folder of the repository.
		assertEquals("SCANNER_100", find(d, JComboBox.class, null).getSelectedItem());
		click(find(d, AbstractButton.class, "OK"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((JHome) jf.getContentPane()).jbDevice.getText().contains("[OFFLINE]");
			}
		});
		DeviceId s = WelcomeDeviceList.get().getDeviceIdSelected();
		assertEquals("SCANNER 100 [OFFLINE]", s.toString());

		action(jf.ACT_PREFERENCE);
		d = dialog(JDialog.class, LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO"));
		click(find(d, AbstractButton.class, LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO")));
		Thread.sleep(300);
		click(find(d, AbstractButton.class, "OK"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The chosen option must be stored as 2, both through PrefsBean and in the
				// settings file under the temporary directory.
				return new PrefsBean().getResourceSearchOption() == 2;
			}
		});
		assertTrue(new String(Files.readAllBytes(new File(dir, "resource/settings.properties").toPath())).contains("resourceSearchOption=2"));
		ARes.saveData("resourceSearchOption", "0");

		action(jf.ACT_HELP);
		// The about dialog is found by the application name and version, joined by two spaces.
		d = dialog(JDialog.class, ARes.getApplicationName() + "  v" + ARes.getVersion());
		click(find(d, AbstractButton.class, "OK"));
		jf.dispose();
	}

	@Test
	public void askedSearchDownloadsTheNewReleaseAndOffersTheUpgrade() throws Exception {
		Process server = UpdaterTest.startServer();
		try {
			// Option 1 makes the program ask before searching the update server.
			ARes.saveData("resourceSearchOption", "1");
			final JFrameMain jf = frame(0);
			final DeviceId d = new DeviceId("SCANNER", "100", "ETHERNET:127.0.0.1:" + port);
			// setDeviceId runs on its own thread so the test thread stays free to answer the
			// confirmation that follows.
			new Thread() {
				public void run() {
					WelcomeDeviceList.get().setDeviceId(d);
				}
			}.start();
			JDialog ask = dialog(JDialog.class, MessageFormat.format(LRes.getString("HTTP_SEARCH_CONFIRM_MSG"), "SCANNER"));
			click(find(ask, AbstractButton.class, "Yes"));
			JDialog offer = dialog(JDialog.class, LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE"));
			// The release note must already be stored in the SCANNER_101 folder by the time the
			// upgrade is offered.
			assertTrue(new File(dir, "resource/ConfigRepository/SCANNER_101/DR93-101.pdf").exists());
			click(find(offer, AbstractButton.class, "Yes"));
			final JDialogUpgradeFirmware upgrade = dialog(JDialogUpgradeFirmware.class, null);
			assertEquals(new File(dir, "resource/ConfigRepository/SCANNER_101/101.DFW").getPath(), find(upgrade, JTextField.class, null).getText());
			waitFor(new Callable<Boolean>() { // the device's line, set as the dialog opens
				public Boolean call() {
					return d.getConnectionLine().equals(upgrade.jtfConnection.getText());
				}
			});
			// closed: the device is searched again on its line and selected as found
			click(find(upgrade, AbstractButton.class, LRes.getString("CLOSE_LABEL")));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					DeviceId s = WelcomeDeviceList.get().getDeviceIdSelected();
					// A new DeviceId, equal to d but not the same object, marked as searched on
					// the web, shows the device was found again.
					return s != d && d.equals(s) && s.isSearchOnWeb();
				}
			});

			// the release the server has: nothing to offer, the device is shown
			ARes.saveData("resourceSearchOption", "2");
			// Option 2 with the release the server already has brings no dialog, so setDeviceId
			// can run on the test thread and the screen must show this very object.
			DeviceId same = new DeviceId("SCANNER", "101", "ETHERNET:127.0.0.1:" + port);
			WelcomeDeviceList.get().setDeviceId(same);
			assertSame(same, ((JHome) jf.getContentPane()).getDevice());
			jf.dispose();
		} finally {
			ARes.saveData("resourceSearchOption", "0");
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void searchConnectionSearchesTheChosenSerialLine() throws Exception {
		// the HP dialog: the chosen line only, no discovery
		ARes.saveData("hp", "true");
		// A random /dev/ttyUSB20 to /dev/ttyUSB99 name for the socat link.
		String tty = "/dev/ttyUSB" + (20 + new Random().nextInt(80));
		Process socat = socat(tty, port);
		try {
			JFrameMain jf = frame(1);
			JAutodetection jad = (JAutodetection) jf.getContentPane();
			click(find(jad, AbstractButton.class, LRes.getString("ACT_SEARCH_CONNECTION.LABEL")));
			final JSelectConnectionDialog cd = dialog(JSelectConnectionDialog.class, null);
			// RS232 line for the pseudo-terminal: the tty path, 115200, N, 8, 1.
			final String line = "RS232:" + tty + ":115200:N:8:1";
			edt(new Runnable() {
				public void run() {
					cd.setConnectionLine(line);
				}
			});
			click(find(cd, AbstractButton.class, "OK"));
			assertEquals(line, found(jad, tty));
			jf.dispose();
		} finally {
			ARes.saveData("hp", "false");
			socat.destroy();
			socat.waitFor();
		}
	}

	/**
	 * Links a pseudo-terminal at tty to the TCP port and waits up to 100 × 50 ms = 5 seconds for
	 * the link to appear.
	 */
	static Process socat(String tty, int port) throws Exception {
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + port + ",nodelay").start();
		for (int i = 0; i < 100 && !new File(tty).exists(); i++)
			Thread.sleep(50);
		return p;
	}

	/** Waits for the device button to show a device on the port; its connection line. */
	static String found(final JAutodetection jad, final String portName) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The button must mention the port after the detected-on label and one space.
				return jad.jbDevice.getText().contains(LRes.getString("DETECTED_ON_LABEL") + " " + portName);
			}
		});
		return jad.getDevice().getConnectionLine();
	}

	/**
	 * "Search first" probes every serial port and discovers Ethernet devices on every interface, so it
	 * runs in namespaces of its own: a JVM started by unshare runs SearchFirst.
	 */
	@Test
	public void searchFirstFindsTheStandInOnSerialThenOnEthernetThenWarns() throws Exception {
		File run = Files.createTempDirectory("search").toFile();
		new File(run, "resource").mkdirs();
		Files.write(new File(run, "resource/settings.properties").toPath(), "broadcastAddress=127.0.0.1\n".getBytes());
		// only loopback, and a /dev of its own where the stand-in's port is the only serial port
		String isolate = "ip link set lo up && mount --make-rprivate / && d=$(mktemp -d) && mount --rbind /dev $d"
				+ " && mount -t tmpfs tmpfs /dev && for f in null zero random urandom tty; do touch /dev/$f && mount --bind $d/$f /dev/$f; done"
				+ " && mkdir /dev/pts && mount -t devpts -o newinstance,ptmxmode=0666 devpts /dev/pts && ln -s pts/ptmx /dev/ptmx"
				+ " && exec \"$0\" \"$@\"";
		// A probe run whose command is just true; when unshare or the mounts fail, the test is
		// skipped instead of failed.
		Assume.assumeTrue(new ProcessBuilder("unshare", "-n", "-m", "sh", "-c", isolate, "true").start().waitFor() == 0);
		// The child gets the ADDP address and the parameters file through system properties and
		// runs SearchFirst in a fresh working directory whose settings give the broadcast address.
		Process p = new ProcessBuilder("unshare", "-n", "-m", "sh", "-c", isolate,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Daddp.address=127.0.0.1", "-Dstandin.parameters=" + System.getProperty("standin.parameters"),
				SearchFirst.class.getName()).directory(run).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		List<String> results = new ArrayList<String>();
		String all = "";
		// All output is kept for the failure message; only "found" and "warning" lines count as
		// results.
		for (String l; (l = r.readLine()) != null; all += l + "\n")
			if (l.startsWith("found ") || l.startsWith("warning"))
				results.add(l);
		p.waitFor();
		assertEquals(all, 3, results.size());
		assertTrue(results.get(0), results.get(0).matches("found RS232:/dev/ttyUSB\\d+:115200:N:8:1"));
		assertTrue(results.get(1), results.get(1).matches("found ETHERNET:127.0.0.1:\\d+"));
		assertEquals("warning " + LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), results.get(2));
	}

	/**
	 * Runs in the isolated child: the first search-first click must find the device on the serial
	 * link, the second (with socat gone) on Ethernet, and the third (with the device closed) must
	 * show the not-found warning. Each result is printed for the parent to match.
	 */
	public static class SearchFirst {
		public static void main(String[] args) throws Exception {
			JAutodetection jad = null;
			try {
				device = new DeviceStandIn("SCANNER", "100", "0x1234");
				port = device.listen(0);
				// The ADDP discovery port is the DeviceStandIn's UDP listener.
				System.setProperty("addp.port", "" + device.listenUdp(0));
				// Tells the program which TCP port to try on a discovered device.
				ARes.saveData("socketDevicePort", "" + port);
				String tty = "/dev/ttyUSB" + (20 + new Random().nextInt(80));
				Process socat = socat(tty, port);
				jad = (JAutodetection) frame(1).getContentPane();
				AbstractButton first = find(jad, AbstractButton.class, LRes.getString("ACT_SEARCH_FIRST.LABEL"));
				click(first);
				System.out.println("found " + found(jad, tty));
				socat.destroy();
				socat.waitFor();
				click(first);
				System.out.println("found " + found(jad, "127.0.0.1:" + port));
				device.close();
				click(first);
				JDialog d = dialog(JDialog.class, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"));
				System.out.println("warning " + find(d, JLabel.class, null).getText());
			} catch (Throwable t) {
				// Failures are printed to standard output, together with the device button text,
				// so they land in the output the parent shows on failure.
				t.printStackTrace(System.out);
				System.out.println(jad == null ? "" : jad.jbDevice.getText());
			}
			// Exits explicitly so the AWT threads cannot keep the child running.
			System.exit(0);
		}
	}
}
