/*
 * A dialog that lets the user pick a device connection and hands it back as a colon-separated
 * connection line. It offers a port combo (optional "USB BULK", the known port names, and "*"),
 * four RS232 parameter combos, and Ethernet IP and port fields. When ARes.isHP() is false, it also
 * starts a network device search that fills the Ethernet fields, and a background thread that
 * probes each serial port for a device that answers an identification request. These sources write
 * shared fields (connectionLineMuseo, ip, port, doEthernet), and makeConnectionLine reads them
 * whenever getConnectionLine is called. doClose stops the probe thread through the volatile
 * portScan/portScanEnd pair, waits a bounded time, then stores the return status and disposes the
 * dialog.
 */
package it.smart.swing.welcome;

import com.digi.addp.AddpClient;
import com.digi.addp.AddpDevice;
import com.digi.addp.DeviceFoundListener;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.hhr.connection.usb.HHRUsb;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.util.ActiveWindowTracker;
import it.smart.swing.util.AppPreference;
import it.smart.swing.util.JUtil;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Un dialog che permette di selezionare una connessione, permegge sia porte sia
 * seriali che USB.
 * 
 */
@SuppressWarnings("serial")
public class JSelectConnectionDialog1 extends javax.swing.JDialog {

	/**
	 * Return status of this dialog - one of RET_OK or RET_CANCEL
	 */
	public static final int RET_CANCEL = 0;
	/** A return status code - returned if OK button has been pressed */
	public static final int RET_OK = 1;

	/**
	 * activeWindow
	 * 
	 * @return JSelectConnectionDialog
	 */
	public static JSelectConnectionDialog1 get(boolean modal) {
		// A Frame owner selects the Frame constructor; any other result of the tracker is cast to
		// Dialog.
		Component parent = ActiveWindowTracker.findActiveWindow();

		if (parent instanceof Frame) {
			return new JSelectConnectionDialog1(
					(Frame) parent, modal);
		} else {
			return new JSelectConnectionDialog1((Dialog) parent, modal);
		}
	}

	/**
	 * @param parent
	 * @param modal
	 */
	public JSelectConnectionDialog1(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		init();
	}

	/**
	 * costruttore
	 * 
	 * @param parent
	 * @param modal
	 */
	public JSelectConnectionDialog1(java.awt.Dialog parent, boolean modal) {
		super(parent, modal);
		init();
	}

	private void init() {
		// initComponents must run first, because buildSelectionDialog adds to jPanel1 and may hide
		// okButton, and both are created there.
		initComponents();
		setTitle(" " + LRes.getString("SEARCH_DEVICE_DIALOG_LABEL"));
		buildSelectionDialog();
		Dimension dim = getPreferredSize();
		// Grows the preferred height by 20%; the compound assignment truncates back to int, e.g.
		// 400 becomes 480 and 333 becomes 399.
		dim.height *= 1.2;
		setPreferredSize(dim);
		pack();
	}

	/**
	 * getReturnStatus
	 * 
	 * @return int
	 */
	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Set only when the user clicks the found-device button; while non-null it overrides the port
	 * combo in makeConnectionLine unless the Ethernet path was chosen.
	 */
	private String connectionLineMuseo = null;
	private String connectionLine;

	/**
	 * Lista contenente a combo box relative al RS232
	 */
	private final List rs232param = new ArrayList();
	private javax.swing.JButton cancelButton;

