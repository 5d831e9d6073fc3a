package it.smart.remote;

import it.smart.remote.command.ByeCommand;
import it.smart.remote.command.ConnectCommand;
import it.smart.remote.command.DisconnectCommand;
import it.smart.remote.command.InitCommand;
import it.smart.remote.command.RemoteCommand;
import it.smart.remote.command.StopCommand;
import it.smart.remote.command.TermCommand;
import it.smart.remote.command.TerminalCommand;
import it.smart.remote.command.WrongCommand;
import it.smart.remote.command.search.SearchCommand;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * Remote server helpers: reading a message, building the command for it, finding a running
 * command by request id. A message is one text line: the command name, then ";KEY=VALUE" fields,
 * e.g. "CONNECT;ID=3;LINE=ETHERNET:127.0.0.1:1959". Names and keys are not case sensitive.
 */
public class RemoteUtil {

	static Category log = Category.getInstance("ALADDIN_REMOTE");

	private static final Object synchElabCommand = new Object();

	/** Started commands by request id, until their task ends. */
	private static final Map<String, RemoteCommand> running = new ConcurrentHashMap<String, RemoteCommand>();

	public static Object getSynchElabCommand() {
		return synchElabCommand;
	}

	/** Reads one message (one text line; blank lines are skipped); EOFException when the client has gone. */
	public static String readMessage(BufferedReader in) throws IOException {
		String message;
		do {
			message = in.readLine();
			if (message == null)
				throw new EOFException("client closed the session");
		} while (message.trim().length() == 0);
		log.debug("message: " + message);
		return message.trim();
	}

	/** The command for a message; WrongCommand for an unknown name, an exception for a field without '='. */
	public static RemoteCommand getCommand(String message) throws Exception {
		String[] fields = message.split(";");
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 1; i < fields.length; i++) {
			int eq = fields[i].indexOf('=');
			if (eq < 0)
				throw new IllegalArgumentException("field without '=': " + fields[i]);
			values.put(fields[i].substring(0, eq).trim().toUpperCase(), fields[i].substring(eq + 1).trim());
		}
		String name = fields[0].trim().toUpperCase();
		RemoteCommand rc;
		switch (name) {
		case "INIT": rc = new InitCommand(); break;
		case "SEARCH": rc = new SearchCommand(); break;
		case "STOP": rc = new StopCommand(); break;
		case "CONNECT": rc = new ConnectCommand(); break;
		case "DISCONNECT": rc = new DisconnectCommand(); break;
		case "TERMINAL": rc = new TerminalCommand(); break;
		case "BYE": rc = new ByeCommand(); break;
		case "TERM": rc = new TermCommand(); break;
		default: rc = new WrongCommand();
		}
		rc.setMessage(name, values);
		return rc;
	}

	/** Keeps a started command under its request id (a command without one cannot be stopped). */
	public static void addRunning(RemoteCommand rc) {
		if (rc.getIdRequest() != null)
			running.put(rc.getIdRequest(), rc);
	}

	/** Forgets a command whose task has ended. */
	public static void removeRunning(RemoteCommand rc) {
		if (rc.getIdRequest() != null)
			running.remove(rc.getIdRequest(), rc);
	}

	/** The running command with this request id, or null. */
	public static RemoteCommand getCommandById(String idRequest) {
		return idRequest == null ? null : running.get(idRequest);
	}
}
