/*
 * Swing panel for the selected device: a table of its Parameter objects and buttons to read,
 * write, upgrade the firmware, run a macro file or open the jingles. Device work runs on
 * SwingWorker threads behind a progress monitor, and after each run the event thread refreshes the
 * table from the DeviceManager's configuration. The constructor starts the first read at once, and
 * that run creates the DeviceManager, so getDeviceManager and the jingle button see null until it
 * has done so. For an offline device the read, write, upgrade and jingle buttons are disabled.
 */
package it.smart.swing.config;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.device.DeviceId;
import it.smart.hhr.device.DeviceManager;
import it.smart.macro.IMacro;
import it.smart.macro.MacroConfiguration;
import it.smart.jingleSwing.DynamicJingleDialog;
import it.smart.jingleSwing.JingleDialog;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Content 2 of the main window: the selected device and its parameters, read from the device when
 * it is connected. The user changes values in the table and writes the changed ones; the screen
 * also offers the device's firmware upgrade and the way back home. An offline device shows its
 * model's parameters and writes nothing.
 */
public class JDeviceConfiguration extends JPanel {

	private final JFrameMain jf;
	private final DeviceId deviceId;
	private DeviceManager deviceManager;
	/**
	 * The table's rows; after each run this is replaced with the configuration's list on the event
	 * thread, not edited in place.
	 */
	private List<Parameter> parameters = new ArrayList<Parameter>();

	/**
	 * The model reads the parameters field at call time, so firing a data change after the list is
	 * replaced is enough to show the new rows.
	 */
	private final ParameterTableModel model = new ParameterTableModel();
	private final JTable table = new JTable(model);
	private final JLabel jlStatus = new JLabel(" ");
	private final JButton jbRead = new JButton(LRes.getString("CONFIG_READ_LABEL"));
	private final JButton jbWrite = new JButton(LRes.getString("CONFIG_WRITE_LABEL"));
	private final JButton jbUpgrade = new JButton(LRes.getString("CONFIG_UPGRADE_FIRMWARE_LABEL"));

	/** The device's entries: later screens add their buttons (jingles, macro file) here, one each. */
	public final JPanel jpDeviceActions = new JPanel(new FlowLayout(FlowLayout.LEFT));

