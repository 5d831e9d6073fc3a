/*
 * Implements the macro contract for sending a list of service port commands to a device over a
 * Connection, and for opening a reset dialog. runMacro only opens the dialog, and only for
 * ForceDeviceConnection. The command list runs through runServicePortCommandsMacro, which walks
 * the list in order and sends most entries unchanged. A few keywords map to timed sequences or to
 * a configuration backup and restore through DeviceConfiguration.txt. The shared progress monitor
 * advances once per entry, and getSteps returns the list size so the monitor's total matches those
 * advances.
 */
package it.smart.macro;

import it.smart.hhr.ccf.CustomConfigurationFile;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.ule.UleParameter;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.upfirmw.JDialogMuseoReset;
import it.smart.util.FileUtil;
import it.smart.util.LRes;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ServicePortCommands implements IMacro {
	
	/**
	 * Each entry is either a keyword matched exactly in runServicePortCommandsMacro or a raw
	 * command string sent unchanged.
	 */
	private List<String> ServicePortCommandsList;

	private Dialogs Dialog;

	public enum Dialogs {
		ConnectionDialog, ForceDeviceConnection
	}

	private Frame parent;
	private boolean modal;

	private int GuiSteps = 0;

	private JmProgressMonitor monitor = null;
	private JDialogMuseoReset jDialogMuseoReset = null;
	public boolean ForceClosing = false;

	public List<String> getServicePortCommandsList() {
		return this.ServicePortCommandsList;
	}

	public void setServicePortCommandsList(List<String> ServicePortCommandsList) {
		this.ServicePortCommandsList = ServicePortCommandsList;
	}

	public Dialogs getDialog() {
		return this.Dialog;
	}

	public void setDialog(Dialogs Dialog) {
		this.Dialog = Dialog;
	}

	public void runMacro() {
		ForceClosing = false;

		// Dialog must be set before this call, because switching on a null enum throws
		// NullPointerException. ConnectionDialog does nothing here.
		switch (Dialog) {

		case ForceDeviceConnection:

			showForceDeviceConnection();

			break;

		case ConnectionDialog:
			break;

		default:
			break;
		}

	}

	public void setParentGUI(Frame parent, boolean modal) {

		this.parent = parent;
		this.modal = modal;

	}

	public void setMonitor(JmProgressMonitor monitor) {

		this.monitor = monitor;

	}

	public JmProgressMonitor getMonitor() {
		return this.monitor;
	}

	public void updateMonitor() {
		// Needs a monitor from setMonitor. The step is clamped at TotalSteps; below that, ${2}
		// shows the previous step, so step 3 of 5 shows ${2} as 2.
		monitor.CurrentStep++;
		String macroText = LRes.getString("MACRO_EXECUTION");
		if (monitor.CurrentStep >= monitor.TotalSteps) {
			monitor.CurrentStep = monitor.TotalSteps;
			macroText = StringUtils.replace(macroText, "${0}",
					"" + monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}",
					"" + monitor.TotalSteps);
			macroText = StringUtils.replace(macroText, "${2}",
					"" + monitor.CurrentStep);

		} else {
			macroText = StringUtils.replace(macroText, "${0}",
					"" + monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}",
					"" + monitor.TotalSteps);
			int step_1 = monitor.CurrentStep - 1;
			macroText = StringUtils.replace(macroText, "${2}", "" + step_1);
		}

		monitor.setCurrent(macroText);

	}

	/*
	 * return the number of steps: one for each command in the list
	 * 
	 * @see it.smart.macro.IMacro#getSteps()
	 */

	public int getSteps() {

		// The list must be set. The count equals the number of updateMonitor calls a full run
		// makes.
		return this.ServicePortCommandsList.size();

	}

	public boolean getForceClosing() {
		return ForceClosing;
	}

	/**
	 * Sends "$S" before the command list and "$Ar" after it. Returns false on any exception from
	 * these sends, the loop or the final sleep. The helper methods catch their own exceptions, so
	 * their failures do not stop the loop, except the configuration backup's: without a backup the
	 * later commands would change the device for good.
	 */
	public boolean runServicePortCommandsMacro(Connection connection) {
		try {

			// An exception here or in any inline branch below skips the closing "$Ar" send.
			String response = connection.sendReceive("$S");
			System.out.println("Service Port Commands Macro. " + response + "\n");
			for (String cmd : ServicePortCommandsList) {
				// contentEquals needs an exact, case-sensitive match, so a keyword with extra
				// spaces falls through to the last branch and is sent as it is.
				if (cmd.contentEquals("$EU10")) {
					run_EU10_cmd(cmd, connection);
				} else if (cmd.contentEquals("$Fh03")) {
					run_Fh03_cmd(cmd, connection);
				} else if (cmd.contentEquals("ReadEntireConfiguration")) {
					// This keyword must come before WriteEntireConfiguration in the list so the
					// restore finds the file.
					run_ReadEntireConfiguration(connection);
				} else if (cmd.contentEquals("WriteEntireConfiguration")) {
					run_WriteEntireConfiguration(connection);
				} else if (cmd.contentEquals("468E037936")) {
					// These ten-digit hex keywords are parsed in base 16 and sent after "$NH" as
					// the decimal digits of the resulting long. Ten hex digits need only 40 bits,
					// so the value fits.
					Long standardModel = Long.parseLong("468E037936", 16);
					response = connection.sendReceive("$NH" + standardModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("468E12E286")) {
					Long digimarcModel = Long.parseLong("468E12E286", 16);
					response = connection.sendReceive("$NH" + digimarcModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("48E8053E36")) {
					Long dpmHealthcareModel = Long.parseLong("48E8053E36", 16);
					response = connection.sendReceive("$NH" + dpmHealthcareModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("48E8053E9B")) {
					Long dpmManufacturingModel = Long.parseLong("48E8053E9B", 16);
					response = connection.sendReceive("$NH" + dpmManufacturingModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("4693F98146")) {
					Long hpModel = Long.parseLong("4693F98146", 16);
					response = connection.sendReceive("$NH" + hpModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("48E814A786")) {
					Long hp_dgmModel = Long.parseLong("48E814A786", 16);
					response = connection.sendReceive("$NH" + hp_dgmModel);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("468E03799B")) {
					Long standardModelPlusDigimarc = Long.parseLong("468E03799B", 16);
					response = connection.sendReceive("$NH" + standardModelPlusDigimarc);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else if (cmd.contentEquals("4693F981AB")) {
					Long hpModelPlusDigimarc = Long.parseLong("4693F981AB", 16);
					response = connection.sendReceive("$NH" + hpModelPlusDigimarc);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				} else {
					// Anything unmatched is sent unchanged; its response is printed but not
					// checked.
					response = connection.sendReceive(cmd);
					System.out.println("Service Port Commands Macro. " + response + "\n");
				}
				// Called once for every entry, keyword entries included, which keeps the monitor
				// in step with getSteps.
				updateMonitor();
			}
			response = connection.sendReceive("$Ar");
			System.out.println("Service Port Commands Macro. " + response + "\n");
			// Waits 4 seconds after the last send before reporting success.
			Thread.sleep(4000);
			return true;

		} catch (Exception exc) {
			return false;
		}
	}

	private void run_EU10_cmd(String cmd, Connection connection) {
		try {
			// Pauses half a second before the send and two seconds after it; the response is
			// printed but not checked.
			Thread.sleep(500);
			String response = connection.sendReceive(cmd);
			System.out.println("Service Port Commands Macro. " + response + "\n");
			Thread.sleep(2000);
		} catch (Exception e) {
			System.out.println("Exception in macro EU10 " + e.toString() + "\n");
		}
	}

	private void run_Fh03_cmd(String cmd, Connection connection) {
		try {
			Thread.sleep(500);
			// Three preparatory commands go first and their responses are discarded. Then come a
			// one-second pause, the command itself and a 60-second wait, so this entry alone holds
			// the run for over a minute.
			String response = connection.sendReceive("$CSNRM00");
			response = connection.sendReceive("$CMOMD00");
			response = connection.sendReceive("$r02");
			Thread.sleep(1000);
			response = connection.sendReceive(cmd);
			System.out.println("Service Port Commands Macro. " + response + "\n");
			Thread.sleep(60000);
		} catch (Exception e) {
			System.out.println("Exception in macro Fh03 " + e.toString() + "\n");
		}
	}

	
	
	//statics commands for the configuration of the device
	//$NS $NM $NH $NB $YF $Fd $Ae $HA $a $As $u ..
	private void run_ReadEntireConfiguration(Connection connection) throws Exception {

		try {
			// The old file is deleted because the writer below appends; without the delete, a
			// previous backup would precede this one.
			File deviceConfiguration = new File("DeviceConfiguration.txt");
			if (deviceConfiguration.exists())
				deviceConfiguration.delete();
			
			// backUp collects ';'-terminated commands that write the values back. Each read uses a
			// lowercase command, and a reply starting with "$>" becomes the uppercase command plus
			// the text after those two characters. For example, a reply of "$>123" to "$nS" adds
			// "$NS123;". A reply without "$>" adds nothing for that value.
			String backUp = "";
			String serialNumber = connection.sendReceive("$nS");
			if(serialNumber.startsWith("$>"))
				backUp += ("$NS" + serialNumber.substring(2) + ";");
			
			String model = connection.sendReceive("$nM");
			if(model.startsWith("$>"))
				backUp += ("$NM" + model.substring(2) + ";");
			
			String h = connection.sendReceive("$nH");
			if(h.startsWith("$>"))
				backUp += ("$NH" + h.substring(2) + ";");
			
			String b = connection.sendReceive("$nB");
			if(b.startsWith("$>"))
				backUp += ("$NB" + b.substring(2) + ";");
			
			String systemConfiguration = connection.sendReceive("$yF");
			if(systemConfiguration.startsWith("$>"))
				backUp += ("$YF" + systemConfiguration.substring(2) + ";");
			
			// The value read with "$Fa" is stored under "$Fd". "$Ae;" follows without any read.
			String aimingCalibration = connection.sendReceive("$Fa");
			if(aimingCalibration.startsWith("$>"))
				backUp += ("$Fd" + aimingCalibration.substring(2) + ";");
			
			//stat parameters volatili $Ae
			backUp += ("$Ae" + ";");
			
			// These three values are read before the loop switches interface types, so they hold
			// the starting state.
			String currentIFTYPE = connection.sendReceive("$hA");
			String currentConf = connection.sendReceive("$a");
			String uleResponse = connection.sendReceive("$u");
			
			// Each listed interface type other than the current one is switched to, and its
			// configuration is read. Then "$M" plus the type is sent and the configuration is read
			// again. If compareConf returns any parameters, the backup gets "$HA" plus the type,
			// one "$C" per parameter, and "$As".
			for (int i=0; i<CustomConfigurationFile.listIfType.length; i++) {
				String ift = CustomConfigurationFile.listIfType[i];
				if (!("$>" + ift).contentEquals(currentIFTYPE)) {
					String response = connection.sendReceive("$HA"+ift);
					if (response != null && response.startsWith("$>")) {
						
						//legge configurazione interface type
						String confInterfaceType = connection.sendReceive("$a");
						
						//legge configurazione master default per confrontarla con la precedente
						connection.sendReceive("$M" + ift);
						String confMasterDefault = connection.sendReceive("$a");
						List params = CustomConfigurationFile.compareConf(confInterfaceType,confMasterDefault);
						if (params.size() > 0) {
							backUp += ("$HA"+ift+";");
							for (Iterator it = params.iterator(); it.hasNext();) {
								String parameter = (String) it.next();
								backUp += ("$C"+parameter+";");
							}
							backUp += ("$As;");
						}
					}
				}
			}
			//setta la configurazione nella configurazione iniziale
			//prima di terminare riscrive il valore iniziale di interface type
			if (currentIFTYPE.startsWith("$>")) {
				// The starting interface type goes both into the backup and back to the device,
				// and the starting parameters are then resent, undoing the loop's switches.
				backUp += ("$HA" + currentIFTYPE.substring(2) + ";");
				connection.sendReceive("$HA" + currentIFTYPE.substring(2));
			}
			//legge i parametri nella configurazione iniziale
			if (currentConf.startsWith("$>")) {
				// StringUtils.split treats adjacent commas as one separator, so empty parameters
				// are not sent.
				String[] restoreCmds = StringUtils.split(currentConf.substring(2), ",");
				for (int i=0; i < restoreCmds.length; i++) {
					backUp += ("$C" + restoreCmds[i]+ ";");
					connection.sendReceive("$C" + restoreCmds[i]);
				}
			}
			
			if (uleResponse.startsWith("$>")) {
				// The ULE reply, without "$>", is turned by UleParameter into a list of commands,
				// each added to the backup as it is.
				String uleCmd = uleResponse.substring(2);
				String ule = UleParameter.cmdToString(uleCmd);
				List cmdUleList = UleParameter.getUleCmdList(ule);
				for (Iterator it2 = cmdUleList.iterator(); it2.hasNext();) {
					String uleIteration = (String) it2.next();
					backUp += uleIteration + ";";
				}
			}

			// The backup is written as a single line, and println adds a line separator after the
			// last ';'.
			FileWriter writer = new FileWriter("DeviceConfiguration.txt",true);
			BufferedWriter bw = new BufferedWriter(writer); // spool writer
			PrintWriter log_out = new PrintWriter(bw);
			log_out.println(backUp);
			log_out.close();
			
		} catch (Exception e) {
			System.out.println("Exception in macro run_ReadEntireConfiguration " + e.toString() + "\n");
			throw e;
		}
		
	}
	
	private void run_WriteEntireConfiguration(Connection connection) {
		try {
			File deviceConfiguration = new File("DeviceConfiguration.txt");
			if (deviceConfiguration.exists()) {
				// The file is split on ';' and each piece is sent in the order it was written. A
				// reply not starting with "$>" is printed, and the restore carries on.
				String[] restoreCmds = StringUtils.split(FileUtil.readFileToString("DeviceConfiguration.txt", false), ";");
				for (int i=0; i < restoreCmds.length; i++) {
					String response = connection.sendReceive(restoreCmds[i]);
					if (!response.startsWith("$>")){
						System.out.println("Error during the restore of the entire configuration. Cmd sent = " + restoreCmds[i] + "; response = " + response + "; \n");
					}
				}
				// The file is deleted after the restore, so a later WriteEntireConfiguration
				// without a new backup sends nothing.
				deviceConfiguration.delete();
			}

		} catch (Exception e) {
			System.out.println("Exception in macro run_WriteEntireConfiguration " + e.toString() + "\n");
		}
	}

	private void showForceDeviceConnection() {

		// Uses the frame and modality saved by setParentGUI, so that call must come first. The
		// dialog receives this macro, and its reference is kept in jDialogMuseoReset.
		jDialogMuseoReset = JDialogMuseoReset.openJDialogMuseoReset(parent,
				modal, this);
	}

}
