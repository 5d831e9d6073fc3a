/*
 * Lists the serial ports this process can use. getPortNames first closes the ports of this
 * process's HHRSerial connections found in HHRSerial.connectionInUse. It then probes each system
 * port once by opening it and writing a carriage return on a Timer thread, keeping the names that
 * pass in portList until clearPortList. Finally it reopens the connections it closed and returns
 * the names sorted.
 */
package it.smart.hhr.connection.serial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.log4j.Category;

public class HHRSerialUtility
{
	static Category log = Category.getInstance( HHRSerialUtility.class.getName());
	final static String aladdinOwner = "barcode Scanner Configuration" + Math.random();
	private static List portList;
	
	/**
	 * Opens the port, writes one carriage return, closes the port and cancels itself; errors are
	 * only logged.
	 */
	public static class WatchDogTxTask extends TimerTask
	{
		SerialPort serialPort;
		
		public WatchDogTxTask(SerialPort serialPort)
		{
			this.serialPort = serialPort;
		}
		
		public void run()
		{
			try
			{				
				serialPort.openPort();
				serialPort.writeByte((byte)0x0d);
				serialPort.closePort();
			}
			catch(Exception ex)
			{
				log.error("[dev1]"+serialPort.getPortName()+":WatchDogTxTask exception: "+ex);
			}
			finally
			{
				cancel();
			}
	
		}
	}
	/**
	 * Does the same write as WatchDogTxTask but reports the outcome: end turns true when run
	 * finishes, and ok only if open, write and close all succeeded. Both flags are volatile
	 * because testVirtualCom reads them from another thread.
	 */
	public static class TxTask extends TimerTask
	{
		SerialPort serialPort;
		volatile boolean end = false;
		volatile boolean ok = false;
		
		public TxTask(SerialPort port)
		{
			this.serialPort = port;
		}
		
		public void run()
		{
			try
			{
				serialPort.openPort();
				serialPort.writeByte((byte)0x0d);
				serialPort.closePort();
				ok = true;
			}
			catch(Exception ex)
			{
				ok = false;
				log.error("[dev1]"+serialPort.getPortName()+":TxTask exception: "+ex);
			}
			finally
			{		
				end = true;
				cancel();
			}
		}
	}
	/**
	 * Runs TxTask on its own Timer thread and waits at most 500 ms, checking every 20 ms, so a
	 * port whose open or write hangs does not block the caller. A timeout, an interrupt or a
	 * failed write all return false.
	 */
	private static boolean testVirtualCom(SerialPort port)
	{
		try
		{
			Timer timerTxTask = new Timer();
			TxTask txTask = new TxTask(port);
			timerTxTask.schedule(txTask, 1);
			
			long time = System.currentTimeMillis();
			while ( (System.currentTimeMillis() - time) < 500 )
			{
				if (txTask.end == true)
					break;
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException ex)
				{
					break;
				}
			}
			// the timer's thread ends once the task has run
			timerTxTask.cancel();
			return txTask.ok;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	/**
	 * Return the list of available serial port
	 */
	public static String [] getPortNames ()  throws SerialPortException, Exception
	{
		// Prima di cercare le porte close all'eventuale porte
		Map connectionInUse = HHRSerial.connectionInUse;
		// Ports this process holds are closed first, since the probe's openPort would fail on
		// them; the open ones are kept in wasOpen.
		Set wasOpen = new HashSet();
		for (Iterator it = connectionInUse.keySet().iterator(); it.hasNext(); ) {
	        Object key = it.next();
	        HHRSerial s = (HHRSerial) connectionInUse.get(key);
	        boolean bResult;
	        if (s.getSerialPort().isOpened()) {
	        	wasOpen.add(key);
	        	bResult = s.getSerialPort().closePort();
	        } else {
	        	bResult = true;
	        }
	        if (!bResult) {
	        	log.error("[dev1] Port "+s.getConnectionLine()+" not closed!");
	        }
		}

		// Probes only on the first call or after clearPortList; later calls reuse the list, so
		// ports added since then are not seen.
		if (portList == null)
		{
			portList = new ArrayList();
			
			String[] portNames = SerialPortList.getPortNames();
			for (int i=0; i<portNames.length; i++)
			{
				log.debug("[dev1] portName["+i+"] = "+portNames[i]);
				SerialPort serialPort = new SerialPort(portNames[i]);
				if(testVirtualCom(serialPort))
					portList.add(portNames[i]);
			}
		}
		
		// Sorts in plain String order, so "COM10" comes before "COM2".
		Collections.sort(portList, new Comparator()
			{
                public int compare(Object o1, Object o2)
                {
                    String name1 = (String)o1;
                    String name2 = (String)o2;
                    return name1.compareTo(name2);
                }
			});			
		
		String [] names = new String[portList.size()];
		int idx = 0;
		Iterator i = portList.iterator();
		while (i.hasNext())
		{
			String portName = (String)i.next();
			names[idx++] = portName;
		}
		// Iterates over a copy because entries are removed during the loop. The connections that
		// were open are open again and stay in connectionInUse; the others are closed and out of
		// it, since close removes the entry that reopen re-added.
		Set keyset = new HashSet(connectionInUse.keySet());
		Iterator it = keyset.iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			HHRSerial s = (HHRSerial) connectionInUse.get(key);
			try
			{
				if (s.reopen() == false)
				{
					connectionInUse.remove(key);
				}
				else if (!wasOpen.contains(key))
				{
					s.close();					
				}
			}
			catch(Exception e)
			{
				// A connection that cannot be reopened is dropped from the map.
				connectionInUse.remove(key);
				log.debug("Exception during the reopen of the PORT. HHRSerialUtility -> getPortNames(). " + e.toString());
			}
		}
		
		return names;
	}
	public static void clearPortList()
	{
		portList = null;
	}
	public static void main(String[] args) throws Exception 
	{
		System.exit(0);
	}

}
