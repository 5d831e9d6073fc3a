package it.smart.remote.command;

/**
 * Remote command: Disconnects from a device.
 */
public class DisconnectCommand extends RemoteCommand {
}
