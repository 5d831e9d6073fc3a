/*
 * Checks the rules the macro jobs rest on through plain values: configuration comparison, ULE text
 * to hex write commands, and the text shown for each step. One more test runs ServicePortCommands
 * against a DeviceStandIn. Each test stands alone; only the last opens a connection, and it closes
 * that connection and removes the files it made in finally.
 */
package it.smart.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.ule.UleParameter;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.DeviceStandIn;

/** The rules the macro jobs rest on: configuration comparison, ULE conversion, step count. */
public class MacroRulesTest {

	@Test
	public void compareConfKeepsWhatDiffersFromTheDefault() {
		// The first argument is the device reply and the second the default. BPTN01 and GRLD0A
		// appear in both and are dropped, BPVO03 differs from BPVO02, and XTRA01 has no default;
		// the kept entries stay in reply order.
		assertEquals(Arrays.asList("BPVO03", "XTRA01"),
				CustomConfigurationFile.compareConf("$>BPTN01,BPVO03,GRLD0A,XTRA01", "$>BPTN01,BPVO02,GRLD0A"));
		assertEquals(0, CustomConfigurationFile.compareConf("$>BPTN01", "$>BPTN01").size());
		// a refused or empty reply has no parameters
		assertEquals(0, CustomConfigurationFile.compareConf("", "$>BPTN01").size());
		// A default with no parameters keeps every entry of the reply.
		assertEquals(Arrays.asList("BPTN01"), CustomConfigurationFile.compareConf("$>BPTN01", "$<"));
	}

	@Test
	public void uleReplyBecomesItsWriteCommands() {
		String text = "IF LEN>12 THEN PREFIX 'A' ELSE SUFFIX 'Z' END";
		// Each of the 45 characters becomes two uppercase hex digits, so hex holds 90 digits.
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray())
			hex.append(String.format("%02X", (int) c));
		assertEquals(text, UleParameter.cmdToString(hex.toString()));
		List cmds = UleParameter.getUleCmdList(text);
		// The list starts with a bare "$U", then the hex in chunks of at most 64 digits: here one
		// of 64 and one of 26.
		assertEquals(Arrays.asList("$U", "$U" + hex.substring(0, 64), "$U" + hex.substring(64)), cmds);
		// Empty text still yields the leading bare "$U".
		assertEquals(Arrays.asList("$U"), UleParameter.getUleCmdList(""));
	}

	@Test
	public void stepTextCountsUpToTheSumOfTheMacrosSteps() throws Exception {
		// Relative to the working directory; the first macro in the file must be a
		// FwUpgradeMultisteps.
		XMLDecoder in = new XMLDecoder(new FileInputStream("../../examples/macro-firmware.xml"));
		FwUpgradeMultisteps fw = (FwUpgradeMultisteps) ((MacroConfiguration) in.readObject()).getMacroList().get(0);
		in.close();
		ServicePortCommands spc = new ServicePortCommands();
		spc.setServicePortCommandsList(Arrays.asList("$CBPVO01"));
		final List<String> texts = new ArrayList<String>();
		// setCurrent is overridden so each step text is collected instead of shown.
		JmProgressMonitor monitor = new JmProgressMonitor(null, false, false) {
			public void setCurrent(String msg) {
				texts.add(msg);
			}
		};
		// The total is the sum of both macros' steps, 5 by the expected texts. Four firmware
		// updates give steps 1 to 4 with "done" one behind, and both service-port updates report 5
		// of 5 with 5 done, so the step never passes the total.
		monitor.TotalSteps = fw.getSteps() + spc.getSteps();
		fw.setMonitor(monitor);
		spc.setMonitor(monitor);
		for (int i = 0; i < 4; i++)
			fw.updateMonitor();
		spc.updateMonitor();
		spc.updateMonitor();
		ProgressUtil.stopMonitor(monitor);
		assertEquals(Arrays.asList("Macro: step 1 of 5 (0 done)", "Macro: step 2 of 5 (1 done)", "Macro: step 3 of 5 (2 done)",
				"Macro: step 4 of 5 (3 done)", "Macro: step 5 of 5 (5 done)", "Macro: step 5 of 5 (5 done)"), texts);
	}

	@Test
	public void aBackupThatCannotBeWrittenStopsTheMacroBeforeItChangesTheDevice() throws Exception {
		DeviceStandIn device = new DeviceStandIn("SCANNER", "100", "0x1234");
		File backup = new File("DeviceConfiguration.txt");
		// A directory with a child sits at the backup's path, so the configuration cannot be
		// written there as a file.
		new File(backup, "in-the-way").mkdirs();
		JmProgressMonitor monitor = new JmProgressMonitor(null, false, false);
		try {
			Connection c = Connection.get("ETHERNET:127.0.0.1:" + device.listen(0));
			ServicePortCommands spc = new ServicePortCommands();
			// The read of the whole configuration comes before the write, so the failed backup
			// must stop the run before $CBPVO01 reaches the device.
			spc.setServicePortCommandsList(Arrays.asList("ReadEntireConfiguration", "$CBPVO01"));
			spc.setMonitor(monitor);
			assertFalse(spc.runServicePortCommandsMacro(c));
			assertNull(device.params.get("BPVO"));
		} finally {
			ProgressUtil.stopMonitor(monitor);
			Connection.shutDown();
			device.close();
			// The child goes first because File.delete does not remove a directory that still
			// holds entries.
			new File(backup, "in-the-way").delete();
			backup.delete();
		}
	}
}
