package it.smart.hhr.connection.usb;

/**
 * USB bulk support: tells whether a USB (bulk) device is present ("USB BULK" line).
 */
public class HHRUsb {

	/** True when a USB bulk device is present; cheap, called on every port-list refresh. */
	public static boolean USBExist() {
		throw new UnsupportedOperationException("TODO");
	}
}
