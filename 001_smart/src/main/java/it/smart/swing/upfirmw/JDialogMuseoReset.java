package it.smart.swing.upfirmw;

import it.smart.macro.ServicePortCommands;
import java.awt.Frame;
import javax.swing.JDialog;

/** Dialog that has the user put the device into service (museo) mode, then runs the service port macro. Skeleton. */
public class JDialogMuseoReset extends JDialog {

	public JDialogMuseoReset(Frame parent, boolean modal) {
		super(parent, modal);
	}

	public static JDialogMuseoReset openJDialogMuseoReset(Frame parent, boolean modal, ServicePortCommands macro) {
		throw new UnsupportedOperationException("TODO");
	}
}
