package it.smart.remote.command;

/**
 * Remote command: Ends the client session.
 */
public class ByeCommand extends RemoteCommand {
}
