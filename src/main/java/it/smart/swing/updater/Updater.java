package it.smart.swing.updater;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.util.ARes;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Looks for newer firmware on the update server and downloads it into the repository. The server
 * (setting "updaterServer") holds static files: &lt;model&gt;/latest.txt gives the newest release on its
 * first line and that release's files on the next ones, each to be had as
 * &lt;model&gt;_&lt;release&gt;/&lt;file&gt;, as in the repository.
 */
public class Updater {

	static Category log = Category.getInstance(Updater.class);

	/** The files still to download ("&lt;model&gt;_&lt;release&gt;/&lt;file&gt;"), filled by getNewFirmwareFromServer. */
	public List<String> fileToUpdate = new ArrayList<String>();

	private String server = ARes.getString("updaterServer", "http://127.0.0.1:8000/");

	public Updater() {
		if (!server.endsWith("/"))
			server += "/";
	}

	/** The latest release the server has for the model, or null when it does not know the model. */
	public String getNewFirmwareFromServer(String model, String currentSwRelease) throws Exception {
		fileToUpdate.clear();
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(open(model + "/latest.txt"), "UTF-8"));
			try {
				for (String l; (l = r.readLine()) != null;)
					if (l.trim().length() > 0)
						lines.add(l.trim());
			} finally {
				r.close();
			}
		} catch (FileNotFoundException e) {
			log.info("no release of " + model + " on " + server);
			return null;
		}
		if (lines.isEmpty())
			return null;
		String release = lines.get(0);
		for (String f : lines.subList(1, lines.size())) {
			String path = model + "_" + release + "/" + f;
			if (!new File(ConfigRepository.getFolder(), path).exists())
				fileToUpdate.add(path);
		}
		log.info(model + ": current " + currentSwRelease + ", latest " + release + ", to download " + fileToUpdate);
		return release;
	}

	/** Downloads the files of fileToUpdate into the repository folder. */
	public void downloadUpdates(Component parent) throws Exception {
		for (String path : fileToUpdate) {
			File f = new File(ConfigRepository.getFolder(), path);
			File tmp = new File(f.getPath() + ".part");
			f.getParentFile().mkdirs();
			InputStream in = open(path);
			try {
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] b = new byte[8192];
					for (int n; (n = in.read(b)) > 0;)
						out.write(b, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!tmp.renameTo(f))
				throw new Exception("cannot write " + f);
		}
	}

	private InputStream open(String path) throws Exception {
		String url = server;
		for (String s : path.split("/"))
			url += (url.endsWith("/") ? "" : "/") + URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		return new URL(url).openStream();
	}
}