	/**
	 * makeConnectionLine
	 */
	private void makeConnectionLine() {
		// The ip and port fields are overwritten from the editors on every call. The Ethernet line
		// wins only when doEthernet was set by the Ethernet button and both trimmed fields are
		// non-empty, giving "ETHERNET:<ip>:<port>".
		ip = StringUtils.trimToNull(ipEditor.getText());
		port = StringUtils.trimToNull(portEditor.getText());
		if (doEthernet && ip != null && port != null) {
			connectionLine = "ETHERNET" + ":" + ip + ":" + port;
		} else if (connectionLineMuseo != null) {
			connectionLine = connectionLineMuseo;
		} else {
			String port = (String) jcbPort.getSelectedItem();
			if (port == null) {
				// onlyRS232 on a machine without COM ports leaves nothing to select: no line.
				connectionLine = null;
			} else if (port.equals("USB BULK")) {
				connectionLine = "USB BULK";
			} else if (port.equals("*")) {
				connectionLine = "*";
			} else {
				// Builds a serial line from the port and the four combos, e.g. COM3 with 115200,
				// N, 8, 1 gives "RS232:COM3:115200:N:8:1", the same shape the probe thread uses.
				List listP = new ArrayList();
				listP.add("RS232");
				listP.add(jcbPort.getSelectedItem());
				for (Iterator it = rs232param.iterator(); it.hasNext();) {
					JComboBox jcb = (JComboBox) it.next();
					String text = (String) jcb.getSelectedItem();
					listP.add(text);
				}
				connectionLine = StringUtils.join(listP.iterator(), ":");
			}
		}
	}

	private JPanel jPanel1;
	private javax.swing.JButton okButton;
	private JComboBox jcbPort;
	private JComboBox jcbIp;

	/** sono abilitati i controlli sulla porte */
	private volatile boolean portScan = false;

	/** sono disabilitati i controlli sulla porte */
	private volatile boolean portScanEnd = true;

	/**
	 * Written by the probe thread and read later on the event thread when the found-device button
	 * is clicked.
	 */
	private Connection connectionMuseo;
	private String ip;
	private String port;
	/**
	 * Set true only by the Ethernet button and false by the serial search button, so it records
	 * which action closed the dialog.
	 */
	private boolean doEthernet = false;
	JTextField ipEditor;
	JTextField portEditor;

	/**
	 * @param connectionLine
	 *            The connectionLine to set.
	 */
	public void setConnectionLine(String connectionLine) {
		// A null line is treated as "USB BULK"; "*" only selects the all-ports entry and skips
		// splitting.
		if (connectionLine == null)
			connectionLine = "USB BULK";
		connectionLine = connectionLine.trim();
		if (connectionLine.equals("*")) {
			jcbPort.setSelectedItem("*");
			return;
		}
		// param[0] picks the kind. For ETHERNET, param[1] and param[2] only fill the editors;
		// doEthernet stays false, so the line comes from the Ethernet fields only after the
		// Ethernet button is pressed. OFFLINE leaves every control unchanged.
		String param[] = ConnectionLine.splitConnectionLine(connectionLine);
		if (param[0].equals("USB BULK")) {
			jcbPort.setSelectedItem("USB BULK");
		} else if (param[0].equals("ETHERNET")) {
			ip = param[1];
			port = param[2];
			ipEditor.setText(ip);
			portEditor.setText(port);
		} else if (param[0].equals("OFFLINE")) {
		} else {
			jcbPort.setSelectedItem(param[1]);
			// Starts at 2 because param[0] is the kind and param[1] the port; param[2] to param[5]
			// map onto the four RS232 combos in list order.
			int p = 2;
			for (Iterator it = rs232param.iterator(); it.hasNext(); p++) {
				JComboBox jcb = (JComboBox) it.next();
				jcb.setSelectedItem(param[p]);
			}
		}
	}

	/**
	 * onlyRS232
	 */
	public void onlyRS232() {
		// Keeps only items starting with "COM", which drops "USB BULK" and "*", then enables all
		// four RS232 combos for the serial-only list.
		Vector ports = new Vector();
		int c = jcbPort.getItemCount();
		for (int i = 0; i < c; i++) {
			String p = (String) jcbPort.getItemAt(i);
			if (p.startsWith("COM")) {
				ports.add(p);
			}
		}
		jcbPort.setModel(new DefaultComboBoxModel(ports));
		for (Iterator it = rs232param.iterator(); it.hasNext();) {
			JComboBox elem = (JComboBox) it.next();
			elem.setEnabled(true);
		}
	}

