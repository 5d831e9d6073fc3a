package it.smart.remote.command;

/**
 * Remote command: A message that is not a valid command; answered with an error line.
 */
public class WrongCommand extends RemoteCommand {

	@Override
	public void sendImmediateResponse() {
		send("WRONG;RESULT=ERROR;MESSAGE=" + (name == null ? "unreadable message" : "unknown command " + name));
	}
}
