package it.smart.remote.command;

import it.smart.remote.ClientSession;
import it.smart.remote.TaskComplete;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command received by the remote server: its values, its immediate response and its task.
 * A message is one text line, the command name first, then ";KEY=VALUE" fields
 * (RemoteUtil.getCommand); every answer is a line of the same form.
 */
public abstract class RemoteCommand {

	protected BufferedReader in;
	protected PrintWriter out;
	protected ClientSession clientSession;
	protected String idRequest;
	protected String name;
	private Map<String, String> values = new LinkedHashMap<String, String>();

	public void setIO(BufferedReader in, PrintWriter out) {
		this.in = in;
		this.out = out;
	}

	public void setClientSession(ClientSession clientSession) {
		this.clientSession = clientSession;
	}

	/** Sets the name and the fields of the message; the ID field is the request id. */
	public void setMessage(String name, Map<String, String> values) {
		this.name = name;
		this.values = values;
		this.idRequest = values.get("ID");
	}

	public String getIdRequest() {
		return idRequest;
	}

	/** The value of a named field of the message. */
	public String getValue(String name) {
		return values.get(name);
	}

	/** Acknowledges the message: its name, its ID if any, RESULT=OK. */
	public void sendImmediateResponse() {
		send(answer("OK", ""));
	}

	/** Runs the command's work, if it has any. */
	public void startTask(TaskComplete taskComplete) {
	}

	public void stopTask(TaskComplete taskComplete) {
	}

	/** The answer line to this message: its name, its ID if any, the result and the extra fields. */
	protected String answer(String result, String fields) {
		return name + (idRequest != null ? ";ID=" + idRequest : "") + ";RESULT=" + result + fields;
	}

	/** Sends one line to the client. */
	protected void send(String line) {
		out.println(line);
	}
}
