package it.smart.hhr;

/**
 * Shows a message to the user on the EDT from a worker thread, blocking until dismissed.
 */
public class ShowMessage {

	/** messageType is a JOptionPane message type. */
	public static void show(String title, String message, int messageType) {
		throw new UnsupportedOperationException("TODO");
	}
}
