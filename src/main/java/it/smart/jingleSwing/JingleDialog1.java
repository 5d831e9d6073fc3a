/*
 * Swing dialog for the audio clips stored on a device reached through a Connection. It lists the
 * stored files by index and size, shows free space, assigns a stored clip to each of six event
 * slots, and plays, deletes, formats and downloads WAV or DFX files. A caller creates it through
 * get or a constructor and must then call setDeviceManager or setConnection; until then connection
 * and jp are null and no device call can succeed. Actions that change the device run on a
 * SwingWorker under a modal progress monitor and end with refreshPanel, which re-reads the file
 * list, free space and every slot. The shared AudioFileStore.get() instance is read after the
 * protocol replies are parsed, to turn slot and row indexes into file names. When a DeviceManager
 * is present, each slot value is also mirrored into its configuration Parameter.
 */
package it.smart.jingleSwing;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.ShowMessage;
import it.smart.hhr.configuration.Parameter;
import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceManager;
import it.smart.hhr.upfirmware.DFXReader;
import it.smart.hhr.upfirmware.JingleDFX;
import it.smart.jingle.AudioFileStore;
import it.smart.jingle.DownloadAudio;
import it.smart.jingle.JingleProtocol;
import it.smart.jingle.JpUtil;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JException;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.FileUtil;
import it.smart.util.LRes;
import it.smart.util.MTime;
import it.smart.util.SmartException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;

/**
 * Modal or modeless dialog whose result, one of the two RET_ constants, is read through
 * getReturnStatus after it closes.
 */
public class JingleDialog1 extends javax.swing.JDialog {

	/**
	 * Status set by Escape, by the window close box and by the field's initial value; only the OK
	 * button sets RET_OK.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * Optional. It stays null when the dialog is started through setConnection, and then no
	 * configuration Parameter is updated or written anywhere in the class.
	 */
	private DeviceManager deviceManager;

	/**
	 * The one link used by every device call, from the event thread and from worker threads alike.
	 * It is null until setDeviceManager or setConnection runs.
	 */
	private Connection connection;
	/**
	 * Created in start(). downloadDFX builds and uses its own local instance instead.
	 */
	private JingleProtocol jp;

	/**
	 * The table's model, taken in init. Column 0 holds the device index as an Integer, and every
	 * selection lookup reads that value back from it.
	 */
	private DefaultTableModel tableModel;

	/**
	 * Static, so it is shared by every instance in the JVM. Only main sets it, which makes doClose
	 * end the process.
	 */
	private static boolean exit = false;
	/**
	 * Last file chosen with Browse. isFileDFX and both download paths read it, so it must be
	 * non-null before either download button can be used; Browse enables them only after setting
	 * it.
	 */
	private File fileWav;

	/**
	 * Owner used for the confirmation prompts and the progress monitors of set, clear, delete and
	 * format. downloadFile passes getParent() instead.
	 */
	private Component parent;

	/**
	 * Maps each slot label to its Play button, because refreshSelectedSound receives only the
	 * label. A label missing here would make get return null in that method's event-thread
	 * runnable.
	 */
	private Map<JLabel, JButton> playsButton = new LinkedHashMap<JLabel, JButton>();
	/**
	 * Same keys as playsButton, mapped to each slot's Clear button.
	 */
	private Map<JLabel, JButton> clearsButton = new LinkedHashMap<JLabel, JButton>();

	/**
	 * Name of the WAV file just downloaded, set only by downloadWav. refreshPanel selects the row
	 * whose file name matches it, ignoring case, and then resets it to null.
	 */
	private String fileDownloaded;
	private javax.swing.JButton jButtonClearEnterStandMode;
	private javax.swing.JButton jButtonClearExitStandMode;
	private javax.swing.JButton jButtonClearGoodRead;
	private javax.swing.JButton jButtonClearPowerUp;
	private javax.swing.JButton jButtonClearTransimtError;
	private javax.swing.JButton jButtonClearULE;
	private javax.swing.JButton jButtonDelete;
	private javax.swing.JButton jButtonDownload;
	private javax.swing.JButton jButtonEnterStandMode;
	private javax.swing.JButton jButtonExitStandMode;
	private javax.swing.JButton jButtonFormat;
	private javax.swing.JButton jButtonGoodRead;
	private javax.swing.JButton jButtonPlay;
	private javax.swing.JButton jButtonPlayEnter;
	private javax.swing.JButton jButtonPlayExit;
	private javax.swing.JButton jButtonPlayGood;
	private javax.swing.JButton jButtonPlayPowerUp;
	private javax.swing.JButton jButtonPlayTransmit;
	private javax.swing.JButton jButtonPlayULE;
	private javax.swing.JButton jButtonPowerUp;
	private javax.swing.JButton jButtonPreHear;
	private javax.swing.JButton jButtonRefresh;
	private javax.swing.JButton jButtonTrasmitErro;
	private javax.swing.JButton jButtonULE;
	private javax.swing.JButton jButtonWavFile;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabelEnterStandMode;
	private javax.swing.JLabel jLabelExitStandMode;
	private javax.swing.JLabel jLabelFreeSpace;
	private javax.swing.JLabel jLabelGoodRead;
	private javax.swing.JLabel jLabelPowerUp;
	private javax.swing.JLabel jLabelSoundSelected;
	private javax.swing.JLabel jLabelTrasmitError;
	private javax.swing.JLabel jLabelULE;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTableWavFiles;
	private javax.swing.JButton okButton;
	private javax.swing.JTextField wavFileName;

	/**
	 * Picks the owner from the currently active window. Anything that is not a Frame takes the
	 * Dialog cast, so a null active window gives an ownerless dialog, while a window of any other
	 * type makes the cast throw ClassCastException.
	 */
	public static JingleDialog1 get(boolean modal) {
		JingleDialog1 ret = null;
		Component activeWindow = ActiveWindowTracker.findActiveWindow();
		if (activeWindow instanceof Frame)
			ret = new JingleDialog1((Frame) activeWindow, modal);
		else
			ret = new JingleDialog1((Dialog) activeWindow, modal);
		return ret;
	}

	/**
	 * Stores the owner for later prompts and builds the widgets. No device traffic happens until a
	 * connection is supplied.
	 */
	public JingleDialog1(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		this.parent = parent;
		init();
	}

	/**
	 * Same as the Frame constructor, for a Dialog owner.
	 */
	public JingleDialog1(java.awt.Dialog parent, boolean modal) {
		super(parent, modal);
		this.parent = parent;
		init();
	}

	/**
	 * Must run after initComponents, because every step below reconfigures components created
	 * there.
	 */
	private void init() {
		this.setTitle("Jingle");
		initComponents();

		String cancelName = "cancel";
		// Binding on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape close the
		// dialog whichever child has focus, including the table.
		InputMap inputMap = getRootPane().getInputMap(
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put(cancelName, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doClose(RET_CANCEL);
			}
		});

