package it.smart.swing.util;

import it.smart.util.LRes;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Action whose texts come from LRes: label key+".LABEL", tooltip key+".TOOLTIP", icons key+".ICON"
 * and key+".BIGICON" (image names), keystroke key+".KEYSTROKE" (KeyStroke.getKeyStroke form).
 */
public abstract class LResAction extends AbstractAction {

	private static final String BIG_ICON_KEY = "LResAction.BigIcon";

	public LResAction(String resourceKey) {
		putValue(Action.NAME, LRes.getString(resourceKey + ".LABEL"));
		putValue(Action.SHORT_DESCRIPTION, resource(resourceKey + ".TOOLTIP"));
		String icon = resource(resourceKey + ".ICON");
		if (icon != null)
			putValue(Action.SMALL_ICON, JUtil.getIcon(icon));
		String bigIcon = resource(resourceKey + ".BIGICON");
		if (bigIcon != null)
			putValue(BIG_ICON_KEY, JUtil.getIcon(bigIcon));
		String ks = resource(resourceKey + ".KEYSTROKE");
		if (ks != null)
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(ks));
	}

	/** The value of a key, or null when LRes does not know it (it then returns the key itself). */
	private static String resource(String key) {
		String s = LRes.getString(key);
		return key.equals(s) ? null : s;
	}

	/** The action's keystroke, or null. */
	public KeyStroke getKeyStroke() {
		return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
	}

	/** Puts the big icon of the button's action on the button, when the action has one. */
	public static void setBigImage(JButton jb) {
		Action a = jb.getAction();
		Object big = a == null ? null : a.getValue(BIG_ICON_KEY);
		if (big instanceof Icon)
			jb.setIcon((Icon) big);
	}
}
