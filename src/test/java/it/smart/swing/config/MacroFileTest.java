package it.smart.swing.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.smart.hhr.connection.Connection;
import it.smart.macro.IMacro;
import it.smart.macro.MacroConfiguration;
import it.smart.macro.ServicePortCommands;
import it.smart.swing.upfirmw.JDialogMuseoReset;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import stubs.DeviceStandIn;

/** The macro-file runs of the configuration screen, on the stand-in device behind a serial port. */
public class MacroFileTest {

	/** The frame the macros' dialogs belong to, as the main window on the configuration screen. */
	static final JFrame FRAME = new JFrame();

	@AfterClass
	public static void disposeFrame() {
		FRAME.dispose();
	}

	@Test
	public void servicePortMacroBacksUpAndPutsBackTheConfiguration() throws Exception {
		System.setProperty("standin.parameters", "../../examples/ConfigRepository/SCANNER_100/parameters.txt");
		DeviceStandIn device = new DeviceStandIn("SCANNER", "100", "0x1234");
		System.clearProperty("standin.parameters");
		String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		File port = new File("/dev/ttyUSB" + (20 + (int) (Math.random() * 80)));
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "tcp:127.0.0.1:" + line.split(":")[2] + ",nodelay").start();
		try {
			// interface types 02 and 01 (current) differ from the default, plus a serial number and a ULE
			Connection c = Connection.get(line);
			for (String cmd : new String[] { "$HA02", "$CBPVO03", "$HA01", "$CRDTO10", "$NS777", "$U41" })
				c.sendReceive(cmd);
			c.close();
			while (!port.exists())
				Thread.sleep(20);
			JDeviceConfiguration.runMacroFile(FRAME, new File("../../examples/macro-configuration.xml"));
			// written by ReadEntireConfiguration, replayed and deleted by WriteEntireConfiguration
			assertFalse(new File("DeviceConfiguration.txt").exists());
			c = Connection.get(line);
			assertEquals("$>01", c.sendReceive("$hA"));
			assertEquals("$>10", c.sendReceive("$cRDTO"));
			assertEquals("$>02", c.sendReceive("$cBPVO")); // the macro's change is undone
			assertEquals("$>777", c.sendReceive("$nS"));
			assertEquals("$>41", c.sendReceive("$u"));
			c.sendReceive("$HA02");
			assertEquals("$>03", c.sendReceive("$cBPVO"));
			c.close();
		} finally {
			socat.destroy();
			device.close();
		}
	}

	@Test(timeout = 20000)
	public void closingTheMuseoResetDialogStopsTheRun() throws Exception {
		MacroConfiguration conf = new MacroConfiguration();
		conf.setMacroList(new ArrayList<IMacro>());
		for (int i = 0; i < 2; i++) {
			ServicePortCommands spc = new ServicePortCommands();
			spc.setDialog(ServicePortCommands.Dialogs.ForceDeviceConnection);
			spc.setServicePortCommandsList(new ArrayList<String>(Arrays.asList("$CBPVO01")));
			conf.getMacroList().add(spc);
		}
		final File file = File.createTempFile("macro", ".xml");
		file.deleteOnExit();
		XMLEncoder out = new XMLEncoder(new FileOutputStream(file));
		out.writeObject(conf);
		out.close();
		Thread run = runner(file);
		final Window dialog = showing(JDialogMuseoReset.class, run);
		close(dialog);
		// the second macro's dialog would keep the run open
		run.join(5000);
		assertFalse(run.isAlive());
		assertFalse(dialog.isShowing());
	}

	@Test(timeout = 60000)
	public void firmwareMacroRunsBootAndApplication() throws Exception {
		DeviceStandIn device = new DeviceStandIn("SCANNER", "100", "0x1234");
		final String line = "ETHERNET:127.0.0.1:" + device.listen(0);
		try {
			Thread run = runner(new File("../../examples/macro-firmware.xml"));
			final Window jd = showing(JDialogUpgradeFirmware.class, run);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					List<Component> fields = components(jd, JTextField.class);
					((JTextField) fields.get(0)).setText("../../examples/linear.dfw");
					((JTextField) fields.get(1)).setText(line);
					for (Component b : components(jd, JButton.class))
						if (((JButton) b).getText().equals(LRes.getString("UPGRADE_START")))
							((JButton) b).doClick();
				}
			});
			Window message = showing(JOptionPane.class, run);
			String step = null;
			for (Window w : Window.getWindows())
				for (Component l : components(w, JLabel.class))
					if (w.isShowing() && String.valueOf(((JLabel) l).getText()).startsWith("Macro:"))
						step = ((JLabel) l).getText();
			// the total is the sum of the macros' steps, and the count reaches it
			assertEquals("Macro: step 4 of 4 (4 done)", step);
			assertEquals("R96-9257", device.release); // the application went in after the boot
			close(message);
			close(jd);
			run.join(5000);
			assertFalse(run.isAlive());
		} finally {
			device.close();
		}
	}

	/** Runs the macro file as the configuration screen's entry does, on a thread of its own. */
	private static Thread runner(final File file) {
		Thread run = new Thread() {
			public void run() {
				try {
					JDeviceConfiguration.runMacroFile(FRAME, file);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		run.start();
		return run;
	}

	/** Waits, while the run goes on, for a showing window of the type or holding one. */
	private static Window showing(Class<?> type, Thread run) throws InterruptedException {
		while (run.isAlive()) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (type.isInstance(w) || !components(w, type).isEmpty()))
					return w;
			Thread.sleep(20);
		}
		throw new AssertionError("the run ended without " + type.getSimpleName());
	}

	private static void close(final Window w) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	private static List<Component> components(Container c, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				found.add(x);
			if (x instanceof Container)
				found.addAll(components((Container) x, type));
		}
		return found;
	}
}
