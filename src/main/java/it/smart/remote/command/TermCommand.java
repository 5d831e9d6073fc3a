package it.smart.remote.command;

/**
 * Remote command: Terminates the server (the session exits after the acknowledgement).
 */
public class TermCommand extends RemoteCommand {
}
