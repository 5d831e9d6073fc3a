package it.smart.hhr.upfirmware.linear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.util.HexUtil;
import it.smart.util.LRes;
import it.smart.util.SmartException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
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

	/**
	 * A museo device (no speed change) behind a cradle whose PID 0x5678 the reset read; the file is
	 * for the device 0x1234.
	 */
	static FirmwareData join(boolean checkPid, Wire w) throws Exception {
		File f = File.createTempFile("cradle", ".dfw");
		f.deleteOnExit();
		FileWriter out = new FileWriter(f);
		out.write("pid=0x1234\nbyCradle=true\ncradlePids=0x5678\nmuseo=true\n");
		out.close();
		FirmwareData fw = new FirmwareData(f);
		fw.checkPid = checkPid;
		UpgradeFirmwareLinear u = new UpgradeFirmwareLinear("ETHERNET:127.0.0.1:1", fw);
		u.connection = w;
		u.uf = new UpgradeFirmwareLinearTask(w, true, false, true);
		u.pid = "0x5678";
		w.replies.addFirst(new byte[0]); // the join's drain
		u.joinDevice(it.smart.hhr.upfirmware.UpgradeJobsTest.MONITOR);
		assertTrue(w.sentHex().startsWith("456D12340D"));
		return fw;
	}

	@Test
	public void joinAnswers() throws Exception {
		assertFalse(join(true, new Wire("L\u0006\r")).upgradeFwViaRadio); // ACK
		assertTrue(join(true, new Wire("L!\r", "L\u0006\r")).upgradeFwViaRadio); // radio, then ACK
		join(false, new Wire("L\u0015\r")); // refused, no PID check: goes on
		try {
			join(true, new Wire("L\u0015\r"));
			fail();
		} catch (SmartException refused) {
			assertEquals(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"), refused.getMessage());
		}
	}
}
