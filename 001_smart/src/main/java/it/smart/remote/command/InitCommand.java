package it.smart.remote.command;

/**
 * Remote command: Opens the client session (first command).
 */
public class InitCommand extends RemoteCommand {
}
