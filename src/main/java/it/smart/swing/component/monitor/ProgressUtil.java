package it.smart.swing.component.monitor;

import java.awt.Component;

/** Creates and closes the GUI progress monitors; never blocks the caller. */
public class ProgressUtil {

	private static volatile JmProgressMonitor lastMonitor;

	/** A new monitor over parent; canStop gives it a stop button. Returns at once. */
	public static JmProgressMonitor createModalProgressMonitor(Component parent, boolean canStop, boolean flag) {
		JmProgressMonitor m = new JmProgressMonitor(parent, canStop, flag);
		lastMonitor = m;
		return m;
	}

	/** Closes the monitor; accepts null and may be called more than once. */
	public static void stopMonitor(JmProgressMonitor monitor) {
		if (monitor == null)
			return;
		monitor.close();
		if (monitor == lastMonitor)
			lastMonitor = null;
	}

	/** The last monitor created and not yet stopped, or null. */
	public static JmProgressMonitor getLastMonitor() {
		return lastMonitor;
	}
}
