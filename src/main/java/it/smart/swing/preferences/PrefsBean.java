package it.smart.swing.preferences;

import it.smart.util.ARes;

/** The user's preferences: resource search option 0 = disable, 1 = manual (ask), 2 = auto. */
public class PrefsBean {

	private static final String RESOURCE_SEARCH_OPTION = "resourceSearchOption";

	private int resourceSearchOption;

	/** Loads the saved values. */
	public PrefsBean() {
		resourceSearchOption = ARes.getInt(RESOURCE_SEARCH_OPTION, 0);
	}

	public int getResourceSearchOption() {
		return resourceSearchOption;
	}

	public void setResourceSearchOption(int option) {
		resourceSearchOption = option;
	}

	public void save() {
		ARes.saveData(RESOURCE_SEARCH_OPTION, "" + resourceSearchOption);
	}
}
