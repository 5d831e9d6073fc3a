/*
 * Replacement for the JGoodies demo helper com.jgoodies.uif_lite.component.Factory, which shipped
 * only with the JGoodies demos and is served by no registry. Only the member the project calls.
 */
package com.jgoodies.uif_lite.component;

import java.awt.Component;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class Factory {

	/** A JScrollPane around the component, with no border. */
	public static JScrollPane createStrippedScrollPane(Component component) {
		JScrollPane sp = new JScrollPane(component);
		sp.setBorder(BorderFactory.createEmptyBorder());
		return sp;
	}
}
