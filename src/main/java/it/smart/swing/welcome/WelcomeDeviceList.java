package it.smart.swing.welcome;

import it.smart.hhr.device.DeviceId;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The devices the welcome screens know and the selected one. Fires "DEVICESELECTEDCHANGE" when the
 * selection changes and "DEVICE_REMOVED" (new value: the device) when one is removed.
 */
public class WelcomeDeviceList {

	private static final WelcomeDeviceList instance = new WelcomeDeviceList();

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private final List<DeviceId> devices = new ArrayList<DeviceId>();
	private DeviceId selected;

	public static WelcomeDeviceList get() {
		return instance;
	}

	public synchronized DeviceId getDeviceIdSelected() {
		return selected;
	}

	/** Selects the device, adding it when it is new. */
	public void setDeviceId(DeviceId deviceId) {
		synchronized (this) {
			if (deviceId != null && !devices.contains(deviceId))
				devices.add(deviceId);
			selected = deviceId;
		}
		pcs.firePropertyChange("DEVICESELECTEDCHANGE", null, deviceId);
	}

	/** Adds a device found again and selects it, so the screens show it. */
	public void addDeviceId(DeviceId deviceId) {
		setDeviceId(deviceId);
	}

	public void removeDevice(DeviceId deviceId) {
		synchronized (this) {
			devices.remove(deviceId);
			if (selected != null && selected.equals(deviceId))
				selected = null;
		}
		pcs.firePropertyChange("DEVICE_REMOVED", null, deviceId);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(propertyName, l);
	}
}
