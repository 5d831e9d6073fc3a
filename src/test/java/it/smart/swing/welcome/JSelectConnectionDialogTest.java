/*
 * Tests JSelectConnectionDialog and JSelectConnectionDialog1 against a DeviceStandIn. The device
 * is reached through a socat pty linked at a random ttyACM path and through UDP discovery on
 * loopback. start first reruns the whole class in a child JVM inside a new network namespace. If
 * that run passes, start marks the outer tests as skipped. Only the child, which has the isolated
 * property set, starts the device and socat, and stop does nothing when no device was started.
 * Every component access goes through edt, which runs a Callable on the event thread and returns
 * its value. The tests cover the serial scan, building RS232 and Ethernet lines, typing a port,
 * Cancel, and a quick Cancel in HP mode.
 */
package it.smart.swing.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/**
 * The two connection dialogs' jobs (under Xvfb), with the stand-in behind a listed serial port; a ttyACM
 * name is probed before the ttyUSB ports other runs on this machine may hold.
 */
public class JSelectConnectionDialogTest {

	/**
	 * A random suffix from 0 to 999 gives a model name whose label museoButton can look for.
	 */
	private static final String MODEL = "SW" + new Random().nextInt(1000);
	/**
	 * The suffix runs from 20 to 99.
	 */
	private static final String PORT = "/dev/ttyACM" + (20 + new Random().nextInt(80));
	private static DeviceStandIn device;
	private static Process socat;

