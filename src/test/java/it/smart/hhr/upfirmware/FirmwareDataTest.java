/*
 * Checks how FirmwareData parses .dfw files from the examples folder: header fields, application
 * data split into pages and blocks, the Ethernet image, the 2d variant, and refusal of a bad Intel
 * HEX record.
 */
package it.smart.hhr.upfirmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import it.smart.hhr.upfirmware.hex.HexBlock;
import it.smart.hhr.upfirmware.hex.HexPage;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;

public class FirmwareDataTest {

	public static File example(String name) {
		// The path resolves against basedir when set, otherwise against the working folder.
		// UpgradeJobsTest uses the same files through this method.
		return new File(System.getProperty("basedir", "."), "examples/" + name);
	}

	@Test
	public void linearFileGivesHeaderPagesAndBlocks() throws Exception {
		FirmwareData fw = new FirmwareData(example("linear.dfw"));
		assertTrue(fw.linear);
		assertEquals("R96-9257", fw.release);
		assertEquals("0x1234", fw.pid);
		assertArrayEquals(new String[] { "0x5678" }, fw.validPidCradle);
		assertEquals("RS232:COM3:9600:N:8:1", fw.getDefaultConnectionLine("COM3"));
		assertTrue(fw.sendSignature);
		assertEquals("00FF0008", FirmwareData.addrBootFirm);
		// application: 300 bytes at 0x08010000 and 300 at 0x08010400, pages of 1024, blocks of 256
		List pages = ((FirmwarePage) fw.getFirmwareApplicationPageList().get(0)).getHPages();
		assertEquals(2, pages.size());
		HexPage p2 = (HexPage) pages.get(1);
		assertEquals(2, p2.getNumPage());
		HexBlock b = p2.getNextHexBlock();
		// Block addresses are byte-reversed hex: 00040108 is 0x08010400, the start of the second
		// page.
		assertEquals("00040108", b.address);
		assertEquals(1, b.numBlock);
		// data is hex text, two characters per byte. 512 characters make a full 256-byte block,
		// and the 88 in the next block are the 44 bytes left of 300.
		assertEquals(512, b.data.length());
		assertFalse(b.last);
		b = p2.getNextHexBlock();
		// The second block starts 0x100 later, at 0x08010500.
		assertEquals("00050108", b.address);
		assertEquals(88, b.data.length());
		assertTrue(b.last);
		// resetHexhBlock rewinds the page, so the next call returns block 1 again.
		p2.resetHexhBlock();
		assertEquals(1, p2.getNextHexBlock().numBlock);
		// Each 300-byte page takes two blocks, four in all.
		assertEquals(4, fw.getApplicationNumBlock());
		assertEquals(1, fw.getBootNumBlock());
		assertEquals(200, fw.ethImage.length);
	}

	@Test
	public void twoDFileGivesTheImageAsHex() throws Exception {
		FirmwareData fw = new FirmwareData(example("2d.dfw"));
		assertFalse(fw.linear);
		assertEquals(2400, fw.hex.length());
		assertTrue(fw.hex.startsWith("52454C45415345")); // "RELEASE"
	}

	@Test
	public void badRecordChecksumIsRefused() throws Exception {
		File f = File.createTempFile("bad", ".dfw");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The last byte of the record is its checksum. Here 01+10 = 0x11, so only EF would balance
		// the record, and EE must be refused.
		w.write("model=X\n[application]\n:0100000010EE\n");
		w.close();
		try {
			new FirmwareData(f);
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("bad Intel HEX record"));
		}
	}
}
