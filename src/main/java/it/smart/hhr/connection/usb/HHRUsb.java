package it.smart.hhr.connection.usb;

import it.smart.util.ARes;

import org.apache.log4j.Category;

/**
 * USB bulk support: tells whether a USB (bulk) device is present ("USB BULK" line).
 */
public class HHRUsb {

	private static Category log = Category.getInstance(HHRUsb.class.getName());

	private static Boolean exist;

	/**
	 * True when the USB bulk driver (native library named by the setting usb_bulk_library) can be
	 * loaded; tried once, so it stays cheap on every port-list refresh.
	 */
	public static synchronized boolean USBExist() {
		if (exist == null) {
			try {
				System.loadLibrary(ARes.getString("usb_bulk_library", "usbbulk"));
				exist = Boolean.TRUE;
			} catch (Throwable t) {
				log.debug("no USB bulk driver: " + t);
				exist = Boolean.FALSE;
			}
		}
		return exist.booleanValue();
	}
}
