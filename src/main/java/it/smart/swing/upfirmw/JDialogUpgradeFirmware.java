/*
 * Builds the form in the constructor, creating and showing it on the event thread through
 * openJDialogUpgradeFirmware. Start checks the fields, reads the choices on the event thread and
 * runs either Upgrade.upgradeFirmware or runMacro on a worker thread. The result comes back
 * through invokeLater, which sets done, enables Start again and shows the message. close reads
 * done to decide whether the macro is marked ForceClosing, so done must be written before a close
 * can see the run as finished.
 */
package it.smart.swing.upfirmw;

import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.upfirmware.FirmwareData;
import it.smart.hhr.upfirmware.Upgrade;
import it.smart.hhr.upfirmware.linear.UpgradeLinearCommand;
import it.smart.macro.FwUpgradeMultisteps;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.swing.welcome.JSelectConnectionDialog;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Category;

/**
 * Firmware upgrade dialog: the user picks the .dfw file, the connection, the parts to send and the
 * PID check; Start runs the upgrade behind a progress monitor and shows the result. With a
 * FwUpgradeMultisteps it runs the macro's steps (boot, then application). Closing fires
 * "UPGRADE_FIRMWARE_CLOSED".
 */
public class JDialogUpgradeFirmware extends JDialog {

	static Category log = Category.getInstance(JDialogUpgradeFirmware.class.getName());

	/**
	 * Null means a plain upgrade built from the check boxes; otherwise the macro decides the parts
	 * and start goes through runMacro.
	 */
	private final FwUpgradeMultisteps macro;
	/**
	 * Written only on the event thread with the last run's result, so a failed run after a good
	 * one sets it back to false.
	 */
	private boolean done;
	final JTextField jtfFile = new JTextField(30);
	public final JTextField jtfConnection = new JTextField(30);
	final JCheckBox jcbApplication = new JCheckBox(LRes.getString("UPGRADE_APPLICATION"), true);
	final JCheckBox jcbBoot = new JCheckBox(LRes.getString("UPGRADE_BOOT"));
	final JCheckBox jcbEthImage = new JCheckBox(LRes.getString("UPGRADE_ETH_IMAGE"));
	final JCheckBox jcbEthBackup = new JCheckBox(LRes.getString("UPGRADE_ETH_BACKUP"));
	final JCheckBox jcbCheckPid = new JCheckBox(LRes.getString("UPGRADE_CHECK_PID"), true);
	final JButton jbStart = new JButton(LRes.getString("UPGRADE_START"));

