/*
 * Checks that the shared WelcomeDeviceList announces selecting a device, removing it and selecting
 * the next one as property change events, in that order.
 */
package it.smart.swing.welcome;

import static org.junit.Assert.*;

import it.smart.hhr.device.DeviceId;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The events the welcome screens follow. */
public class WelcomeDeviceListTest {

	@Test
	public void selectionAndRemovalAreAnnounced() {
		final List<String> events = new ArrayList<String>();
		PropertyChangeListener l = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Each event is recorded as its property name plus its new value, so the final
				// assertion can check both the order and the payload.
				events.add(e.getPropertyName() + " " + e.getNewValue());
			}
		};
		WelcomeDeviceList list = WelcomeDeviceList.get();
		list.addPropertyChangeListener("DEVICESELECTEDCHANGE", l);
		list.addPropertyChangeListener("DEVICE_REMOVED", l);
		DeviceId a = new DeviceId("M", "1", "ETHERNET:127.0.0.1:1");
		list.setDeviceId(a);
		assertSame(a, list.getDeviceIdSelected());
		// The removal uses a distinct DeviceId built from the same three values as the selected
		// one; it must still clear the selection.
		list.removeDevice(new DeviceId("M", "1", "ETHERNET:127.0.0.1:1"));
		assertNull(list.getDeviceIdSelected());
		DeviceId b = new DeviceId("M", "2", "ETHERNET:127.0.0.1:1");
		// With nothing selected, adding a device makes it the selection and fires a selection
		// event.
		list.addDeviceId(b);
		assertSame(b, list.getDeviceIdSelected());
		assertEquals("[DEVICESELECTEDCHANGE " + a + ", DEVICE_REMOVED " + a + ", DEVICESELECTEDCHANGE " + b + "]", events.toString());
	}
}
