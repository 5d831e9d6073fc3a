/*
 * Checks the rules of the modal progress monitor from ProgressUtil. Each test takes a snapshot of
 * the showing dialogs before it opens a monitor, so it can pick out the single dialog that the
 * monitor added. stopMonitor closes that dialog, accepts null, and can be called twice. It also
 * clears getLastMonitor and leaves isStopped false. Only a click on the dialog's button sets
 * isStopped, and a monitor created with false as the second argument has no button.
 */
package it.smart.swing.component.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The monitor rules the search and download screens rest on (runs under Xvfb). */
public class ProgressUtilTest {

	/**
	 * Reads Window.getWindows on the event thread through invokeAndWait, so the list is complete
	 * when the method returns.
	 */
	private static List<JDialog> shown() throws Exception {
		final List<JDialog> l = new ArrayList<JDialog>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						l.add((JDialog) w);
			}
		});
		return l;
	}

	/** The one window that showing the monitor added. */
	private static JDialog window(List<JDialog> before) throws Exception {
		List<JDialog> now = shown();
		// Window does not override equals, so this subtracts the earlier dialogs by identity and
		// leaves only the new ones.
		now.removeAll(before);
		// Fails if showing the monitor opened no dialog or more than one.
		assertEquals(1, now.size());
		return now.get(0);
	}

	/**
	 * Depth-first search in component order that returns the first component of the type found at
	 * any depth.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container && find((Container) k, type) != null)
				return find((Container) k, type);
		}
		// Returns null when nothing matches, and the last test relies on that to assert that a
		// dialog has no button.
		return null;
	}

	@Test
	public void stopClosesWithoutStoppingAndIsIdempotent() throws Exception {
		// Runs before the snapshot to show that stopping with null returns without throwing.
		ProgressUtil.stopMonitor(null);
		List<JDialog> before = shown();
		// With true as the second argument the dialog gets a stop button, as the false case at the
		// end of the next test shows by contrast.
		JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, true, false);
		assertSame(m, ProgressUtil.getLastMonitor());
		m.setCurrent("step 1", 40);
		JDialog d = window(before);
		assertEquals("step 1", find(d.getContentPane(), JLabel.class).getText());
		// The second call repeats the stop on a monitor that is already closed, to show that
		// repeating it is harmless.
		ProgressUtil.stopMonitor(m);
		ProgressUtil.stopMonitor(m);
		assertFalse(shown().contains(d));
		// Closing through stopMonitor is not the same as a user stop, so isStopped stays false.
		assertFalse(m.isStopped());
		assertNull(ProgressUtil.getLastMonitor());
	}

	@Test
	public void onlyTheStopButtonStops() throws Exception {
		List<JDialog> before = shown();
		JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, true, false);
		JDialog d = window(before);
		final JButton stop = find(d.getContentPane(), JButton.class);
		assertFalse(m.isStopped());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				stop.doClick();
			}
		});
		assertTrue(m.isStopped());
		// After the click, stopMonitor still closes the dialog.
		ProgressUtil.stopMonitor(m);
		assertFalse(shown().contains(d));
		// Reuses the first snapshot, so the earlier dialog must already be gone, or window(before)
		// would count two.
		JmProgressMonitor plain = ProgressUtil.createModalProgressMonitor(null, false, false);
		assertNull(find(window(before).getContentPane(), JButton.class));
		ProgressUtil.stopMonitor(plain);
	}
}
