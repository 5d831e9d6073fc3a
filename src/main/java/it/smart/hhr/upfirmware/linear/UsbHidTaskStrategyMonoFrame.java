package it.smart.hhr.upfirmware.linear;

import it.smart.util.SmartUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

/**
 * Mono frame UsbHidTask class to support communication with UsbHid devices
 */
public class UsbHidTaskStrategyMonoFrame implements IUsbHidPacketSizeBehavior {

    private HidDevice hidDevice = null;

    /**
     * Constructor method
     *
     * @param hidDevice
     */
    public UsbHidTaskStrategyMonoFrame(HidDevice hidDevice) {
        this.hidDevice = hidDevice;
    }

    /**
     * method to send data to the usb dongle
     *
     * @param address, indicates the device address in the linear network
     * @param data, data to send to the dongle
     */
    public void sendUsbHidPacket(String address, String data) {

        // Counts data bytes at two hex digits each, so an odd trailing digit is left out of the
        // count.
        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        lenS = StringUtils.rightPad(lenS, 4, "0");
        // The whole frame goes out in a single write whatever its size. 2057 is only the initial
        // capacity.
        StringBuilder frame = new StringBuilder(2057);
        frame.append("456B");
        frame.append(lenS);
        frame.append(address);
        frame.append(data);
        frame.append("0D");
        // With no device the frame is built, an error is logged and nothing is sent. No exception
        // is raised.
        if (this.hidDevice != null) {
            if (!this.hidDevice.isOpen()) {
                this.hidDevice.open();
            }

            byte[] message = SmartUtil.hexStringToByteArray(frame.toString());

            this.hidDevice.write(message, message.length, (byte) 0);
        } else {
            Logger.getLogger(UsbHidTaskStrategyMonoFrame.class.getName()).log(Level.SEVERE, "[jdoe] sendUsbHidPacket error - hidDevice = null");
        }

    }
}
