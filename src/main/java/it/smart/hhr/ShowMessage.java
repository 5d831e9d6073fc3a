package it.smart.hhr;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/**
 * Shows a message to the user on the EDT from a worker thread, blocking until dismissed.
 */
public class ShowMessage {

	/** messageType is a JOptionPane message type. */
	public static void show(final String title, final String message, final int messageType) {
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
						message, title, messageType);
			}
		};
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
}
