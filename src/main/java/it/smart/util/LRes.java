package it.smart.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Localized strings from strings.properties; an unknown key comes back as the key itself. */
public class LRes {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("it.smart.util.strings");

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
