package it.smart.remote.command;

/**
 * Remote command: Stops the running command with the given request id (the session stops it).
 */
public class StopCommand extends RemoteCommand {
}
