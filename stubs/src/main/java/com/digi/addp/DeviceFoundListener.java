// Replacement for the ADDP discovery library, which no registry serves: only the members the
// project calls.
package com.digi.addp;

/**
 * Callbacks of AddpClient.SearchForDevicesAsync.
 */
public interface DeviceFoundListener {

	void onFound(String name, AddpDevice device);

	void onSearchComplete();
}
