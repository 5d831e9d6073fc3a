package it.smart.hhr.upfirmware.linear;

/**
 * Notifications of UsbHidTask about the USB HID dongle: found (on every tick) and lost (once).
 */
public interface UsbHidFindEvent {

	void hidFound(String pid);

	void hidLose();
}
