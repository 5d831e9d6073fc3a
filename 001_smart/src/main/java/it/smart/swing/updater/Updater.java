package it.smart.swing.updater;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/** Looks for newer firmware on the update server and downloads it into the repository. Skeleton. */
public class Updater {

	/** The files still to download, filled by getNewFirmwareFromServer. */
	public List<String> fileToUpdate = new ArrayList<String>();

	public Updater() {
	}

	/** The latest release the server has for the model. */
	public String getNewFirmwareFromServer(String model, String currentSwRelease) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void downloadUpdates(Component parent) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
