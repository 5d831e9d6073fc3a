// Replacement for the ADDP discovery library, which no registry serves: only the members the
// project calls.
package com.digi.addp;

/**
 * A device found by AddpClient: IP address (bare dotted text), MAC and hardware name.
 */
public class AddpDevice {

	private String ipAddress;
	private String mac;
	private String hardwareName;

	public AddpDevice(String ipAddress, String mac, String hardwareName) {
		this.ipAddress = ipAddress;
		this.mac = mac;
		this.hardwareName = hardwareName;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getMAC() {
		return mac;
	}

	public String getHardwareName() {
		return hardwareName;
	}

	public String toString() {
		return "IP: " + ipAddress + ", MAC: " + mac + ", name: " + hardwareName;
	}
}
