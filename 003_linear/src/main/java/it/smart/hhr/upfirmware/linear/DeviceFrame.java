package it.smart.hhr.upfirmware.linear;

import it.smart.hhr.connection.Connection;
import it.smart.util.HexUtil;

import org.apache.log4j.Category;

public class DeviceFrame 
{
	static Category log = Category.getInstance(DeviceFrame.class.getName());
	
	public static byte START = 'L';
	public static byte TERMINATOR = 0x0d;
	
	public static byte ECHO = 'A';
	public static byte NEW_ECHO = 'B';
	
	public static byte ETX = 0x03;
	public static byte ACK = 0x06;
	public static byte NAK = 0x15;
	public static byte WAIT_END = '$';
	public static byte WAIT_END_OK = '%';
	
	Connection connection;

	public int timeout = 1000; 
	
	// result send/receive
	public static final int RESULT_ACK = 0;
	public static final int RESULT_NAK = 1;
	public static final int RESULT_TIMEOUT = 2;
	public static final int RESULT_ERROR = 3;
	
	public DeviceFrame(Connection connection)
	{
		this.connection = connection; 
	}

	public void setTimeout(int _timeout)
	{
		timeout = _timeout;
	}
	

	/**
	 * Never returns null for a non-null read. A frame that does not start with START and end with
	 * TERMINATOR comes back as an empty array.
	 */
	public byte[] receive() throws Exception
	{
		byte[] b = connection.receive();
		if (isValidFrame(b))
			return b;
		else
			return new byte [0];
	}
	
	/**
	 * Always polls for the full 6000 ms, every 250 ms, and keeps only the first 12 bytes.
	 * Positions that are never filled stay zero.
	 */
	public byte[] receiveGunPIDbyCradle() throws Exception
	{
	    long time = System.currentTimeMillis();
        byte frameRx[] = new byte[12];
        int i = 0;
        while (System.currentTimeMillis() - time < 6000)
        {
            Thread.sleep(250);
            byte b[] = connection.receive();
            if (b.length > 0)
                for (int j = 0; j < b.length && i < frameRx.length; j++)
                {
                    frameRx[i++] = b[j];					
                }					
    	}
        return frameRx;
	}

	/**
	 * Reads replies in 3-byte frames. A verdict counts only after an L-ETX-CR frame, and the frame
	 * after it decides ACK, NAK or ERROR. Returns RESULT_TIMEOUT if no verdict arrives within
	 * timeout ms.
	 */
	public int isSendDataOk() throws Exception
	{
	    log.error("rx timeout value: "+timeout);
		long time = System.currentTimeMillis();
		byte frameRx[] = new byte[3];
		boolean bIsETX = false;
		while (System.currentTimeMillis() - time < timeout)
		{
			byte b[] = connection.receive();
			log.debug("[jsmith] Received byte size  = "+b.length);
			if (b.length > 0) {
			  int irun = 0;
			  while (irun < b.length) {

                int i = 0;				
                for (int j = irun; j < b.length && i < frameRx.length; j++) {
                    frameRx[i++] = b[j];
					irun++;
				}

                if (frameRx[0] == START && frameRx[1] == ETX && frameRx[2] == TERMINATOR) {
					bIsETX = true;
                    continue;
                } else if (bIsETX) {
					if (frameRx[0] == START && frameRx[1] == ACK && frameRx[2] == TERMINATOR)
						return RESULT_ACK;
					else if (frameRx[0] == START && frameRx[1] == NAK && frameRx[2] == TERMINATOR)
						return RESULT_NAK;
					else
						return RESULT_ERROR;
				}
			}
					
			}
			Thread.sleep(10);
		}
		log.error("Response frame timeout: "+HexUtil.byteArrayToHexString(frameRx));
		return RESULT_TIMEOUT;
	}
	
	
	/**
	 * An empty array is invalid. A one-byte array also fails, since START and TERMINATOR differ.
	 */
	public static boolean isValidFrame(byte b[])
	{
		if (b.length > 0)
			if (b[0] == START && b[b.length - 1] == TERMINATOR)
				return true;
		return false;
	}

	public static boolean isNEW_ECHO(byte frame[])
	{
		if (frame[1] == NEW_ECHO)
			return true;
		return false;
	}
	
	/**
	 * The frame needs at least 4 bytes. Returns null unless byte 1 is NEW_ECHO.
	 */
	public static byte[] getPID(byte frame[])
	{
		if (isNEW_ECHO(frame))
		{
			byte pid[] = new byte[2];
			pid[0] = frame[2];
			pid[1] = frame[3];
			return pid;
		}
		return null;
	}
}
