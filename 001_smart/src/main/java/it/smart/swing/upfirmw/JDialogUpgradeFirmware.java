package it.smart.swing.upfirmw;

import it.smart.macro.FwUpgradeMultisteps;
import java.awt.Frame;
import javax.swing.JDialog;

/** Firmware upgrade dialog (also driven by a FwUpgradeMultisteps macro); fires "UPGRADE_FIRMWARE_CLOSED". Skeleton. */
public class JDialogUpgradeFirmware extends JDialog {

	public JDialogUpgradeFirmware(Frame parent, boolean modal) {
		super(parent, modal);
	}

	/** Opens the dialog for the firmware file dfwFile; returns at once when not modal. */
	public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal,
			FwUpgradeMultisteps macro, String dfwFile) {
		throw new UnsupportedOperationException("TODO");
	}

	public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal,
			FwUpgradeMultisteps macro) {
		throw new UnsupportedOperationException("TODO");
	}
}
