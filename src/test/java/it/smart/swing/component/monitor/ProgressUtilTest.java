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

	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container && find((Container) k, type) != null)
				return find((Container) k, type);
		}
		return null;
	}

	@Test
	public void stopClosesWithoutStoppingAndIsIdempotent() throws Exception {
		ProgressUtil.stopMonitor(null);
		JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, true, false);
		assertSame(m, ProgressUtil.getLastMonitor());
		m.setCurrent("step 1", 40);
		List<JDialog> d = shown();
		assertEquals(1, d.size());
		assertEquals("step 1", find(d.get(0).getContentPane(), JLabel.class).getText());
		ProgressUtil.stopMonitor(m);
		ProgressUtil.stopMonitor(m);
		assertTrue(shown().isEmpty());
		assertFalse(m.isStopped());
		assertNull(ProgressUtil.getLastMonitor());
	}

	@Test
	public void onlyTheStopButtonStops() throws Exception {
		JmProgressMonitor m = ProgressUtil.createModalProgressMonitor(null, true, false);
		final JButton stop = find(shown().get(0).getContentPane(), JButton.class);
		assertFalse(m.isStopped());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				stop.doClick();
			}
		});
		assertTrue(m.isStopped());
		ProgressUtil.stopMonitor(m);
		assertTrue(shown().isEmpty());
		JmProgressMonitor plain = ProgressUtil.createModalProgressMonitor(null, false, false);
		assertNull(find(shown().get(0).getContentPane(), JButton.class));
		ProgressUtil.stopMonitor(plain);
	}
}
