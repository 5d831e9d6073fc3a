/*
 * Frames serial exchanges with a device over a Connection. It checks received frames by their 'L'
 * start byte and carriage-return terminator, polls the connection to gather fixed-length replies,
 * and takes a two-byte PID from frames whose second byte is NEW_ECHO. isSendDataOk reads the
 * shared timeout field, so setTimeout must be called before it.
 */
package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.util.HexUtil;

import org.apache.log4j.Category;

public class DeviceFrame {
    
    static Category log = Category.getInstance(DeviceFrame.class.getName());
    
    public static byte START = 'L';
    public static byte TERMINATOR = 0x0D;
    
    public static byte ECHO = 'A';
    public static byte NEW_ECHO = 'B';
    public static byte ETX = 0x03;
    public static byte ACK = 0x06;
    public static byte NAK = 0x15;
    public static byte WAIT_END = '$';
    public static byte WAIT_END_OK = '%';
    
    Connection connection;
    /**
     * Milliseconds, used only by isSendDataOk; receiveGunPIDbyCradle has its own fixed six-second
     * window.
     */
    public int timeout = 7000;
    
    // result send/receive
    public static final int RESULT_ACK = 0;
    public static final int RESULT_NAK = 1;
    public static final int RESULT_TIMEOUT = 2;
    public static final int RESULT_ERROR = 3;
    
    /** Creates a new instance of DeviceFrame */
    public DeviceFrame(Connection connection) {
        this.connection = connection;
    }
    
    public void setTimeout(int _timeout){
        timeout = _timeout;
    }
    
    public byte[] receive() throws Exception{
        byte[] b = connection.receive();
        if (isValidFrame(b)){
            return b;
        } else {
            // Invalid input gives a zero-length array, not null, so callers test the length.
            return new byte[0];
        }
    }
    
    //collects up to 12 bytes received from the gun during 6 seconds
    public byte[] receiveGunPIDbyCradle() throws Exception{
        long time = System.currentTimeMillis();
        byte[] frameRx = new byte[12];
        int i=0;
        // The loop always runs the full six seconds, even once twelve bytes are stored; later
        // bytes are dropped and unfilled slots stay zero.
        while (System.currentTimeMillis()-time < 6000) {
            Thread.sleep(250);
            byte[] b = connection.receive();
            if (b.length > 0){
                for (int j=0; j<b.length && i<frameRx.length; j++){
                    frameRx[i++] = b[j];
                }
            }
        }
        return frameRx;
    }
    
    //collects 6 non-zero bytes within the timeout; ok when byte 1 is ETX and byte 4 is ACK
    public boolean isSendDataOk() throws Exception{
        log.error("rx timeout value: "+timeout);
        long time = System.currentTimeMillis();
        byte[] frameRx = new byte[6];
        int i = 0;
        
        while (System.currentTimeMillis()-time < timeout) {
            byte[] b = connection.receive();
            if (b.length > 0){
                for (int j=0; j<b.length && i<frameRx.length; j++){
                    // Zero bytes are skipped and not counted, so six non-zero bytes are needed;
                    // for example, ETX at index 1 and ACK at index 4 give true.
                    if (b[j]!=0){
                        frameRx[i++] = b[j];
                        if (b[j] == ETX){
                            long dt = System.currentTimeMillis() - time;
                            log.error("rx ETX time: "+dt);
                        }
                        if (b[j] == ACK){
                            long dt = System.currentTimeMillis() - time;
                            log.error("rx ACK time: "+dt);
                        }
                    } else {
                        log.error("!!!!!rx '0' ");
                    }
                }
            }
            // Checked after each poll; bytes beyond the sixth in the same chunk are ignored.
            if (i>=6){
                log.error("Response frame: "+HexUtil.byteArrayToHexString(frameRx));
                return (frameRx[1] == ETX) && (frameRx[4] == ACK);
            }
        }
        log.error("Response frame timeout: "+HexUtil.byteArrayToHexString(frameRx));
        return false;
    }

    public static boolean isValidFrame(byte[] b){
        // For example, {'L', 0x0D} is valid, but a lone 'L' fails because its last byte is not the
        // terminator.
        return b.length>0 && b[0] ==START && b[b.length-1] ==TERMINATOR;
    }

    public static boolean isNEW_ECHO(byte[] b){
        // The caller must pass at least two bytes.
        return b[1] ==NEW_ECHO;
    }

    public static byte[] getPID(byte[] b){
        // Needs at least four bytes; any other frame type yields null.
        if (isNEW_ECHO(b)){
            byte[] pid = new byte[2];
            pid[0] = b[2];
            pid[1] = b[3];
            return pid;
        }
        return null;
    }

}
