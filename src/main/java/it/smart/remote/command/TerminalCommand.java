package it.smart.remote.command;

import it.smart.hhr.connection.Connection;
import it.smart.remote.TaskComplete;
import it.smart.util.HexUtil;

/**
 * Remote command: Switches the terminal (log of the device traffic) on or off. While on, every
 * block the session's connection sends or receives comes as a line RESULT=TX or RESULT=RX with
 * DATA=the bytes in hex.
 */
public class TerminalCommand extends RemoteCommand implements Connection.LogListener {

	public void logEvent(byte[] data, int direction) {
		send(answer(direction == 1 ? "TX" : "RX", ";DATA=" + HexUtil.toHexString(data)));
	}

	@Override
	public void startTask(TaskComplete taskComplete) {
		clientSession.setTerminal(this);
	}

	@Override
	public void stopTask(TaskComplete taskComplete) {
		clientSession.setTerminal(null);
	}
}
