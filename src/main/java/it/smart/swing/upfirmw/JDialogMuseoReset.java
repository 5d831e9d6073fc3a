package it.smart.swing.upfirmw;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.macro.ServicePortCommands;
import it.smart.swing.util.JUtil;
import it.smart.util.LRes;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Dialog that has the user put the device into service (museo) mode, finds it on a serial port
 * (115200, N, 8, 1, as the connection dialog's museo scan does), runs the service port macro on it
 * and closes. A close by the user sets the macro's ForceClosing.
 */
public class JDialogMuseoReset extends JDialog {

	private static Category log = Category.getInstance(JDialogMuseoReset.class.getName());

	private final ServicePortCommands macro;
	private volatile boolean scan = true;

	public JDialogMuseoReset(Frame parent, boolean modal, ServicePortCommands macro) {
		super(parent, modal);
		this.macro = macro;
		setTitle(LRes.getString("SEARCH_DEVICE_DIALOG_LABEL"));
		String help = LRes.getString("CONNECTION_USB_CABLE_RESET_HELP");
		help = StringUtils.replace(help, "${0}", JUtil.getImageURL("../Enter_ServiceMode_dollaro_S_20_mils.gif").toExternalForm());
		JLabel label = new JLabel(help);
		label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		getContentPane().add(label);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				scan = false;
				JDialogMuseoReset.this.macro.ForceClosing = true;
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	/** Opens the dialog and starts the scan; a modal dialog returns once it is closed. */
	public static JDialogMuseoReset openJDialogMuseoReset(Frame parent, boolean modal, ServicePortCommands macro) {
		JDialogMuseoReset dialog = new JDialogMuseoReset(parent, modal, macro);
		dialog.new Scan().start();
		dialog.setVisible(true);
		return dialog;
	}

	/** Polls the serial ports until a device answers in museo mode or the dialog is closed. */
	private class Scan extends Thread {
		public void run() {
			while (scan) {
				HHRSerialUtility.clearPortList();
				ConnectionLine.readParamList();
				for (int i = 0; i < ConnectionLine.portNames.length && scan; i++) {
					try {
						Connection connection = Connection.get("RS232:" + ConnectionLine.portNames[i] + ":115200:N:8:1");
						connection.setMuseo(true);
						if (scan && StringUtils.isNotEmpty(Connection.readIdentification(connection))) {
							scan = false;
							boolean ok = macro.runServicePortCommandsMacro(connection);
							log.debug("service port commands on " + connection.getConnectionLine() + ": " + ok);
							connection.close();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									dispose();
								}
							});
						}
					} catch (Exception ex) {
						log.debug(ex.toString());
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
