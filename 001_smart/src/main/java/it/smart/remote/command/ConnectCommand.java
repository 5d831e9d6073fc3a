package it.smart.remote.command;

/**
 * Remote command: Connects to a device.
 */
public class ConnectCommand extends RemoteCommand {
}
