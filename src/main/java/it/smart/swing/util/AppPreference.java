/*
 * Keeps a single shared instance whose setProperty writes the value through ARes and then notifies
 * only the listeners registered for that key; getProperty reads through ARes. The fonts and
 * colours are plain static fields that any code may replace.
 */
package it.smart.swing.util;

import it.smart.util.ARes;
import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** The user's preferences (kept through ARes), the program's fonts and colours, and change events. */
public class AppPreference {

	public static final String LANG_CHANGE = "LANG_CHANGE";
	public static final String CONNECTION_LINE = "CONNECTION_LINE";

	public static Font fontTitle = new Font("SansSerif", Font.BOLD, 20);
	public static Font fontText = new Font("SansSerif", Font.PLAIN, 12);
	public static Color colorTitle = new Color(0, 51, 102);
	public static Color colorTextUp = new Color(0, 102, 204);
	public static Color colorText = Color.BLACK;
	public static Color colorBackground = Color.WHITE;

	/**
	 * Created when the class loads, so get() never returns null.
	 */
	private static final AppPreference instance = new AppPreference();
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	public static AppPreference get() {
		return instance;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(propertyName, l);
	}

	public String getProperty(String key, String def) {
		return ARes.getString(key, def);
	}

	/** Saves the value and tells the listeners of that key. */
	public void setProperty(String key, String value) {
		ARes.saveData(key, value);
		// With a null old value the event is fired on every call, even when the value has not
		// changed.
		pcs.firePropertyChange(key, null, value);
	}
}
