/*
 * Renders a list or combo cell as the default renderer does, but with the value's text cut to its
 * first maxChars characters; null shows as empty.
 */
package it.smart.swing.component;

import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** List/combo renderer that shows toString() cut to at most maxChars characters. */
public class ShortComboRender extends DefaultListCellRenderer {

	private final int maxChars;

	public ShortComboRender(int maxChars) {
		this.maxChars = maxChars;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String s = value == null ? "" : value.toString();
		// E.g. maxChars 5 turns "ETHERNET" into "ETHER"; shorter text is kept whole.
		if (s.length() > maxChars)
			s = s.substring(0, maxChars);
		return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
	}
}