	/**
	 * me faccio dare l'elenco delle porte.
	 * 
	 * @return Vector
	 */
	protected synchronized Vector getPorts() {
		// Clears the cached port list and re-reads it, so each call reflects the ports present
		// now. It is synchronized because the event thread (popup, doClose) and the probe thread
		// both call it. The result is "USB BULK" if present, then the port names, then "*".
		HHRSerialUtility.clearPortList();
		ConnectionLine.readParamList();
		Vector ports = new Vector();
		if (HHRUsb.USBExist())
			ports.add("USB BULK");
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		// aggiungo la possibilita' di leggere da tutte le porte.
		ports.add("*");
		return ports;
	}

	/**
	 * setPortsList
	 */
	private void setPortsList() {
		// Keeps the user's choice across a refresh; if the previous item is gone, the new model's
		// first item stays selected.
		Object sel = jcbPort.getSelectedItem();
		jcbPort.setModel(new DefaultComboBoxModel(getPorts()));
		jcbPort.setSelectedItem(sel);
	}

	/**
	 * createJB
	 * 
	 * @return JButton
	 */
	private JButton createJB(String text) {
		// Buttons start disabled; each caller enables its own when appropriate.
		JButton jb = new JButton();
		jb.setIcon(JUtil.getIcon("run.gif"));
		jb.setText(text);
		jb.setHorizontalAlignment(SwingConstants.LEFT);
		jb.setEnabled(false);
		return jb;
	}

