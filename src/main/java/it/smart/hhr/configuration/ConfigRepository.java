package it.smart.hhr.configuration;

import it.smart.hhr.device.DeviceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The configuration repository on disk (resource/ConfigRepository/&lt;model&gt;_&lt;release&gt;/ under
 * the working folder): release notes, firmware and the parameter file per device model and release.
 * The parameter file PARAMETERS holds one parameter a line, "code;name;label;default value"; a line
 * that starts with a blank is a child of the last line that does not, a group has an empty code, and
 * lines starting with '#' are comments.
 */
public class ConfigRepository {

	static Category log = Category.getInstance(ConfigRepository.class);

	public static final String PARAMETERS = "parameters.txt";

	private static ConfigRepository instance;

	private List<String> entries;

	public static synchronized ConfigRepository get() {
		if (instance == null)
			instance = new ConfigRepository();
		return instance;
	}

	private ConfigRepository() {
		reload();
	}

	public static File getFolder() {
		return new File(System.getProperty("user.dir"), "resource" + File.separator + "ConfigRepository");
	}

	/** Re-reads the repository folder. */
	public synchronized void reload() {
		String[] names = getFolder().list();
		entries = new ArrayList<String>();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].lastIndexOf('_') > 0 && new File(getFolder(), names[i]).isDirectory())
				entries.add(names[i]);
		java.util.Collections.sort(entries);
	}

	/** The repository folders, "&lt;model&gt;_&lt;release&gt;", sorted. */
	public synchronized List<String> getEntries() {
		return new ArrayList<String>(entries);
	}

	/** Looks up the repository entry of a device and reads its parameter file, so a bad file shows at once. */
	public void setDeviceIdInfo(DeviceId deviceId) throws Exception {
		log.info(deviceId.getModel() + " " + deviceId.getSwRelease() + ": " + getEntry(deviceId) + ", "
				+ getConfiguration(deviceId).getParameters().size() + " parameters");
	}

	/**
	 * The entry of the device's model and release; without it the newest release of its model; null
	 * when the model is not in the repository.
	 */
	public synchronized String getEntry(DeviceId deviceId) {
		String entry = null;
		long newest = -1;
		for (String e : entries) {
			int i = e.lastIndexOf('_');
			if (!e.substring(0, i).equals(deviceId.getModel()))
				continue;
			if (e.substring(i + 1).equals(deviceId.getSwRelease()))
				return e;
			long rel;
			try {
				rel = Long.parseLong(e.substring(i + 1));
			} catch (NumberFormatException x) {
				rel = 0;
			}
			if (rel > newest) {
				newest = rel;
				entry = e;
			}
		}
		return entry;
	}

	/** A new configuration with the device's parameters at their default values (none when unknown). */
	public Configuration getConfiguration(DeviceId deviceId) throws Exception {
		List<Parameter> roots = new ArrayList<Parameter>();
		String entry = getEntry(deviceId);
		File f = new File(new File(getFolder(), entry == null ? "" : entry), PARAMETERS);
		if (entry == null || !f.exists())
			return new Configuration(roots);
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			for (int n = 1; (line = r.readLine()) != null; n++) {
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				String[] s = Arrays.copyOf(line.trim().split(";", -1), 4);
				if (s[1] == null || s[3] == null)
					throw new Exception(f + ":" + n + ": expected code;name;label;default value");
				Parameter p = new Parameter(s[0].length() == 0 ? null : s[0], s[1], s[2], s[3]);
				if (Character.isWhitespace(line.charAt(0)) && !roots.isEmpty())
					roots.get(roots.size() - 1).getChildParameters().add(p);
				else
					roots.add(p);
			}
		} finally {
			r.close();
		}
		return new Configuration(roots);
	}
}
