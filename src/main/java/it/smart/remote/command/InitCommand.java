package it.smart.remote.command;

/**
 * Remote command: Opens the client session (first command); the answer gives the session id.
 */
public class InitCommand extends RemoteCommand {

	@Override
	public void sendImmediateResponse() {
		send(answer("OK", ";SESSION=" + clientSession.getSessionId()));
	}
}