		// The index column is capped at 30 px and the size column at 150 px, so the file name
		// column takes the remaining width of the 596 px scroll pane.
		jTableWavFiles.getColumnModel().getColumn(0).setMaxWidth(30);
		jTableWavFiles.getColumnModel().getColumn(2).setMaxWidth(150);

		// Both download actions stay disabled until Browse picks a file, so fileWav is never read
		// while null through these buttons.
		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);

		// The cast holds because initComponents installs an anonymous DefaultTableModel subclass.
		tableModel = (DefaultTableModel) jTableWavFiles.getModel();
		jTableWavFiles.setRowHeight(25);

		// Every selection change, including the ones caused by refreshPanel clearing and
		// reselecting rows, refreshes the Sound Selected label and the six Set buttons.
		jTableWavFiles.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent event) {
						refreshSoundSelect();
					}
				});

		// The Refresh button and its handler remain wired but are never shown.
		jButtonRefresh.setVisible(false);
		jTableWavFiles.getTableHeader().setReorderingAllowed(false);
		// The second press of a double click sees getClickCount() == 2 and plays the row under the
		// selection, on the event thread.
		jTableWavFiles.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (me.getClickCount() == 2)
					playSound();
			}
		});

		// Replaces the "OK" text set in initComponents with the localized close label.
		okButton.setText(LRes.getString("CLOSE_LABEL"));

		// The same six labels are later passed to refreshSelectedSound, which looks up both maps
		// by label.
		playsButton.put(jLabelGoodRead, jButtonPlayGood);
		playsButton.put(jLabelPowerUp, jButtonPlayPowerUp);
		playsButton.put(jLabelEnterStandMode, jButtonPlayEnter);
		playsButton.put(jLabelExitStandMode, jButtonPlayExit);
		playsButton.put(jLabelTrasmitError, jButtonPlayTransmit);
		playsButton.put(jLabelULE, jButtonPlayULE);

		clearsButton.put(jLabelGoodRead, jButtonClearGoodRead);
		clearsButton.put(jLabelPowerUp, jButtonClearPowerUp);
		clearsButton.put(jLabelEnterStandMode, jButtonClearEnterStandMode);
		clearsButton.put(jLabelExitStandMode, jButtonClearExitStandMode);
		clearsButton.put(jLabelTrasmitError, jButtonClearTransimtError);
		clearsButton.put(jLabelULE, jButtonClearULE);

		// Delete key removes every selected row from the device after the same confirmation the
		// Delete button asks for.
		jTableWavFiles.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				int code = ke.getKeyCode();
				if (code == KeyEvent.VK_DELETE)
					deleteSelectd();
			}
		});

	}

	/**
	 * The manager must be non-null; its connection becomes the dialog's link, and its presence
	 * turns on Parameter mirroring in refreshPanel, refreshSelectedSound and writeSound.
	 */
	public void setDeviceManager(DeviceManager _deviceManager) {
		this.deviceManager = _deviceManager;
		connection = deviceManager.getConnection();
		start();
	}

	/**
	 * Path used by main: with no manager, slot values are shown but never written to a
	 * configuration.
	 */
	public void setConnection(Connection _connection) {
		this.connection = _connection;
		start();
	}

	/**
	 * Runs on the caller's thread, so refreshPanel's blocking device calls and 500 ms pause happen
	 * there too. Each call creates a fresh protocol object and re-reads everything.
	 */
	private void start() {
		jp = new JingleProtocol();
		refreshPanel();
	}

	/**
	 * Rebuilds the whole panel from the device with blocking calls and a 500 ms pause. It reads the
	 * device on whichever thread calls it: the event thread from start() and Refresh, worker
	 * threads elsewhere; the table and widgets are changed on the event thread. Any exception is
	 * printed and shown, and the panel may be left partly updated.
	 */
	private void refreshPanel() {
		try {

			// When set, each slot that reads back as 0 is given its default index from
			// getDefaultIndex and that value is written back.
			boolean force = false;

			// Only the exact reply "$>01" counts as enabled; any other reply, including an error
			// reply, sets force.
			boolean enabled = "$>01".equals(connection.sendReceive("$cAUEN"));

			if (!enabled) {
				force = true;
				// With a manager, the enable parameter is set to "01" and written. With only a
				// connection nothing is written here, but force still applies to the slot queries
				// below.
				if (deviceManager != null) {
					Parameter p = deviceManager.getConf().getParameterByCode(
							"AUEN");
					p.setActualValue("01");
					deviceManager.writeParameterList(Arrays.asList(p));
				}
			}

			// The file list comes back as raw bytes from receiveJ and is decoded by jp; a null
			// result leaves the table empty.
			connection.send("$JR");
			byte[] bb = connection.receiveJ();
			final AudioFileStore afs = jp.parseFileStore(bb);
			// The table is rebuilt on the event thread, using the final afs captured from this
			// worker or caller thread.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					// The previous selection is kept as a row number, not a device index, so if
					// rows shift it lands on whatever file now sits at that row.
					int oldIndex = jTableWavFiles.getSelectedRow();
					// Clearing the rows also removes the four blank placeholder rows that
					// initComponents puts in the model.
					tableModel.setNumRows(0);

					if (afs != null) {
						for (Integer index : afs.getIndexList()) {
							AudioFileStore entry = afs.get(index);
							// Array sized from the model, which has three columns: index, name and
							// formatted size.
							Object[] rowData = new Object[tableModel.getColumnCount()];
							rowData[0] = index;
							rowData[1] = entry.fileName;
							rowData[2] = JpUtil.formatN(entry.fileSize);
							tableModel.addRow(rowData);

							// The just-downloaded file's row is the row just added, whatever gaps
							// the device indexes have.
							if (entry.fileName.equalsIgnoreCase(fileDownloaded))
								oldIndex = tableModel.getRowCount() - 1;
						}
					}
					// Cleared so that a later refresh does not jump back to the same file.
					fileDownloaded = null;
					// setRowSelectionInterval throws IllegalArgumentException when the saved row
					// is past the new row count, for example after deleting the last row; that is
					// swallowed and no row stays selected.
					if (oldIndex >= 0)
						try {
							jTableWavFiles.setRowSelectionInterval(oldIndex, oldIndex);
						} catch (Exception e) {
						}
				}
			});

			// Free space is requested only after the list reply has been read, so the two replies
			// are not interleaved on the link. The label reads it from
			// AudioFileStore.get().freeSpace rather than from the parse result.
			connection.send("$JF");
			bb = connection.receiveJ();

			jp.parseFreeSpace(bb);
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabelFreeSpace
							.setText(JpUtil.formatN(AudioFileStore.get().freeSpace)
									+ " bytes");
				}
			});

			// Blocks the calling thread for 500 ms before the six slot queries; when the caller is
			// the event thread, the dialog does not repaint during that time.
			Thread.sleep(500);

			// One query per slot in a fixed order, each pairing a command code with the label that
			// shows it. A failure in one slot is only printed and does not stop the rest.
			refreshSelectedSound("AUGR", jLabelGoodRead, force);
			refreshSelectedSound("AUPW", jLabelPowerUp, force);
			refreshSelectedSound("AUEM", jLabelEnterStandMode, force);
			refreshSelectedSound("AUXM", jLabelExitStandMode, force);
			refreshSelectedSound("AUAL", jLabelTrasmitError, force);
			refreshSelectedSound("AUUL", jLabelULE, force);

			// Runs again after the slot refresh so the Sound Selected label and Set buttons
			// reflect the new file store.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					refreshSoundSelect();
				}
			});

		} catch (Exception x) {
			// Any failure skips the remaining steps, so the table may be new while the slot labels
			// are old.
			x.printStackTrace();
			JException.showException(x);
		}
	}

	/**
	 * Fallback index for each slot code: AUGR gives 1, AUPW 2, AUEM 3, AUXM 4, AUAL 5, AUUL 6, and
	 * any other code 0. For example, "AUEM" returns 3.
	 */
	private int getDefaultIndex(String cmd) {
		if ("AUGR".equals(cmd))
			return 1;
		if ("AUPW".equals(cmd))
			return 2;
		if ("AUEM".equals(cmd))
			return 3;
		if ("AUXM".equals(cmd))
			return 4;
		if ("AUAL".equals(cmd))
			return 5;
		if ("AUUL".equals(cmd))
			return 6;
		return 0;
	}

	/**
	 * Queries one slot with "$c" plus its code and resolves the index to a file name. Example:
	 * with force set, a reply parsed as 0 for "AUPW" becomes 2 and is marked for writing; if the
	 * store has no file 2, the index falls back to 0, the label shows "-", and 0 is written
	 * instead.
	 */
	private void refreshSelectedSound(String cmd, JLabel jLabel, boolean force) {
		try {

			connection.send("$c" + cmd);
			byte[] bb = connection.receiveJ();

			int index = jp.parseIndexSound(bb);

			boolean setIndex = false;

			// Defaults are applied only when forced; otherwise an empty slot stays 0 and simply
			// shows "-".
			if (index == 0 && force) {
				index = getDefaultIndex(cmd);
				setIndex = true;
			}

			// A null lookup is treated as "no such file", whether the index was 0, a default or a
			// value read from the device.
			final AudioFileStore afs = AudioFileStore.get().get(index);
			final String text;
			if (afs != null) {
				text = " " + index + " - " + afs.fileName;
			} else {
				// An index that names no stored file is reset to 0 and marked for writing, so the
				// configuration never keeps a dangling index.
				index = 0;
				setIndex = true;
				text = "-";
			}

			// Play and Clear are enabled only when the slot points at an existing file. The jLabel
			// parameter is effectively final, so the runnable can use it.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabel.setText(text);
					playsButton.get(jLabel).setEnabled(afs != null);
					clearsButton.get(jLabel).setEnabled(afs != null);
				}
			});

			if (deviceManager != null) {

				Parameter p = deviceManager.getConf().getParameterByCode(cmd);
				// The in-memory Parameter always receives the resolved value, but it is sent to
				// the device only when setIndex is true.
				p.setActualValue(JpUtil.toHexString2(index));

				// Without a manager, a forced default or reset is only shown in the label and is
				// not written anywhere.
				if (setIndex)
					deviceManager.writeParameterList(Arrays.asList(p));

			}

		} catch (Exception x) {
			// Errors are printed but not shown, so one failing slot leaves its label unchanged
			// while the other slots still refresh.
			x.printStackTrace();
		}
	}

	/**
	 * Returns the device indexes of all selected rows in selection order, or an empty list when
	 * nothing is selected. On an exception the entries gathered so far are returned. deleteSelectd
	 * calls it from its worker thread.
	 */
	private List<Integer> getSelectdIndexesSound() {
		List<Integer> indexes = new ArrayList<Integer>();
		try {

			int[] rows = jTableWavFiles.getSelectedRows();
			if (rows != null && rows.length >= 0) {
				for (int row : rows) {
					Integer index = (Integer) tableModel.getValueAt(row, 0);
					indexes.add(index);
				}

			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return indexes;
	}

	/**
	 * Returns the device index of the lead selected row, or 0 when no row is selected. As a side
	 * effect it enables Play and Delete only when a row is selected, so every caller, including
	 * setSound's worker thread, updates those buttons.
	 */
	private int getSelectdIndexSound() {
		int index = 0;
		try {

			int row = jTableWavFiles.getSelectedRow();
			if (row >= 0)
				index = (Integer) tableModel.getValueAt(row, 0);
			jButtonPlay.setEnabled(row >= 0);
			jButtonDelete.setEnabled(row >= 0);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return index;
	}

	/**
	 * Example: a selected row with index 5 whose store entry is named "a.wav" shows " 5 - a.wav"
	 * and enables the Set buttons. With no selection the index 0 lookup normally finds nothing,
	 * giving "-" and disabled Set buttons.
	 */
	private void refreshSoundSelect() {

		int index = getSelectdIndexSound();
		AudioFileStore afs = AudioFileStore.get().get(index);
		if (afs != null)
			jLabelSoundSelected.setText(" " + index + " - " + afs.fileName);
		else
			jLabelSoundSelected.setText("-");

		enableDisableSelect(afs != null);
	}

	/**
	 * Enables or disables the six Set buttons together; a slot can be assigned only while a stored
	 * file is selected.
	 */
	private void enableDisableSelect(boolean ed) {
		jButtonGoodRead.setEnabled(ed);
		jButtonPowerUp.setEnabled(ed);
		jButtonEnterStandMode.setEnabled(ed);
		jButtonExitStandMode.setEnabled(ed);
		jButtonTrasmitErro.setEnabled(ed);
		jButtonULE.setEnabled(ed);
	}

	/**
	 * Plays the clip assigned to one slot. It reads the slot with "$c" plus the code and, if that
	 * gives 0, uses the default index without writing it. For example, "AUAL" reading 0 plays
	 * index 5. Runs on the event thread and only prints errors.
	 */
	private void playSound(String cmd) {
		try {

			connection.send("$c" + cmd);
			byte[] bb = connection.receiveJ();

			int index = jp.parseIndexSound(bb);
			if (index == 0)
				index = getDefaultIndex(cmd);

			// Only a positive index is sent, as "$JP" followed by JpUtil.toHexString2 of the
			// index.
			if (index > 0) {
				connection.sendReceive("$JP" + JpUtil.toHexString2(index));
			}

		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Uses the uppercase "$C" form carrying a value, whereas the queries use "$c" with none. The
	 * device reply is not checked. Writing 0 is how clearSound empties a slot. With a manager, the
	 * same value is also stored and written as a Parameter.
	 */
	private void writeSound(String cmd, int value) throws Exception {
		connection.sendReceive("$C" + cmd + JpUtil.toHexString2(value));
		
		if (deviceManager != null) {
			Parameter p = deviceManager.getConf().getParameterByCode(cmd);
			p.setActualValue(JpUtil.toHexString2(value));
			deviceManager.writeParameterList(Arrays.asList(p));
		}

	}

	/**
	 * Assigns the selected file to one slot on a worker thread, then refreshes the panel. The
	 * selection is read on that thread; with no selection the index is 0, which has the same
	 * effect as clearSound.
	 */
	private void setSound(String cmd) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil
						.createModalProgressMonitor(parent, false, false);

				try {
					int index = getSelectdIndexSound();
					writeSound(cmd, index);
					// The refresh re-reads the slot, so its label shows what the device now
					// reports rather than the value just sent.
					refreshPanel();

				} catch (Exception ex) {
					// Also stopped in the finally block; the catch stops it first so the error
					// dialog does not appear under the modal monitor.
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Writes 0 to the slot through writeSound on a worker thread, then refreshes so the label
	 * shows "-" unless a forced default applies.
	 */
	private void clearSound(String cmd) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil
						.createModalProgressMonitor(parent, false, false);

				try {
					writeSound(cmd, 0);
					refreshPanel();
				} catch (Exception ex) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Plays the selected table row directly by index with "$JP". Called from the Play button and
	 * from a double click on the event thread; with no selection nothing is sent.
	 */
	private void playSound() {
		try {
			int index = getSelectdIndexSound();
			if (index > 0) {
				connection.sendReceive("$JP" + JpUtil.toHexString2(index));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Nothing reaches the device unless the user confirms. Inside the worker each selected
	 * positive index is deleted in turn with "$JD".
	 */
	private void deleteSelectd() {
		if (okToContinue("Delete")) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil
							.createModalProgressMonitor(parent, false, false);

					try {
						for (Integer index : getSelectdIndexesSound()) {
							if (index > 0) {
								String response = connection.sendReceive("$JD" + JpUtil.toHexString2(index));
								// parseDeleteFile returns error text or null. Each error is shown
								// and the loop continues with the next file, so a partial delete
								// is possible.
								String error = jp.parseDeleteFile(response);
								if (error != null)
									ShowMessage.show("Jingle", error, 0);
							}
						}
						// A single refresh after all deletions; the saved row number may then
						// point to another file or past the end.
						refreshPanel();
					} catch (Exception ex) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(ex);
						return null;
					} finally {
						ProgressUtil.stopMonitor(monitor);
					}
					return null;
				}
			};
			worker.start();
		}
	}

	/**
	 * Only YES_OPTION returns true, so No or closing the dialog returns false.
	 */
	private boolean okToContinue(String what) {
		boolean ok = false;
		int response = JOptionPane.showConfirmDialog(parent,
				"Do you want to continue '" + what + "'?", "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (response == JOptionPane.YES_OPTION)
			ok = true;
		return ok;
	}

	/**
	 * After confirmation, sends "$JE" without checking the reply, then refreshes the table, free
	 * space and slots from whatever the device now reports.
	 */
	private void formatSound() {
		if (okToContinue("Format")) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil
							.createModalProgressMonitor(parent, false, false);

					try {
						connection.sendReceive("$JE");
						refreshPanel();
					} catch (Exception ex) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(ex);
						return null;
					} finally {
						ProgressUtil.stopMonitor(monitor);
					}
					return null;
				}
			};
			worker.start();
		}
	}

	/**
	 * Exact comparison with lowercase "dfx" on whatever FileUtil.getExtension returns. fileWav
	 * must already be set.
	 */
	private boolean isFileDFX() {
		String ext = FileUtil.getExtension(fileWav);
		return "dfx".equals(ext);
	}

	/**
	 * The flag is true for Download and false for Pre Hear. The DFX path ignores it and always
	 * downloads, but Browse leaves Pre Hear disabled for DFX files. The monitor is created with
	 * its third argument set to true, unlike the other workers.
	 */
	private void downloadFile(final boolean download) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = null;

				try {

					monitor = ProgressUtil
							.createModalProgressMonitor(getParent(), false,
									true);

					if (isFileDFX())
						downloadDFX(download, monitor);
					else
						downloadWav(download, monitor);
					// The refresh runs on the worker thread after either path and reselects the
					// downloaded WAV through fileDownloaded.
					refreshPanel();

				} catch (Exception ex) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
					return null;
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}

		};
		worker.start();
	}

	/**
	 * Any reply not starting with "$>" raises a SmartException carrying the localized
	 * communication error; a null reply throws NullPointerException at startsWith.
	 */
	private void testResponse(String response) throws SmartException {
		
		
		if (!response.startsWith("$>"))
			throw new SmartException(
					LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
	}

	/**
	 * Sends "$JECR" and requires a "$>" reply, then for each jingle in the DFX file sends "$JM"
	 * with its index, also requiring "$>", and streams its WAV through DownloadAudio. A failed
	 * transfer is shown and the loop moves on to the next jingle. "$JC" is sent after all of them.
	 * The closing widget resets run on the worker thread.
	 */
	public void downloadDFX(boolean download, JmProgressMonitor monitor)
			throws InterruptedException, IOException, Exception {

		String response = connection.sendReceive("$JECR");
		testResponse(response);

		// Local protocol object that shadows the field for the whole DFX transfer.
		JingleProtocol jp = new JingleProtocol();
		
		// Each jingle is tagged with its name from the DFX file and a running counter, 1 for the
		// first key in the map's iteration order, 2 for the next, and so on.
		int ameCounter = 1;
		DFXReader dfx = new DFXReader().read(fileWav);
		for (Integer index : dfx.getJingles().keySet()) {
			JingleDFX jingleDFX = dfx.getJingles().get(index);
			response = connection.sendReceive("$JM"
					+ JpUtil.toHexString2(index));
			testResponse(response);
			DownloadAudio da = new DownloadAudio(jp, connection,
					jingleDFX.wavName, new File(jingleDFX.file));
			da.setAme(jingleDFX.sapName, ameCounter);
			ameCounter++;
			da.setDownload(true);
			int ret = -1;
			// go() returns -1 on failure, which shows faseMessage and errorMessage and stops this
			// jingle, and 100 when finished; any other value only updates the monitor text and
			// loops again.
			do {
				ret = da.go();
				if (ret == -1)
					ShowMessage.show("Jingle", da.faseMessage + ": "
							+ da.errorMessage, 0);
				else
					monitor.setCurrent(da.faseMessage);
			} while (ret != -1 && ret != 100);
		}

		// ending file
		connection.sendReceive("$JC");

		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);
		wavFileName.setText("");
	}

	/**
	 * Copies the chosen file to infile.wav in the "jingle" temp directory, runs soxScript.bat on
	 * it to produce outfile.wav, and waits for it to exit. It first sends the original file; only
	 * if that attempt fails with repeatSox set does it wait one second and send the converted
	 * file. Finally it disables the download buttons, deletes outfile.wav and records the file
	 * name for reselection.
	 */
	public void downloadWav(boolean download, JmProgressMonitor monitor)
			throws InterruptedException, IOException, Exception {

		MTime.dTime("start");
		String outputWavSox = FileUtil.tmpDir("jingle") + "/outfile.wav";
		String inputWav = FileUtil.tmpDir("jingle") + "/infile.wav";

		FileUtil.copyFile(fileWav.getAbsolutePath(), inputWav, true, false);

		System.out.println("outputWav: " + outputWavSox);
		System.out.println("inputWav: " + inputWav);

		String cmdSox = "soxScript.bat \"" + inputWav + "\" \"" + outputWavSox
				+ "\"";
		System.out.println(cmdSox);

		// waitFor blocks the worker until the script exits; the exit value is not read, so a
		// failed conversion only shows up if the retry is needed.
		Process p = Runtime.getRuntime().exec(cmdSox);
		p.waitFor();

		String outWaw = fileWav.getAbsolutePath();

		System.out.println("dwonload " + outWaw);
		// The first attempt uses the user's file, not the converted one, and asks downloadFileWav
		// to report a repeatSox failure instead of showing it.
		boolean repeat = downloadFileWav(outWaw, download, true, monitor);

		if (repeat) {
			Thread.sleep(1000);
			outWaw = outputWavSox;
			System.out.println("dwonload " + outWaw);
			// The retry passes testRepeat false, so a second failure is shown to the user and no
			// further attempt is made.
			downloadFileWav(outWaw, download, false, monitor);

		}

		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);
		// Only the converted output is deleted; infile.wav stays in the temp directory and is
		// overwritten by the next copy.
		new File(outputWavSox).delete();

		// Lets the following refreshPanel select the new row by name, ignoring case.
		fileDownloaded = fileWav.getName();
		wavFileName.setText("");
		MTime.dTime("end");

	}

	/**
	 * Streams outputWav to the device under fileWav's name, so the stored name stays the same
	 * whether the original or the converted file is sent. Returns true only when testRepeat is set
	 * and a failure carries repeatSox, skipping the error message; every other failure is shown,
	 * and false is returned.
	 */
	public boolean downloadFileWav(String outputWav, boolean download,
			boolean testRepeat, JmProgressMonitor monitor) throws Exception {

		DownloadAudio da = new DownloadAudio(jp, connection, fileWav.getName(),
				new File(outputWav));
		da.setDownload(download);

		int ret = -1;
		do {

			ret = da.go();
			if (ret == -1) {

				if (testRepeat && da.repeatSox) {
					System.out.println("\n-----------------------------");
					System.out.println(" SOX ");
					System.out.println("-----------------------------");
					return true;
				}

				ShowMessage.show("Jingle", da.faseMessage + ": "
						+ da.errorMessage, 0);
			} else
				monitor.setCurrent(da.faseMessage);
		} while (ret != -1 && ret != 100);
		return false;

	}

	/**
	 * RET_CANCEL unless the OK button closed the dialog.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Standard form construction: create every widget, wire each listener to its handler, then
		// lay them out with a GroupLayout.
		okButton = new javax.swing.JButton();
		wavFileName = new javax.swing.JTextField();
		jButtonWavFile = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTableWavFiles = new javax.swing.JTable();
		jLabel1 = new javax.swing.JLabel();
		jLabelFreeSpace = new javax.swing.JLabel();
		jButtonDownload = new javax.swing.JButton();
		jButtonPlay = new javax.swing.JButton();
		jButtonDelete = new javax.swing.JButton();
		jButtonFormat = new javax.swing.JButton();
		jButtonGoodRead = new javax.swing.JButton();
		jButtonPowerUp = new javax.swing.JButton();
		jButtonEnterStandMode = new javax.swing.JButton();
		jButtonExitStandMode = new javax.swing.JButton();
		jButtonTrasmitErro = new javax.swing.JButton();
		jLabelGoodRead = new javax.swing.JLabel();
		jLabelPowerUp = new javax.swing.JLabel();
		jLabelEnterStandMode = new javax.swing.JLabel();
		jLabelExitStandMode = new javax.swing.JLabel();
		jLabelTrasmitError = new javax.swing.JLabel();
		jButtonClearGoodRead = new javax.swing.JButton();
		jButtonClearPowerUp = new javax.swing.JButton();
		jButtonClearEnterStandMode = new javax.swing.JButton();
		jButtonClearExitStandMode = new javax.swing.JButton();
		jButtonClearTransimtError = new javax.swing.JButton();
		jButtonPlayGood = new javax.swing.JButton();
		jButtonPlayPowerUp = new javax.swing.JButton();
		jButtonPlayEnter = new javax.swing.JButton();
		jButtonPlayExit = new javax.swing.JButton();
		jButtonPlayTransmit = new javax.swing.JButton();
		jButtonPreHear = new javax.swing.JButton();
		jButtonRefresh = new javax.swing.JButton();
		jLabel2 = new javax.swing.JLabel();
		jLabelSoundSelected = new javax.swing.JLabel();
		jButtonULE = new javax.swing.JButton();
		jButtonPlayULE = new javax.swing.JButton();
		jButtonClearULE = new javax.swing.JButton();
		jLabelULE = new javax.swing.JLabel();

		// The window close box reports RET_CANCEL through doClose.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		// Enter in the path field calls an empty handler, so typing a path there does not change
		// fileWav.
		wavFileName.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				wavFileNameNameActionPerformed(evt);
			}
		});

		jButtonWavFile.setText("Browse");
		jButtonWavFile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonWavFileActionPerformed(evt);
			}
		});

		// Three read-only columns declared as Integer, String and Integer, with four blank
		// placeholder rows that refreshPanel clears on its first run.
		jTableWavFiles.setModel(new javax.swing.table.DefaultTableModel(
				new Object[][] { { null, null, null }, { null, null, null },
						{ null, null, null }, { null, null, null } },
				new String[] { "N.", "File", "Size" }) {
			Class[] types = new Class[] { java.lang.Integer.class,
					java.lang.String.class, java.lang.Integer.class };
			boolean[] canEdit = new boolean[] { false, false, false };

			public Class getColumnClass(int columnIndex) {
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		jScrollPane1.setViewportView(jTableWavFiles);
		// Fixed column widths, together with the maximum widths set in init.
		if (jTableWavFiles.getColumnModel().getColumnCount() > 0) {
			jTableWavFiles.getColumnModel().getColumn(0).setResizable(false);
			jTableWavFiles.getColumnModel().getColumn(1).setResizable(false);
			jTableWavFiles.getColumnModel().getColumn(2).setResizable(false);
		}

		jLabel1.setText("Free Space:");

		// Placeholder texts on this label and on the slot labels are replaced by the first
		// refreshPanel.
		jLabelFreeSpace.setText("jLabel2");

		jButtonDownload.setText("Download");
		jButtonDownload.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonDownloadActionPerformed(evt);
			}
		});

		jButtonPlay.setText("Play");
		jButtonPlay.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPlayActionPerformed(evt);
			}
		});

		jButtonDelete.setText("Delete");
		jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonDeleteActionPerformed(evt);
			}
		});

		jButtonFormat.setText("Format");
		jButtonFormat.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonFormatActionPerformed(evt);
			}
		});

		jButtonGoodRead.setText("Set Good Read");
		jButtonGoodRead.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonGoodRead.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonGoodRead.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonGoodReadActionPerformed(evt);
			}
		});

		jButtonPowerUp.setText("Set Power Up");
		jButtonPowerUp.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonPowerUp.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonPowerUp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPowerUpActionPerformed(evt);
			}
		});

		jButtonEnterStandMode.setText("Set Enter Stand Mode");
		jButtonEnterStandMode.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonEnterStandMode.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonEnterStandMode
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonEnterStandModeActionPerformed(evt);
					}
				});

		jButtonExitStandMode.setText("Set Exit Stand Mode");
		jButtonExitStandMode.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonExitStandMode.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonExitStandMode
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonExitStandModeActionPerformed(evt);
					}
				});

		jButtonTrasmitErro.setText("Set Transmit Error");
		jButtonTrasmitErro.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonTrasmitErro.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonTrasmitErro
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonTrasmitErroActionPerformed(evt);
					}
				});

		// The six slot labels share this blue foreground and show " index - name" or "-" after a
		// refresh.
		jLabelGoodRead.setForeground(new java.awt.Color(0, 51, 204));
		jLabelGoodRead.setText("jLabel2");

		jLabelPowerUp.setForeground(new java.awt.Color(0, 51, 204));
		jLabelPowerUp.setText("jLabel3");

		jLabelEnterStandMode.setForeground(new java.awt.Color(0, 51, 204));
		jLabelEnterStandMode.setText("jLabel4");

		jLabelExitStandMode.setForeground(new java.awt.Color(0, 51, 204));
		jLabelExitStandMode.setText("jLabel5");

		jLabelTrasmitError.setForeground(new java.awt.Color(0, 51, 204));
		jLabelTrasmitError.setText("jLabel6");

		jButtonClearGoodRead.setText("Clear");
		jButtonClearGoodRead
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonClearGoodReadActionPerformed(evt);
					}
				});

		jButtonClearPowerUp.setText("Clear");
		jButtonClearPowerUp
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonClearPowerUpActionPerformed(evt);
					}
				});

		jButtonClearEnterStandMode.setText("Clear");
		jButtonClearEnterStandMode
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonClearEnterStandModeActionPerformed(evt);
					}
				});

		jButtonClearExitStandMode.setText("Clear");
		jButtonClearExitStandMode
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonClearExitStandModeActionPerformed(evt);
					}
				});

		jButtonClearTransimtError.setText("Clear");
		jButtonClearTransimtError
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonClearTransimtErrorActionPerformed(evt);
					}
				});

		jButtonPlayGood.setText("Play");
		jButtonPlayGood.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPlayGoodActionPerformed(evt);
			}
		});

		jButtonPlayPowerUp.setText("Play");
		jButtonPlayPowerUp
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonPlayPowerUpActionPerformed(evt);
					}
				});

		jButtonPlayEnter.setText("Play");
		jButtonPlayEnter.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPlayEnterActionPerformed(evt);
			}
		});

		jButtonPlayExit.setText("Play");
		jButtonPlayExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPlayExitActionPerformed(evt);
			}
		});

		jButtonPlayTransmit.setText("Play");
		jButtonPlayTransmit
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						jButtonPlayTransmitActionPerformed(evt);
					}
				});

		jButtonPreHear.setText("Pre Hear");
		jButtonPreHear.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPreHearActionPerformed(evt);
			}
		});

		jButtonRefresh.setText("Refresh");
		jButtonRefresh.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonRefreshActionPerformed(evt);
			}
		});

		jLabel2.setText("Sound Selected:");

		jLabelSoundSelected.setText("jLabel3");

		jButtonULE.setText("Set ULE");
		jButtonULE.setHorizontalAlignment(SwingConstants.LEFT);
		jButtonULE.setHorizontalTextPosition(SwingConstants.LEFT);
		jButtonULE.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonULEActionPerformed(evt);
			}
		});

		jButtonPlayULE.setText("Play");
		jButtonPlayULE.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPlayULEActionPerformed(evt);
			}
		});

		jButtonClearULE.setText("Clear");
		jButtonClearULE.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonClearULEActionPerformed(evt);
			}
		});

		jLabelULE.setForeground(new java.awt.Color(0, 51, 204));
		jLabelULE.setText("jLabel6");

		// Horizontal layout: the file path row, the action row with free space, the table, the
		// Sound Selected line, then a column of Set buttons followed by Play, Clear and label for
		// each slot, with OK on the Transmit Error row.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addComponent(
																				jButtonRefresh)
																		.addGap(
																				2,
																				2,
																				2)
																		.addComponent(
																				jButtonPlay)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				jButtonDelete)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				jButtonFormat)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				jLabel1)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				jLabelFreeSpace,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addGap(
																				45,
																				45,
																				45))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								Alignment.TRAILING)
																						.addGroup(
																								layout
																										.createParallelGroup(
																												Alignment.LEADING)
																										.addGroup(
																												layout
																														.createParallelGroup(
																																Alignment.TRAILING)
																														.addComponent(
																																jButtonWavFile)
																														.addComponent(
																																jScrollPane1,
																																GroupLayout.PREFERRED_SIZE,
																																596,
																																GroupLayout.PREFERRED_SIZE))
																										.addComponent(
																												wavFileName,
																												GroupLayout.PREFERRED_SIZE,
																												519,
																												GroupLayout.PREFERRED_SIZE)
																										.addGroup(
																												layout
																														.createSequentialGroup()
																														.addComponent(
																																jButtonPreHear)
																														.addPreferredGap(
																																ComponentPlacement.RELATED)
																														.addComponent(
																																jButtonDownload)))
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel2)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												jLabelSoundSelected,
																												GroupLayout.PREFERRED_SIZE,
																												495,
																												GroupLayout.PREFERRED_SIZE)))
																		.addContainerGap(
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								Alignment.TRAILING,
																								false)
																						.addComponent(
																								jButtonULE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonExitStandMode,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonTrasmitErro,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonGoodRead,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonEnterStandMode,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonPowerUp,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE))
																		.addPreferredGap(
																				ComponentPlacement.UNRELATED)
																		.addGroup(
																				layout
																						.createParallelGroup(
																								Alignment.LEADING)
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addGroup(
																												layout
																														.createParallelGroup(
																																Alignment.LEADING)
																														.addComponent(
																																jButtonPlayPowerUp)
																														.addComponent(
																																jButtonPlayExit)
																														.addComponent(
																																jButtonPlayTransmit)
																														.addComponent(
																																jButtonPlayGood)
																														.addComponent(
																																jButtonPlayEnter))
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addGroup(
																												layout
																														.createParallelGroup(
																																Alignment.LEADING)
																														.addGroup(
																																layout
																																		.createSequentialGroup()
																																		.addComponent(
																																				jButtonClearPowerUp)
																																		.addPreferredGap(
																																				ComponentPlacement.RELATED)
																																		.addComponent(
																																				jLabelPowerUp,
																																				GroupLayout.DEFAULT_SIZE,
																																				GroupLayout.DEFAULT_SIZE,
																																				Short.MAX_VALUE)
																																		.addContainerGap())
																														.addGroup(
																																layout
																																		.createSequentialGroup()
																																		.addComponent(
																																				jButtonClearExitStandMode)
																																		.addPreferredGap(
																																				ComponentPlacement.RELATED)
																																		.addComponent(
																																				jLabelExitStandMode,
																																				GroupLayout.DEFAULT_SIZE,
																																				GroupLayout.DEFAULT_SIZE,
																																				Short.MAX_VALUE))
																														.addGroup(
																																layout
																																		.createSequentialGroup()
																																		.addGroup(
																																				layout
																																						.createParallelGroup(
																																								Alignment.LEADING)
																																						.addGroup(
																																								layout
																																										.createSequentialGroup()
																																										.addComponent(
																																												jButtonClearEnterStandMode)
																																										.addPreferredGap(
																																												ComponentPlacement.RELATED)
																																										.addComponent(
																																												jLabelEnterStandMode,
																																												GroupLayout.PREFERRED_SIZE,
																																												295,
																																												GroupLayout.PREFERRED_SIZE))
																																						.addGroup(
																																								layout
																																										.createSequentialGroup()
																																										.addComponent(
																																												jButtonClearGoodRead)
																																										.addPreferredGap(
																																												ComponentPlacement.RELATED)
																																										.addComponent(
																																												jLabelGoodRead,
																																												GroupLayout.PREFERRED_SIZE,
																																												297,
																																												GroupLayout.PREFERRED_SIZE)))
																																		.addContainerGap())
																														.addGroup(
																																layout
																																		.createSequentialGroup()
																																		.addGroup(
																																				layout
																																						.createParallelGroup(
																																								Alignment.TRAILING)
																																						.addComponent(
																																								okButton,
																																								GroupLayout.PREFERRED_SIZE,
																																								67,
																																								GroupLayout.PREFERRED_SIZE)
																																						.addGroup(
																																								layout
																																										.createSequentialGroup()
																																										.addComponent(
																																												jButtonClearTransimtError)
																																										.addPreferredGap(
																																												ComponentPlacement.RELATED)
																																										.addComponent(
																																												jLabelTrasmitError,
																																												GroupLayout.PREFERRED_SIZE,
																																												297,
																																												GroupLayout.PREFERRED_SIZE)))
																																		.addGap(
																																				0,
																																				0,
																																				Short.MAX_VALUE))))
																						.addGroup(
																								layout
																										.createSequentialGroup()
																										.addComponent(
																												jButtonPlayULE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												jButtonClearULE)
																										.addPreferredGap(
																												ComponentPlacement.RELATED)
																										.addComponent(
																												jLabelULE,
																												GroupLayout.PREFERRED_SIZE,
																												297,
																												GroupLayout.PREFERRED_SIZE)
																										.addGap(
																												0,
																												0,
																												Short.MAX_VALUE)))))));

		// Equal widths for five Set buttons; the ULE row's buttons belong to none of these link
		// groups.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				jButtonEnterStandMode, jButtonExitStandMode, jButtonGoodRead,
				jButtonPowerUp, jButtonTrasmitErro });

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				jButtonPlayEnter, jButtonPlayExit, jButtonPlayGood,
				jButtonPlayPowerUp, jButtonPlayTransmit });

		layout
				.linkSize(
						SwingConstants.HORIZONTAL,
						new Component[] { jButtonClearEnterStandMode,
								jButtonClearExitStandMode,
								jButtonClearGoodRead, jButtonClearPowerUp,
								jButtonClearTransimtError });

		// Play, Delete, Format and the hidden Refresh share one width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {
				jButtonDelete, jButtonFormat, jButtonPlay, jButtonRefresh });

		// Vertical order: path, Pre Hear and Download, action row, a 206 px table, Sound Selected,
		// the six slot rows in the same order as refreshPanel queries them, then OK.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								Alignment.TRAILING,
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																wavFileName,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jButtonWavFile))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonPreHear)
														.addComponent(
																jButtonDownload))
										.addGap(18, 18, 18)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(jLabel1)
														.addComponent(
																jLabelFreeSpace)
														.addComponent(
																jButtonPlay,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jButtonDelete,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jButtonFormat,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jButtonRefresh))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(jScrollPane1,
												GroupLayout.PREFERRED_SIZE,
												206, GroupLayout.PREFERRED_SIZE)
										.addGap(24, 24, 24)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(jLabel2)
														.addComponent(
																jLabelSoundSelected))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonGoodRead)
														.addComponent(
																jButtonPlayGood)
														.addComponent(
																jButtonClearGoodRead)
														.addComponent(
																jLabelGoodRead))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonPowerUp)
														.addComponent(
																jButtonPlayPowerUp)
														.addComponent(
																jButtonClearPowerUp)
														.addComponent(
																jLabelPowerUp))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonEnterStandMode)
														.addComponent(
																jButtonPlayEnter)
														.addComponent(
																jButtonClearEnterStandMode)
														.addComponent(
																jLabelEnterStandMode))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonExitStandMode)
														.addComponent(
																jButtonPlayExit)
														.addComponent(
																jButtonClearExitStandMode)
														.addComponent(
																jLabelExitStandMode))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonTrasmitErro)
														.addComponent(
																jButtonPlayTransmit)
														.addComponent(
																jButtonClearTransimtError)
														.addComponent(
																jLabelTrasmitError))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												layout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																jButtonULE)
														.addComponent(
																jButtonPlayULE)
														.addComponent(
																jButtonClearULE)
														.addComponent(jLabelULE))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addComponent(okButton)
										.addGap(28, 28, 28)));

		// Enter triggers OK, with RET_OK, whenever the focused component does not consume it.
		getRootPane().setDefaultButton(okButton);
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * The only path that sets RET_OK.
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_okButtonActionPerformed
		doClose(RET_OK);
	}// GEN-LAST:event_okButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {// GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}// GEN-LAST:event_closeDialog

	/**
	 * Intentionally has no effect; the file is taken only through Browse.
	 */
	private void wavFileNameNameActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_wavFileNameNameActionPerformed
	}// GEN-LAST:event_wavFileNameNameActionPerformed

	/**
	 * Opens a chooser for wav or dfx files, starting from the path stored under LAST_OPEN_WAV.
	 * Both download buttons are disabled first, so cancelling leaves them disabled even though
	 * fileWav keeps any earlier file. A chosen file is remembered, shown, and enables Download,
	 * plus Pre Hear for WAV only.
	 */
	private void jButtonWavFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonWavFileActionPerformed
		String lastF = AppPreference.get().getProperty("LAST_OPEN_WAV",
				null);

		String[] exts = new String[] { "wav", "dfx" };

		File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"),
				lastF);

		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);

		if (file != null) {
			AppPreference.get().setProperty("LAST_OPEN_WAV",
					file.getAbsolutePath());
			fileWav = file;
			wavFileName.setText(file.getAbsolutePath());
			jButtonDownload.setEnabled(true);
			jButtonPreHear.setEnabled(!isFileDFX());

		}

	}// GEN-LAST:event_jButtonWavFileActionPerformed

	/**
	 * Each Set handler passes its slot's command code to setSound; the same codes are used by the
	 * matching Play and Clear handlers.
	 */
	private void jButtonGoodReadActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonGoodReadActionPerformed

		setSound("AUGR");

	}// GEN-LAST:event_jButtonGoodReadActionPerformed

	private void jButtonPowerUpActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPowerUpActionPerformed

		setSound("AUPW");

	}// GEN-LAST:event_jButtonPowerUpActionPerformed

	private void jButtonEnterStandModeActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonEnterStandModeActionPerformed

		setSound("AUEM");

	}// GEN-LAST:event_jButtonEnterStandModeActionPerformed

	private void jButtonExitStandModeActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonExitStandModeActionPerformed

		setSound("AUXM");

	}// GEN-LAST:event_jButtonExitStandModeActionPerformed

	private void jButtonTrasmitErroActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonTrasmitErroActionPerformed

		setSound("AUAL");

	}// GEN-LAST:event_jButtonTrasmitErroActionPerformed

	/**
	 * Plays the selected table row, on the event thread.
	 */
	private void jButtonPlayActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayActionPerformed

		playSound();

	}// GEN-LAST:event_jButtonPlayActionPerformed

	/**
	 * Each Clear handler writes 0 to its slot on a worker thread.
	 */
	private void jButtonClearGoodReadActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearGoodReadActionPerformed

		clearSound("AUGR");

	}// GEN-LAST:event_jButtonClearGoodReadActionPerformed

	private void jButtonClearPowerUpActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearPowerUpActionPerformed

		clearSound("AUPW");

	}// GEN-LAST:event_jButtonClearPowerUpActionPerformed

	private void jButtonClearEnterStandModeActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearEnterStandModeActionPerformed

		clearSound("AUEM");

	}// GEN-LAST:event_jButtonClearEnterStandModeActionPerformed

	private void jButtonClearExitStandModeActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearExitStandModeActionPerformed

		clearSound("AUXM");

	}// GEN-LAST:event_jButtonClearExitStandModeActionPerformed

	private void jButtonClearTransimtErrorActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearTransimtErrorActionPerformed

		clearSound("AUAL");

	}// GEN-LAST:event_jButtonClearTransimtErrorActionPerformed

	/**
	 * Each slot Play handler queries and plays on the event thread, so the dialog is unresponsive
	 * until the device replies.
	 */
	private void jButtonPlayGoodActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayGoodActionPerformed

		playSound("AUGR");

	}// GEN-LAST:event_jButtonPlayGoodActionPerformed

	private void jButtonPlayPowerUpActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayPowerUpActionPerformed

		playSound("AUPW");

	}// GEN-LAST:event_jButtonPlayPowerUpActionPerformed

	private void jButtonPlayEnterActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayEnterActionPerformed

		playSound("AUEM");

	}// GEN-LAST:event_jButtonPlayEnterActionPerformed

	private void jButtonPlayExitActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayExitActionPerformed

		playSound("AUXM");

	}// GEN-LAST:event_jButtonPlayExitActionPerformed

	private void jButtonPlayTransmitActionPerformed(
			java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayTransmitActionPerformed

		playSound("AUAL");

	}// GEN-LAST:event_jButtonPlayTransmitActionPerformed

	private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonDeleteActionPerformed

		deleteSelectd();

	}// GEN-LAST:event_jButtonDeleteActionPerformed

	private void jButtonFormatActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonFormatActionPerformed

		formatSound();

	}// GEN-LAST:event_jButtonFormatActionPerformed

	/**
	 * Real download of the chosen file, followed by a refresh that selects it.
	 */
	private void jButtonDownloadActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonDownloadActionPerformed

		downloadFile(true);

	}// GEN-LAST:event_jButtonDownloadActionPerformed

	/**
	 * Same path with download false passed to DownloadAudio.setDownload; only reachable for WAV
	 * files.
	 */
	private void jButtonPreHearActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPreHearActionPerformed

		downloadFile(false);

	}// GEN-LAST:event_jButtonPreHearActionPerformed

	/**
	 * Runs refreshPanel on the event thread, including its 500 ms pause.
	 */
	private void jButtonRefreshActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonRefreshActionPerformed

		refreshPanel();

	}// GEN-LAST:event_jButtonRefreshActionPerformed

	private void jButtonULEActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonULEActionPerformed

		setSound("AUUL");

	}// GEN-LAST:event_jButtonULEActionPerformed

	private void jButtonPlayULEActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonPlayULEActionPerformed

		playSound("AUUL");

	}// GEN-LAST:event_jButtonPlayULEActionPerformed

	private void jButtonClearULEActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonClearULEActionPerformed

		clearSound("AUUL");

	}// GEN-LAST:event_jButtonClearULEActionPerformed

	/**
	 * Sets the status before hiding, so a caller woken from a modal setVisible reads the final
	 * value. When exit is set, closing in any way also ends the JVM.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();

		if (exit)
			System.exit(0);

	}

	/**
	 * Standalone run: installs the Plastic 3D look and feel, then builds the dialog on the event
	 * thread with a new hidden JFrame as owner, opens a serial connection and shows the dialog
	 * modally.
	 */
	public static void main(String args[]) throws Exception {

		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		new FontUIResource("Thaoma", Font.PLAIN, 14);
		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {

				JingleDialog1 dialog = new JingleDialog1(new javax.swing.JFrame(), true);

				// Makes OK and Escape end the process as well; the listener below covers the close
				// box directly.
				exit = true;
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.out.println("exit");
						System.exit(0);
					}
				});

				try {
					// Connection line for the serial port, in the format Connection.get parses.
					String connectionLine = "RS232:COM3:9600:N:8:1";
					Connection connection = Connection.get(connectionLine);

					connection.setMuseo(true);
					connection.sendReceive("$S");
					// Sets the enable parameter to 01 before the first refresh, which then queries
					// it with "$cAUEN".
					connection.sendReceive("$CAUEN01");

					// Runs the first full refresh here on the event thread, before the dialog
					// becomes visible.
					dialog.setConnection(connection);

					// Blocks inside this runnable while the modal dialog pumps events, until it is
					// closed.
					dialog.setVisible(true);

				} catch (Exception x) {
					x.printStackTrace();
					// Any failure opening or priming the connection ends the process with status
					// 1.
					System.exit(1);
				}

			}
		});
	}

	/**
	 * Initialized before the constructor body runs, so init and every close path already see
	 * RET_CANCEL.
	 */
	private int returnStatus = RET_CANCEL;

}
