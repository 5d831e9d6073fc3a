package it.smart.remote;

import it.smart.remote.command.RemoteCommand;

/**
 * Callback for the end of a remote command's task.
 */
public interface TaskComplete {

	void complete(RemoteCommand rc);
}
