/*
 * Loads both property sets lazily on the first call, under the class lock, and from then on
 * answers every lookup from the user set, which falls back to the defaults. saveData updates the
 * shared set in memory and rewrites the user file. getInt and getBoolean parse the text and fall
 * back on bad input.
 */
package it.smart.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Application settings: the defaults in settings.properties on the class path, the user's values in
 * &lt;working folder&gt;/resource/settings.properties, which saveData writes.
 */
public class ARes {

	static Category log = Category.getInstance(ARes.class);

	private static Properties defaults;
	private static Properties user;

	/**
	 * The null check on user makes the loading run once only; a read failure is logged and leaves
	 * that set empty rather than failing the lookup.
	 */
	private static synchronized Properties props() {
		if (user == null) {
			defaults = new Properties();
			try (InputStream in = ARes.class.getResourceAsStream("settings.properties")) {
				if (in != null)
					defaults.load(in);
			} catch (Exception e) {
				log.error("settings defaults not read", e);
			}
			// Built on the defaults, so a key missing from the user file is answered from the
			// class path file.
			user = new Properties(defaults);
			File f = getUserFile();
			if (f.exists()) {
				try (InputStream in = new FileInputStream(f)) {
					user.load(in);
				} catch (Exception e) {
					log.error("settings not read from " + f, e);
				}
			}
		}
		return user;
	}

	private static File getUserFile() {
		// Relative to the working folder at the time of the call, not to the location of the
		// program.
		return new File(System.getProperty("user.dir"), "resource" + File.separator + "settings.properties");
	}

	public static String getString(String key, String def) {
		return props().getProperty(key, def);
	}

	public static int getInt(String key, int def) {
		try {
			// A missing key parses the default's own text; " 5 " gives 5, while "x" or "" gives
			// def.
			return Integer.parseInt(getString(key, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBoolean(String key) {
		// Only "true", in any case and after trimming, gives true; a missing key gives false.
		return Boolean.parseBoolean(getString(key, "false").trim());
	}

	/** Keeps the value and writes the user's settings file. */
	public static synchronized void saveData(String key, String value) {
		Properties p = props();
		p.setProperty(key, value);
		Properties own = new Properties();
		// stringPropertyNames includes the defaults, but only values that differ from them are
		// written, so setting a key back to its default removes it from the file.
		for (String k : p.stringPropertyNames())
			if (!p.getProperty(k).equals(defaults.getProperty(k)))
				own.setProperty(k, p.getProperty(k));
		File f = getUserFile();
		f.getParentFile().mkdirs();
		// The whole file is rewritten on every save; a write failure is only logged, and the new
		// value stays in memory.
		try (OutputStream out = new FileOutputStream(f)) {
			own.store(out, null);
		} catch (Exception e) {
			log.error("settings not saved to " + f, e);
		}
	}

	public static String getVersion() {
		return getString("version", "");
	}

	public static String getApplicationName() {
		return getString("applicationName", "");
	}

	public static boolean isHP() {
		return getBoolean("hp");
	}
}
