/*
 * Shows and edits the audio clips stored on a device reached through a Connection: a table of
 * stored files with index, name and size, the free space, and six event slots (commands AUGR,
 * AUPW, AUEM, AUXM, AUAL, AUUL) that each point at a stored index. setDeviceManager or
 * setConnection must be called before the dialog is used; both create a new JingleProtocol and run
 * refreshPanel, which queries the device and pushes every widget change onto the event thread
 * through JUtil.onEventThread. Set, Clear, Delete, Format and Download run on a SwingWorker thread
 * behind a modal progress monitor and end with refreshPanel, so the screen is rebuilt from the
 * device after each change. File names for the table, the slot labels and the selection label are
 * looked up in the store returned by AudioFileStore.get(). When a DeviceManager is present, every
 * slot value is also mirrored into its parameter configuration.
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

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;

/**
 * The dialog holds one device connection at a time; getReturnStatus reports how it was closed, and
 * the static exit flag decides whether closing also ends the JVM.
 */
public class JingleDialog extends JDialog {

	/**
	 * Status recorded by doClose when the dialog is left with Escape or the window close box; it
	 * is also the initial value of returnStatus.
	 */
	public static final int RET_CANCEL = 0;
	
	/**
	 * Status recorded only when the OK (Close) button, or Enter through the default button, closes
	 * the dialog.
	 */
	public static final int RET_OK = 1;
	/**
	 * Optional; when non-null, slot changes are also set on its matching Parameter and written
	 * through writeParameterList. It stays null when the dialog is started with setConnection
	 * alone.
	 */
	private DeviceManager deviceManager;

	/**
	 * Every device command goes through this object, so it must be set by setDeviceManager or
	 * setConnection before any button or key handler runs.
	 */
	private Connection connection;

	/**
	 * Parser for device replies; start replaces it with a fresh instance each time a connection is
	 * assigned.
	 */
	private JingleProtocol jp;

	/**
	 * Model of jTableWavFiles with columns index, file name and formatted size; refreshPanel
	 * empties and refills it on each refresh.
	 */
	private DefaultTableModel tableModel;
	/**
	 * Static and set only by main; when true, doClose calls System.exit after disposing the
	 * dialog.
	 */
	private static boolean exit  =false;

	/**
	 * File picked with Browse; its extension selects the DFX or WAV download path, and Download is
	 * enabled only after it is set.
	 */
	private File fileWav;
	
	/**
	 * Owner window, used as the parent of the progress monitors and of the confirmation prompts.
	 */
	private Component parent;
	
	/**
	 * Links each slot label to its Play button so refreshSelectedSound, which only receives the
	 * label, can enable or disable the matching button; init fills it with six entries.
	 */
	private Map<JLabel,JButton> playsButton =new LinkedHashMap<JLabel, JButton>();
	
	/**
	 * Same keying as playsButton, for the Clear buttons; a label missing from either map would
	 * make the lookup in refreshSelectedSound return null.
	 */
	private Map<JLabel,JButton> clearsButton =new LinkedHashMap<JLabel, JButton>();
	/**
	 * Name of the WAV file last sent by downloadWav; refreshPanel selects the table row whose name
	 * matches it ignoring case, then resets it to null.
	 */
	private String fileDownloaded;

	/**
	 * Owner is whatever ActiveWindowTracker reports; anything that is not a Frame is cast to
	 * Dialog, so both constructors share the same init path.
	 */
	public static JingleDialog get(boolean modal) {
		Component activeWindow = ActiveWindowTracker.findActiveWindow();
		if (activeWindow instanceof Frame) {
			return new JingleDialog((Frame) activeWindow, modal);
		} else {
			return new JingleDialog((Dialog) activeWindow, modal);
		}
	}
	
	/**
	 * Keeps the owner for later prompts and builds the widgets; no device traffic happens until a
	 * connection is assigned.
	 */
	public JingleDialog(Frame parent, boolean modal) {
		super(parent, modal);
		this.parent=parent;
		init();
	}

	/**
	 * Same as the Frame constructor, for a dialog owner.
	 */
	public JingleDialog(Dialog parent, boolean modal) {
		super(parent, modal);
		this.parent=parent;
		init();
	}