	/**
	 * costruisce il pannello di selezione della connessione
	 */
	private void buildSelectionDialog() {
		// Columns: right-aligned label, 10 px gap, left-aligned field at least 250 px wide, 20 px
		// trailing space.
		FormLayout layout = new FormLayout(
				"r:p, 10px, l:max(p;250px), 20px");
		final JLabel jLabelDeviceFound2 = new JLabel();
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		JButton jbDeviceMuseo = createJB(LRes.getString("CLICK_TO_CONFIGURE"));

		JLabel jLabelDeviceFound = new JLabel(LRes.getString("DEVICE_FOUND_LABEL") + ":");

		// In this mode the generic OK button is hidden; the found-device row is added hidden and
		// only shown by the probe thread once a device answers.
		if (!ARes.isHP()){
			okButton.setVisible(false);
			// imposto la regione in alto che contiene le info su come usare il
			// cavo
			String imageUrl = JUtil.getImageURL("../Enter_ServiceMode_dollaro_S_20_mils.gif").toExternalForm();
			String helptext = LRes.getString("CONNECTION_USB_CABLE_RESET_HELP");
			// The "${0}" placeholder in the help text is replaced with the image URL.
			helptext = StringUtils.replace(helptext, "${0}", imageUrl);
			JLabel jlHelptext = new JLabel(helptext);
			jPanel1.add(jlHelptext, BorderLayout.NORTH);
			
			jLabelDeviceFound.setVisible(false);
			jLabelDeviceFound2.setVisible(false);
			
			
			builder.append(jLabelDeviceFound, jLabelDeviceFound2);
			builder.append(new JLabel(), jbDeviceMuseo);
		}
		
		builder.appendSeparator(getTitle() + ":");
		Vector ports = this.getPorts();
		jcbPort = new JComboBox(ports);
		jcbPort.addPopupMenuListener(new PopupMenuListener() {
			/**
			 * Notification sent when the <code>JPopupMenu</code> is becoming
			 * visible and before any items have been displayed.
			 * 
			 * @param e
			 *            a <code>PopupMenuEvent</code> instance
			 */
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The port list is rebuilt each time the popup opens, so ports attached after the
				// dialog opened appear.
				setPortsList();
			}

			/**
			 * Notification sent when the <code>JPopupMenu</code> becomes
			 * invisible and after it has been closed.
			 * 
			 * @param e
			 *            a <code>PopupMenuEvent</code> instance
			 */
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// not necessary
			}

			/**
			 * Notification sent when the <code>JPopupMenu</code> is canceled...
			 * Canceled in this case means that the <code>JPopupMenu</code> is
			 * hidden for some reason other than the selection of one of the
			 * items within it.
			 * 
			 * @param e
			 *            a <code>PopupMenuEvent</code> instance
			 */
			public void popupMenuCanceled(PopupMenuEvent e) {
				// not necessary
			}
		});
		builder.append(LRes.getString("SELECT_CONNECTION_LABEL") + ":", jcbPort);

		// abilita i parametri RS232 solo per le porte seriali
		jcbPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				String port = (String) jcbPort.getSelectedItem();
				// "USB BULK" and "*" take no serial settings, so the RS232 combos are disabled for
				// them and enabled for any other port.
				boolean noRS232 = port.equals("USB BULK") || port.equals("*");
				for (Iterator it = rs232param.iterator(); it.hasNext();) {
					JComboBox elem = (JComboBox) it.next();
					elem.setEnabled(!noRS232);
				}
			}
		});

		JComboBox jcbbaudRate = new JComboBox(ConnectionLine.baudRate);
		builder.append(LRes.getString("CONNECTION__BAUDRATE_LABEL") + ":", jcbbaudRate);
		rs232param.add(jcbbaudRate);

		JComboBox jcbparity = new JComboBox(ConnectionLine.parity);
		builder.append(LRes.getString("CONNECTION_PARITY_LABEL") + ":", jcbparity);
		rs232param.add(jcbparity);

		JComboBox jcbdataBit = new JComboBox(ConnectionLine.dataBit);
		builder.append(LRes.getString("CONNECTION_DATABITS_LABEL") + ":", jcbdataBit);
		rs232param.add(jcbdataBit);

		JComboBox jcbstopBit = new JComboBox(ConnectionLine.stopBit);
		builder.append(LRes.getString("CONNECTION_STOPBITS_LABEL") + ":", jcbstopBit);
		rs232param.add(jcbstopBit);

		// listeners per creare 'connectionLine'
		for (Iterator it = rs232param.iterator(); it.hasNext();) {
			JComboBox elem = (JComboBox) it.next();
			elem.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					makeConnectionLine();
				}
			});
		}

		if (ARes.isHP()){
			// imposto la regione in alto che contiene le info su come usare il
			// cavo
			String imageUrl = JUtil.getImageURL("../ServiceMode.png").toExternalForm();
			String helptext = LRes.getString("CONNECTION_USB_KBD_RESET_HELP");
			helptext = StringUtils.replace(helptext, "${0}", imageUrl);
			JLabel jlHelptext = new JLabel(helptext);
			jPanel1.add(jlHelptext, BorderLayout.NORTH);
		}

		
		if (!ARes.isHP()){
			JButton jbOK = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
			jbOK.setEnabled(true);
			jbOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears doEthernet so makeConnectionLine uses the found-device line or the
					// port combo instead of the Ethernet fields.
					doEthernet = false;
					doClose(RET_OK);
				}
			});
			builder.append("", jbOK);
		}
		
		/*
		 * Edit Ethernet Devices
		 */
		builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICES") + ":");
		JButton jbOKEth = createJB(LRes.getString("ACT_SEARCH_CONNECTION.LABEL"));
		jcbIp = new JComboBox(new Vector());
		builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", jcbIp);
		/*
		 * Edit Ethernet Device
		 */
		builder.appendSeparator(LRes.getString("EDIT_ETHERNET_DEVICE") + ":");
		ipEditor = new JTextField();
		ipEditor.setText(ip);
		ipEditor.setColumns(18);
		builder.append(LRes.getString("EDIT_ETHERNET_IP") + ":", ipEditor);
		portEditor = new JTextField();
		portEditor.setText(port);
		portEditor.setColumns(10);
		builder.append(LRes.getString("EDIT_ETHERNET_PORT") + ":", portEditor);
		ipEditor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter in the IP field enables the Ethernet button when the trimmed port
				// is non-empty.
				port = StringUtils.trimToNull(portEditor.getText());
				jbOKEth.setEnabled(!StringUtils.isEmpty(port));
			}
		});
		portEditor.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent e) {
				char c = e.getKeyChar();
				// Only digits, backspace and delete are accepted as typed characters in the port
				// field; anything else beeps and is consumed.
				if ((c < '0' || c > '9') && (c != KeyEvent.VK_BACK_SPACE) && (c != KeyEvent.VK_DELETE)) {
					getToolkit().beep();
					e.consume();
				}
			}
		});
		// Enable state follows both fields: the button is enabled only when neither the IP nor the
		// port text is empty, rechecked on every caret move.
		jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()) && !StringUtils.isEmpty(portEditor.getText()));
		ipEditor.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()) && !StringUtils.isEmpty(portEditor.getText()));
			}
		});
		portEditor.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				jbOKEth.setEnabled(!StringUtils.isEmpty(ipEditor.getText()) && !StringUtils.isEmpty(portEditor.getText()));
			}
		});
		// The button is enabled at this point whatever the caret listeners computed; its action
		// still checks both trimmed fields before closing.
		jbOKEth.setEnabled(true);
		jbOKEth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closes only when both trimmed fields are non-empty; with a blank field the click
				// does nothing.
				ip = StringUtils.trimToNull(ipEditor.getText());
				port = StringUtils.trimToNull(portEditor.getText());
				if (ip != null && port != null) {
					doEthernet = true;
					doClose(RET_OK);
				}
			}
		});
		builder.append("", jbOKEth);

		AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
		

		jPanel1.add(builder.getPanel(), BorderLayout.SOUTH);
		if (!ARes.isHP()){
			// The device search runs off the event thread. Each device found overwrites both
			// Ethernet fields, so the last device reported is the one shown, with the port taken
			// from HHRSocket.getPort().
			new SwingWorker() {
	
				public Object construct() {
	
					System.out.println("start ethernet devices");
					AddpClient client = new AddpClient();
					client.SearchForDevicesAsync(new DeviceFoundListener() {
						public void onFound(String name, final AddpDevice ad) {
							System.out.println("found:\n" + ad);
							// The fields are filled on the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									ipEditor.setText(ad.getIPAddress().toString());
									portEditor.setText(HHRSocket.getPort() + "");
								}
							});
						}
						public void onSearchComplete() {
							System.out.println("end search");
						}
					});
					return null;
				}
			}.start();
	
			// Set before the thread starts, so the loop runs immediately and a doClose issued
			// meanwhile waits for it.
			portScan = true;
			portScanEnd = false;
			Thread scanTask = new Thread() {
				public void run() {
					try {
						while (portScan) {
							try {
								// A 50 ms pause between full passes over the port list.
								Thread.sleep(50); // non mi faccio travolgere dai
								// messaggi.
	
								Vector ports = getPorts();
								for (int i = 0; i < ports.size() && portScan; i++) {
									String port = (String) ports.get(i);
									// "*" is the all-ports entry, not a real port, so it is never
									// probed.
									if (portScan && !port.contains("*")) {
										try {
											// Each port is probed with fixed settings of 115200
											// baud, no parity, 8 data bits and 1 stop bit,
											// whatever the combos show.
											connectionMuseo = Connection.get("RS232:" + port + ":115200:N:8:1");
											connectionMuseo.setMuseo(true);
											String ids = Connection.readIdentification(connectionMuseo);
											// portScan is checked again so that a reply arriving
											// after doClose began is not published.
											if (portScan && StringUtils.isNotEmpty(ids)) {
												final DeviceId deviceId = new DeviceId(ids);
												// The found device is shown on the event thread.
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														jLabelDeviceFound2.setText(deviceId.getName());
														jLabelDeviceFound2.setToolTipText(ids);
														jbDeviceMuseo.setEnabled(true);
														jLabelDeviceFound2.setVisible(true);
														jLabelDeviceFound.setVisible(true);
														// The listener is added inside the event-thread
														// task; because the loop stops after the first hit,
														// only one is added.
														jbDeviceMuseo.addActionListener(new ActionListener() {
															public void actionPerformed(java.awt.event.ActionEvent evt) {
																connectionLineMuseo = connectionMuseo.getConnectionLine();
																JSelectConnectionDialog1.this.doClose(RET_OK);
															}
														});
													}
												});
												// Stops the scan after the first device that returns
												// a non-empty identification.
												portScan = false;
												break;
											}
										} catch (Exception ex) {
											// A failure on one port is printed and the loop moves
											// on to the next port.
											ex.printStackTrace();
										}
									}
								}
							} catch (InterruptedException ex1) {
								// nothing to do
							}
						}
					} finally {
						// Runs even if the loop ends with an exception, so doClose's wait always
						// sees the thread finish.
						portScanEnd = true;
					}
				}
			};
			scanTask.start();
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	private void initComponents() {

		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		jPanel1 = new JPanel();

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				// Closing the window counts as a cancel.
				closeDialog(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jPanel1.setLayout(new BorderLayout());

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(
				layout.createSequentialGroup().addContainerGap(120, Short.MAX_VALUE).add(okButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED).add(cancelButton).addContainerGap())
			.add(
				layout.createSequentialGroup().add(23, 23, 23).add(jPanel1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE).add(24, 24, 24)));
		layout.linkSize(new java.awt.Component[] { cancelButton, okButton }, GroupLayout.HORIZONTAL);

		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
			.add(GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(jPanel1, GroupLayout.DEFAULT_SIZE, 304, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED)
				.add(layout.createParallelGroup(GroupLayout.BASELINE).add(cancelButton).add(okButton)).addContainerGap()));

		pack();
	} // </editor-fold>

	/**
	 * presso il bottone ok
	 * 
	 * @param evt
	 */
	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Shares doClose with every other exit path, so the scan is stopped however the dialog
		// closes.
		doClose(RET_OK);
	}

	/**
	 * presso cancel
	 * 
	 * @param evt
	 */
	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * chiudo la dialog
	 * 
	 * @param evt
	 */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		doClose(RET_CANCEL);
	}

	/**
	 * doClose
	 * 
	 * @param retStatus
	 */
	private void doClose(int retStatus) {
		// Stops the probe thread, then polls every 50 ms for it to finish. After 4000 ms it closes
		// anyway, even if a probe is still running.
		portScan = false;
		long timeout = 4000;
		long time = System.currentTimeMillis();
		while (!portScanEnd) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (System.currentTimeMillis() - time > timeout) {
				break;
			}
		}
		// Re-reads the port list after the scan; the returned vector is not kept.
		getPorts();
		this.returnStatus = retStatus;
		// The status is stored before hiding, so a modal caller that resumes after setVisible sees
		// the final value.
		setVisible(false);
		dispose();
	}

	/**
	 * return status di questo modale.
	 */
	private int returnStatus = RET_CANCEL;

	/**
	 * @return Returns the connectionLine.
	 */
	public String getConnectionLine() {
		// The line is rebuilt from the current controls on each call, so a read after the dialog
		// closes reflects the state at close.
		makeConnectionLine();
		return connectionLine;
	}

	/**
	 * @return whether the found device's line was chosen
	 */
	public boolean isMuseoByLabel() {
		// True once the found-device button was used; it stays true even if the line finally comes
		// from the Ethernet fields.
		return connectionLineMuseo != null;
	}

	/**
	 * lanco questa dialog
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) throws Exception {
		// Test entry: opens the dialog with "*" preselected, prints the chosen line after the
		// modal dialog returns, then exits.
		UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.Plastic3DLookAndFeel());
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// test dialog
				JSelectConnectionDialog1 cd = new JSelectConnectionDialog1(new javax.swing.JFrame(), true);
				cd.setConnectionLine("*");
				cd.setVisible(true);
				System.out.println(cd.getConnectionLine());
				System.exit(0);
			}
		});
	}
}
