package it.smart.jingle;

import it.smart.hhr.connection.Connection;
import it.smart.util.HexUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Step-wise transfer of one audio file to the device (store or pre-hear): go() returns -1 on
 * error, 100 when done, otherwise progress.
 * Commands: "$JH" + S (store) or P (pre-hear) + size + "," + name opens the transfer; "$JW" + hex
 * sends up to CHUNK bytes; the device checks the WAV format on the first ones and stores (or plays)
 * the sound after the last; "$JA" + hh + sap name records the AME of a .dfx jingle. Every reply is
 * "$>" or "$<" + reason; "$<FORMAT..." asks for a conversion (repeatSox).
 */
public class DownloadAudio {

	static final int CHUNK = 256;

	public String faseMessage = "";
	public String errorMessage;
	public boolean repeatSox;

	private JingleProtocol jp;
	private Connection connection;
	private String nameOnDevice;
	private File source;
	private boolean download;
	private String sapName;
	private int ameCounter;
	private byte[] data;
	private int sent;
	private int step;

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
		switch (step++) {
		case 0:
			faseMessage = "Read " + source.getName();
			if (!source.isFile() || source.length() == 0)
				return fail("no audio in " + source.getPath());
			data = Files.readAllBytes(source.toPath());
			return 1;
		case 1:
			faseMessage = (download ? "Download " : "Pre hear ") + nameOnDevice;
			return ok("$JH" + (download ? "S" : "P") + data.length + "," + nameOnDevice) ? 2 : -1;
		case 2:
			int n = Math.min(CHUNK, data.length - sent);
			if (!ok("$JW" + HexUtil.toHexString(Arrays.copyOfRange(data, sent, sent + n)))) {
				repeatSox = errorMessage.startsWith("FORMAT");
				return -1;
			}
			sent += n;
			if (sent < data.length) {
				step = 2;
				return 2 + 96 * sent / data.length;
			}
			if (sapName != null)
				return 99;
			step = 4;
			return 100;
		case 3:
			faseMessage = "AME " + sapName;
			return ok("$JA" + JpUtil.toHexString2(ameCounter) + sapName) ? 100 : -1;
		default:
			return 100;
		}
	}

	private boolean ok(String cmd) throws Exception {
		String reply = connection.sendReceive(cmd);
		if (JingleProtocol.data(reply) != null)
			return true;
		fail(JingleProtocol.error(reply));
		return false;
	}

	private int fail(String message) {
		errorMessage = message;
		step = 4;
		return -1;
	}
}
