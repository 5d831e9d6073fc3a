package it.smart.util;

/** The program's own error, with a message for the user. */
public class SmartException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmartException(String message) {
		super(message);
	}
}
