package it.smart.remote.command;

/**
 * Remote command: Ends the client session (the session ends after the acknowledgement).
 */
public class ByeCommand extends RemoteCommand {
}
