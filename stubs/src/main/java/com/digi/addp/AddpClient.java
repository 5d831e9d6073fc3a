// Replacement for the ADDP discovery library, which no registry serves: only the members the
// project calls. It sends one UDP request "ADDP SEARCH" to the address and port of the system
// properties addp.address (default the ADDP multicast group 224.0.5.128) and addp.port (2362), and
// reads the answers "ADDP FOUND;IP=..;MAC=..;NAME=..;" for addp.timeout ms (1000). Runs here set
// addp.address to 127.0.0.1, where stubs.DeviceStandIn answers.
package com.digi.addp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Discovers devices on the network (ADDP over UDP).
 */
public class AddpClient {

	private Map<String, AddpDevice> devices = new LinkedHashMap<String, AddpDevice>();

	/** Searches and waits; true when devices were found. */
	public boolean SearchForDevices() {
		search(null);
		return !devices.isEmpty();
	}

	/** Searches in the background, reporting each device to the listener. */
	public void SearchForDevicesAsync(final DeviceFoundListener listener) {
		new Thread("AddpClient") {
			public void run() {
				search(listener);
				listener.onSearchComplete();
			}
		}.start();
	}

	public Map<String, AddpDevice> getDevices() {
		return devices;
	}

	private void search(DeviceFoundListener listener) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] req = "ADDP SEARCH".getBytes("ISO-8859-1");
			InetAddress address = InetAddress.getByName(System.getProperty("addp.address", "224.0.5.128"));
			socket.send(new DatagramPacket(req, req.length, address, Integer.getInteger("addp.port", 2362)));
			long end = System.currentTimeMillis() + Integer.getInteger("addp.timeout", 1000);
			byte[] buf = new byte[1024];
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				Map<String, String> f = new LinkedHashMap<String, String>();
				for (String pair : new String(p.getData(), 0, p.getLength(), "ISO-8859-1").split(";")) {
					String[] kv = pair.split("=", 2);
					f.put(kv[0], kv.length > 1 ? kv[1] : "");
				}
				if (!f.containsKey("ADDP FOUND"))
					continue;
				AddpDevice device = new AddpDevice(f.get("IP"), f.get("MAC"), f.get("NAME"));
				synchronized (devices) {
					devices.put(device.getMAC(), device);
				}
				if (listener != null)
					listener.onFound(device.getHardwareName(), device);
			}
		} catch (SocketTimeoutException e) {
			// search over
		} catch (Exception e) {
			System.out.println("ADDP search error: " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
	}
}
