/*
 * Checks the static ConnectionLine helpers that rewrite or read the colon-separated fields of a
 * connection line.
 */
package it.smart.hhr.connection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionLineTest {

	@Test
	public void rebuildsSerialLinesAndLeavesEthernetLinesAlone() {
		assertEquals("RS232:COM3:115200:N:8:1", ConnectionLine.setSpeed("RS232:COM3:9600:N:8:1", "115200"));
		assertEquals("ETHERNET:127.0.0.1:1959", ConnectionLine.setSpeed("ETHERNET:127.0.0.1:1959", "115200"));
		// setMuseoService forces a serial line to 115200:N:8:1 whatever it held before, and passes
		// Ethernet lines through unchanged.
		assertEquals("RS232:COM3:115200:N:8:1", ConnectionLine.setMuseoService("RS232:COM3:9600:E:7:2"));
		assertEquals("ETHERNET:127.0.0.1:1959", ConnectionLine.setMuseoService("ETHERNET:127.0.0.1:1959"));
	}

	@Test
	public void portParameterIsDistinctForEachKindOfLine() {
		// COM gives the port for serial lines and the host for Ethernet lines. A line with no
		// colon comes back whole.
		assertEquals("COM3", ConnectionLine.getParameter("RS232:COM3:9600:N:8:1", ConnectionLine.COM));
		assertEquals("127.0.0.1", ConnectionLine.getParameter("ETHERNET:127.0.0.1:1959", ConnectionLine.COM));
		assertEquals("USB BULK", ConnectionLine.getParameter("USB BULK", ConnectionLine.COM));
	}
}
