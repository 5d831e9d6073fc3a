package it.smart.remote.command;

import it.smart.remote.ClientSession;
import it.smart.remote.TaskComplete;

import java.io.BufferedReader;
import java.io.PrintWriter;

/**
 * A command received by the remote server: its values, its immediate response and its task.
 */
public abstract class RemoteCommand {

	protected BufferedReader in;
	protected PrintWriter out;
	protected ClientSession clientSession;
	protected String idRequest;

	public void setIO(BufferedReader in, PrintWriter out) {
		this.in = in;
		this.out = out;
	}

	public void setClientSession(ClientSession clientSession) {
		this.clientSession = clientSession;
	}

	public String getIdRequest() {
		return idRequest;
	}

	/** The value of a named field of the message. */
	public String getValue(String name) {
		throw new UnsupportedOperationException("TODO");
	}

	public void sendImmediateResponse() {
		throw new UnsupportedOperationException("TODO");
	}

	public void startTask(TaskComplete taskComplete) {
		throw new UnsupportedOperationException("TODO");
	}

	public void stopTask(TaskComplete taskComplete) {
		throw new UnsupportedOperationException("TODO");
	}
}