	public JDialogUpgradeFirmware(Frame parent, boolean modal, FwUpgradeMultisteps macro, String dfwFile) {
		super(parent, modal);
		this.macro = macro;
		setTitle(LRes.getString("UPGRADE_FIRMWARE_TITLE"));
		// The window close button is routed to close() by the listener below, so it disposes and
		// fires the event in the same way as the Close button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jtfFile.setText(dfwFile);
		JButton jbFile = new JButton("...");
		jbFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = JUtil.getFileOpen(new String[] { "dfw" }, LRes.getString("UPGRADE_FIRMWARE_FILE"), jtfFile.getText());
				if (f != null)
					jtfFile.setText(f.getPath());
			}
		});
		JButton jbConnection = new JButton("...");
		jbConnection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JSelectConnectionDialog cd = new JSelectConnectionDialog(JDialogUpgradeFirmware.this, true);
				// The chooser opens on the line already typed, if any.
				if (jtfConnection.getText().length() > 0)
					cd.setConnectionLine(jtfConnection.getText());
				cd.setVisible(true);
				if (cd.getReturnStatus() == JSelectConnectionDialog.RET_OK)
					jtfConnection.setText(cd.getConnectionLine());
			}
		});
		// In macro mode the boxes only mirror the macro's boot and application flags; all five are
		// locked because runMacro takes every choice from the macro.
		if (macro != null) {
			jcbBoot.setSelected(macro.getBoot());
			jcbApplication.setSelected(macro.getApplication());
			jcbBoot.setEnabled(false);
			jcbApplication.setEnabled(false);
			jcbEthImage.setEnabled(false);
			jcbEthBackup.setEnabled(false);
			jcbCheckPid.setEnabled(false);
		}
		jbStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		JButton jbClose = new JButton(LRes.getString("CLOSE_LABEL"));
		jbClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		// Zero rows with three columns makes as many rows as needed: each row here is label,
		// field, "..." button, and the five check boxes below fill one row of three and one of
		// two.
		JPanel fields = new JPanel(new GridLayout(0, 3, 6, 6));
		fields.add(new JLabel(LRes.getString("UPGRADE_FIRMWARE_FILE")));
		fields.add(jtfFile);
		fields.add(jbFile);
		fields.add(new JLabel(LRes.getString("CONNECTION_LABEL")));
		fields.add(jtfConnection);
		fields.add(jbConnection);
		JPanel parts = new JPanel(new GridLayout(0, 3, 6, 6));
		parts.add(jcbApplication);
		parts.add(jcbBoot);
		parts.add(jcbCheckPid);
		parts.add(jcbEthImage);
		parts.add(jcbEthBackup);
		JPanel buttons = new JPanel();
		buttons.add(jbStart);
		buttons.add(jbClose);
		JPanel p = new JPanel(new BorderLayout(6, 6));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.add(fields, BorderLayout.NORTH);
		p.add(parts, BorderLayout.CENTER);
		p.add(buttons, BorderLayout.SOUTH);
		setContentPane(p);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Opens the dialog for the firmware file dfwFile; returns at once when not modal. */
	public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(final Frame parent, final boolean modal,
			final FwUpgradeMultisteps macro, final String dfwFile) {
		// A one-element array lets the Runnable, which may run on the event thread, hand the new
		// dialog back to this method.
		final JDialogUpgradeFirmware[] jd = new JDialogUpgradeFirmware[1];
		Runnable open = new Runnable() {
			public void run() {
				jd[0] = new JDialogUpgradeFirmware(parent, modal, macro, dfwFile);
			}
		};
		try {
			// invokeAndWait may not be called on the event thread itself, so the dialog is then
			// built directly.
			if (SwingUtilities.isEventDispatchThread())
				open.run();
			else
				SwingUtilities.invokeAndWait(open);
		} catch (Exception ex) {
			log.error("upgrade dialog not opened", ex);
			return null;
		}
		// Shown after the return when not modal, so the caller's listener is in place first; a modal
		// one opened off the event thread returns when it is closed.
		Runnable show = new Runnable() {
			public void run() {
				jd[0].setVisible(true);
			}
		};
		try {
			// A modal dialog opened on the event thread is also shown through invokeLater, so that
			// call returns before the dialog is closed.
			if (modal && !SwingUtilities.isEventDispatchThread())
				SwingUtilities.invokeAndWait(show);
			else
				SwingUtilities.invokeLater(show);
		} catch (Exception ex) {
			log.error("upgrade dialog not shown", ex);
		}
		return jd[0];
	}

	/**
	 * Opens with an empty file field, so the user must pick the .dfw file.
	 */
	public static JDialogUpgradeFirmware openJDialogUpgradeFirmware(Frame parent, boolean modal,
			FwUpgradeMultisteps macro) {
		return openJDialogUpgradeFirmware(parent, modal, macro, "");
	}

	private void start() {
		final String file = jtfFile.getText().trim();
		String line = jtfConnection.getText().trim();
		// Both fields are trimmed and required; a blank one only shows the hint and starts
		// nothing.
		if (file.length() == 0 || line.length() == 0) {
			JOptionPane.showMessageDialog(this, LRes.getString("UPGRADE_FIRMWARE_CHOOSE_LABEL"));
			return;
		}
		// "COMx" for a serial line: the file gives the line settings (FirmwareData.getDefaultConnectionLine).
		final String port = line.startsWith("RS232") ? ConnectionLine.getPortName(line) : line;
		// The check boxes are read here on the event thread and captured as finals, so the worker
		// thread never touches Swing components.
		final boolean application = jcbApplication.isSelected(), boot = jcbBoot.isSelected();
		final boolean ethImage = jcbEthImage.isSelected(), ethBackup = jcbEthBackup.isSelected();
		final boolean checkPid = jcbCheckPid.isSelected();
		// Start stays disabled until the result is posted, so this button cannot launch a second
		// upgrade while one is running.
		jbStart.setEnabled(false);
		final JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(this, true, false);
		new SwingWorker() {
			public Object construct() {
				boolean ok;
				try {
					// A plain upgrade counts as done only when Upgrade.upgradeFirmware returns 0;
					// any exception from either path is logged and counts as a failure.
					ok = macro == null ? Upgrade.upgradeFirmware(port, file, application, boot, ethImage, ethBackup,
							checkPid, monitor) == 0 : runMacro(port, file, monitor);
				} catch (Exception ex) {
					log.error("upgrade failed", ex);
					ok = false;
				}
				// The monitor is stopped on success and failure alike, before the message is
				// queued.
				ProgressUtil.stopMonitor(monitor);
				final boolean result = ok;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						done = result;
						jbStart.setEnabled(true);
						JOptionPane.showMessageDialog(JDialogUpgradeFirmware.this, LRes.getString(result
								? "UPGRADE_FIRMWARE_OK_LABEL" : "UPGRADE_ERROR_FIRMWARE_LABEL"));
					}
				});
				return null;
			}
		}.start();
	}

	/** The macro's steps: Step1 sends the boot, Step2 the application, each with its PID check. */
	private boolean runMacro(String port, String file, JmProgressMonitor monitor) throws Exception {
		FirmwareData fwData = new FirmwareData(new File(file));
		// Only a macro without a monitor adopts this one, with TotalSteps set to the macro's step
		// count; a macro that already has one keeps it.
		if (macro.getMonitor() == null) {
			monitor.TotalSteps = macro.getSteps();
			macro.setMonitor(monitor);
		}
		boolean ok = true;
		// fwData is reused, so its send flags are set before each step so that each upgradeCom
		// call sends one part only; when the boot step fails, the application step is skipped and
		// FwUpgradeStep stays Step1.
		if (macro.getBoot()) {
			macro.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.Step1;
			fwData.sendBoot = true;
			fwData.sendApplication = false;
			fwData.checkPid = macro.getCheckPidBoot();
			ok = UpgradeLinearCommand.upgradeCom(monitor, port, fwData, macro);
			if (ok) // the second step of each part: its flash write is done
				macro.updateMonitor();
		}
		if (ok && macro.getApplication()) {
			macro.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.Step2;
			fwData.sendBoot = false;
			fwData.sendApplication = true;
			fwData.checkPid = macro.getCheckPidApplication();
			ok = UpgradeLinearCommand.upgradeCom(monitor, port, fwData, macro);
			if (ok)
				macro.updateMonitor();
		}
		// End is set only when every chosen step succeeded; with neither boot nor application
		// chosen, ok stays true and End is set at once.
		if (ok)
			macro.FwUpgradeStep = FwUpgradeMultisteps.FwUpgradeSteps.End;
		return ok;
	}

	/** Closing before the macro's end marks it ForceClosing. */
	private void close() {
		// A plain upgrade has no macro to flag, and a run that ended well leaves ForceClosing
		// untouched.
		if (macro != null && !done)
			macro.ForceClosing = true;
		dispose();
		// Fired after dispose with false to true, values that always differ, so each call notifies
		// the listeners.
		firePropertyChange("UPGRADE_FIRMWARE_CLOSED", false, true);
	}
}
