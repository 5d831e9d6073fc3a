package it.smart.hhr.upfirmware.linear;

/**
 * Strategy class this strategy will perform HID communication
 */
public class UsbHidTaskStrategy {

    protected IUsbHidPacketSizeBehavior hidBehavior;

    public void setHidBehavior(IUsbHidPacketSizeBehavior behavior) {
        this.hidBehavior = behavior;
    }

    /**
     * setHidBehavior must be called first, otherwise this throws NullPointerException.
     */
    public void sendData(String address, String data) {
        hidBehavior.sendUsbHidPacket(address, data);
    }

}
