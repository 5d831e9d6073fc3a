package it.smart.remote.command;

/**
 * Remote command: Switches the terminal (log of the device traffic) on or off.
 */
public class TerminalCommand extends RemoteCommand {
}
