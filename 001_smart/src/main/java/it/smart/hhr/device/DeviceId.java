package it.smart.hhr.device;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Identity of a detected device (model, software release, connection line), built from the
 * identification reply; shown in the device lists.
 */
public class DeviceId {

	private String name;
	private String model;
	private String swRelease;
	private String connectionLine;
	private boolean searchOnWeb;
	private Collection<DeviceId> deviceIdSiblings = new ArrayList<DeviceId>();

	/** Parses the reply of Connection.readIdentification. */
	public DeviceId(String identification) {
		throw new UnsupportedOperationException("TODO");
	}

	public DeviceId(String model, String swRelease, String third) {
		this.model = model;
		this.swRelease = swRelease;
		// TODO: meaning of the third argument is not shown by the callers
	}

	public boolean isSearchOnWeb() {
		return searchOnWeb;
	}

	public void setSearchOnWeb(boolean searchOnWeb) {
		this.searchOnWeb = searchOnWeb;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getSwRelease() {
		return swRelease;
	}

	public String getConnectionLine() {
		return connectionLine;
	}

	public boolean isOffline() {
		return "OFFLINE".equals(connectionLine);
	}

	public String getPortName() {
		throw new UnsupportedOperationException("TODO");
	}

	/** Image file name for the device; blank means none. */
	public String getImage() {
		throw new UnsupportedOperationException("TODO");
	}

	/** The other devices found with this one. */
	public Collection<DeviceId> getDeviceIdSiblings() {
		return deviceIdSiblings;
	}
}
