/*
 * Feeds reply bytes straight to JingleProtocol's parsers, with no device. The parsers fill the
 * singleton AudioFileStore, so each check depends on the parse just before it. The .dfx test
 * writes a package into a temporary folder and reads it with DFXReader.
 */
package it.smart.jingle;

import static org.junit.Assert.*;

import it.smart.hhr.upfirmware.DFXReader;
import it.smart.hhr.upfirmware.JingleDFX;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The rules the jingle jobs rest on: the device replies' parsing and the .dfx package. */
public class JingleRulesTest {

	@Test
	public void fileListFillsTheSharedStoreAndAnErrorEmptiesIt() {
		JingleProtocol jp = new JingleProtocol();
		// Entries are index,name,size separated by ';', with the index in hex, so 0C becomes 12.
		AudioFileStore afs = jp.parseFileStore("$>01,a.wav,100;0C,b.wav,2048\r".getBytes());
		assertSame(AudioFileStore.get(), afs);
		assertEquals(Arrays.asList(1, 12), afs.getIndexList());
		assertEquals("b.wav", afs.get(12).fileName);
		assertEquals(2048, afs.get(12).fileSize);
		assertNull(afs.get(0));
		// A list reply of $> alone empties the store.
		assertTrue(jp.parseFileStore("$>\r".getBytes()).getIndexList().isEmpty());
		jp.parseFileStore("$>01,a.wav,100\r".getBytes());
		// An empty reply gives null and clears the store as well, so the slot 1 filled just before
		// is gone.
		assertNull(jp.parseFileStore(new byte[0]));
		assertNull(AudioFileStore.get().get(1));
	}

	@Test
	public void freeSpaceSlotIndexAndDeleteReplies() {
		JingleProtocol jp = new JingleProtocol();
		jp.parseFreeSpace("$>261300\r".getBytes());
		assertEquals(261300, AudioFileStore.get().freeSpace);
		jp.parseFreeSpace(new byte[0]);
		// With no reply, freeSpace goes back to 0.
		assertEquals(0, AudioFileStore.get().freeSpace);
		assertEquals(10, jp.parseIndexSound("$>0A\r".getBytes()));
		// An error reply or no reply gives index 0.
		assertEquals(0, jp.parseIndexSound("$<SYNTAX\r".getBytes()));
		assertEquals(0, jp.parseIndexSound(new byte[0]));
		// null means the delete worked. Otherwise the message carries the device's text after $<,
		// or says there was no reply.
		assertNull(jp.parseDeleteFile("$>"));
		assertEquals("Delete failed: FILE 05 not found", jp.parseDeleteFile("$<FILE 05 not found"));
		assertEquals("Delete failed: no reply", jp.parseDeleteFile(""));
		// Pads to two upper-case hex digits.
		assertEquals("0F", JpUtil.toHexString2(15));
	}

	@Test
	public void dfxListsItsJinglesInIndexOrderBesideThePackage() throws Exception {
		File dir = Files.createTempDirectory("dfx").toFile();
		File dfx = new File(dir, "p.dfx");
		// Lines are index=wav name,path,sap name. Spaces around the fields are trimmed, paths
		// resolve against the .dfx folder, and # lines are skipped.
		Files.write(dfx.toPath(), "# comment\n7=z.wav,sub/z.wav,SAPZ\n2 = a.wav, a.wav, SAPA\n".getBytes());
		DFXReader r = new DFXReader().read(dfx);
		// The keys come back in ascending order, though 7 was written before 2.
		assertEquals(Arrays.asList(2, 7), Arrays.asList(r.getJingles().keySet().toArray()));
		JingleDFX z = r.getJingles().get(7);
		assertEquals("z.wav", z.wavName);
		assertEquals(new File(dir, "sub/z.wav").getPath(), z.file);
		assertEquals("SAPZ", z.sapName);
		assertEquals(new File(dir, "a.wav").getPath(), r.getJingles().get(2).file);
		// An index must fit in a byte, so 300 makes read throw.
		Files.write(dfx.toPath(), "300=a.wav,a.wav,S\n".getBytes());
		try {
			new DFXReader().read(dfx);
			fail("index above 255");
		} catch (Exception expected) {
		}
	}
}
