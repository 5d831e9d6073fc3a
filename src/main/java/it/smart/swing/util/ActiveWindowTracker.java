package it.smart.swing.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/** Finds the window that is active now (the parent for dialogs opened from anywhere). */
public class ActiveWindowTracker {

	/** The active Frame or Dialog, or null when none of the program's windows is active. */
	public static Window findActiveWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}
}
