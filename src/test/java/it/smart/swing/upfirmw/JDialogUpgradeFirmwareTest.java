/*
 * Drives the firmware upgrade dialog end to end against a DeviceStandIn. The run helper fills the
 * file and connection fields and presses Start. It then polls for the option pane that reports the
 * outcome and returns its message. close sends a window-closing event so that the dialog's own
 * close handling runs. One test upgrades over a serial port linked through socat and checks the
 * release and the closed event. The other starts an FwUpgradeMultisteps macro with both steps over
 * Ethernet. The @After method disposes every window, shuts down Connection and stops the
 * processes, so that leftovers are not picked up by the next test's window scan.
 */
package it.smart.swing.upfirmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.upfirmware.FirmwareDataTest;
import it.smart.hhr.upfirmware.UpgradeJobsTest;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The upgrade dialog under Xvfb against the stand-in device. */
public class JDialogUpgradeFirmwareTest {

	static {
		// a manual Ethernet reset (no PID after the reset) probes this address
		ARes.saveData("staticIpAddress", "127.0.0.1");
	}

	/**
	 * JUnit builds a new instance for each test, so each test gets its own device.
	 */
	DeviceStandIn device = new DeviceStandIn("L100", "R96-9256", "0x1234");
	Process socat;

	@After
	public void close() throws Exception {
		// Disposes every window, so a dialog left open by a failed test is not found by the next
		// test's search.
		for (Window w : Window.getWindows())
			w.dispose();
		Connection.shutDown();
		// socat stays null in the macro test, which connects over Ethernet.
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
		device.close();
	}

	/** Fills the dialog, presses Start and returns the message shown at the end (closing it). */
	static String run(final JDialogUpgradeFirmware jd, final String file, final String line) throws Exception {
		// The field edits and the click run on the event thread, and invokeAndWait returns once
		// Start has been pressed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				jd.jtfFile.setText(file);
				jd.jtfConnection.setText(line);
				jd.jbStart.doClick();
			}
		});
		// Up to 1200 polls 100 ms apart, about 120 s, for the final message.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					// read before the dispose: a closed option pane's dialog is emptied
					String message = (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					return message;
				}
			Thread.sleep(100);
		}
		// Returns null on timeout, which then fails the caller's assertEquals.
		return null;
	}

	static void close(final JDialogUpgradeFirmware jd) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A closing event, rather than dispose, runs the dialog's close handling, which
				// fires the event the first test waits for.
				jd.dispatchEvent(new java.awt.event.WindowEvent(jd, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	@Test
	public void startRunsToSuccessAndClosingFiresTheEvent() throws Exception {
		device.pid = "0x4455";
		// nextInt(80) gives 0 to 79, so the name runs from COM20 to COM99.
		String com = "COM" + (20 + new java.util.Random().nextInt(80));
		// The returned process is kept in the field, so the @After method can destroy it.
		socat = UpgradeJobsTest.serial(device, com);
		String dfw = FirmwareDataTest.example("2d.dfw").getPath();
		JDialogUpgradeFirmware jd = JDialogUpgradeFirmware.openJDialogUpgradeFirmware(null, false, null, dfw);
		// A one-element array lets the anonymous listener set the flag.
		final boolean[] closed = { false };
		jd.addPropertyChangeListener("UPGRADE_FIRMWARE_CLOSED", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				closed[0] = true;
			}
		});
		// The connection line is built from the linked port at 115200 baud, parity N, 8 data bits
		// and 1 stop bit.
		assertEquals(LRes.getString("UPGRADE_FIRMWARE_OK_LABEL"), run(jd, dfw, "RS232:" + com + ":115200:N:8:1"));
		assertEquals("610001022", device.release);
		close(jd);
		assertTrue(closed[0]);
	}

	@Test
	public void macroWithBootAndApplicationRunsBothSteps() throws Exception {
		FwUpgradeMultisteps macro = new FwUpgradeMultisteps();
		macro.setBoot(true);
		macro.setApplication(true);
		// The macro opens the dialog itself, so the loop below searches for it among the showing
		// windows.
		macro.runMacro();
		JDialogUpgradeFirmware jd = null;
		// Up to 50 polls 100 ms apart (about 5 s); the sleep runs in the loop's update clause.
		for (int i = 0; i < 50 && jd == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialogUpgradeFirmware)
					jd = (JDialogUpgradeFirmware) w;
		// listen(0) lets the system pick the port and returns it for the line.
		String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		String dfw = FirmwareDataTest.example("linear.dfw").getPath();
		assertEquals(LRes.getString("UPGRADE_FIRMWARE_OK_LABEL"), run(jd, dfw, line));
		// FwUpgradeStep reaches End only after both steps have run.
		assertEquals(FwUpgradeMultisteps.FwUpgradeSteps.End, macro.FwUpgradeStep);
		assertEquals(Byte.valueOf((byte) 0x41), device.bootLoader.flash.get(0x08000005L)); // boot
		assertEquals("R96-9257", device.release); // application
		close(jd);
		// A normal close after success leaves ForceClosing false.
		assertFalse(macro.ForceClosing);
	}
}
