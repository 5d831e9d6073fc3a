package it.smart.hhr.upfirmware.linear;

import it.smart.util.SmartUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

public class UsbHidTaskStrategyMultiFrame implements IUsbHidPacketSizeBehavior {

    private int packetSize = 0;

    /**
     * size of the USB header frame
     */
    private final int headerLen = 16;

    /**
     * one carriage return byte
     */
    private final int carriageReturnLen = 2;
    private HidDevice hidDevice = null;

    /**
     * multi frame method to send data
     *
     * @param address, indicates the device address in the linear network
     * @param data, data to send to the USB dongle
     */
    public void sendUsbHidPacket(String address, String data) {

        // Sizes here are in hex characters, twice the byte count.
        int outPacketSize = 2 * packetSize;
        // define the number of frames needed to fit all the data
        double dFrameNum = (data.length() + headerLen + carriageReturnLen) / (double) outPacketSize;
        int numFrames = (int) Math.ceil(dFrameNum);

        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        lenS = StringUtils.rightPad(lenS, 4, "0");
        // The first frame carries the header, so it holds 64 - 16 = 48 data characters. The data
        // must be at least this long.
        int firstFrameSize = outPacketSize - headerLen;

        for (int i = 0; i < numFrames; i++) {
            StringBuilder frame = new StringBuilder(outPacketSize);
            if (i == 0) { // first frame
                frame.append("456B");
                frame.append(lenS);
                frame.append(address);
                frame.append(data.substring(0, firstFrameSize));
            } else if (i == numFrames - 1) { // last frame
                // The last frame takes the rest, e.g. characters 48 to 100 plus "0D", which is 54
                // characters.
                frame.append(data.substring(firstFrameSize + outPacketSize * (i - 1), data.length()));
                frame.append("0D");
            } else // middle frames
            {
                // Middle frames are full packets of data only, with no header or terminator.
                frame.append(data.substring(firstFrameSize + outPacketSize * (i - 1), firstFrameSize + outPacketSize * (i)));
            }
            if (this.hidDevice != null) {
                if (!this.hidDevice.isOpen()) {
                    this.hidDevice.open();
                }

                byte[] message = SmartUtil.hexStringToByteArray(frame.toString());

                this.hidDevice.write(message, message.length, (byte) 0);
            } else {
                Logger.getLogger(UsbHidTaskStrategyMultiFrame.class.getName()).log(Level.SEVERE, "[jdoe] sendUsbHidPacket error - hidDevice = null");
            }
        }
    }

    /**
     * Constructor method
     *
     * @param hidDevice
     * @param packetSize, indicates the size of the frame to send to the USB
     * dongle.
     */
    public UsbHidTaskStrategyMultiFrame(HidDevice hidDevice, int packetSize) {
        this.packetSize = packetSize;
        this.hidDevice = hidDevice;
    }
}
