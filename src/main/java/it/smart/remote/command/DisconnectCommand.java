package it.smart.remote.command;

/**
 * Remote command: Disconnects the session from its device.
 */
public class DisconnectCommand extends RemoteCommand {

	@Override
	public void sendImmediateResponse() {
		clientSession.disconnect();
		super.sendImmediateResponse();
	}
}
