package it.smart.remote.command;

/**
 * Remote command: Connects the session to the device on the LINE given.
 */
public class ConnectCommand extends RemoteCommand {

	@Override
	public void sendImmediateResponse() {
		String line = getValue("LINE");
		try {
			clientSession.connect(line);
			send(answer("OK", ";LINE=" + line));
		} catch (Exception e) {
			send(answer("ERROR", ";MESSAGE=" + e));
		}
	}
}
