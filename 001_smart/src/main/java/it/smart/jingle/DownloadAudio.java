package it.smart.jingle;

import it.smart.hhr.connection.Connection;

import java.io.File;

/**
 * Step-wise transfer of one audio file to the device (store or pre-hear): go() returns -1 on
 * error, 100 when done, otherwise progress.
 */
public class DownloadAudio {

	public String faseMessage;
	public String errorMessage;
	public boolean repeatSox;

	private JingleProtocol jp;
	private Connection connection;
	private String nameOnDevice;
	private File source;
	private boolean download;
	private String sapName;
	private int ameCounter;

	public DownloadAudio(JingleProtocol jp, Connection connection, String nameOnDevice, File source) throws Exception {
		this.jp = jp;
		this.connection = connection;
		this.nameOnDevice = nameOnDevice;
		this.source = source;
	}

	/** true stores the file on the device, false pre-hears it. */
	public void setDownload(boolean download) {
		this.download = download;
	}

	public void setAme(String sapName, int ameCounter) {
		this.sapName = sapName;
		this.ameCounter = ameCounter;
	}

	public int go() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
