/*
 * Swing dialog for managing audio clips stored on a connected device over a text command protocol.
 * It lists the device's files and free space, uploads WAV or DFX files, plays, deletes and formats
 * them, and assigns stored files to up to eight configurable sound events. A caller builds the
 * dialog, then must call setDeviceManager or setConnection; both create the protocol parser and
 * run refreshPanel, which each device-changing action reruns to rebuild the table and the event
 * rows. Long actions run on SwingWorker threads behind a modal progress monitor and post widget
 * updates through JUtil.onEventThread, while four maps keyed on each row's label tie an event row
 * together and each button's component name carries the code sent to the device.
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
import java.awt.Dimension;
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
import java.util.Iterator;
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

public class DynamicJingleDialog extends JDialog {
	/**
	 * Values returned by getReturnStatus: RET_OK only after the OK button or Enter, RET_CANCEL
	 * after Escape or the window's close box.
	 */
	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;
	
	/**
	 * Null when the dialog was started with setConnection; refreshPanel then binds no event rows
	 * and writeSound skips the enable check.
	 */
	private DeviceManager deviceManager;
	private Connection connection;
	/**
	 * Created anew by start; it parses the replies to the list, free-space, assigned-index and
	 * delete commands.
	 */
	private JingleProtocol jp;
	/**
	 * Set in init to the table's model; column 0 of each row holds the device file index that the
	 * selection helpers read back.
	 */
	private DefaultTableModel tableModel ;
	/**
	 * Static, so it affects every instance: once main sets it to true, doClose ends the JVM when
	 * any dialog closes.
	 */
	private static boolean exit = false;
	/**
	 * File picked by Browse; its extension chooses the DFX or WAV upload path, and its name is
	 * used as the device file name for WAV uploads.
	 */
	private File fileWav;
    /**
     * Owner window kept for the progress monitors and the confirm dialog.
     */
    private Component parent;

	/**
	 * Builds the dialog owned by the currently active window: a Frame selects the Frame
	 * constructor, and anything else is cast to Dialog.
	 */
	public static DynamicJingleDialog get(boolean modal) {
 		Component activeWindow = ActiveWindowTracker.findActiveWindow();
		if (activeWindow instanceof Frame)
			return new DynamicJingleDialog((Frame)activeWindow, modal);
		else
			return new DynamicJingleDialog((Dialog)activeWindow, modal);
	}

	/** Creates new form DynamicJingleDialog */
	public DynamicJingleDialog(Frame parent, boolean modal) {
		super(parent, modal);
        this.parent = parent;
		// Both constructors share init, which builds the widgets and wires the listeners but does
		// no device I/O.
		init();
	}
	
	/** Creates new form DynamicJingleDialog */
	public DynamicJingleDialog(Dialog parent, boolean modal) {
		super(parent, modal);
        this.parent = parent;
		init();
	}
	
	/**
	 * Runs once per dialog, right after initComponents, and must finish before any refresh,
	 * because refreshPanel and the row handlers look up rows in the four maps filled here.
	 */
	private void init() {
		setTitle("Jingle");
		initComponents();
		String cancelName = "cancel";
		// Escape anywhere in the dialog closes it with RET_CANCEL through the root pane's key
		// bindings.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
		ActionMap actionMap = getRootPane().getActionMap();
		actionMap.put(cancelName, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doClose(RET_CANCEL);
			}
		});
		
		// Caps the index column at 30 pixels and the size column at 150, so the file-name column
		// takes the remaining width.
		jTableWavFiles.getColumnModel().getColumn(0).setMaxWidth(30);
		jTableWavFiles.getColumnModel().getColumn(2).setMaxWidth(150);
		
		// Download stays off until Browse picks a file, and each upload turns it off again.
		jButtonDownload.setEnabled(false);
		tableModel = (DefaultTableModel)jTableWavFiles.getModel();
		jTableWavFiles.setRowHeight(25);
		
		// Each selection change recomputes the selected-sound label and the enabled state of Play,
		// Delete and the eight Set buttons.
		jTableWavFiles.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				refreshSoundSelect();
			}
		});
		
		// The Refresh button is hidden; the list is reread after each device-changing action
		// instead.
		jButtonRefresh.setVisible(false);
		jTableWavFiles.getTableHeader().setReorderingAllowed(false);
		// A double click on a row plays that file on the device, the same as the Play button.
		jTableWavFiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.getClickCount() == 2) {
					playSound();
				}
			}
		});
		
		// The OK button gets the localized close text as its label but still closes with RET_OK.
		okButton.setText(LRes.getString("CLOSE_LABEL"));
		
		// Each of the eight event rows is keyed by its label: playsButton, clearsButton and
		// setsButton find the row's buttons from that label, in on-screen order 01 to 08.
		playsButton.put(jLabelSound01, jButtonPlaySound01);
		playsButton.put(jLabelSound02, jButtonPlaySound02);
		playsButton.put(jLabelSound03, jButtonPlaySound03);
		playsButton.put(jLabelSound04, jButtonPlaySound04);
		playsButton.put(jLabelSound05, jButtonPlaySound05);
		playsButton.put(jLabelSound06, jButtonPlaySound06);
		playsButton.put(jLabelSound07, jButtonPlaySound07);
		playsButton.put(jLabelSound08, jButtonPlaySound08);
		
		clearsButton.put(jLabelSound01, jButtonClearSound01);
		clearsButton.put(jLabelSound02, jButtonClearSound02);
		clearsButton.put(jLabelSound03, jButtonClearSound03);
		clearsButton.put(jLabelSound04, jButtonClearSound04);
		clearsButton.put(jLabelSound05, jButtonClearSound05);
		clearsButton.put(jLabelSound06, jButtonClearSound06);
		clearsButton.put(jLabelSound07, jButtonClearSound07);
		clearsButton.put(jLabelSound08, jButtonClearSound08);
		
		// The Integer keys 0 to 7 match the child counter in refreshPanel, so the Nth configured
		// sound lands in the Nth row.
		keysLabel.put(0, jLabelSound01);
		keysLabel.put(1, jLabelSound02);
		keysLabel.put(2, jLabelSound03);
		keysLabel.put(3, jLabelSound04);
		keysLabel.put(4, jLabelSound05);
		keysLabel.put(5, jLabelSound06);
		keysLabel.put(6, jLabelSound07);
		keysLabel.put(7, jLabelSound08);
		
		setsButton.put(jLabelSound01, jButtonSetSound01);
		setsButton.put(jLabelSound02, jButtonSetSound02);
		setsButton.put(jLabelSound03, jButtonSetSound03);
		setsButton.put(jLabelSound04, jButtonSetSound04);
		setsButton.put(jLabelSound05, jButtonSetSound05);
		setsButton.put(jLabelSound06, jButtonSetSound06);
		setsButton.put(jLabelSound07, jButtonSetSound07);
		setsButton.put(jLabelSound08, jButtonSetSound08);
		// Empty names until refreshPanel binds a row, so an unbound row's buttons send nothing.
		for (JLabel l : setsButton.keySet()) {
			setsButton.get(l).setName("");
			playsButton.get(l).setName("");
			clearsButton.get(l).setName("");
		}
		
		// The Delete key on the table runs the same confirmed delete as the Delete button, applied
		// to all selected rows.
		jTableWavFiles.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				int code = ke.getKeyCode();
				if (code == KeyEvent.VK_DELETE) {
					deleteSelectd();
				}
			}
		});
	}
	
	/**
	 * Takes the connection from the device manager and refreshes at once on the calling thread, so
	 * the call blocks for the whole device exchange, including a 500 ms pause.
	 */
	public void setDeviceManager(DeviceManager _deviceManager) {
		deviceManager = _deviceManager;
		connection = deviceManager.getConnection();
		start();
	}
	
	/**
	 * Connection-only start: with no device manager, refreshPanel leaves every event row unbound
	 * and its buttons inert.
	 */
	public void setConnection(Connection _connection) {
		connection = _connection;
		start();
	}

	/**
	 * Called by both setters; each call makes a fresh JingleProtocol before the first refresh.
	 */
	private void start() {
		jp = new JingleProtocol();
		refreshPanel();
	}
	
	/**
	 * Rereads the device state in a fixed order: file list ("$JR"), free space ("$JF"), then each
	 * configured sound's assigned index. Any exception stops the rest of the refresh and is
	 * printed and shown.
	 */
	private void refreshPanel() {
		try {
			// force makes refreshSelectedSound substitute the fallback index from getDefaultIndex
			// when the device reports 0 for a sound.
			final boolean force = true;

			// The reply bytes are read with receiveJ and parsed into a file store; a null store
			// leaves the table empty.
			connection.send("$JR");
			byte[] bb = connection.receiveJ();
			final AudioFileStore afs = jp.parseFileStore(bb);
			JUtil.onEventThread(new Runnable() {
				public void run() {
					// Captures the selected row position before the table is cleared, so the same
					// position is reselected after the rebuild unless a just-downloaded file
					// overrides it.
					int oldIndex = jTableWavFiles.getSelectedRow();
					// Clearing also drops the four empty placeholder rows the model starts with.
					tableModel.setNumRows(0);
					if (afs != null) {
						for (Integer index : afs.getIndexList()) {
							AudioFileStore entry = afs.get(index);
							Object[] rowData = new Object[tableModel.getColumnCount()];
							rowData[0] = index;
							rowData[1] = entry.fileName;
							// The size is shown as formatted text rather than as the raw number.
							rowData[2] = JpUtil.formatN(entry.fileSize);
							tableModel.addRow(rowData);
							// The row to reselect is the row just added for the just-downloaded
							// file, whatever gaps the device indexes have.
							if (entry.fileName.equalsIgnoreCase(fileDownloaded)) {
								oldIndex = tableModel.getRowCount() - 1;
							}
						}
					}
					// fileDownloaded is used by one refresh only, so later refreshes go back to
					// keeping the row position.
					fileDownloaded = null;
					if (oldIndex >= 0) {
						// If the old position is past the new row count, for example row 4 after a
						// delete leaves 4 rows, setRowSelectionInterval throws and the empty catch
						// leaves the table with no selection.
						try {
							jTableWavFiles.setRowSelectionInterval(oldIndex, oldIndex);
						} catch (Exception x) {}
					}
				}
			});
		
			// Free space is parsed into the shared AudioFileStore.get() object, which the label
			// then reads rather than a return value.
			connection.send("$JF");
			bb = connection.receiveJ();
			jp.parseFreeSpace(bb);
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabelFreeSpace.setText(JpUtil.formatN(AudioFileStore.get().freeSpace)+" bytes");
				}
			});
			
			// Half-second pause before each sound's assigned index is queried.
			Thread.sleep(500);
			int iSoundNum = 0;
			// Event rows are bound only when there is a device manager, whose configuration
			// supplies the sounds as children of AJ_SOUND_SETTINGS.
			if (deviceManager != null) {
				Parameter p = deviceManager.getConf().getParameterByName("AJ_SOUND_SETTINGS");
				if (p != null && p.hasChilds()) {
					List childList = p.getChildParameters();
					for (Iterator it1 = childList.iterator(); it1.hasNext(); ) {
						Object oParameter = it1.next();
						// Only the first NUM_SOUND_OPTION (8) children are bound. The counter
						// still advances for every child, non-Parameter ones included, so such a
						// child uses up a row position without binding it.
						if (iSoundNum < NUM_SOUND_OPTION && oParameter instanceof Parameter) {
							final Parameter pChild = ((Parameter) oParameter);
							final Object oComponent = keysLabel.get(iSoundNum);
							if (oComponent instanceof JLabel) {
								JUtil.onEventThread(new Runnable() {
									public void run() {
										// The Set button shows the child's context text, and all
										// three buttons take the child's code as their name, which
										// the click handlers send as the command.
										JButton btn = setsButton.get(oComponent);
										btn.setText(pChild.getContext());
										btn.setName(pChild.getCode());
										btn = playsButton.get(oComponent);
										btn.setName(pChild.getCode());
										btn = clearsButton.get(oComponent);
										btn.setName(pChild.getCode());
									}
								});
								// The device query runs on the calling thread; only the label and
								// button updates inside it are posted to the event thread.
								refreshSelectedSound(pChild.getCode(), (JLabel) oComponent, force);
							}
						}
						iSoundNum += 1;
					}
					// Rows from used up to 7 have no configured sound and are taken out of the
					// dialog: with 3 children, rows 3 to 7 lose their Set, Play and Clear buttons
					// and their label.
					final int used = iSoundNum;
					JUtil.onEventThread(new Runnable() {
						public void run() {
							for (int i=used;i<NUM_SOUND_OPTION;i++) {
								Object o = keysLabel.get(i);
								if (o instanceof JLabel) {
									remove(setsButton.get(o));
									remove(playsButton.get(o));
									remove(clearsButton.get(o));
									remove((Component) o);
								}
							}
						}
					});
				}
			}
			// Queued after the row updates, so the Set buttons' enabled state reflects the freshly
			// listed files and the current selection.
			JUtil.onEventThread(new Runnable() {
				public void run() {
					refreshSoundSelect();
				}
			});
		} catch (Exception x) {
			x.printStackTrace();
			JException.showException(x);
		}
	}
	
	/**
	 * Fallback index used when the device reports 0 for a sound: AUGR gives 1, AUPW gives 2, and
	 * every other code gives 0, meaning no fallback.
	 */
	private int getDefaultIndex(String cmd) {
		if ("AUGR".equals(cmd))
			return 1;
		else if ("AUPW".equals(cmd))
			return 2;
		else
			return 0;
	}
	
	/**
	 * Asks the device which file index is assigned to sound cmd and shows 'index - name' in the
	 * row label when that index exists in AudioFileStore.get(). For example, AUGR answered 0 with
	 * force becomes 1: if file 1 is beep.wav the label reads '1 - beep.wav' and Play and Clear
	 * enable; otherwise it reads '-' and both disable.
	 */
	private void refreshSelectedSound(String cmd, JLabel jLabel, boolean force) {
		try {
			connection.send("$c"+cmd);
			byte[] bb = connection.receiveJ();
			int index = jp.parseIndexSound(bb);
			if (index == 0 && force) {
				index = getDefaultIndex(cmd);
			}
			final AudioFileStore afs = AudioFileStore.get().get(index);
			final String text;
			if (afs != null) {
				text = ""+index + " - "+afs.fileName;
			} else {
				index = 0;
				text = "-";
			}
			JUtil.onEventThread(new Runnable() {
				public void run() {
					jLabel.setText(text);
					playsButton.get(jLabel).setEnabled(afs != null);
					clearsButton.get(jLabel).setEnabled(afs != null);
				}
			});
			
		} catch (Exception x) {
			// Errors are only printed, so one failing sound does not stop the remaining sounds in
			// refreshPanel's loop.
			x.printStackTrace();
		}
	}
		
	/**
	 * Collects the device index from column 0 of each selected row, in table order; the list is
	 * empty when nothing is selected or on any error.
	 */
	private List<Integer> getSelectdIndexesSound() {
		List<Integer> indexes = new ArrayList<Integer>();
		try {
			int [] row = jTableWavFiles.getSelectedRows();
			if (row!=null && row.length >= 0) {
				for (int r : row) {
					Integer index = (Integer) tableModel.getValueAt(r, 0);
					indexes.add(index);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return indexes;
	}

	/**
	 * Returns the device index of the lead selected row, or 0 when no row is selected, and as a
	 * side effect enables Play and Delete only while a row is selected.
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
	 * Shows the selected file in the 'Sound Selected' label and enables the Set buttons only when
	 * the selected index resolves to an entry in AudioFileStore.get().
	 */
	private void refreshSoundSelect() {
		int index = getSelectdIndexSound();
		AudioFileStore afs = AudioFileStore.get().get(index);
		if (afs != null) {
			jLabelSoundSelected.setText(" "+index + " - "+afs.fileName);
		} else {
			jLabelSoundSelected.setText("-");
		}
		enableDisableSelect(afs != null);
	}
	
	/**
	 * Touches all eight Set buttons directly, including those in rows that refreshPanel removed
	 * from the dialog.
	 */
	private void enableDisableSelect(boolean ed) {
		jButtonSetSound01.setEnabled(ed);
		jButtonSetSound02.setEnabled(ed);
		jButtonSetSound03.setEnabled(ed);
		jButtonSetSound04.setEnabled(ed);
		jButtonSetSound05.setEnabled(ed);
		jButtonSetSound06.setEnabled(ed);
		jButtonSetSound07.setEnabled(ed);
		jButtonSetSound08.setEnabled(ed);
	}
	
	/**
	 * Plays the file assigned to sound cmd. It reads the assigned index, falls back to
	 * getDefaultIndex on 0 regardless of force, and sends the play command only for an index above
	 * 0; for AUPW answered 0 this plays file 2, and for a code with no fallback nothing is sent.
	 * It runs on the event thread, so the UI waits through both exchanges.
	 */
	private void playSound(String cmd) {
		try {
			connection.send("$c"+cmd);
			byte[] bb = connection.receiveJ();
			int index = jp.parseIndexSound(bb);
			if (index == 0) {
				index = getDefaultIndex(cmd);
			}
			if (index > 0) {
		    	connection.sendReceive("$JP"+JpUtil.toHexString2(index));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Assigns a file index to sound cmd and stores it. With a device manager, it first makes sure
	 * the AUEN parameter reads 01, writing it through the configuration if not. The assignment,
	 * '$As', '$r02' and writeAllParam then run as a chain in which each step needs the previous
	 * reply to start with '$>'; any other reply ends the chain quietly, with no exception.
	 */
	private void writeSound(String cmd, int index) throws Exception {
		if (deviceManager != null) {
			boolean enabled = "$>01".equals(connection.sendReceive("$cAUEN"));
			if (!enabled) {
				Parameter p = deviceManager.getConf().getParameterByCode("AUEN");
				p.setActualValue("01");
				deviceManager.writeParameterList(Arrays.asList(p));
			}
		}
    	// The index is encoded with JpUtil.toHexString2; clearSound passes 0 here.
    	String response = connection.sendReceive("$C"+cmd+JpUtil.toHexString2(index));
    	if (response.startsWith("$>")) {
    		response = connection.sendReceive("$As");
    		if (response.startsWith("$>")) {
    			response = connection.sendReceive("$r02");
    			if (response.startsWith("$>")) {
    				deviceManager.writeAllParam();
    			}
    		}
    	}
	}
	
	/**
	 * Assigns the file selected in the table to sound cmd on a SwingWorker thread behind a modal
	 * progress monitor, then refreshes so the row label shows the new assignment. With nothing
	 * selected the index is 0, the same value clearSound sends.
	 */
	private void setSound(final String cmd) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
		    	try {
		    		int index = getSelectdIndexSound();
					writeSound(cmd, index);
					refreshPanel();
				} catch (Exception ex) {
					// The monitor is stopped before the error dialog so it does not sit over it;
					// finally stops it again on every path.
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Same flow as setSound, but the index is 0 rather than the table selection.
	 */
	private void clearSound(final String cmd) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
		    	try {
					writeSound(cmd, 0);
					refreshPanel();
				} catch (Exception ex) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Plays the file in the selected table row directly by its index; with no selection the index
	 * is 0 and nothing is sent.
	 */
	private void playSound() {
		try {
			int index = getSelectdIndexSound();
			if (index > 0) {
		    	connection.sendReceive("$JP"+JpUtil.toHexString2(index));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * After a Yes in the confirm dialog, deletes every selected file in the background, sending
	 * one command for each index above 0. An error parsed from a reply is shown and the loop moves
	 * on to the next index; only an exception stops it. The table is refreshed once at the end.
	 */
	private void deleteSelectd() {
		if (okToContinue("Delete")) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
			    	try {
						for (Integer index : getSelectdIndexesSound()) {
							if (index > 0) {
						    	String response = connection.sendReceive("$JD"+JpUtil.toHexString2(index));
						    	String error = jp.parseDeleteFile(response);
						    	if (error != null) {
						    		ShowMessage.show("Jingle", error, JOptionPane.ERROR_MESSAGE);
						    	}
							}
						}
						refreshPanel();
					} catch (Exception ex) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(ex);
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
	 * True only for Yes; No or closing the confirm box returns false.
	 */
	private boolean okToContinue(String what) {
		boolean ok = false;
		int response = JOptionPane.showConfirmDialog(parent,
				"Do you want to continue '"+what+"'?",
				"Confirm",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (response == JOptionPane.YES_OPTION) {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * After confirmation, sends '$JE' and refreshes the list; the reply is not inspected, so only
	 * an exception reports a problem.
	 */
	private void formatSound() {
		if (okToContinue("Format")) {
			SwingWorker worker = new SwingWorker() {
				public Object construct() {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent, false, false);
			    	try {
						connection.sendReceive("$JE");
						refreshPanel();
					} catch (Exception ex) {
						ProgressUtil.stopMonitor(monitor);
						JException.showException(ex);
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
	 * Compares the extension with 'dfx' by exact string equality; anything else, including no
	 * extension, takes the WAV path.
	 */
	private boolean isFileDFX() {
		String ext = FileUtil.getExtension(fileWav);
		return "dfx".equals(ext);
	}
	
	/**
	 * Uploads fileWav in the background, choosing the DFX or WAV path by extension, then refreshes
	 * so the table shows the new file and, for WAV, selects it. This monitor is created with true
	 * as its third argument and is the one the upload loops report phases to.
	 */
	private void downloadFile(final boolean download) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				JmProgressMonitor monitor = null;
		    	try {
					monitor = ProgressUtil.createModalProgressMonitor(getParent(), false, true);
					if (isFileDFX()) {
						downloadDFX(download, monitor);
					} else {
						downloadWav(download, monitor);
					}
					refreshPanel();
				} catch (Exception ex) {
					ProgressUtil.stopMonitor(monitor);
					JException.showException(ex);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}
	
	/**
	 * Treats any reply not starting with '$>' as a failure and turns it into a SmartException with
	 * the localized communication-error text, which aborts the caller.
	 */
	private void testResponse(String response) throws SmartException {
		if (!response.startsWith("$>"))
			throw new SmartException(LRes.getString("ERROR_ON_DEVICE_COMMUNICATION"));
	}
	
	/**
	 * Uploads every jingle listed in a DFX file. '$JECR' and, for each jingle, '$JM' with its
	 * index must both be accepted, or the whole upload aborts. Each jingle's file is sent by
	 * DownloadAudio under its wavName and tagged through setAme with its sapName and a counter
	 * that starts at 1 and rises by one per jingle. '$JC' is sent after the loop.
	 */
	public void downloadDFX(boolean download, JmProgressMonitor monitor) throws InterruptedException,
			IOException, Exception {
		String response = connection.sendReceive("$JECR");
		testResponse(response);
		// A local parser, separate from the jp field, drives these DownloadAudio transfers.
		JingleProtocol jp = new JingleProtocol();
		int ameCounter = 1;
		DFXReader dfx = new DFXReader().read(fileWav);
		
		for(Integer index : dfx.getJingles().keySet()) {
			JingleDFX jingleDFX = dfx.getJingles().get(index);
			
			response = connection.sendReceive("$JM"+JpUtil.toHexString2(index));
			testResponse(response);
			
			DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
			da.setAme(jingleDFX.sapName, ameCounter);
			ameCounter++;
			da.setDownload(true);
			// go is called until it returns 100 or -1, and other values only report the current
			// phase on the monitor. On -1 the phase and error are shown and the loop moves on to
			// the next jingle instead of aborting.
			int ret = -1;
			do {
			       ret = da.go();
			       if (ret == -1) {
			    	   ShowMessage.show("Jingle", da.faseMessage+": "+da.errorMessage, JOptionPane.ERROR_MESSAGE);
			       } else {
			    	   monitor.setCurrent(da.faseMessage);
			       }
			} while (ret != -1 && ret != 100);
		}
		// The reply to '$JC' is not inspected.
		connection.sendReceive("$JC");
		jButtonDownload.setEnabled(false);
		
		wavFileName.setText("");
	}
	
	/**
	 * Uploads a WAV file and, if the first attempt asks for conversion, retries with a converted
	 * copy. The copy is made as infile.wav in the 'jingle' temp folder, and soxScript.bat is run
	 * with the quoted input and output paths. The code waits for the script, uploads outfile.wav
	 * with no further retry, then deletes it.
	 */
	public void downloadWav(boolean download, JmProgressMonitor monitor) throws InterruptedException,
			IOException, Exception {
			MTime.dTime("start");
			System.out.println("dwonload "+fileWav.getAbsolutePath());
			boolean repeat = downloadFileWav(fileWav.getAbsolutePath(), download, true, monitor);
			if (repeat) {
				String outputWavSox = FileUtil.tmpDir("jingle")+"/"+"outfile.wav";
				String inputWav = FileUtil.tmpDir("jingle")+"/"+"infile.wav";
				FileUtil.copyFile(fileWav.getAbsolutePath(), inputWav, true, false);
				System.out.println("outputWav: "+outputWavSox);
				System.out.println("inputWav: "+inputWav);
				String cmdSox = "soxScript.bat \""+inputWav+"\" \""+outputWavSox+"\"";
				System.out.println(cmdSox);
				// waitFor blocks until the script exits; its exit code is not read, so the second
				// upload is what reveals a failed conversion.
				Process p = Runtime.getRuntime().exec(cmdSox);
				p.waitFor();
				downloadFileWav(outputWavSox, download, false, monitor);
				new File(outputWavSox).delete();
			}
			jButtonDownload.setEnabled(false);
			// Recorded so the next refreshPanel selects the row whose name matches, ignoring case.
			fileDownloaded = fileWav.getName();
			wavFileName.setText("");
			MTime.dTime("end");
	}

	
	/**
	 * Sends the file at outputWav to the device under fileWav's name, so a converted copy keeps
	 * the original name. Returns true only when go fails with -1 while testRepeat is set and
	 * DownloadAudio's repeatSox flag is up; any other failure is shown to the user and, like
	 * success at 100, returns false.
	 */
	public boolean downloadFileWav(String outputWav, boolean download, boolean testRepeat, JmProgressMonitor monitor) throws Exception {
		DownloadAudio da = new DownloadAudio(jp, connection, fileWav.getName(), new File(outputWav));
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
		    	   ShowMessage.show("Jingle", da.faseMessage+": "+da.errorMessage, JOptionPane.ERROR_MESSAGE);
		       } else {
		    	   monitor.setCurrent(da.faseMessage);
		       }
		} while (ret != -1 && ret != 100);
		return false;
	}

	/**
	 * Holds RET_CANCEL until doClose records another value.
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
        // All widgets are created before any listener or layout step refers to them.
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
        jButtonSetSound01 = new JButton();
        jButtonSetSound02 = new JButton();
        jButtonSetSound03 = new JButton();
        jButtonSetSound04 = new JButton();
        jButtonSetSound05 = new JButton();
        jLabelSound01 = new JLabel();
        jLabelSound02 = new JLabel();
        jLabelSound03 = new JLabel();
        jLabelSound04 = new JLabel();
        jLabelSound05 = new JLabel();
        jButtonClearSound01 = new JButton();
        jButtonClearSound02 = new JButton();
        jButtonClearSound03 = new JButton();
        jButtonClearSound04 = new JButton();
        jButtonClearSound05 = new JButton();
        jButtonPlaySound01 = new JButton();
        jButtonPlaySound02 = new JButton();
        jButtonPlaySound03 = new JButton();
        jButtonPlaySound04 = new JButton();
        jButtonPlaySound05 = new JButton();
        jButtonRefresh = new JButton();
        jLabel2 = new JLabel();
        jLabelSoundSelected = new JLabel();
        jButtonSetSound06 = new JButton();
        jButtonPlaySound06 = new JButton();
        jButtonClearSound06 = new JButton();
        jLabelSound06 = new JLabel();
        jButtonSetSound07 = new JButton();
        jButtonSetSound08 = new JButton();
        jButtonPlaySound07 = new JButton();
        jButtonPlaySound08 = new JButton();
        jButtonClearSound07 = new JButton();
        jButtonClearSound08 = new JButton();
        jLabelSound07 = new JLabel();
        jLabelSound08 = new JLabel();

        // Closing the window goes through doClose with RET_CANCEL.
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

        // The model starts with four empty placeholder rows, which refreshPanel clears before the
        // first listing.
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
            // Column 0 is read back as Integer by the selection helpers; no cell can be edited.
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
        jTableWavFiles.getColumnModel().getColumn(0).setResizable(false);
        jTableWavFiles.getColumnModel().getColumn(1).setResizable(false);
        jTableWavFiles.getColumnModel().getColumn(2).setResizable(false);

        jLabel1.setText("Free Space:");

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

        // Set button texts here are placeholders; refreshPanel replaces each bound row's text with
        // the configured sound's context text.
        jButtonSetSound01.setText("Set Good Read");
        jButtonSetSound01.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound01.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound01.setMaximumSize(new Dimension(115, 23));
        jButtonSetSound01.setPreferredSize(new Dimension(115, 23));
        jButtonSetSound01.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound01ActionPerformed(evt);
            }
        });

        jButtonSetSound02.setText("Set Power Up");
        jButtonSetSound02.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound02.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound02.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound02ActionPerformed(evt);
            }
        });

        jButtonSetSound03.setText("Set Enter Stand Mode");
        jButtonSetSound03.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound03.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound03.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound03ActionPerformed(evt);
            }
        });

        jButtonSetSound04.setText("Set Exit Stand Mode");
        jButtonSetSound04.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound04.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound04.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound04ActionPerformed(evt);
            }
        });

        jButtonSetSound05.setText("Set Transmit Error");
        jButtonSetSound05.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound05.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound05.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound05ActionPerformed(evt);
            }
        });

        // Placeholder label texts such as 'jLabel2' show until refreshSelectedSound writes the
        // assignment; rows that are never bound keep them unless refreshPanel removes the row.
        jLabelSound01.setForeground(new Color(0, 51, 204));
        jLabelSound01.setText("jLabel2");

        jLabelSound02.setForeground(new Color(0, 51, 204));
        jLabelSound02.setText("jLabel3");

        jLabelSound03.setForeground(new Color(0, 51, 204));
        jLabelSound03.setText("jLabel4");

        jLabelSound04.setForeground(new Color(0, 51, 204));
        jLabelSound04.setText("jLabel5");

        jLabelSound05.setForeground(new Color(0, 51, 204));
        jLabelSound05.setText("jLabel6");

        jButtonClearSound01.setText("Clear");
        jButtonClearSound01.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound01ActionPerformed(evt);
            }
        });

        jButtonClearSound02.setText("Clear");
        jButtonClearSound02.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound02ActionPerformed(evt);
            }
        });

        jButtonClearSound03.setText("Clear");
        jButtonClearSound03.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound03ActionPerformed(evt);
            }
        });

        jButtonClearSound04.setText("Clear");
        jButtonClearSound04.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound04ActionPerformed(evt);
            }
        });

        jButtonClearSound05.setText("Clear");
        jButtonClearSound05.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound05ActionPerformed(evt);
            }
        });

        jButtonPlaySound01.setText("Play");
        jButtonPlaySound01.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound01ActionPerformed(evt);
            }
        });

        jButtonPlaySound02.setText("Play");
        jButtonPlaySound02.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound02ActionPerformed(evt);
            }
        });

        jButtonPlaySound03.setText("Play");
        jButtonPlaySound03.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound03ActionPerformed(evt);
            }
        });

        jButtonPlaySound04.setText("Play");
        jButtonPlaySound04.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound04ActionPerformed(evt);
            }
        });

        jButtonPlaySound05.setText("Play");
        jButtonPlaySound05.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound05ActionPerformed(evt);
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

        jButtonSetSound06.setText("Set ULE");
        jButtonSetSound06.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound06.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound06.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound06ActionPerformed(evt);
            }
        });

        jButtonPlaySound06.setText("Play");
        jButtonPlaySound06.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound06ActionPerformed(evt);
            }
        });

        jButtonClearSound06.setText("Clear");
        jButtonClearSound06.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound06ActionPerformed(evt);
            }
        });

        jLabelSound06.setForeground(new Color(0, 51, 204));
        jLabelSound06.setText("jLabel6");

        jButtonSetSound07.setText("Set ULE");
        jButtonSetSound07.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound07.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound07.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound07ActionPerformed(evt);
            }
        });

        jButtonSetSound08.setText("Set ULE");
        jButtonSetSound08.setHorizontalAlignment(SwingConstants.LEFT);
        jButtonSetSound08.setHorizontalTextPosition(SwingConstants.LEFT);
        jButtonSetSound08.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSetSound08ActionPerformed(evt);
            }
        });

        jButtonPlaySound07.setText("Play");
        jButtonPlaySound07.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound07ActionPerformed(evt);
            }
        });

        jButtonPlaySound08.setText("Play");
        jButtonPlaySound08.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPlaySound08ActionPerformed(evt);
            }
        });

        jButtonClearSound07.setText("Clear");
        jButtonClearSound07.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound07ActionPerformed(evt);
            }
        });

        jButtonClearSound08.setText("Clear");
        jButtonClearSound08.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonClearSound08ActionPerformed(evt);
            }
        });

        jLabelSound07.setForeground(new Color(0, 51, 204));
        jLabelSound07.setText("jLabel6");

        jLabelSound08.setForeground(new Color(0, 51, 204));
        jLabelSound08.setText("jLabel6");

        // Horizontal layout: the file path with Browse, then the action buttons and free space,
        // the full-width table, and the event rows as columns of Set, Play, Clear and label, with
        // OK at the far right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 678, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(wavFileName, GroupLayout.DEFAULT_SIZE, 562, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                    .addComponent(jButtonDownload, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                                    .addComponent(jButtonPlay, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonDelete, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jButtonFormat, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(jLabel1)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelFreeSpace, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(jButtonWavFile, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonRefresh, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE))
                        .addGap(10, 10, 10))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jLabelSoundSelected, GroupLayout.DEFAULT_SIZE, 594, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                    .addComponent(jButtonSetSound02, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                                    .addComponent(jButtonSetSound03, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButtonSetSound04, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButtonSetSound05, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButtonSetSound06, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jButtonSetSound07, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                                    .addComponent(jButtonSetSound08, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                                    .addComponent(jButtonSetSound01, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(jButtonPlaySound08)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(jButtonPlaySound02)
                                            .addComponent(jButtonPlaySound04)
                                            .addComponent(jButtonPlaySound05)
                                            .addComponent(jButtonPlaySound01)
                                            .addComponent(jButtonPlaySound03)
                                            .addComponent(jButtonPlaySound07)))
                                    .addComponent(jButtonPlaySound06))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonClearSound02)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(jLabelSound02, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(jButtonClearSound04)
                                            .addComponent(jButtonClearSound03)
                                            .addComponent(jButtonClearSound07)
                                            .addComponent(jButtonClearSound05)
                                            .addComponent(jButtonClearSound08)
                                            .addComponent(jButtonClearSound06))
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                            .addComponent(jLabelSound08, GroupLayout.PREFERRED_SIZE, 218, GroupLayout.PREFERRED_SIZE)
                                            .addComponent(jLabelSound07, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                                            .addComponent(jLabelSound06, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                                            .addComponent(jLabelSound05, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                                            .addComponent(jLabelSound04, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)
                                            .addComponent(jLabelSound03, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)))
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jButtonClearSound01)
                                        .addPreferredGap(ComponentPlacement.UNRELATED)
                                        .addComponent(jLabelSound01, GroupLayout.DEFAULT_SIZE, 218, Short.MAX_VALUE)))
                                .addGap(98, 98, 98)
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())))
        );

        // linkSize gives each listed group equal widths; the Play and Clear buttons of rows 06 to
        // 08 are not in these groups.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonPlaySound01, jButtonPlaySound02, jButtonPlaySound03, jButtonPlaySound04, jButtonPlaySound05});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonClearSound01, jButtonClearSound02, jButtonClearSound03, jButtonClearSound04, jButtonClearSound05});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonSetSound01, jButtonSetSound02, jButtonSetSound03, jButtonSetSound04, jButtonSetSound05, jButtonSetSound06, jButtonSetSound07, jButtonSetSound08});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonRefresh, jButtonWavFile});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonDelete, jButtonDownload, jButtonFormat, jButtonPlay});

        // Vertical layout: each event row is a baseline group pairing Play with Set in one column
        // and Clear with its label in the other, with OK on the last row's baseline.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(wavFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonWavFile))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jButtonDownload)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE, false)
                    .addComponent(jButtonPlay)
                    .addComponent(jLabel1)
                    .addComponent(jLabelFreeSpace)
                    .addComponent(jButtonRefresh)
                    .addComponent(jButtonFormat)
                    .addComponent(jButtonDelete))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 158, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jLabelSoundSelected))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound01)
                            .addComponent(jButtonSetSound01, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound02)
                            .addComponent(jButtonSetSound02))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound03)
                            .addComponent(jButtonSetSound03))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound04)
                            .addComponent(jButtonSetSound04))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound05)
                            .addComponent(jButtonSetSound05))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound06)
                            .addComponent(jButtonSetSound06))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound07)
                            .addComponent(jButtonSetSound07))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonPlaySound08)
                            .addComponent(jButtonSetSound08)))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound01)
                            .addComponent(jLabelSound01))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound02)
                            .addComponent(jLabelSound02))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound03)
                            .addComponent(jLabelSound03))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound04)
                            .addComponent(jLabelSound04))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound05)
                            .addComponent(jLabelSound05))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound06)
                            .addComponent(jLabelSound06))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound07)
                            .addComponent(jLabelSound07))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButtonClearSound08)
                            .addComponent(jLabelSound08)
                            .addComponent(okButton))))
                .addContainerGap())
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButtonSetSound01, jButtonSetSound02, jButtonSetSound03, jButtonSetSound04, jButtonSetSound05, jButtonSetSound06, jButtonSetSound07, jButtonSetSound08});

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButtonRefresh, jButtonWavFile});

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButtonDelete, jButtonDownload, jButtonFormat, jButtonPlay});

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jLabelSound01, jLabelSound02, jLabelSound03, jLabelSound04, jLabelSound05, jLabelSound06, jLabelSound07, jLabelSound08});

        // OK is the default button, so Enter in the dialog closes it with RET_OK.
        getRootPane().setDefaultButton(okButton);
        // pack sizes the dialog from the layout before any device data arrives.
        pack();
    }

	/**
	 * The only path that yields RET_OK.
	 */
	private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		doClose(RET_OK);
	}//GEN-LAST:event_okButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog
		doClose(RET_CANCEL);
	}//GEN-LAST:event_closeDialog

	private void wavFileNameNameActionPerformed(ActionEvent evt) {//GEN-FIRST:event_wavFileNameNameActionPerformed
	}//GEN-LAST:event_wavFileNameNameActionPerformed

	/**
	 * Browse starts from the last path stored under LAST_OPEN_WAV and accepts wav or dfx files. It
	 * disables Download first, so cancelling leaves Download off; a chosen file is stored back,
	 * shown, and enables Download.
	 */
	private void jButtonWavFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonWavFileActionPerformed
		String lastF = AppPreference.get().getProperty("LAST_OPEN_WAV", null);
		String exts[] = { "wav", "dfx" };
		File file = JUtil.getFileOpen(exts, LRes.getString("ALADDIN_CONFIGURATION"), lastF);
		jButtonDownload.setEnabled(false);
		if (file != null) {
			AppPreference.get().setProperty("LAST_OPEN_WAV", file.getAbsolutePath());
			fileWav = file;
			wavFileName.setText(file.getAbsolutePath());
			jButtonDownload.setEnabled(true);
		}
	}//GEN-LAST:event_jButtonWavFileActionPerformed

	/**
	 * Each Set handler reads the sound code stored in its button's name; an empty name means
	 * refreshPanel bound no sound to the row, and the click does nothing.
	 */
	private void jButtonSetSound01ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound01ActionPerformed
		String cmd = jButtonSetSound01.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound01ActionPerformed

	private void jButtonSetSound02ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound02ActionPerformed
		String cmd = jButtonSetSound02.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound02ActionPerformed

	private void jButtonSetSound03ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound03ActionPerformed
		String cmd = jButtonSetSound03.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound03ActionPerformed

	private void jButtonSetSound04ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound04ActionPerformed
		String cmd = jButtonSetSound04.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound04ActionPerformed

	private void jButtonSetSound05ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound05ActionPerformed
		String cmd = jButtonSetSound05.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound05ActionPerformed

	/**
	 * Plays the file selected in the table, not the file assigned to an event.
	 */
	private void jButtonPlayActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlayActionPerformed
		playSound();
	}//GEN-LAST:event_jButtonPlayActionPerformed

	/**
	 * Clear handlers assign index 0 to the row's sound code and do nothing when the row is
	 * unbound.
	 */
	private void jButtonClearSound01ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound01ActionPerformed
		String cmd = jButtonClearSound01.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound01ActionPerformed

	private void jButtonClearSound02ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound02ActionPerformed
		String cmd = jButtonClearSound02.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound02ActionPerformed

	private void jButtonClearSound03ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound03ActionPerformed
		String cmd = jButtonClearSound03.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound03ActionPerformed

	private void jButtonClearSound04ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound04ActionPerformed
		String cmd = jButtonClearSound04.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound04ActionPerformed

	private void jButtonClearSound05ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound05ActionPerformed
		String cmd = jButtonClearSound05.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound05ActionPerformed

	/**
	 * Play handlers play whatever index the device holds for the row's code, using the fallback
	 * index for 0; they run on the event thread.
	 */
	private void jButtonPlaySound01ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound01ActionPerformed
		String cmd = jButtonPlaySound01.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound01ActionPerformed

	private void jButtonPlaySound02ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound02ActionPerformed
		String cmd = jButtonPlaySound02.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound02ActionPerformed

	private void jButtonPlaySound03ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound03ActionPerformed
		String cmd = jButtonPlaySound03.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound03ActionPerformed

	private void jButtonPlaySound04ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound04ActionPerformed
		String cmd = jButtonPlaySound04.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound04ActionPerformed

	private void jButtonPlaySound05ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound05ActionPerformed
		String cmd = jButtonPlaySound05.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound05ActionPerformed

	/**
	 * Confirmed delete of all selected rows.
	 */
	private void jButtonDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDeleteActionPerformed
		deleteSelectd();
	}//GEN-LAST:event_jButtonDeleteActionPerformed

	/**
	 * Format asks for confirmation first.
	 */
	private void jButtonFormatActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonFormatActionPerformed
		formatSound();
	}//GEN-LAST:event_jButtonFormatActionPerformed

	/**
	 * Always passes true, which on the WAV path reaches DownloadAudio.setDownload.
	 */
	private void jButtonDownloadActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonDownloadActionPerformed
		downloadFile(true);
	}//GEN-LAST:event_jButtonDownloadActionPerformed

	/**
	 * Runs refreshPanel on the event thread; the button itself is hidden in init.
	 */
	private void jButtonRefreshActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonRefreshActionPerformed
		refreshPanel();
	}//GEN-LAST:event_jButtonRefreshActionPerformed

	/**
	 * Rows 06 to 08 follow the same name-based pattern as rows 01 to 05.
	 */
	private void jButtonSetSound06ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound06ActionPerformed
		String cmd = jButtonSetSound06.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound06ActionPerformed

	private void jButtonPlaySound06ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound06ActionPerformed
		String cmd = jButtonPlaySound06.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound06ActionPerformed

	private void jButtonClearSound06ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound06ActionPerformed
		String cmd = jButtonClearSound06.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound06ActionPerformed

	private void jButtonSetSound07ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound07ActionPerformed
		String cmd = jButtonSetSound07.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound07ActionPerformed

	private void jButtonSetSound08ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonSetSound08ActionPerformed
		String cmd = jButtonSetSound08.getName();
		if (!cmd.isEmpty()) {
			setSound(cmd);
		}
	}//GEN-LAST:event_jButtonSetSound08ActionPerformed

	private void jButtonPlaySound07ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound07ActionPerformed
		String cmd = jButtonPlaySound07.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound07ActionPerformed

	private void jButtonPlaySound08ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPlaySound08ActionPerformed
		String cmd = jButtonPlaySound08.getName();
		if (!cmd.isEmpty()) {
			playSound(cmd);
		}
	}//GEN-LAST:event_jButtonPlaySound08ActionPerformed

	private void jButtonClearSound07ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound07ActionPerformed
		String cmd = jButtonClearSound07.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound07ActionPerformed

	private void jButtonClearSound08ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonClearSound08ActionPerformed
		String cmd = jButtonClearSound08.getName();
		if (!cmd.isEmpty()) {
			clearSound(cmd);
		}
	}//GEN-LAST:event_jButtonClearSound08ActionPerformed
	
	/**
	 * Records the status, hides and disposes the dialog, and ends the JVM only when main has set
	 * the static exit flag.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
		if (exit)
			System.exit(0);
	}
	
	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) throws Exception {
		// Standalone run: applies the Plastic3D look and feel, then builds a modal dialog on the
		// event thread with a fresh frame as its owner.
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

		FontUIResource f = new FontUIResource("Thaoma", Font.PLAIN, 14);
		
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				DynamicJingleDialog dialog = new DynamicJingleDialog(new javax.swing.JFrame(), true);
				// Set after construction, so any later close of a dialog exits the process.
				exit = true;
				// Window closing also exits directly, alongside the closeDialog listener added in
				// initComponents.
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.out.println("exit");
						System.exit(0);
					}
				});
				try {
					// Opens a connection from a fixed connection line, sends '$S' and '$CAUEN01',
					// then hands it to setConnection, so no event rows are bound in this mode.
					String connectionLine = "RS232:COM3:9600:N:8:1";
					Connection connection = Connection.get(connectionLine);
					connection.setMuseo(true);
					connection.sendReceive("$S");
					String enableAudio = "$CAUEN01";
					connection.sendReceive(enableAudio);
					dialog.setConnection(connection);
					// The modal setVisible blocks here until the dialog closes; any setup
					// exception exits with status 1.
					dialog.setVisible(true);
				} catch (Exception x) {
					x.printStackTrace();
					System.exit(1);
				}
			}
		});
	}
	
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonClearSound01;
    private JButton jButtonClearSound02;
    private JButton jButtonClearSound03;
    private JButton jButtonClearSound04;
    private JButton jButtonClearSound05;
    private JButton jButtonClearSound06;
    private JButton jButtonClearSound07;
    private JButton jButtonClearSound08;
    private JButton jButtonDelete;
    private JButton jButtonDownload;
    private JButton jButtonFormat;
    private JButton jButtonPlay;
    private JButton jButtonPlaySound01;
    private JButton jButtonPlaySound02;
    private JButton jButtonPlaySound03;
    private JButton jButtonPlaySound04;
    private JButton jButtonPlaySound05;
    private JButton jButtonPlaySound06;
    private JButton jButtonPlaySound07;
    private JButton jButtonPlaySound08;
    private JButton jButtonRefresh;
    private JButton jButtonSetSound01;
    private JButton jButtonSetSound02;
    private JButton jButtonSetSound03;
    private JButton jButtonSetSound04;
    private JButton jButtonSetSound05;
    private JButton jButtonSetSound06;
    private JButton jButtonSetSound07;
    private JButton jButtonSetSound08;
    private JButton jButtonWavFile;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabelFreeSpace;
    private JLabel jLabelSound01;
    private JLabel jLabelSound02;
    private JLabel jLabelSound03;
    private JLabel jLabelSound04;
    private JLabel jLabelSound05;
    private JLabel jLabelSound06;
    private JLabel jLabelSound07;
    private JLabel jLabelSound08;
    private JLabel jLabelSoundSelected;
    private JScrollPane jScrollPane1;
    /**
     * Column 0 of each row holds the device file index.
     */
    private JTable jTableWavFiles;
    private JButton okButton;
    /**
     * Shows the chosen file's path; each upload clears it.
     */
    private JTextField wavFileName;
    // End of variables declaration//GEN-END:variables
	
    private Map<JLabel, JButton> playsButton = new LinkedHashMap<JLabel, JButton>();
    /**
     * The row maps are filled only in init; LinkedHashMap keeps their insertion order, rows 01 to
     * 08.
     */
    private Map<JLabel, JButton> clearsButton = new LinkedHashMap<JLabel, JButton>();
    /**
     * Number of event rows on screen; refreshPanel binds at most this many configured sounds and
     * removes the rows past the configured count.
     */
    public static final int NUM_SOUND_OPTION = 8;

    private Map<JLabel, JButton> setsButton = new LinkedHashMap<JLabel, JButton>();
    /**
     * Keys are boxed Integers 0 to 7, and refreshPanel's int lookups are boxed to match them.
     */
    private Map<Object, JLabel> keysLabel = new LinkedHashMap<Object, JLabel>();
    /**
     * Name of the last uploaded WAV file; refreshPanel selects its row, then resets this to null.
     */
    private String fileDownloaded;
	
    /**
     * Starts as RET_CANCEL, so a dialog that is never closed through doClose reports cancel.
     */
    private int returnStatus = RET_CANCEL;
}
