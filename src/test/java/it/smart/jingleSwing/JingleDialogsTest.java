/*
 * Drives three jingle dialog classes through their own buttons against a DeviceStandIn reached
 * over a local Ethernet line. It checks the frames the connection logs as sent and the parameters
 * the device ends up holding. start attaches a log listener that gathers outgoing frames into
 * sent, and starts a daemon thread that answers every showing modal dialog on the event thread; a
 * test sets choose before pressing the browse button so that thread can pick the file. Helpers
 * read private widgets by reflection, and each click first waits until earlier background work has
 * settled.
 */
package it.smart.jingleSwing;

import static org.junit.Assert.*;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.config.JDeviceConfiguration;
import it.smart.util.LRes;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.DeviceStandIn;

/**
 * The jingle dialogs against the stand-in under Xvfb, through their own buttons: list and free space,
 * browse and download a WAV, pre-hear, play, an event slot set/played/cleared, the .dfx, delete, format.
 */
public class JingleDialogsTest {

	/**
	 * Resolved once at class load against the working directory; beep.wav and jingles.dfx are read
	 * from here.
	 */
	static final File EXAMPLES = new File("../../examples").getAbsoluteFile();

	private DeviceStandIn device;
	private int port;
	private Connection c;
	/**
	 * A StringBuffer because the connection's log thread appends while the test thread reads and
	 * clears it. Each frame is stored trimmed and followed by one space, so a search for "cmd "
	 * matches only a whole frame that ends there.
	 */
	private final StringBuffer sent = new StringBuffer();
	/**
	 * Filled on the event thread by answerModalDialogs and read by the test thread once exercise
	 * ends.
	 */
	private final List<String> errors = new ArrayList<String>();
	/**
	 * Written by the test thread and set back to null on the event thread once the file chooser
	 * has taken it; null means no file is waiting to be picked.
	 */
	private volatile File choose;
	/**
	 * volatile so that the answering loop sees the false written by stop and leaves after its
	 * current pass.
	 */
	private volatile boolean running = true;

