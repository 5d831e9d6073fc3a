/*
 * Implements the macro contract for a firmware upgrade that covers a boot part, an application
 * part or both. Callers set the flags through the setters and pass a parent frame with
 * setParentGUI before calling runMacro. runMacro picks the starting step from those flags and
 * opens the upgrade dialog, passing this object. The progress monitor comes from outside: getSteps
 * reports two steps for each selected part so the monitor's total can be sized in advance, and
 * updateMonitor advances it one step at a time.
 */
package it.smart.macro;

import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.util.LRes;

import java.awt.Frame;

import org.apache.commons.lang.StringUtils;

public class FwUpgradeMultisteps implements IMacro{

	// save startup parameters
	private Frame parent;
	private boolean modal;
	
	public enum FwUpgradeSteps
	{Step1, Step2,	End}

	public enum InterfaceActions
	{waitUsb,starRs232, starUSBCom, starNoRs232, startETH, startETHRemote, }

	private JmProgressMonitor monitor = null;

	// parameters for the macro
	private boolean Boot = false;
	private boolean Application = false;
	private boolean CheckPidBoot = false;
	private boolean CheckPidApplication = true;
	/**
	 * Public, and reset to false by every runMacro call; getForceClosing reads it.
	 */
	public boolean ForceClosing = false;

	// upgrade steps and procedure trigger
	public FwUpgradeSteps FwUpgradeStep = FwUpgradeSteps.Step1;
	public InterfaceActions InterfaceAction = InterfaceActions.waitUsb;

	public boolean getBoot() {
		return this.Boot;
	}
	public void setBoot(boolean boot) {
		this.Boot = boot;
	}
	public boolean getApplication() {
		return this.Application;
	}
	public void setApplication(boolean application) {
		this.Application = application;
	}
	public boolean getCheckPidApplication() {
		return this.CheckPidApplication;
	}
	public void setCheckPidApplication(boolean CheckPidApplication) {
		this.CheckPidApplication = CheckPidApplication;
	}
	public boolean getCheckPidBoot() {
		return this.CheckPidBoot;
	}
	public void setCheckPidBoot(boolean CheckPidBoot) {
		this.CheckPidBoot = CheckPidBoot;
	}

	/*
	 * Open the dialog for firmware upgrade
	 * (non-Javadoc)
	 * @see it.smart.macro.IMacro#runMacro()
	 */
	public void runMacro()
	{
		ForceClosing = false;

		// With neither flag set, nothing opens. Boot wins when both are set, so the run starts at
		// Step1; only Application alone starts at Step2.
		if (Boot || Application) {
			if (Boot)
				FwUpgradeStep = FwUpgradeSteps.Step1;
			else if (Application)
				FwUpgradeStep = FwUpgradeSteps.Step2;
			
			JDialogUpgradeFirmware.openJDialogUpgradeFirmware(parent, modal, this);
		}

	}

	/* (non-Javadoc)
	 * @see it.smart.macro.IMacro#setParentGUI(java.awt.Frame, boolean)
	 */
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
		// Requires a monitor from setMonitor. Example with TotalSteps 4: CurrentStep 2 becomes 3,
		// which fills ${0}=3, ${1}=4 and ${2}=2. A call that reaches 4 or more clamps CurrentStep
		// to 4 and fills ${2} with 4 as well.
		monitor.CurrentStep++;
		String macroText = LRes.getString("MACRO_EXECUTION");
		if(monitor.CurrentStep >= monitor.TotalSteps) {
			monitor.CurrentStep = monitor.TotalSteps;
			macroText = StringUtils.replace(macroText, "${0}", ""+ monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", ""+ monitor.TotalSteps);
			macroText = StringUtils.replace(macroText, "${2}", ""+ monitor.CurrentStep);

		} else
		{
			macroText = StringUtils.replace(macroText, "${0}", ""+ monitor.CurrentStep);
			macroText = StringUtils.replace(macroText, "${1}", ""+ monitor.TotalSteps);
			int step_1 = monitor.CurrentStep-1; 
			macroText = StringUtils.replace(macroText, "${2}", "" + step_1);
		}

		monitor.setCurrent(macroText);

	}

	/*
	 * return the number of steps depending on the parameters configuration
	 * (non-Javadoc)
	 * @see it.smart.macro.IMacro#getSteps()
	 */

	public int getSteps() {


		// Both flags set gives 4; neither gives 0.
		int guiSteps = 0;

		if (Boot)
			guiSteps +=2;
		if (Application)
			guiSteps +=2;
		return guiSteps;
	}

	public boolean getForceClosing()
	{
		return ForceClosing;
	}

}
