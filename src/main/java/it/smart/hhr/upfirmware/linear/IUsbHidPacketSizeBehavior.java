package it.smart.hhr.upfirmware.linear;

/**
 * How a firmware data block is cut into USB HID packets (mono or multi frame).
 */
public interface IUsbHidPacketSizeBehavior {

	void sendUsbHidPacket(String address, String data);
}
