package it.smart.remote;

import it.smart.remote.command.RemoteCommand;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Remote server helpers: reading a message, building the command for it, finding a running
 * command by request id.
 */
public class RemoteUtil {

	private static final Object synchElabCommand = new Object();

	public static Object getSynchElabCommand() {
		return synchElabCommand;
	}

	/** Reads one message (one text line). */
	public static String readMessage(BufferedReader in) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	public static RemoteCommand getCommand(String message) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** The running command with this request id, or null. */
	public static RemoteCommand getCommandById(String idRequest) {
		throw new UnsupportedOperationException("TODO");
	}
}
