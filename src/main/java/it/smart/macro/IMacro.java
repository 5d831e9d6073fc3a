package it.smart.macro;

import it.smart.swing.component.monitor.JmProgressMonitor;

import java.awt.Frame;

/**
 * A macro is given the parent frame and a progress monitor, opens its dialog and reports how many
 * monitor steps it takes.
 */
public interface IMacro {

	/*
	 * save parent GUI
	 */
	 public void setParentGUI(Frame parent, boolean modal);
	 
	 
	 /*
	  * save the monitor
	  */
	 public void setMonitor(JmProgressMonitor monitor);
	 public JmProgressMonitor getMonitor();
	 
	 /*
	  * open the dialog
	  */
	 
	 public void runMacro();

	 
	 /*
	  * total number of step for the monitor
	  */
	 public int getSteps();
	 
	
	 /**
	  * Reports whether the run was closed by force; both implementations reset it at the start of
	  * runMacro.
	  */
	 public boolean getForceClosing();

}
