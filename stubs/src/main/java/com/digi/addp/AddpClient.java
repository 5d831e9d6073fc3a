// Replacement for the ADDP discovery library, which no registry serves: only the members the
// project calls. Its address comes from a setting (tests use 127.0.0.1).
package com.digi.addp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Discovers devices on the network (ADDP over UDP).
 */
public class AddpClient {

	private Map<String, AddpDevice> devices = new LinkedHashMap<String, AddpDevice>();

	/** Searches and waits; true when devices were found. */
	public boolean SearchForDevices() {
		throw new UnsupportedOperationException("TODO");
	}

	/** Searches in the background, reporting each device to the listener. */
	public void SearchForDevicesAsync(DeviceFoundListener listener) {
		throw new UnsupportedOperationException("TODO");
	}

	public Map<String, AddpDevice> getDevices() {
		return devices;
	}
}
