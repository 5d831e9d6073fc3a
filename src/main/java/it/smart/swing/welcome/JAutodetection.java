/*
 * Searches connection lines for devices and lets the user pick one to configure. A search runs on
 * a SwingWorker: `startSearch` probes each serial connection line and, on a full scan, also
 * collects ethernet devices found by a parallel socket thread. Found devices go into `jListDevice`
 * and `deviceIdFoundList`, and the lines tried go into `jListConnection`. The search buttons set
 * `searchAll` or the one-shot `connectionLineSingol` before starting the worker. Double-click,
 * Enter or the configure actions then hand the chosen device to `WelcomeDeviceList`. A
 * `NEW_FIRMWARE_FOUND` property event offers a firmware upgrade and reruns the search when the
 * upgrade dialog closes.
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif_lite.component.Factory;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.ShortComboRender;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.LResAction;
import it.smart.swing.util.SwingWorker;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

public class JAutodetection extends JWelcomeAbstract {

	public final String JAUTODETECTION_NEW_FIRMWARE_FOUND = "JAUTODETECTION_NEW_FIRMWARE_FOUND";

	private DefaultListModel jListDeviceModel = new DefaultListModel();
	private JList jListDevice = new JList(jListDeviceModel);

	private DefaultListModel jListConnectionTestedModel = new DefaultListModel();
	private JList jListConnection = new JList(jListConnectionTestedModel);

	/**
	 * Holds every device added since the last `clearList`; `startSearch` checks it at the end to
	 * decide whether to warn that nothing was found.
	 */
	private List deviceIdFoundList = new ArrayList();
	/**
	 * When false, the serial scan stops at the first line that yields devices; when true, every
	 * line is probed and ethernet results are merged too.
	 */
	private boolean searchAll = false;
	/**
	 * One-shot line for the next search: `startSearch` reads it and resets it to null, and null
	 * means all connection lines plus the ethernet scan.
	 */
	private String connectionLineSingol = null;
	/**
	 * Last line picked in the connection dialog, preloaded into the dialog the next time it opens.
	 */
	private String connectionLineSingolSelected = null;

	/**
	 * Re-entry guard so a second configure request is dropped while the first worker is still
	 * running.
	 */
	private boolean onConfigure = false;

	public final LResAction ACT_CONFIGURE_DEVICE_AUTODETECTION = new LResAction("ACT_CONFIGURE_DEVICE") {

		public void actionPerformed(ActionEvent e) {
			// Nothing to configure until a device has been selected or found.
			if (deviceId == null)
				return;

			if (onConfigure) {
				System.out.println("[asmith] Device is onConfigure");
				return;
			}

			// Set before the worker starts, so a double-click that fires twice is rejected even
			// before `construct` runs.
			onConfigure = true;

			SwingWorker worker = new SwingWorker() {

				@Override
				public Object construct() {
					try {
						if (deviceId != null) {
							WelcomeDeviceList.get().setDeviceId(deviceId);
							jf.setContent(2, null);
							clearList();
						}
					} finally {
						// Reset in `finally` so that an exception from `setContent` does not block
						// configuring for good.
						onConfigure = false;
					}

					return null;
				}
			};
			worker.start();
		}
	};

	public final LResAction ACT_CONFIGURE_DEVICE_DX_AUTODETECTION = new LResAction("ACT_CONFIGURE_DEVICE_DX") {

		public void actionPerformed(ActionEvent e) {
			// Same behaviour as the plain configure action, exposed under a different label key.
			ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(e);
		}
	};

	public JAutodetection(JFrameMain jFrame) {

		this.jf = jFrame;

		initComponents();

		JPanel p = getMainPanel(true, LRes.getString("ACT_AUTODETECTION.LABEL"));
		add(p);

		jListDeviceActions();

		jListDevice.setCellRenderer(new ShortComboRender(28));

		// Preloads the lists with the currently selected device and its siblings, but only when
		// that device is online.
		DeviceId ds = WelcomeDeviceList.get().getDeviceIdSelected();

		if ((ds != null) && (!(ds.isOffline()))) {
			addDevice(ds);

			Iterator it = ds.getDeviceIdSiblings().iterator();
			while (it.hasNext()) {
				DeviceId elem = (DeviceId) it.next();
				addDevice(elem);
			}
		}

		// The old value is the device as it is now, and the new value carries the model and
		// release used to build the repository paths.
		this.addPropertyChangeListener(NEW_FIRMWARE_FOUND, new PropertyChangeListener() {

			public void propertyChange(final PropertyChangeEvent evt) {

				final DeviceId oldDeviceId = (DeviceId) evt.getOldValue();
				final DeviceId newDeviceId = (DeviceId) evt.getNewValue();

				SwingWorker worker = new SwingWorker() {

					@Override
					public Object construct() {

						try {

							// create file object array release note
							String sRepositoryPath = System.getProperty("user.dir") + File.separator + "resource"
									+ File.separator + "ConfigRepository" + File.separator + newDeviceId.getModel() + "_"
									+ newDeviceId.getSwRelease();
							// Example: model X and release 1.2 give
							// `user.dir/resource/ConfigRepository/X_1.2`, and the firmware file
							// becomes `X_1.2/1.2.DFW` inside it.
							File dir = new File(sRepositoryPath);
							// `listFiles` returns null when the directory is missing; the click
							// handler below checks for that.
							final File[] fileRelNoteList = dir.listFiles(new FilenameFilter() {

								public boolean accept(File dir, String name) {
									// only the DR93*.pdf release notes
									return name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf");
								}
							});

							// create release note label
							final String sHyperText = LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE");
							final JLabel jlReleaseNote = new JLabel(sHyperText);
							jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
							jlReleaseNote.addMouseListener(new MouseAdapter() {

								@Override
								public void mouseClicked(MouseEvent e) {
									try {
										// Only the first match is opened, and `File.listFiles`
										// gives no guaranteed order when several files match.
										if (fileRelNoteList != null && fileRelNoteList.length > 0) {
											Desktop.getDesktop().open(fileRelNoteList[0]);
										} else {
											// Thrown so that a missing note takes the same error
											// path as a failed open, showing the release in the
											// message.
											throw new Exception("The release note does not exist.");
										}
									} catch (Exception e1) {
										MessageFormat mfErr = new MessageFormat(
												LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
										Object[] objErr = new Object[] { newDeviceId.getSwRelease() };
										String errMsg = mfErr.format(objErr);
										JOptionPane.showMessageDialog(jf, errMsg,
												"Error", JOptionPane.ERROR_MESSAGE);
										e1.printStackTrace();
									}
								}

								@Override
								public void mouseExited(MouseEvent e) {
									jlReleaseNote.setText(sHyperText);
								}

								@Override
								public void mouseEntered(MouseEvent e) {
									jlReleaseNote.setText(sHyperText);
								}
							});

							// create FW file name
							String sNewFwFile = System.getProperty("user.dir") + File.separator + "resource" + File.separator
									+ "ConfigRepository" + File.separator + newDeviceId.getModel() + "_"
									+ newDeviceId.getSwRelease() + File.separator + newDeviceId.getSwRelease() + "."
									+ "DFW";

							// create JOptionPane
							MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
							Object[] objArray = new Object[] { newDeviceId.getSwRelease(), newDeviceId.getModel() };
							String msgConfirm = mf.format(objArray);
							// `JOptionPane` stacks each element of the array: the message, then
							// the clickable release-note label, then a spacer.
							Object[] params = { msgConfirm, jlReleaseNote, new JLabel("<html></br></html>") };

							int iOptVal = JOptionPane.showConfirmDialog(jf, params,
									LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);

							// proceed
							if (iOptVal == JOptionPane.YES_OPTION) {
								// The upgrade dialog is prefilled with the current device's
								// connection line; when it closes, the cached serial port list is
								// cleared and a plain search is rerun.
								final JDialogUpgradeFirmware jd = JDialogUpgradeFirmware
										.openJDialogUpgradeFirmware(jf, false, null, sNewFwFile);
								jd.jtfConnection.setText(oldDeviceId.getConnectionLine());
								jd.addPropertyChangeListener(
										"UPGRADE_FIRMWARE_CLOSED",
										new PropertyChangeListener() {
											public void propertyChange(PropertyChangeEvent evt) {
												HHRSerialUtility.clearPortList();
												startSearchWorker(false);
											}
										});
							} else {
								// On No, the current device becomes the selection again.
								setDeviceId(oldDeviceId);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						return null;
					}
				};
				worker.start();
			}
		});
	}

	private void addDevices(List deviceIdList) {
		Iterator it = deviceIdList.iterator();
		while (it.hasNext()) {
			DeviceId elem = (DeviceId) it.next();
			addDevice(elem);
		}

	}

	/**
	 * Null or offline devices are skipped. Each accepted device becomes the current `deviceId`, so
	 * after a search the last one added is selected.
	 */
	private void addDevice(DeviceId d) {

		if ((d == null) || (d.isOffline())) {
			return;
		}
		setDeviceId(d);

		deviceIdFoundList.add(d);

		jListDeviceModel.addElement(d);
		jListDevice.ensureIndexIsVisible(jListDeviceModel.getSize() - 1);

		// The `>>` prefix marks a line that produced a device, as opposed to the `*` marker of a
		// line that was only tried.
		jListConnectionTestedModel.addElement(">> " + d.getConnectionLine());
		jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize() - 1);
	}

	private void clearList() {

		// Resets the selection along with both list models and the found list, so configure does
		// nothing until a new device arrives.
		setDeviceId(null);
		jListDeviceModel.clear();
		jListConnectionTestedModel.clear();

		deviceIdFoundList.clear();
	}

	protected JButton getJButtonConfigure() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_AUTODETECTION);
	}

	protected JButton getJButtonConfigureDX() {
		return getJButtonV(ACT_CONFIGURE_DEVICE_DX_AUTODETECTION);
	}

	private void jListDeviceActions() {
		jListDevice.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag or keyboard move are ignored, so only the
				// settled selection is applied.
				if (e.getValueIsAdjusting())
					return;
				deviceId = (DeviceId) jListDevice.getSelectedValue();
				setDeviceId(deviceId);
			}
		});

		jListDevice.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent me) {
				Object[] ob = jListDevice.getSelectedValues();
				// Double-click and Enter configure only when exactly one device is selected.
				if (ob.length != 1)
					return;
				if (me.getClickCount() == 2) {
					me.consume();
					setDeviceId((DeviceId) ob[0]);
					// The event argument is not used by the configure action, so null is passed.
					ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
				}
			}
		});

		jListDevice.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				Object[] ob = jListDevice.getSelectedValues();
				if (ob.length != 1)
					return;

				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					ke.consume();
					setDeviceId((DeviceId) ob[0]);
					ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
				}
			}
		});
	}

	/**
	 * Runs the search off the event thread so the progress monitor and lists can update while the
	 * lines are probed.
	 */
	private void startSearchWorker(final boolean goToconfigure) {
		SwingWorker worker = new SwingWorker() {

			@Override
			public Object construct() {
				startSearch(goToconfigure);

				return null;
			}
		};
		worker.start();
	}

	private void startSearch(final boolean goToconfigure) {

		clearList();

		JmProgressMonitor monitor = null;

		boolean findSocket = false;
		Thread threadS = null;
		boolean endFindSocket = true;
		try {
			monitor = ProgressUtil.createModalProgressMonitor(jf, true, false);
			int i = 1;
			List lines;
			List comUsed = new ArrayList();

			// Synchronized because the socket thread appends to it while this thread later copies
			// it.
			final List<String> ipList = Collections.synchronizedList(new ArrayList<String>());
			if (connectionLineSingol == null) {

				lines = ConnectionLine.getConnectionLines();

				findSocket = true;

				// ethernet devices are searched in parallel with the serial lines
				threadS = new Thread() {
					public void run() {
						try {
							HHRSocket.searchSync(ipList);
						} catch (Exception x) {
							x.printStackTrace();
						} 
					}
				};

				// The socket search runs alongside the serial loop and is awaited only if its
				// results are needed.
				threadS.start();
			} else {
				lines = new ArrayList();
				lines.add(connectionLineSingol);
			}
			// Consumed here, so a single-line search applies to this run only.
			connectionLineSingol = null;

			jListConnectionTestedModel.clear();
			boolean stop = false;
			boolean found = false;
			Iterator it = lines.iterator();

			while ((it.hasNext()) && (!stop)) {
				String connectionLine = (String) it.next();
				// Once a COM port has yielded devices, later lines on the same port are skipped;
				// this only matters in search-all mode, since otherwise the loop stops.
				String com = ConnectionLine.getParameter(connectionLine, ConnectionLine.COM);

				if (comUsed.contains(com)) {
					continue;
				}

				// Progress text is numbered by lines actually tried, e.g. `1: <line>`, `2:
				// <line>`.
				monitor.setCurrent((i++) + ": " + connectionLine);

				String line = "* " + connectionLine;

				jListConnectionTestedModel.addElement(line);

				jListConnection.ensureIndexIsVisible(jListConnectionTestedModel.getSize() - 1);

				List listDeviceId = Connection.searchDevice(connectionLine);

				if (listDeviceId.size() > 0) {
					// On success the `*` entry is replaced by the `>>` entry that `addDevice`
					// appends.
					jListConnectionTestedModel.removeElement(line);
					addDevices(listDeviceId);
					found = true;
					comUsed.add(com);
					if (!searchAll)
						stop = true;
				}

				// Lets the user cancel between lines; a line already being probed still finishes.
				if (monitor.isStopped())
					stop = true;
			}

			// Ethernet results are used only when the serial scan found nothing or search-all is
			// on, and only on a full scan, where `findSocket` is true.
			if (!found || searchAll) {
				if (findSocket) {
					monitor.setCurrent(LRes.getString("EDIT_ETHERNET_DEVICE"));

					if (threadS != null) {
						// Polls every 200 ms until the socket thread ends or the user presses
						// stop.
						while (threadS.isAlive() && (!monitor.isStopped())) {
							Thread.sleep(200);
						}
					}

					// A copy, as the socket thread may still be adding after a stop.
					for (String ip : new ArrayList<String>(ipList)) {
						// Each collected entry goes through `HHRSocket.getIp`, and its connection
						// line is then searched just like a serial line.
						ip = HHRSocket.getIp(ip);
						List listDeviceId = Connection.searchDevice(HHRSocket.getConnectionLineByIp(ip));
						if (listDeviceId.size() > 0) {
							System.out.println("listDeviceId: " + listDeviceId);
							addDevices(listDeviceId);
						}
					}
				}
			}

			// Set when the connection dialog asked to go straight to configuration; it acts on
			// whichever device was added last.
			if (goToconfigure) {
				ACT_CONFIGURE_DEVICE_AUTODETECTION.actionPerformed(null);
			}

		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			// Runs even after an exception, so the monitor always closes and the not-found warning
			// still appears when the list is empty.
			ProgressUtil.stopMonitor(monitor);

			if (deviceIdFoundList.isEmpty()) {
				JOptionPane.showMessageDialog(jf, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), jf.getTitle(),
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	protected JPanel getActionPanel() {

		// Three columns: found devices, search buttons and tested connections, with fixed gaps of
		// 10 and 30 px; the middle column grows to its preferred width above 200 px.
		FormLayout layout = new FormLayout("200px , 10px, max(200px;pref), 30px, 200px", "top:p");
		
		DefaultFormBuilder builder = getFormBuilder(layout, false);

		CellConstraints cc = new CellConstraints();

		builder.add(getJPanelDeviceFoundList(), cc.xy(1, 1));
		builder.add(getSearchPanel(), cc.xy(3, 1));
		builder.add(getJPanelConnectionList(), cc.xy(5, 1));
		
		JPanel panel = builder.getPanel();
		
		setLF(panel);
		return panel;
	}

	private JComponent getSearchPanel() {

		FormLayout layout = new FormLayout("left:200px");

		DefaultFormBuilder builder = getFormBuilder(layout, false);

		JButton jb = getJButtonH(new LResAction("ACT_SEARCH_FIRST") {

			public void actionPerformed(ActionEvent e) {

				// Search-first mode: the serial scan stops at the first line that finds devices.
				searchAll = false;

				// Clears the cached serial port list so the next search sees the ports as they are
				// now.
				HHRSerialUtility.clearPortList();

				startSearchWorker(false);
			}
		});

		builder.append(jb);

		jb = getJButtonH(new LResAction("ACT_SEARCH_ALL") {

			public void actionPerformed(ActionEvent e) {

				// Search-all mode: every serial line is probed and ethernet devices are merged
				// too.
				searchAll = true;

				HHRSerialUtility.clearPortList();

				startSearchWorker(false);
			}
		});

		builder.append(jb);

		JButton jbSearchConnection = getJButtonH(new LResAction("ACT_SEARCH_CONNECTION") {

			public void actionPerformed(ActionEvent e) {

				JSelectConnectionDialog cd = new JSelectConnectionDialog(jf, true);
				cd.setConnectionLine(connectionLineSingolSelected);
				JUtil.locateOnScreenCenter(cd);
				cd.setVisible(true);

				// Read right after `setVisible` returns, so the dialog's result is expected to be
				// ready at that point.
				connectionLineSingolSelected = cd.getConnectionLine();
				// "*" means all connection lines
				if (connectionLineSingolSelected.equals("*"))
					connectionLineSingolSelected = null;

				// Copied into the one-shot field used by `startSearch`, so the next search covers
				// only this line, or all lines when `*` was chosen.
				connectionLineSingol = connectionLineSingolSelected;
				// The search starts only for RET_OK. isMuseoByLabel decides whether the
				// search goes straight on to configuration.
				if (cd.getReturnStatus() == JSelectConnectionDialog.RET_OK) {
					startSearchWorker(cd.isMuseoByLabel());
				}
			}
		});

		setLF(jbSearchConnection);

		builder.append(jbSearchConnection);

		JPanel panel = builder.getPanel();

		setLF(panel);
		return panel;
	}

	private JPanel getJPanelDeviceFoundList() {

		JPanel jp = new JPanel(new BorderLayout());

		setLF(jp);

		setLF(jListDevice);

		JLabel jl = new JLabel(LRes.getString("DEVICES_FOUND_LABEL"));

		setLF(jl);

		jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		JScrollPane sp = Factory.createStrippedScrollPane(jListDevice);

		setLF(sp);
		setLF(sp.getViewport());
		// The renderer is styled too, since it paints the cells inside the scroll pane.
		setLF((JComponent) jListDevice.getCellRenderer());

		jp.add(jl, BorderLayout.NORTH);
		jp.add(sp, BorderLayout.CENTER);
		return jp;
	}

	private JPanel getJPanelConnectionList() {
		JPanel jp = new JPanel(new BorderLayout());
		setLF(jp);

		setLF(jListConnection);

		JLabel jl = new JLabel(LRes.getString("CONNECTION_TESTED_LABEL"));

		setLF(jl);

		jl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		JScrollPane sp = Factory.createStrippedScrollPane(jListConnection);

		setLF(sp);
		setLF(sp.getViewport());
		setLF((JComponent) jListConnection.getCellRenderer());

		jp.add(jl, BorderLayout.NORTH);
		jp.add(sp, BorderLayout.CENTER);
		return jp;
	}

	private void initComponents() {
	}

	/**
	 * Mouse selection for a `JList`: moving the pointer selects the row under it, and a
	 * left-button drag selects the range from the pressed row to the current row.
	 */
	class dragSelectionListener extends MouseInputAdapter {
		Point lastPoint = null;

		public void mousePressed(MouseEvent e) {
			lastPoint = e.getPoint();
		}

		public void mouseReleased(MouseEvent e) {
			lastPoint = null;
		}

		/**
		 * `locationToIndex` returns -1 only for an empty list, so hovering over a non-empty list
		 * always selects a row.
		 */
		public void mouseMoved(MouseEvent e) {
			JList list = (JList) e.getSource();
			int row = list.locationToIndex(e.getPoint());
			if (row != -1) {
				list.setSelectionInterval(row, row);
			}
		}

		public void mouseDragged(MouseEvent e) {

			JList list = (JList) e.getSource();

			// Acts only on left-button drags that began with a press and were not consumed;
			// shift-drags are left alone.
			if ((lastPoint != null) && (!e.isConsumed()) && (SwingUtilities.isLeftMouseButton(e))) {
				if (!e.isShiftDown()) {

					int row = list.locationToIndex(e.getPoint());
					if (row != -1) {
						// `lastPoint` is not updated during the drag, so the range is always
						// anchored at the row first pressed.
						int leadIndex = list.locationToIndex(lastPoint);

						if (row != leadIndex) {
							Rectangle cellBounds = list.getCellBounds(row, row);

							if (cellBounds != null) {
								list.scrollRectToVisible(cellBounds);
								int anchorIndex = leadIndex;

								// With control held, the drag toggles the range by the anchor's
								// state. Example: press on selected row 2 and drag to row 5: row 2
								// is removed, then rows 2 to 5 are added, so all four end up
								// selected. If row 2 was unselected, rows 2 to 5 end up
								// deselected.
								if (e.isControlDown()) {
									if (list.isSelectedIndex(anchorIndex)) {
										list.removeSelectionInterval(anchorIndex, leadIndex);
										list.addSelectionInterval(anchorIndex, row);
									} else {
										list.addSelectionInterval(anchorIndex, leadIndex);
										list.removeSelectionInterval(anchorIndex, row);
									}
								} else {
									// Without control, the selection is replaced by the range from
									// the pressed row to the row under the pointer.
									list.setSelectionInterval(leadIndex, row);
								}
							}
						}
					}
				}
			}
		}
	}
}
