package it.smart.hhr.upfirmware.linear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import org.junit.Test;

/** The boot-loader frames and the reply checks, over a connection that records and replays bytes. */
public class LinearFramesTest {

	/** Records what is sent; receive() hands out the queued replies, one per call. */
	static class Wire extends HHRSocket {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		LinkedList<byte[]> replies = new LinkedList<byte[]>();

		Wire(String... replies) throws Exception {
			super("ETHERNET:127.0.0.1:1");
			for (String r : replies)
				this.replies.add(r.getBytes("ISO-8859-1"));
		}

		public void sendBytes(byte[] b) {
			sent.write(b, 0, b.length);
		}

		public byte[] receive() {
			return replies.isEmpty() ? new byte[0] : replies.removeFirst();
		}

		String sentHex() {
			return HexUtil.toHexString(sent.toByteArray());
		}
	}

	@Test
	public void dataFrameCarriesLengthAddressDataAndChecksum() throws Exception {
		Wire w = new Wire("L\u0003\rL\u0006\r", "L\u0003\rL\u0015\r");
		UpgradeFirmwareLinearTask uf = new UpgradeFirmwareLinearTask(w, false, false, true);
		// bytes 02 00 (length) and 10 sum to 0x12, sent as 12 00 00 00
		assertTrue(uf.sendData1("00000000", "1000"));
		assertEquals("456B" + "0200" + "00000000" + "1000" + "12000000" + "0D", w.sentHex());
		assertFalse(uf.sendData1("00000000", "1000")); // NAK
		uf.setTimeout(50);
		assertFalse(uf.sendData1("00000000", "1000")); // no reply
	}

	@Test
	public void endEchoAndJoinFrames() throws Exception {
		Wire w = new Wire("L$\r", "L%\r", "LB\u0012\u00AB\r");
		UpgradeFirmwareLinearTask uf = new UpgradeFirmwareLinearTask(w, false, false, true);
		assertTrue(uf.end()); // flash being written: wait
		assertFalse(uf.end());
		assertEquals("0x12AB", uf.getPID());
		w.sent.reset();
		uf.join("0x12ab");
		assertEquals("456D12AB0D", w.sentHex());
	}
}