	/**
	 * Runs once after the generated components exist: binds Escape, sizes the columns, installs
	 * the table listeners and fills the label-to-button maps that refreshSelectedSound depends on.
	 */
	private void init() {
		setTitle("Jingle");
		initComponents();
		String cancelName = "cancel";
	      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the root pane makes Escape close the dialog
	      // whichever child holds the focus.
	      InputMap inputMap = getRootPane().getInputMap(
	          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
	      ActionMap actionMap = getRootPane().getActionMap();
	      actionMap.put(cancelName, new AbstractAction() {
	          public void actionPerformed(ActionEvent e) {
	            doClose(RET_CANCEL);
	          }
	        });
	      // Column 0 holds the store index and column 2 the size, so they are capped at 30 and 150
	      // pixels and the name column takes the rest.
	      jTableWavFiles.getColumnModel().getColumn(0).setMaxWidth(30);
	      jTableWavFiles.getColumnModel().getColumn(2).setMaxWidth(150);
	      // Both stay off until Browse picks a file, since downloadFile needs fileWav.
	      jButtonDownload.setEnabled(false);
	      jButtonPreHear.setEnabled(false);

	      // The cast holds because initComponents installs a DefaultTableModel subclass on the
	      // table.
	      tableModel = (DefaultTableModel) jTableWavFiles.getModel();
	      
	      
	      jTableWavFiles.setRowHeight(25);
	      // Each selection change re-reads the selected index, updating the Sound Selected label,
	      // the Play and Delete buttons and the six Set buttons.
	      jTableWavFiles.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent event) {
							refreshSoundSelect();
						}
	      });
	      // The button is hidden; refreshPanel is reached through start and after each worker task
	      // instead.
	      jButtonRefresh.setVisible(false);
	      jTableWavFiles.getTableHeader().setReorderingAllowed(false);
	      jTableWavFiles.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mousePressed(MouseEvent me) {
		        // A press with click count 2 plays the row's file on the device, the same as the
		        // Play button.
		        if (me.getClickCount() == 2) {
		            playSound();
		        }
		    }

			
		});
	      // The OK button is shown with the localized close text while still returning RET_OK.
	      okButton.setText(LRes.getString("CLOSE_LABEL"));
	      // The six labels are the keys of both maps, pairing each slot label with its Play and
	      // Clear buttons.
	      playsButton.put(jLabelGoodRead,jButtonPlayGood);
	      playsButton.put(jLabelPowerUp,jButtonPlayPowerUp);
	      playsButton.put(jLabelEnterStandMode,jButtonPlayEnter);
	      playsButton.put(jLabelExitStandMode,jButtonPlayExit);
	      playsButton.put(jLabelTrasmitError,jButtonPlayTransmit);
	      playsButton.put(jLabelULE,jButtonPlayULE);
	      
	      clearsButton.put(jLabelGoodRead,jButtonClearGoodRead);
	      clearsButton.put(jLabelPowerUp,jButtonClearPowerUp);
	      clearsButton.put(jLabelEnterStandMode,jButtonClearEnterStandMode);
	      clearsButton.put(jLabelExitStandMode,jButtonClearExitStandMode);
	      clearsButton.put(jLabelTrasmitError,jButtonClearTransimtError);
	      clearsButton.put(jLabelULE,jButtonClearULE);
	      
	      // The Delete key leads to the same confirmation and worker as the Delete button.
	      jTableWavFiles.addKeyListener(new KeyAdapter() {
	        	@Override
	        	public void keyPressed(KeyEvent ke) {
	        	  int code = ke.getKeyCode();
	        	  if (code == KeyEvent.VK_DELETE) {
                      deleteSelectd();
                  }
	        	}
	       });
	      

	}

	/**
	 * Takes the connection from the manager, so later slot changes are written both to the device
	 * and to the manager's parameters.
	 */
	public void setDeviceManager(DeviceManager manager) {
		this.deviceManager = manager;
		connection = deviceManager.getConnection();
		start();
	}
	
	/**
	 * Without a manager, slot values are only sent to the device and no parameter list is written.
	 */
	public void setConnection(Connection newConnection) {
		this.connection = newConnection;
		start();
	}
	
	/**
	 * A new JingleProtocol is created before the first query; refreshPanel then runs on the
	 * calling thread, so the caller waits for the device round trips.
	 */
	private void start() {
		jp = new JingleProtocol();
		refreshPanel();
	}

	/**
	 * Rebuilds the whole screen from the device in a fixed order: audio enable check, file list,
	 * free space, the six slots, then the selection label. Widget updates are queued with
	 * JUtil.onEventThread because this runs on worker threads as well as from start.
	 */
	private void refreshPanel() {
		try {
			boolean force = false;
			// Only the exact reply "$>01" counts as enabled; any other reply sets force, which
			// lets refreshSelectedSound replace empty slots with their default index.
			boolean enabled = "$>01".equals(connection.sendReceive("$cAUEN"));
			if (!enabled) {
				force = true; 
				if (deviceManager != null){
					// With a manager, the AUEN parameter is set to "01" and written; without one,
					// no enabling command is sent here.
					Parameter p = deviceManager.getConf().getParameterByCode("AUEN");
					p.setActualValue("01");
					deviceManager.writeParameterList(Arrays.asList(p));
				}
			}
			// The reply to "$JR" is read with receiveJ and parsed into a store; a null result
			// leaves the table empty.
			connection.send("$JR");
			byte[] bb = connection.receiveJ();
			final AudioFileStore afs = jp.parseFileStore(bb);
			// The table is rebuilt on the event thread; afs is final so the runnable can capture
			// it.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					// The selected row position is kept before the rows are cleared so the same
					// position is reselected; for example, with row 3 selected and only 2 rows
					// left, setRowSelectionInterval(3, 3) throws, the exception is swallowed and
					// no row is selected.
					int oldIndex = jTableWavFiles.getSelectedRow();
				      tableModel.setNumRows(0);
					if (afs != null){
						// Rows follow the order of getIndexList; column 0 keeps the store index,
						// not the row number, and getSelectdIndexSound reads that value back.
						for (Integer index : afs.getIndexList()) {
							AudioFileStore entry = afs.get(index);
								Object[] rowData = new Object[tableModel.getColumnCount()];
								rowData[0] = index;
								rowData[1] = entry.fileName;
								rowData[2] = JpUtil.formatN(entry.fileSize);
								tableModel.addRow(rowData);
								if (entry.fileName.equalsIgnoreCase(fileDownloaded)) {
									// Reselects the row of the file just downloaded: the row just
									// added, whatever gaps the store indexes have.
									oldIndex = tableModel.getRowCount() - 1;
								}
						}
					}
					// Reset so that a later refresh does not move the selection back to the
					// downloaded file.
					fileDownloaded = null;
					if (oldIndex >= 0) {
						try{
							jTableWavFiles.setRowSelectionInterval(oldIndex, oldIndex);
						}catch(Exception e){
						}
					}
				}
			});

			// parseFreeSpace leaves the value in AudioFileStore.get().freeSpace, which the
			// runnable below reads to fill the free-space label.
			connection.send("$JF");
			bb = connection.receiveJ();
			jp.parseFreeSpace(bb);
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabelFreeSpace.setText(JpUtil.formatN(AudioFileStore.get().freeSpace) + " bytes");
				}
			});
			Thread.sleep(500);

			// Each slot query has its own try block inside refreshSelectedSound, so one failing
			// slot does not stop the remaining ones.
			refreshSelectedSound("AUGR",jLabelGoodRead, force);
			refreshSelectedSound("AUPW",jLabelPowerUp, force);
			refreshSelectedSound("AUEM",jLabelEnterStandMode, force);
			refreshSelectedSound("AUXM",jLabelExitStandMode, force);
			refreshSelectedSound("AUAL",jLabelTrasmitError, force);
			refreshSelectedSound("AUUL",jLabelULE, force);

			// Runs last because the store may have changed, so the selected index can now name a
			// different file or none.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					refreshSoundSelect();
				}
			});
			
		} catch (Exception x) {
			// Any failure is printed and shown to the user. Rows and labels set before it stay as
			// they are, and later ones keep their old text.
			x.printStackTrace();
			JException.showException(x);
		}
	}

	/**
	 * Fixed fallback index for each slot command, from AUGR as 1 to AUUL as 6; for example AUAL
	 * gives 5, and an unknown command gives 0.
	 */
	private int getDefaultIndex(String cmd) {
		if ("AUGR".equals(cmd)){
			return 1;
		}
		if ("AUPW".equals(cmd)){
			return 2;
		}
		if ("AUEM".equals(cmd)){
			return 3;
		}
		if ("AUXM".equals(cmd)){
			return 4;
		}
		if ("AUAL".equals(cmd)){
			return 5;
		}
		if ("AUUL".equals(cmd)){
			return 6;
		}
		return 0;
	}

	/**
	 * Sends "$c" plus the slot code and parses the reply as a store index. With force, an index of
	 * 0 becomes the default, e.g. AUPW becomes 2. If the store has no entry at the resulting
	 * index, the slot is shown as "-" and set back to 0. setIndex records that the value differs
	 * from the device reply, and only then is the parameter list written through the manager.
	 */
	private void refreshSelectedSound(String cmd, JLabel jLabel, boolean force) {
		try {
			connection.send("$c"+cmd);
			byte[] bb = connection.receiveJ();
			int index = jp.parseIndexSound(bb);
			boolean setIndex = false;
			if (index == 0 && force ){
				index = getDefaultIndex(cmd);
				setIndex = true;
			}
			// Store lookup by slot index; null means no stored file at that index, which disables
			// that slot's Play and Clear buttons.
			final AudioFileStore afs = AudioFileStore.get().get(index);
			final String text;
			if (afs != null) {
				text = " "+index+" - " + afs.fileName;
			} else {
				index = 0;
				setIndex = true;
				text = "-";
			}
			// The label and both buttons are changed on the event thread; text and afs are final
			// so the runnable can capture them.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabel.setText(text);
					playsButton.get(jLabel).setEnabled(afs != null);
					clearsButton.get(jLabel).setEnabled(afs != null);
				}
			});
			// The manager's parameter always receives the current index, formatted by
			// JpUtil.toHexString2, but it is written to the device configuration only when the
			// index was defaulted or reset.
			if (deviceManager!= null){
				Parameter p = deviceManager.getConf().getParameterByCode(cmd);
				p.setActualValue(JpUtil.toHexString2(index));
				if (setIndex){
					deviceManager.writeParameterList(Arrays.asList(p));
				}
			}
		} catch (Exception x) {
			// Errors are only printed, so the slot label keeps its previous text.
			x.printStackTrace();
		}
	}

	/**
	 * Collects the store indexes from column 0 of every selected row; with no selection the list
	 * is empty, and an exception returns the indexes read up to that point.
	 */
	private List<Integer> getSelectdIndexesSound() {
		List<Integer> indexes = new ArrayList<Integer>();
		try {
			int[] rows = jTableWavFiles.getSelectedRows();
			if (rows != null && rows.length >=0 ){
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
	 * Returns the store index of the lead selected row, or 0 when nothing is selected; callers
	 * treat 0 as no selection by testing index > 0. It also enables Play and Delete only while a
	 * row is selected.
	 */
	private int getSelectdIndexSound() {
		int index = 0;
		try {
			int row = jTableWavFiles.getSelectedRow();
			if (row >= 0) {
				index = (Integer) tableModel.getValueAt(row, 0);
			}
			jButtonPlay.setEnabled(row >= 0);
			jButtonDelete.setEnabled(row >= 0);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return index;
	}

	/**
	 * The six Set buttons are enabled only when the selected index resolves to an entry in the
	 * store.
	 */
	private void refreshSoundSelect() {
		int index = getSelectdIndexSound();
		AudioFileStore afs = AudioFileStore.get().get(index);
		if (afs != null) {
			jLabelSoundSelected.setText(" "+index+" - " + afs.fileName);
		} else {
			jLabelSoundSelected.setText("-");
		}
		enableDisableSelect(afs != null);
	}

	/**
	 * The six Set buttons are switched together, since each of them assigns the same selected
	 * index to a different slot.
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
	 * Reads the slot's index from the device and asks it to play that file with "$JP". An empty
	 * slot (0) falls back to the default index, so Play on AUGR asks for file 1 even when the slot
	 * is empty. It runs on the event thread, and errors are only printed.
	 */
	private void playSound(String cmd) {
		try {
			connection.send("$c"+cmd);
			byte[] bb = connection.receiveJ();
			int index = jp.parseIndexSound(bb);
			if (index == 0){
				index = getDefaultIndex(cmd);
			}
			if (index > 0) {
				connection.sendReceive("$JP" + JpUtil.toHexString2(index));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * In this class "$c" plus a code queries a slot and "$C" plus code plus value sets it; the
	 * reply here is not checked. Any exception reaches the calling worker, which shows it.
	 */
	private void writeSound(String cmd, int value) throws Exception {
		connection.sendReceive("$C" + cmd + JpUtil.toHexString2(value));
		if (deviceManager!= null){
			Parameter p = deviceManager.getConf().getParameterByCode(cmd);
			p.setActualValue(JpUtil.toHexString2(value));
			deviceManager.writeParameterList(Arrays.asList(p));
		}
	}

	/**
	 * Assigns the currently selected store index to the slot, then refreshes so the slot label
	 * shows the device's new value. With nothing selected the index is 0, the same value
	 * clearSound writes.
	 */
	private void setSound(final String cmd) {
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent,
						false, false);
				try {
					int index = getSelectdIndexSound();
					writeSound(cmd, index);
					refreshPanel();
				} catch (Exception ex) {
					// On failure the monitor is stopped before the error dialog appears, so the
					// modal progress window is gone before the message shows.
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
	 * Writes 0 to the slot, then refreshes; the refresh reads the slot back from the device to
	 * update its label and buttons.
	 */
	private void clearSound(final String cmd) {
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent,
						false, false);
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
	 * Plays the selected row's file; with no selection the index is 0 and nothing is sent.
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
	 * After confirmation, each selected index above 0 is deleted with "$JD" in its own request.
	 * parseDeleteFile returns error text or null; each error is shown and the loop goes on to the
	 * next file, with one refresh at the end. The selection is read when the worker runs, not when
	 * the key or button was pressed.
	 */
	private void deleteSelectd() {
		if (okToContinue("Delete")) {
			SwingWorker worker = new SwingWorker() {
				@Override
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent,
							false, false);
					try {
						for (Integer index : getSelectdIndexesSound()) {
						if (index > 0) {
							String response = connection.sendReceive("$JD" + JpUtil.toHexString2(index));
							String error = jp.parseDeleteFile(response);
							if (error != null){
								ShowMessage.show("Jingle", error, 0);
							}
						}
						}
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
	 * Returns true only for Yes; No or closing the prompt returns false and cancels the operation.
	 */
	private boolean okToContinue(String what) {
		boolean ok = false;
		int response = JOptionPane.showConfirmDialog(parent,
				"Do you want to continue '" + what + "'?", "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (response == JOptionPane.YES_OPTION) {
			ok = true;
		}
		return ok;
	}

	/**
	 * After confirmation "$JE" is sent and its reply is not checked; the following refresh shows
	 * the device's state.
	 */
	private void formatSound() {
		if (okToContinue("Format")) {
			SwingWorker worker = new SwingWorker() {
				@Override
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(
							parent, false, false);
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
	 * The extension is compared exactly to "dfx"; any other result sends the file down the WAV
	 * path.
	 */
	private boolean isFileDFX() {
		String ext = FileUtil.getExtension(fileWav);
		return "dfx".equals(ext);
	}
	
	/**
	 * download is true for Download and false for Pre Hear and is passed on to the DownloadAudio
	 * setup. The DFX or WAV path is chosen from fileWav's extension, and the panel is refreshed
	 * after either finishes.
	 */
	private void downloadFile(final boolean download) {
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				JmProgressMonitor monitor = null;
				try {
					monitor = ProgressUtil.createModalProgressMonitor(getParent(),
							false, true);
					if (isFileDFX()){
						downloadDFX(download, monitor);
					}else{
						downloadWav(download, monitor);
					}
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
	 * A reply must start with "$>" or a SmartException with the localized communication error is
	 * thrown, which ends downloadDFX and is shown by the worker.
	 */
	private void testResponse(String response) throws SmartException{
		if (!response.startsWith("$>")){
			throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
		}
    }

	/**
	 * Sends "$JECR" and checks the reply, then sends every jingle listed by the DFX file: "$JM"
	 * with its index, then a DownloadAudio transfer of its wav file, and finally "$JC". Afterwards
	 * Download and Pre Hear are disabled and the path field is cleared, so a file has to be picked
	 * again.
	 */
	public void downloadDFX(boolean download, JmProgressMonitor monitor)
			throws InterruptedException, IOException, Exception {
		String response = connection.sendReceive("$JECR");
		testResponse(response);
		JingleProtocol jp = new JingleProtocol();
		// Passed to setAme with each jingle's sapName and raised once per entry, so three entries
		// get 1, 2 and 3 in key-set order.
		int ameCounter = 1;
		DFXReader dfx = new DFXReader().read(fileWav);
		for (Integer index : dfx.getJingles().keySet()) {
			JingleDFX jingleDFX = dfx.getJingles().get(index); 
			response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
			testResponse(response);
			DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(
					jingleDFX.file));
			da.setAme(jingleDFX.sapName, ameCounter);
			ameCounter++;
			// Every DFX entry is sent with setDownload(true), whatever the download argument
			// holds.
			da.setDownload(true);
			int ret = -1;
			// go() is called until it returns -1 (failure: the phase and error are shown and the
			// next jingle follows) or 100 (done); every other value shows the current phase in the
			// monitor.
			do {
				ret = da.go();
				if (ret == -1) {
					ShowMessage.show("Jingle", da.faseMessage + ": "
							+ da.errorMessage, 0);
				} else {
					monitor.setCurrent(da.faseMessage);
				}
			} while (ret != -1 && ret != 100);
		}
		connection.sendReceive("$JC");
		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);
		wavFileName.setText("");
	}
	
	/**
	 * Sends the picked file as it is. If the transfer fails and DownloadAudio sets repeatSox, the
	 * file is copied to infile.wav in the jingle temp directory, converted by soxScript.bat into
	 * outfile.wav, and that output is sent once more with no further retry. outfile.wav is deleted
	 * afterwards.
	 */
	public void downloadWav(boolean download, JmProgressMonitor monitor)
			throws InterruptedException, IOException, Exception {
		MTime.dTime("start");
		System.out.println("dwonload " + fileWav.getAbsolutePath());
		boolean repeat = downloadFileWav(fileWav.getAbsolutePath(), download, true, monitor);
		if (repeat){
			String outputWavSox = FileUtil.tmpDir("jingle")+"/outfile.wav";
			String inputWav = FileUtil.tmpDir("jingle")+"/infile.wav";
			FileUtil.copyFile(fileWav.getAbsolutePath(), inputWav, true, false);
			System.out.println("outputWav: "+outputWavSox);
			System.out.println("inputWav: "+inputWav);
			String cmdSox = "soxScript.bat \""+inputWav+"\" \""+outputWavSox+"\"";
			System.out.println(cmdSox);
			// waitFor blocks this worker until the script ends, so the retry never reads a partly
			// written outfile.wav.
			Process p = Runtime.getRuntime().exec(cmdSox);
			p.waitFor();
			downloadFileWav( outputWavSox, download, false, monitor);
			new File(outputWavSox).delete();
		}
		jButtonDownload.setEnabled(false);
		jButtonPreHear.setEnabled(false);
		// Set after the transfer so the next refreshPanel selects the new file's row.
		fileDownloaded = fileWav.getName();
		wavFileName.setText("");
		MTime.dTime("end");
	}
	
	/**
	 * outputWav is the local file that is sent; the device name is always fileWav.getName(), so a
	 * converted file keeps the picked file's name and still matches fileDownloaded. Returns true
	 * only when testRepeat is set and a failure asks for a conversion; otherwise failures are
	 * shown and false is returned.
	 */
	public boolean downloadFileWav(String outputWav, boolean download, boolean testRepeat, JmProgressMonitor monitor)
			throws Exception {
		DownloadAudio da = new DownloadAudio(jp, connection, fileWav.getName(), new File(
				outputWav));
		da.setDownload(download);
		int ret = -1;
		do {
			ret = da.go();
			if (ret == -1) {
				if (testRepeat && da.repeatSox){
					System.out.println("\n-----------------------------");
					System.out.println(" SOX ");
					System.out.println("-----------------------------");
					return true;
				}
				ShowMessage.show("Jingle", da.faseMessage + ": "
						+ da.errorMessage, 0);
			} else {
				monitor.setCurrent(da.faseMessage);
			}
		} while (ret != -1 && ret != 100);
		return false;
	}

	/**
	 * Holds RET_CANCEL until doClose records RET_OK or RET_CANCEL.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        // All widgets are created first, because the listeners and layout below refer to them.
        okButton = new JButton();
        wavFileName = new JTextField();
        jButtonWavFile = new JButton();
        jScrollPane1 = new JScrollPane();
        jTableWavFiles = new JTable();
        jLabel1 = new JLabel();
        jLabelFreeSpace = new JLabel();
        jButtonDownload = new JButton();
        jButtonPlay = new JButton();
        jButtonDelete = new JButton();
        jButtonFormat = new JButton();
        jButtonGoodRead = new JButton();
        jButtonPowerUp = new JButton();
        jButtonEnterStandMode = new JButton();
        jButtonExitStandMode = new JButton();
        jButtonTrasmitErro = new JButton();
        jLabelGoodRead = new JLabel();
        jLabelPowerUp = new JLabel();
        jLabelEnterStandMode = new JLabel();
        jLabelExitStandMode = new JLabel();
        jLabelTrasmitError = new JLabel();
        jButtonClearGoodRead = new JButton();
        jButtonClearPowerUp = new JButton();
        jButtonClearEnterStandMode = new JButton();
        jButtonClearExitStandMode = new JButton();
        jButtonClearTransimtError = new JButton();
        jButtonPlayGood = new JButton();
        jButtonPlayPowerUp = new JButton();
        jButtonPlayEnter = new JButton();
        jButtonPlayExit = new JButton();
        jButtonPlayTransmit = new JButton();
        jButtonPreHear = new JButton();
        jButtonRefresh = new JButton();
        jLabel2 = new JLabel();
        jLabelSoundSelected = new JLabel();
        jButtonULE = new JButton();
        jButtonPlayULE = new JButton();
        jButtonClearULE = new JButton();
        jLabelULE = new JLabel();

        // The window close box closes the dialog the same way as Escape, returning RET_CANCEL.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        // Enter in the path field runs an empty handler; only Browse sets fileWav.
        wavFileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                wavFileNameNameActionPerformed(evt);
            }
        });

        jButtonWavFile.setText("Browse");
        jButtonWavFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonWavFileActionPerformed(evt);
            }
        });

        // The four empty rows only fill the initial view; refreshPanel clears them with
        // setNumRows(0). No cell is editable, so the table is only used to select rows.
        jTableWavFiles.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null},
                {null, null, null},
                {null, null, null},
                {null, null, null}
            },
            new String [] {
                "N.", "File", "Size"
            }
        ) {
            Class[] types = new Class [] {
                Integer.class, String.class, Integer.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(jTableWavFiles);
        // Columns cannot be resized; init has already capped the widths of columns 0 and 2.
        if (jTableWavFiles.getColumnModel().getColumnCount() > 0) {
            jTableWavFiles.getColumnModel().getColumn(0).setResizable(false);
            jTableWavFiles.getColumnModel().getColumn(1).setResizable(false);
            jTableWavFiles.getColumnModel().getColumn(2).setResizable(false);
        }

        jLabel1.setText("Free Space:");

        // Placeholder text that refreshPanel replaces with the free space; the slot labels below
        // are placeholders in the same way.
        jLabelFreeSpace.setText("jLabel2");

        jButtonDownload.setText("Download");
        jButtonDownload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDownloadActionPerformed(evt);
            }
        });

        jButtonPlay.setText("Play");
        jButtonPlay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayActionPerformed(evt);
            }
        });

        jButtonDelete.setText("Delete");
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });

        jButtonFormat.setText("Format");
        jButtonFormat.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonFormatActionPerformed(evt);
            }
        });

        jButtonGoodRead.setText("Set Good Read");
        jButtonGoodRead.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonGoodRead.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonGoodRead.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonGoodReadActionPerformed(evt);
            }
        });

        jButtonPowerUp.setText("Set Power Up");
        jButtonPowerUp.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonPowerUp.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonPowerUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPowerUpActionPerformed(evt);
            }
        });

        jButtonEnterStandMode.setText("Set Enter Stand Mode");
        jButtonEnterStandMode.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonEnterStandMode.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonEnterStandMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonEnterStandModeActionPerformed(evt);
            }
        });

        jButtonExitStandMode.setText("Set Exit Stand Mode");
        jButtonExitStandMode.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonExitStandMode.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonExitStandMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonExitStandModeActionPerformed(evt);
            }
        });

        jButtonTrasmitErro.setText("Set Transmit Error");
        jButtonTrasmitErro.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonTrasmitErro.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonTrasmitErro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonTrasmitErroActionPerformed(evt);
            }
        });

        jLabelGoodRead.setForeground(new Color(0, 51, 204));
        jLabelGoodRead.setText("jLabel2");

        jLabelPowerUp.setForeground(new Color(0, 51, 204));
        jLabelPowerUp.setText("jLabel3");

        jLabelEnterStandMode.setForeground(new Color(0, 51, 204));
        jLabelEnterStandMode.setText("jLabel4");

        jLabelExitStandMode.setForeground(new Color(0, 51, 204));
        jLabelExitStandMode.setText("jLabel5");

        jLabelTrasmitError.setForeground(new Color(0, 51, 204));
        jLabelTrasmitError.setText("jLabel6");

        jButtonClearGoodRead.setText("Clear");
        jButtonClearGoodRead.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearGoodReadActionPerformed(evt);
            }
        });

        jButtonClearPowerUp.setText("Clear");
        jButtonClearPowerUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearPowerUpActionPerformed(evt);
            }
        });

        jButtonClearEnterStandMode.setText("Clear");
        jButtonClearEnterStandMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearEnterStandModeActionPerformed(evt);
            }
        });

        jButtonClearExitStandMode.setText("Clear");
        jButtonClearExitStandMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearExitStandModeActionPerformed(evt);
            }
        });

        jButtonClearTransimtError.setText("Clear");
        jButtonClearTransimtError.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearTransimtErrorActionPerformed(evt);
            }
        });

        jButtonPlayGood.setText("Play");
        jButtonPlayGood.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayGoodActionPerformed(evt);
            }
        });

        jButtonPlayPowerUp.setText("Play");
        jButtonPlayPowerUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayPowerUpActionPerformed(evt);
            }
        });

        jButtonPlayEnter.setText("Play");
        jButtonPlayEnter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayEnterActionPerformed(evt);
            }
        });

        jButtonPlayExit.setText("Play");
        jButtonPlayExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayExitActionPerformed(evt);
            }
        });

        jButtonPlayTransmit.setText("Play");
        jButtonPlayTransmit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayTransmitActionPerformed(evt);
            }
        });

        jButtonPreHear.setText("Pre Hear");
        jButtonPreHear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPreHearActionPerformed(evt);
            }
        });

        jButtonRefresh.setText("Refresh");
        jButtonRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonRefreshActionPerformed(evt);
            }
        });

        jLabel2.setText("Sound Selected:");

        jLabelSoundSelected.setText("jLabel3");

        jButtonULE.setText("Set ULE");
        jButtonULE.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonULE.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonULE.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonULEActionPerformed(evt);
            }
        });

        jButtonPlayULE.setText("Play");
        jButtonPlayULE.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlayULEActionPerformed(evt);
            }
        });

        jButtonClearULE.setText("Clear");
        jButtonClearULE.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearULEActionPerformed(evt);
            }
        });

        jLabelULE.setForeground(new Color(0, 51, 204));
        jLabelULE.setText("jLabel6");

        // GroupLayout places the file picker and download buttons on top, then the file action
        // row, the table, the selection label and six slot rows, each made of a Set button, a Play
        // button, a Clear button and a label, with OK at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButtonRefresh)
                        .addGap(2, 2, 2)
                        .addComponent(jButtonPlay)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonDelete)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonFormat)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jLabelFreeSpace, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(45, 45, 45))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                    .addComponent(jButtonWavFile)
                                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 596, GroupLayout.PREFERRED_SIZE))
                                .addComponent(wavFileName, GroupLayout.PREFERRED_SIZE, 519, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(jButtonPreHear)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(jButtonDownload)))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelSoundSelected, GroupLayout.PREFERRED_SIZE, 495, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING, false)
                            .addComponent(jButtonULE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonExitStandMode, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonTrasmitErro, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonGoodRead, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonEnterStandMode, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jButtonPowerUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jButtonPlayPowerUp)
                                    .addComponent(jButtonPlayExit)
                                    .addComponent(jButtonPlayTransmit)
                                    .addComponent(jButtonPlayGood)
                                    .addComponent(jButtonPlayEnter))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonClearPowerUp)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jLabelPowerUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonClearExitStandMode)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jLabelExitStandMode, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonClearEnterStandMode)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jLabelEnterStandMode, GroupLayout.PREFERRED_SIZE, 295, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonClearGoodRead)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jLabelGoodRead, GroupLayout.PREFERRED_SIZE, 297, GroupLayout.PREFERRED_SIZE)))
                                        .addContainerGap())
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                            .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButtonClearTransimtError)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jLabelTrasmitError, GroupLayout.PREFERRED_SIZE, 297, GroupLayout.PREFERRED_SIZE)))
                                        .addGap(0, 0, Short.MAX_VALUE))))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jButtonPlayULE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonClearULE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelULE, GroupLayout.PREFERRED_SIZE, 297, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))))
                ))
        );

        // Gives the five listed Set buttons one width; jButtonULE gets its width from the parallel
        // group it shares with them.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonEnterStandMode, jButtonExitStandMode, jButtonGoodRead, jButtonPowerUp, jButtonTrasmitErro});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonPlayEnter, jButtonPlayExit, jButtonPlayGood, jButtonPlayPowerUp, jButtonPlayTransmit});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonClearEnterStandMode, jButtonClearExitStandMode, jButtonClearGoodRead, jButtonClearPowerUp, jButtonClearTransimtError});

        // Puts the file action buttons to a single width, the hidden Refresh button included.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonDelete, jButtonFormat, jButtonPlay, jButtonRefresh});

        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(wavFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonWavFile))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonPreHear)
                    .addComponent(jButtonDownload))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jLabelFreeSpace)
                    .addComponent(jButtonPlay, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonDelete, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonFormat, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonRefresh))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE)
                .addGap(24, 24, 24)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jLabelSoundSelected))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonGoodRead)
                    .addComponent(jButtonPlayGood)
                    .addComponent(jButtonClearGoodRead)
                    .addComponent(jLabelGoodRead))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonPowerUp)
                    .addComponent(jButtonPlayPowerUp)
                    .addComponent(jButtonClearPowerUp)
                    .addComponent(jLabelPowerUp))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonEnterStandMode)
                    .addComponent(jButtonPlayEnter)
                    .addComponent(jButtonClearEnterStandMode)
                    .addComponent(jLabelEnterStandMode))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonExitStandMode)
                    .addComponent(jButtonPlayExit)
                    .addComponent(jButtonClearExitStandMode)
                    .addComponent(jLabelExitStandMode))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonTrasmitErro)
                    .addComponent(jButtonPlayTransmit)
                    .addComponent(jButtonClearTransimtError)
                    .addComponent(jLabelTrasmitError))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jButtonULE)
                    .addComponent(jButtonPlayULE)
                    .addComponent(jButtonClearULE)
                    .addComponent(jLabelULE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(okButton)
                .addGap(28, 28, 28))
        );

        // Enter on any component presses OK and closes the dialog with RET_OK.
        getRootPane().setDefaultButton(okButton);

        // Sizes the dialog to the preferred sizes from the layout.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        doClose(RET_OK);
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Called from the window listener when the close box is used.
     */
    private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
        doClose(RET_CANCEL);
    }//GEN-LAST:event_closeDialog

    private void wavFileNameNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_wavFileNameNameActionPerformed
    }//GEN-LAST:event_wavFileNameNameActionPerformed

    /**
     * Remembers the last opened path in the LAST_OPEN_WAV preference and offers wav and dfx files.
     * Both download buttons are disabled first, so cancelling the chooser leaves them off even
     * though fileWav keeps its previous file. Pre Hear is enabled only for WAV files.
     */
    private void jButtonWavFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonWavFileActionPerformed
    	 String lastF = AppPreference.get().getProperty("LAST_OPEN_WAV",null);
	     String[] exts = {"wav" , "dfx"};
         File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"),lastF);
         jButtonDownload.setEnabled(false);
         jButtonPreHear.setEnabled(false);
         if (file != null) {
        	 AppPreference.get().setProperty("LAST_OPEN_WAV",file.getAbsolutePath());
        	 fileWav = file;
        	 wavFileName.setText(file.getAbsolutePath());
        	 jButtonDownload.setEnabled(true);
        	 jButtonPreHear.setEnabled(!isFileDFX());
         }
    }//GEN-LAST:event_jButtonWavFileActionPerformed

    /**
     * Each Set button assigns the selected file to one slot code, the same codes getDefaultIndex
     * maps to 1 through 6.
     */
    private void jButtonGoodReadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonGoodReadActionPerformed
        setSound("AUGR");
    }//GEN-LAST:event_jButtonGoodReadActionPerformed

    private void jButtonPowerUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPowerUpActionPerformed
        setSound("AUPW");
    }//GEN-LAST:event_jButtonPowerUpActionPerformed

    private void jButtonEnterStandModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonEnterStandModeActionPerformed
        setSound("AUEM");
    }//GEN-LAST:event_jButtonEnterStandModeActionPerformed

    private void jButtonExitStandModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonExitStandModeActionPerformed
        setSound("AUXM");
    }//GEN-LAST:event_jButtonExitStandModeActionPerformed

    private void jButtonTrasmitErroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonTrasmitErroActionPerformed
        setSound("AUAL");
    }//GEN-LAST:event_jButtonTrasmitErroActionPerformed

    /**
     * Plays the selected table row, not a slot.
     */
    private void jButtonPlayActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayActionPerformed
        playSound();
    }//GEN-LAST:event_jButtonPlayActionPerformed

    /**
     * Each Clear button writes 0 to its slot through clearSound.
     */
    private void jButtonClearGoodReadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearGoodReadActionPerformed
    	clearSound("AUGR");
    }//GEN-LAST:event_jButtonClearGoodReadActionPerformed

    private void jButtonClearPowerUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearPowerUpActionPerformed
    	clearSound("AUPW");
    }//GEN-LAST:event_jButtonClearPowerUpActionPerformed

    private void jButtonClearEnterStandModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearEnterStandModeActionPerformed
    	clearSound("AUEM");
    }//GEN-LAST:event_jButtonClearEnterStandModeActionPerformed

    private void jButtonClearExitStandModeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearExitStandModeActionPerformed
    	clearSound("AUXM");
    }//GEN-LAST:event_jButtonClearExitStandModeActionPerformed

    private void jButtonClearTransimtErrorActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearTransimtErrorActionPerformed
    	clearSound("AUAL");
    }//GEN-LAST:event_jButtonClearTransimtErrorActionPerformed

    /**
     * Each slot Play button plays whatever the device currently holds for that slot, with
     * getDefaultIndex as the fallback.
     */
    private void jButtonPlayGoodActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayGoodActionPerformed
        playSound("AUGR");
    }//GEN-LAST:event_jButtonPlayGoodActionPerformed

    private void jButtonPlayPowerUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayPowerUpActionPerformed
        playSound("AUPW");
    }//GEN-LAST:event_jButtonPlayPowerUpActionPerformed

    private void jButtonPlayEnterActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayEnterActionPerformed
        playSound("AUEM");
    }//GEN-LAST:event_jButtonPlayEnterActionPerformed

    private void jButtonPlayExitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayExitActionPerformed
        playSound("AUXM");
    }//GEN-LAST:event_jButtonPlayExitActionPerformed

    private void jButtonPlayTransmitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayTransmitActionPerformed
        playSound("AUAL");
    }//GEN-LAST:event_jButtonPlayTransmitActionPerformed

    private void jButtonDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
        deleteSelectd();
    }//GEN-LAST:event_jButtonDeleteActionPerformed

    private void jButtonFormatActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonFormatActionPerformed
        formatSound();
    }//GEN-LAST:event_jButtonFormatActionPerformed

    /**
     * Download and Pre Hear differ only in the flag handed to DownloadAudio.setDownload on the WAV
     * path.
     */
    private void jButtonDownloadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDownloadActionPerformed
        downloadFile(true);
    }//GEN-LAST:event_jButtonDownloadActionPerformed

    private void jButtonPreHearActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPreHearActionPerformed
        downloadFile(false);
    }//GEN-LAST:event_jButtonPreHearActionPerformed

    /**
     * Runs refreshPanel directly on the event thread, unlike the worker-based actions.
     */
    private void jButtonRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonRefreshActionPerformed
    	refreshPanel();
    }//GEN-LAST:event_jButtonRefreshActionPerformed

    private void jButtonULEActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonULEActionPerformed
        setSound("AUUL");
    }//GEN-LAST:event_jButtonULEActionPerformed

    private void jButtonPlayULEActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayULEActionPerformed
        playSound("AUUL");
    }//GEN-LAST:event_jButtonPlayULEActionPerformed

    private void jButtonClearULEActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearULEActionPerformed
    	clearSound("AUUL");
    }//GEN-LAST:event_jButtonClearULEActionPerformed

    /**
     * Stores the status before hiding and disposing, so getReturnStatus can be read afterwards;
     * the JVM is ended only when main has set exit.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
        if (exit) {
        	System.exit(0);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton okButton;
    private JTextField wavFileName;
    private JButton jButtonWavFile;
    private JScrollPane jScrollPane1;
    /**
     * Selection here drives the selected index used by Set, Play and Delete.
     */
    private JTable jTableWavFiles;
    private JLabel jLabel1;
    private JLabel jLabelFreeSpace;
    private JButton jButtonDownload;
    private JButton jButtonPlay;
    private JButton jButtonDelete;
    private JButton jButtonFormat;
    private JButton jButtonGoodRead;
    private JButton jButtonPowerUp;
    private JButton jButtonEnterStandMode;
    private JButton jButtonExitStandMode;
    private JButton jButtonTrasmitErro;
    private JLabel jLabelGoodRead;
    private JLabel jLabelPowerUp;
    private JLabel jLabelEnterStandMode;
    private JLabel jLabelExitStandMode;
    private JLabel jLabelTrasmitError;
    private JButton jButtonClearGoodRead;
    private JButton jButtonClearPowerUp;
    private JButton jButtonClearEnterStandMode;
    private JButton jButtonClearExitStandMode;
    private JButton jButtonClearTransimtError;
    private JButton jButtonPlayGood;
    private JButton jButtonPlayPowerUp;
    private JButton jButtonPlayEnter;
    private JButton jButtonPlayExit;
    private JButton jButtonPlayTransmit;
    private JButton jButtonPreHear;
    private JButton jButtonRefresh;
    private JLabel jLabel2;
    /**
     * Shows the selected index and file name, or "-" when the index has no store entry.
     */
    private JLabel jLabelSoundSelected;
    private JButton jButtonULE;
    private JButton jButtonPlayULE;
    private JButton jButtonClearULE;
    private JLabel jLabelULE;
    // End of variables declaration//GEN-END:variables

    public static void main(String[] args) throws Exception {
    	// Standalone start: installs the Plastic3D look, opens the fixed connection line, sends
    	// "$S" and an AUEN set command, then attaches the connection and shows the modal dialog.
    	UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
    	FontUIResource font = new FontUIResource("Thaoma",Font.PLAIN, 14);

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                JingleDialog dialog = new JingleDialog(new javax.swing.JFrame(), true);
                // Lets doClose end the program when the dialog is closed with OK or Escape.
                exit = true;
                // The close box also ends the program directly, besides the closeDialog listener
                // added in initComponents.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                    	System.out.println("exit");
                        System.exit(0);
                    }
                });
                try{

                		String connectionLine = "RS232:COM3:9600:N:8:1";
                		Connection connection = Connection.get(connectionLine);
						connection.setMuseo(true);
						connection.sendReceive("$S");

					// Follows the same "$C" plus code plus value form as writeSound, setting AUEN
					// to 01 before refreshPanel first checks it.
					connection.sendReceive("$CAUEN01");

					// Attaching the connection runs the first refresh before the modal dialog is
					// shown.
					dialog.setConnection(connection);
					
					dialog.setVisible(true);
                }catch(Exception x){
                	x.printStackTrace();
                	// Any failure while opening or setting up the connection ends the program with
                	// status 1.
                	System.exit(1);
                }
            }
        });
    }

    /**
     * Starts as RET_CANCEL, so a dialog that was never closed through doClose reports cancel.
     */
    private int returnStatus = RET_CANCEL;
}
