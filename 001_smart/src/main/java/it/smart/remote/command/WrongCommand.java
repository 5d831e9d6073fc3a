package it.smart.remote.command;

/**
 * Remote command: A message that is not a valid command.
 */
public class WrongCommand extends RemoteCommand {
}
