package it.smart.hhr.configuration;

import it.smart.hhr.device.DeviceId;

/**
 * The configuration repository on disk (resource/ConfigRepository/&lt;model&gt;_&lt;release&gt;/):
 * release notes and firmware per device model and release.
 */
public class ConfigRepository {

	private static ConfigRepository instance;

	public static synchronized ConfigRepository get() {
		if (instance == null)
			instance = new ConfigRepository();
		return instance;
	}

	/** Re-reads the repository folder. */
	public void reload() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	/** Looks up the repository information of a device. */
	public void setDeviceIdInfo(DeviceId deviceId) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