	/**
	 * The dialogs' Ethernet search binds every interface (HHRSocket.udpSocketResearch), so the class runs
	 * itself in a network namespace of its own (unshare, as root) with only loopback; skipped without one.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The property is missing only in the outer run, which starts the child run.
		if (System.getProperty("isolated") == null) {
			// Inside the new namespace the shell brings loopback up and then execs its remaining
			// arguments, starting with "$0".
			String lo = "ip link set lo up && exec \"$0\" \"$@\"";
			// Probes unshare with the command true and skips the class when the namespace cannot
			// be made.
			Assume.assumeTrue(new ProcessBuilder("unshare", "-n", "sh", "-c", lo, "true").start().waitFor() == 0);
			// The child JVM uses the same classpath and runs JUnitCore on this class with
			// -Disolated=1.
			Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", lo, System.getProperty("java.home") + "/bin/java",
					"-Disolated=1", "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
					JSelectConnectionDialogTest.class.getName()).redirectErrorStream(true).start();
			// The \A delimiter makes the whole output one token, which serves as the assertion's
			// failure message.
			String out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next();
			// Five matches the @Test methods in this class, so the child must pass all of them.
			assertTrue(out, p.waitFor() == 0 && out.contains("OK (5 tests)"));
			// A failed assumption marks the outer tests as skipped, since the child has already
			// run them.
			Assume.assumeTrue("ran in its own namespace", false);
		}
		// Every discovery the dialogs start stays on loopback.
		ARes.saveData("broadcastAddress", "127.0.0.1");
		System.setProperty("addp.address", "127.0.0.1");
		device = new DeviceStandIn(MODEL, "201", "0x1234");
		// listenUdp(0) returns the UDP port it picked, which becomes addp.port.
		System.setProperty("addp.port", "" + device.listenUdp(0));
		// The pty at PORT is linked to the device's TCP port.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "tcp:127.0.0.1:" + device.listen(0) + ",nodelay")
				.redirectErrorStream(true).start();
		// Waits up to 100 × 50 ms, about 5 s, for socat to create the link.
		for (int i = 0; i < 100 && !new File(PORT).exists(); i++)
			Thread.sleep(50);
	}

	@AfterClass
	public static void stop() throws Exception {
		// device is null in the outer run, which started nothing.
		if (device == null)
			return;
		Connection.shutDown();
		socat.destroy();
		socat.waitFor();
		device.close();
	}

	static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		// invokeAndWait runs the FutureTask on the event thread, and get returns its value or
		// throws the Callable's exception wrapped in an ExecutionException.
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	/** The components of a type in layout order. */
	static <T> List<T> all(Container c, Class<T> type, List<T> l) {
		// Pre-order walk that appends each match to l before it descends into a container.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				l.add(type.cast(k));
			if (k instanceof Container)
				all((Container) k, type, l);
		}
		return l;
	}

	static AbstractButton button(JDialog d, String text, int nth) {
		List<AbstractButton> l = new ArrayList<AbstractButton>();
		for (AbstractButton b : all(d.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>()))
			if (text.equals(b.getText()))
				l.add(b);
		// Throws IndexOutOfBoundsException when fewer than nth + 1 buttons carry the text.
		return l.get(nth);
	}

	static void click(final AbstractButton b) throws Exception {
		edt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Waits for the serial scan to find the stand-in; checks the label it shows. */
	static AbstractButton museoButton(JDialog d) throws Exception {
		AbstractButton b = button(d, LRes.getString("CLICK_TO_CONFIGURE"), 0);
		// Waits up to 300 × 50 ms, about 15 s, for the button to become enabled.
		for (int i = 0; i < 300 && !b.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(b.isEnabled());
		List<String> texts = new ArrayList<String>();
		for (JLabel l : all(d.getContentPane(), JLabel.class, new ArrayList<JLabel>()))
			texts.add(l.getText());
		// Requires a label showing MODEL, and prints all label texts on failure.
		assertTrue(texts.toString(), texts.contains(MODEL));
		return b;
	}

	@Test
	public void dialogFindsTheDeviceOnTheSerialPortAndReturnsItsLine() throws Exception {
		JSelectConnectionDialog d = edt(() -> new JSelectConnectionDialog(new JFrame(), true));
		click(museoButton(d));
		assertEquals(JSelectConnectionDialog.RET_OK, d.getReturnStatus());
		assertTrue(d.isMuseoByLabel());
		// The line built from the scan is at 115200 baud, parity N, 8 data bits and 1 stop bit.
		assertEquals("RS232:" + PORT + ":115200:N:8:1", d.getConnectionLine());
	}

	@Test
	public void dialogBuildsSerialAndEthernetLinesAndCancels() throws Exception {
		final JSelectConnectionDialog d = edt(() -> new JSelectConnectionDialog(new JFrame(), true));
		String rs232 = "RS232:" + PORT + ":38400:E:7:2";
		// The RS232 line comes back unchanged after setConnectionLine.
		assertEquals(rs232, edt(() -> {
			d.setConnectionLine(rs232);
			return d.getConnectionLine();
		}));
		// The first text field in layout order is used as the IP field.
		final JTextField ip = all(d.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(0);
		// The third button with this label; it stays disabled until the IP field has text.
		AbstractButton search = button(d, LRes.getString("ACT_SEARCH_CONNECTION.LABEL"), 2);
		assertFalse(search.isEnabled());
		edt(() -> {
			ip.setText("127.0.0.1");
			return null;
		});
		assertTrue(search.isEnabled());
		click(search);
		assertEquals(JSelectConnectionDialog.RET_OK, d.getReturnStatus());
		// The line takes the address typed in and HHRSocket.getPort.
		assertEquals("ETHERNET:127.0.0.1:" + HHRSocket.getPort(), d.getConnectionLine());

		final JSelectConnectionDialog c = edt(() -> new JSelectConnectionDialog(new JFrame(), true));
		edt(() -> {
			c.setConnectionLine("*");
			return null;
		});
		click(button(c, "Cancel", 0));
		assertEquals(JSelectConnectionDialog.RET_CANCEL, c.getReturnStatus());
		// After Cancel, getConnectionLine still returns the line that was set.
		assertEquals("*", c.getConnectionLine());
	}

	@Test
	public void dialog1FindsTheDeviceOnBothPathsAndTakesATypedPort() throws Exception {
		final JSelectConnectionDialog1 d = edt(() -> new JSelectConnectionDialog1(new JFrame(), true));
		museoButton(d);
		// The port field has a parent, so it is part of the layout.
		assertNotNull(d.portEditor.getParent());
		// The ADDP search fills the address and the device port.
		for (int i = 0; i < 100 && d.portEditor.getText().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("127.0.0.1", d.ipEditor.getText());
		assertEquals("" + HHRSocket.getPort(), d.portEditor.getText());
		String rs232 = "RS232:" + PORT + ":57600:N:8:2";
		assertEquals(rs232, edt(() -> {
			d.setConnectionLine(rs232);
			// After this Ethernet line, getConnectionLine still returns the RS232 line set just
			// before.
			d.setConnectionLine("ETHERNET:127.0.0.1:4001");
			return d.getConnectionLine();
		}));
		// The second button with this label; the line it returns carries port 4001 from the
		// setConnectionLine call.
		click(button(d, LRes.getString("ACT_SEARCH_CONNECTION.LABEL"), 1));
		assertEquals(JSelectConnectionDialog1.RET_OK, d.getReturnStatus());
		assertEquals("ETHERNET:127.0.0.1:4001", d.getConnectionLine());
	}

	/** In HP mode no serial scan runs; Cancel closes at once, without waiting for one. */
	static void hpCancelClosesAtOnce(Callable<JDialog> open) throws Exception {
		// The finally block sets hp back to false, so the later tests run with it off.
		ARes.saveData("hp", "true");
		try {
			JDialog d = edt(open);
			long t = System.currentTimeMillis();
			click(button(d, "Cancel", 0));
			// Cancel must close the dialog in under 2000 ms.
			assertTrue(System.currentTimeMillis() - t < 2000);
		} finally {
			ARes.saveData("hp", "false");
		}
	}

	@Test
	public void hpDialogClosesAtOnce() throws Exception {
		hpCancelClosesAtOnce(() -> new JSelectConnectionDialog(new JFrame(), true));
	}

	@Test
	public void hpDialog1ClosesAtOnce() throws Exception {
		hpCancelClosesAtOnce(() -> new JSelectConnectionDialog1(new JFrame(), true));
	}
}