	public JDeviceConfiguration(JFrameMain jfParent, DeviceId _deviceId) {
		super(new BorderLayout(5, 5));
		jf = jfParent;
		deviceId = _deviceId;
		setPreferredSize(new Dimension(800, 600));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// HTML, so the name shows in bold, followed by model, release and the connection line in
		// brackets.
		JLabel jlTitle = new JLabel("<html><b>" + deviceId.getName() + "</b> &nbsp; " + deviceId.getModel() + " "
				+ deviceId.getSwRelease() + " &nbsp; [" + deviceId.getConnectionLine() + "]</html>");
		add(jlTitle, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JButton(jf.ACT_GOHOME));
		buttons.add(jbRead);
		buttons.add(jbWrite);
		buttons.add(jbUpgrade);
		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(jpDeviceActions, BorderLayout.CENTER);
		south.add(jlStatus, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);

		jbRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run(false);
			}
		});
		jbWrite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An edit still open in the table is committed first; otherwise the value being
				// typed would not be in the parameters written.
				if (table.isEditing())
					table.getCellEditor().stopCellEditing();
				run(true);
			}
		});
		jbUpgrade.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the repository firmware path when there is one; when a dialog comes back,
				// its connection field is preset to this device's line.
				JDialogUpgradeFirmware jd = JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, false, null, getFirmwareFile());
				if (jd != null)
					jd.jtfConnection.setText(deviceId.getConnectionLine());
			}
		});
		JButton jbMacro = new JButton(LRes.getString("CONFIG_MACRO_LABEL"));
		jbMacro.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final File file = JUtil.getFileOpen(new String[] { "xml" }, LRes.getString("MACRO_FILE_LABEL"), null);
				if (file != null)
					new SwingWorker() {
						public Object construct() {
							try {
								runMacroFile(jf, file);
							} catch (Exception x) {
								x.printStackTrace();
								JOptionPane.showMessageDialog(jf, x.toString(), "Error", JOptionPane.ERROR_MESSAGE);
							}
							return null;
						}
					}.start();
			}
		});
		// The macro and jingle buttons go into jpDeviceActions, the row that later screens add
		// their own buttons to.
		jpDeviceActions.add(jbMacro);
		JButton jbJingle = new JButton(LRes.getString("CONFIG_JINGLE_LABEL"));
		jbJingle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openJingle();
			}
		});
		jpDeviceActions.add(jbJingle);
		// The macro button stays enabled for offline devices; the other device buttons need a
		// connection.
		boolean online = !deviceId.isOffline();
		jbJingle.setEnabled(online);
		jbRead.setEnabled(online);
		jbWrite.setEnabled(online);
		jbUpgrade.setEnabled(online);
		// The first read starts at once and, on success, also creates the DeviceManager.
		run(false);
	}

	/**
	 * Runs a macro file (a MacroConfiguration written by XMLEncoder): one monitor counts the steps of
	 * all its macros, each macro runs modal over the frame, and a forced close ends the run.
	 */
	static void runMacroFile(Frame frame, File file) throws Exception {
		XMLDecoder in = new XMLDecoder(new FileInputStream(file));
		MacroConfiguration conf = (MacroConfiguration) in.readObject();
		in.close();
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(frame, false, false);
		for (IMacro macro : conf.getMacroList())
			monitor.TotalSteps += macro.getSteps();
		try {
			for (IMacro macro : conf.getMacroList()) {
				macro.setParentGUI(frame, true);
				macro.setMonitor(monitor);
				macro.runMacro();
				// A macro that reports forced closing ends the file; the macros after it are
				// skipped.
				if (macro.getForceClosing())
					break;
			}
		} finally {
			// In finally, so the monitor also closes when a macro throws.
			ProgressUtil.stopMonitor(monitor);
		}
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/** The device's jingles: the configurable sounds when its configuration has AJ_SOUND_SETTINGS, the fixed ones otherwise. */
	private void openJingle() {
		// Needs the deviceManager from a finished run; whether the configuration has this
		// parameter picks the dialog.
		if (deviceManager.getConf().getParameterByName("AJ_SOUND_SETTINGS") != null) {
			DynamicJingleDialog d = DynamicJingleDialog.get(true);
			d.setDeviceManager(deviceManager);
			d.setVisible(true);
		} else {
			JingleDialog d = JingleDialog.get(true);
			d.setDeviceManager(deviceManager);
			d.setVisible(true);
		}
	}

	/** The newest firmware of the device's model in the repository, or null to let the dialog ask. */
	private String getFirmwareFile() {
		String entry = ConfigRepository.get().getEntry(deviceId);
		if (entry == null)
			return null;
		// Entry "M_3" gives the file 3.DFW in folder M_3 of the repository folder: the text after
		// the last '_' names the file.
		File f = new File(new File(ConfigRepository.getFolder(), entry), entry.substring(entry.lastIndexOf('_') + 1) + ".DFW");
		return f.exists() ? f.getPath() : null;
	}

	/**
	 * On a worker thread: connects the first time, then writes the changed parameters (write) or reads
	 * them all; the table and the status line show the result.
	 */
	private void run(final boolean write) {
		// Both buttons stay disabled until the run's result has been applied, so a second read or
		// write cannot start on top of this one.
		jbRead.setEnabled(false);
		jbWrite.setEnabled(false);
		new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(jf, false, false);
				monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
				String status;
				try {
					// Created on the first run only; if the constructor throws, the field stays
					// null and the next run tries again.
					if (deviceManager == null)
						deviceManager = new DeviceManager(deviceId);
					if (write)
						deviceManager.writeAllParam();
					else
						deviceManager.readAllParam();
					// The count is of all the parameters in the configuration, for a write as well
					// as a read.
					status = MessageFormat.format(LRes.getString(write ? "CONFIG_WRITTEN_LABEL" : "CONFIG_READ_DONE_LABEL"),
							deviceManager.getConf().getParameters().size());
				} catch (Exception x) {
					x.printStackTrace();
					status = x.getMessage();
					// Closed before the error dialog so the monitor does not stay open over it;
					// stopMonitor accepts the repeated call in finally.
					ProgressUtil.stopMonitor(monitor);
					JOptionPane.showMessageDialog(jf, x.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				final String text = status;
				// The table and the buttons change only on the event thread; when the first
				// connection failed, deviceManager is still null and the table keeps its rows.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (deviceManager != null)
							parameters = deviceManager.getConf().getParameters();
						model.fireTableDataChanged();
						jlStatus.setText(text);
						// Read and write are enabled again only for an online device.
						jbRead.setEnabled(!deviceId.isOffline());
						jbWrite.setEnabled(!deviceId.isOffline());
					}
				});
				return null;
			}
		}.start();
	}

	/** Label, code and value (editable) of each parameter. */
	private class ParameterTableModel extends AbstractTableModel {
		private final String[] columns = { LRes.getString("CONFIG_COLUMN_LABEL"), LRes.getString("CONFIG_COLUMN_CODE"),
				LRes.getString("CONFIG_COLUMN_VALUE") };

		public int getRowCount() {
			return parameters.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column];
		}

		public Object getValueAt(int row, int column) {
			Parameter p = parameters.get(row);
			// Column 0 shows the context, 1 the code, 2 the actual value.
			return column == 0 ? p.getContext() : column == 1 ? p.getCode() : p.getActualValue();
		}

		public boolean isCellEditable(int row, int column) {
			// Only the value column can be edited.
			return column == 2;
		}

		public void setValueAt(Object value, int row, int column) {
			// The edited text is stored trimmed on the Parameter in the configuration's list, e.g.
			// " 12 " becomes "12".
			parameters.get(row).setActualValue(((String) value).trim());
		}
	}
}