	@Before
	public void start() throws Exception {
		device = new DeviceStandIn("JINGLE", "1", "0x1234");
		// listen(0) lets the system pick a free port, and the bound port is returned for the
		// connection line.
		port = device.listen(0);
		c = Connection.get("ETHERNET:127.0.0.1:" + port);
		c.addLogListener(new Connection.LogListener() {
			public void logEvent(byte[] data, int direction) {
				// Only frames logged with direction 1 are collected; the tests treat these as what
				// the program sent.
				if (direction == 1)
					sent.append(new String(data).trim()).append(' ');
			}
		});
		Thread answerer = new Thread() {
			public void run() {
				while (running) {
					try {
						// Answering runs on the event thread because Swing components are touched
						// there. A modal dialog pumps events in its own loop, so this call still
						// runs while one is up.
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								answerModalDialogs();
							}
						});
						// Any exception, including an interrupt, is dropped and the loop carries
						// on until running is false.
						Thread.sleep(100);
					} catch (Exception x) {
					}
				}
			}
		};
		// Daemon, so the loop cannot keep the JVM alive when the tests end.
		answerer.setDaemon(true);
		answerer.start();
	}

	@After
	public void stop() {
		running = false;
		// Disposes every window, including dialogs this test opened, so the next test's
		// Window.getWindows scans start from nothing left over.
		for (Window w : Window.getWindows())
			w.dispose();
		Connection.shutDown();
		device.close();
	}

	/** Picks the file to choose, answers Yes to confirmations, and notes (and closes) error messages. */
	private void answerModalDialogs() {
		// Hidden dialogs and windows that are not JDialog are skipped. A file chooser that appears
		// while choose is null stays open until a later pass finds a file set.
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JFileChooser fc = find(w, JFileChooser.class);
			if (fc != null && choose != null) {
				fc.setSelectedFile(choose);
				// Cleared before approving, which is the signal browse waits for.
				choose = null;
				fc.approveSelection();
			}
			JOptionPane op = find(w, JOptionPane.class);
			if (op != null) {
				// Every pane that is not a question, informational ones included, has its text
				// recorded as an error and fails exercise at the end.
				if (op.getMessageType() != JOptionPane.QUESTION_MESSAGE)
					errors.add(String.valueOf(op.getMessage()));
				// Setting the value makes the pane's dialog close, whatever the message type.
				op.setValue(JOptionPane.YES_OPTION);
			}
		}
	}

	/**
	 * Depth-first search in component order that returns the first match. A subtree that holds a
	 * match is searched twice: once to test it and once to return the result.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				return (T) x;
			if (x instanceof Container && find((Container) x, type) != null)
				return find((Container) x, type);
		}
		return null;
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so the named widget must be
	 * declared there and not in a superclass; setAccessible allows reading private fields.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits until no progress window is up (the worker before ended) and the button, if any, is enabled. */
	private static void quiet(final Object d, final AbstractButton b) throws Exception {
		// An empty runnable returns only after every event queued before it has run.
		EventQueue.invokeAndWait(new Runnable() { // a progress window asked for before now is up first
			public void run() {
			}
		});
		waitFor("quiet", new Callable<Boolean>() {
			public Boolean call() {
				// Any other showing JDialog counts as busy, and so do modal dialogs still waiting
				// for the answering thread. The dialog under test is left out.
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w != d && w.isShowing())
						return false;
				return b == null || b.isEnabled();
			}
		});
	}

	/**
	 * The button is read by reflection, so its name must match a field of the dialog's class.
	 */
	private static void click(final Object d, String button) throws Exception {
		final AbstractButton b = (AbstractButton) field(d, button);
		quiet(d, b);
		// invokeLater returns at once, so the test thread goes on even when the click opens a
		// modal dialog that keeps the event thread inside doClick until the answering thread
		// closes it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Polls every 50 ms and fails with "waiting for <what>" once 20 seconds have passed without
	 * done returning true.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long t = System.currentTimeMillis();
		while (!done.call()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() - t < 20000);
			Thread.sleep(50);
		}
	}

	private void waitSent(final String cmd) throws Exception {
		waitFor(cmd, new Callable<Boolean>() {
			public Boolean call() {
				// Matches only a frame that ends the command, because each logged frame is
				// followed by a space.
				return sent.indexOf(cmd + " ") >= 0;
			}
		});
		// Cleared so that a later wait for the same command needs a new frame; exercise waits
		// twice for "$JP01".
		sent.setLength(0);
	}

	/**
	 * Compares column 1 of every row, in order, with files. With no files given, it waits until
	 * the table is empty.
	 */
	private static void waitRows(Object d, final String... files) throws Exception {
		final JTable t = (JTable) field(d, "jTableWavFiles");
		waitFor(java.util.Arrays.toString(files), new Callable<Boolean>() {
			public Boolean call() {
				String[] rows = new String[t.getModel().getRowCount()];
				for (int i = 0; i < rows.length; i++)
					rows[i] = String.valueOf(t.getModel().getValueAt(i, 1));
				return java.util.Arrays.equals(rows, files);
			}
		});
	}

	/**
	 * Blocks until the answering thread has consumed choose, so the chooser has accepted the file
	 * before the next click.
	 */
	private void browse(Object d, String file) throws Exception {
		choose = new File(EXAMPLES, file);
		click(d, "jButtonWavFile");
		waitFor("chosen", new Callable<Boolean>() {
			public Boolean call() {
				return choose == null;
			}
		});
	}

	private void param(final String code, final String value) throws Exception {
		waitFor(code + "=" + value, new Callable<Boolean>() {
			public Boolean call() {
				// Compares with value.equals, so a code the device has not stored yet never
				// matches.
				return value.equals(device.params.get(code));
			}
		});
	}

	private static void select(Object d, final int row) throws Exception {
		final JTable t = (JTable) field(d, "jTableWavFiles");
		// invokeAndWait, so the selection is in place before the next click reads it.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				t.setRowSelectionInterval(row, row);
			}
		});
	}

	/** Every job of a dialog, slot buttons given by name (null: the dialog has no slot bound). */
	private void exercise(Object d, String set, String play, String clear, boolean preHear) throws Exception {
		// The device starts with no files, so the first listing must be empty.
		waitRows(d);
		// the threads other than the event thread that change the table
		final StringBuffer off = new StringBuffer();
		((JTable) field(d, "jTableWavFiles")).getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (!EventQueue.isDispatchThread())
					off.append(Thread.currentThread().getName()).append(' ');
			}
		});
		// The free-space label must read exactly this text, after trimming, for the empty device.
		assertEquals("262,144 bytes", ((JLabel) field(d, "jLabelFreeSpace")).getText().trim());
		if (preHear) {
			browse(d, "beep.wav");
			// Cleared after browsing, so only frames sent by the pre-hear click are searched.
			sent.setLength(0);
			click(d, "jButtonPreHear");
			waitSent("$JHP844,beep.wav");
		}
		browse(d, "beep.wav");
		click(d, "jButtonDownload");
		waitRows(d, "beep.wav");
		// a refresh of the list still under way may drop the selection: select and play again then
		for (int i = 0; i < 60 && sent.indexOf("$JP01 ") < 0; i++, Thread.sleep(100))
			if (i % 20 == 0) {
				select(d, 0);
				click(d, "jButtonPlay");
			}
		waitSent("$JP01");
		// Set must store 01 in the device's AUGR parameter, and clear must store 00; play between
		// them must send the same play frame again.
		if (set != null) {
			click(d, set);
			param("AUGR", "01");
			click(d, play);
			waitSent("$JP01");
			click(d, clear);
			param("AUGR", "00");
		}
		// The .dfx download must leave exactly the two rows beep.wav and chime.wav, in that order.
		browse(d, "jingles.dfx");
		click(d, "jButtonDownload");
		waitRows(d, "beep.wav", "chime.wav");
		// Row 1 is chime.wav, so deleting it leaves beep.wav alone.
		select(d, 1);
		click(d, "jButtonDelete");
		waitRows(d, "beep.wav");
		click(d, "jButtonFormat");
		waitRows(d);
		// Waits for every progress window to close before the error list is checked, since a late
		// message pane would be missed otherwise.
		quiet(d, null);
		assertEquals("[]", errors.toString());
		// Any thread name here means a table-model change fired outside the event thread.
		assertEquals("", off.toString());
	}

	private void show(final JDialog d) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The dialogs are built with false as the second argument, and setVisible returns
				// here, so the test thread goes on while the dialog is up.
				d.setVisible(true);
			}
		});
	}

	/** As main does: service mode, audio on, the dialog on the connection. */
	private void mainLike() throws Exception {
		// Both commands complete synchronously before any dialog is built.
		c.sendReceive("$S");
		c.sendReceive("$CAUEN01");
	}

	@Test
	public void jingleDialog() throws Exception {
		mainLike();
		final JingleDialog d = new JingleDialog(new JFrame(), false);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The connection is set on the event thread because the dialog is a Swing
				// component.
				d.setConnection(c);
			}
		});
		show(d);
		exercise(d, "jButtonGoodRead", "jButtonPlayGood", "jButtonClearGoodRead", true);
		// A format the device refuses is converted by soxScript.bat and sent again.
		File dir = Files.createTempDirectory("wav").toFile();
		// 22050 Hz, 16-bit, 2 channels, signed, little-endian gives 4 bytes per frame, so 2205
		// frames take 8820 bytes: a tenth of a second of silence.
		AudioFormat f = new AudioFormat(22050, 16, 2, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8820]), f, 2205), AudioFileFormat.Type.WAVE,
				new File(dir, "loud.wav"));
		// choose is set without waiting: the quiet step inside the next click holds back until the
		// chooser dialog has been answered and closed.
		choose = new File(dir, "loud.wav");
		click(d, "jButtonWavFile");
		click(d, "jButtonDownload");
		// The earlier format emptied the device, so the converted file must be the only row.
		waitRows(d, "loud.wav");
		quiet(d, null);
		assertEquals("[]", errors.toString());
	}

	@Test
	public void jingleDialog1() throws Exception {
		mainLike();
		final JingleDialog1 d = new JingleDialog1(new JFrame(), false);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				d.setConnection(c);
			}
		});
		show(d);
		exercise(d, "jButtonGoodRead", "jButtonPlayGood", "jButtonClearGoodRead", true);
	}

	@Test
	public void dynamicJingleDialog() throws Exception {
		mainLike();
		final DynamicJingleDialog d = new DynamicJingleDialog(new JFrame(), false);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				d.setConnection(c);
			}
		});
		show(d);
		// null slot buttons skip the set/play/clear part, and false skips the pre-hear.
		exercise(d, null, null, null, false);
	}

	/** The configuration screen's jingle entry opens the dialog that fits the device's configuration. */
	private Object fromConfigurationScreen(String model, String parameters) throws Exception {
		File dir = new File(ConfigRepository.getFolder(), model + "_1");
		dir.mkdirs();
		Files.write(new File(dir, ConfigRepository.PARAMETERS).toPath(), parameters.getBytes());
		ConfigRepository.get().reload();
		final JFrameMain jf = new JFrameMain();
		final JDeviceConfiguration conf = new JDeviceConfiguration(jf, new DeviceId(model, "1", "ETHERNET:127.0.0.1:" + port));
		// The device manager is created in the background, and the actions panel is searched only
		// after it exists.
		waitFor("device manager", new Callable<Boolean>() {
			public Boolean call() {
				return conf.getDeviceManager() != null;
			}
		});
		// Listens on the connection Connection.get returns for the device line, so frames the
		// configuration screen sends are gathered in sent too.
		Connection.get("ETHERNET:127.0.0.1:" + port).addLogListener(new Connection.LogListener() {
			public void logEvent(byte[] data, int direction) {
				if (direction == 1)
					sent.append(new String(data).trim()).append(' ');
			}
		});
		JButton found = null;
		// Each component of the actions panel is cast to JButton. When several share the label,
		// the last one wins.
		for (Component b : conf.jpDeviceActions.getComponents())
			if (((JButton) b).getText().equals(LRes.getString("CONFIG_JINGLE_LABEL")))
				found = (JButton) b;
		final JButton jingle = found;
		// invokeLater, because the click may block the event thread while it opens the dialog.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				jingle.doClick();
			}
		});
		final Object[] dialog = new Object[1];
		waitFor("jingle dialog", new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w.getClass().getPackage().getName().equals("it.smart.jingleSwing"))
						dialog[0] = w;
				return dialog[0] != null;
			}
		});
		return dialog[0];
	}

	/**
	 * Each line holds four fields split by semicolons, starting with the parameter code.
	 */
	static final String SOUNDS = "AUEN;AUDIO_ENABLE;Audio enable;00\n";
	/**
	 * Six slot entries. The third field of AUGR is the text the dynamic dialog must show on
	 * jButtonSetSound01.
	 */
	static final String SLOTS = "AUGR;G;Good read sound;00\nAUPW;P;Power up;00\nAUEM;E;Enter;00\nAUXM;X;Exit;00\nAUAL;A;Error;00\nAUUL;U;User;00\n";

	@Test
	public void configurationScreenOpensJingleDialog() throws Exception {
		Object d = fromConfigurationScreen("JINGLEA", SOUNDS + SLOTS);
		assertEquals(JingleDialog.class, d.getClass());
		exercise(d, "jButtonGoodRead", "jButtonPlayGood", "jButtonClearGoodRead", true);
	}

	@Test
	public void configurationScreenOpensDynamicJingleDialog() throws Exception {
		// The slots follow a header line for AJ_SOUND_SETTINGS, each indented by one space. The
		// replace indents every line after a newline, trim drops the space left after the final
		// newline, the leading literal indents the first line and "\n" ends the last one, giving "
		// AUGR;G;Good read sound;00\n AUPW;...\n ... AUUL;U;User;00\n". With that layout the
		// screen must open DynamicJingleDialog.
		Object d = fromConfigurationScreen("JINGLEB", SOUNDS + ";AJ_SOUND_SETTINGS;Sounds;\n " + SLOTS.replace("\n", "\n ").trim() + "\n");
		assertEquals(DynamicJingleDialog.class, d.getClass());
		assertEquals("Good read sound", ((JButton) field(d, "jButtonSetSound01")).getText());
		exercise(d, "jButtonSetSound01", "jButtonPlaySound01", "jButtonClearSound01", false);
	}
}
