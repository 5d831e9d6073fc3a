package it.smart.swing.util;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Shows an exception to the user as an error message; may be called from any thread. */
public class JException {

	public static void showException(final Throwable ex) {
		final String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(ActiveWindowTracker.findActiveWindow(), msg, "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
