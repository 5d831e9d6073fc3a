package it.smart.remote.command;

/**
 * Remote command: Terminates the server.
 */
public class TermCommand extends RemoteCommand {
}
