package it.smart.remote.command.search;

import it.smart.remote.command.RemoteCommand;

/**
 * Remote command: searches the connected devices.
 */
public class SearchCommand extends RemoteCommand {
}
