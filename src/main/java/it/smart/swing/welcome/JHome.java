/*
 * Builds the home page of the welcome screen and keeps it in step with the shared
 * WelcomeDeviceList. A change of selection shows the newly selected device, and removal of the
 * shown device clears it. When NEW_FIRMWARE_FOUND fires, a background worker asks the user to
 * confirm an upgrade and offers a release-note link. On yes it opens the upgrade dialog on the old
 * device's line and searches that line again after the dialog closes; on no it restores the old
 * device. The action row holds three or four buttons depending on ARes.isHP().
 */
package it.smart.swing.welcome;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.JFrameMain;
import it.smart.swing.component.monitor.JmProgressMonitor;
import it.smart.swing.component.monitor.ProgressUtil;
import it.smart.swing.upfirmw.JDialogUpgradeFirmware;
import it.smart.swing.util.SwingWorker;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JHome extends JWelcomeAbstract {

	/**
	 * Listeners are registered before the panel is built, and setDeviceId runs last, so the
	 * finished panel shows whatever device is selected at construction time.
	 */
	public JHome(JFrameMain jfParent) {
		super();
		jf = jfParent;
		initComponents();
		WelcomeDeviceList.get().addPropertyChangeListener(
				"DEVICESELECTEDCHANGE",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
					}
				});
		WelcomeDeviceList.get().addPropertyChangeListener(
				"DEVICE_REMOVED",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						DeviceId deviceIdR = (DeviceId) evt.getNewValue();
						// The event's new value is the removed device; the display is cleared only
						// when it equals the device currently shown.
						if (deviceIdR.equals(getDevice()))
							setDeviceId(null);
					}
				});
		addPropertyChangeListener(NEW_FIRMWARE_FOUND, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// The old value is the device as it was before the upgrade, and the new value
				// carries the model and release of the firmware found.
				final DeviceId oldDeviceId = (DeviceId) evt.getOldValue();
				final DeviceId newDeviceId = (DeviceId) evt.getNewValue();
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						try {
							// new firmware found
							String sRepositoryPath = System.getProperty("user.dir") + File.separator + "resource" + File.separator + "ConfigRepository" + File.separator + newDeviceId.getModel() + "_"
									+ newDeviceId.getSwRelease();
							File dir = new File(sRepositoryPath);
							final File[] fileRelNoteList = dir.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									// The match ignores case, so both dr93x.PDF and DR93x.pdf
									// pass; only the first entry listFiles returns is ever opened.
									return name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf");
								}
							});
							final String sHyperText = LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE");
							final JLabel jlReleaseNote = new JLabel(sHyperText);

							jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
							jlReleaseNote.addMouseListener(new MouseAdapter() {
								public void mouseClicked(MouseEvent e) {
									try {
										// listFiles returns null when the folder is missing, so a
										// missing folder and an empty match both reach the
										// not-found dialog, which names the release.
										if (fileRelNoteList == null || fileRelNoteList.length <= 0) {
											throw new Exception("The release note does not exist.");
										}
										Desktop.getDesktop().open(fileRelNoteList[0]);
									} catch (Exception e1) {
										String sErr = LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND");
										MessageFormat mfErr = new MessageFormat(sErr);
										Object[] objErr = { newDeviceId.getSwRelease() };
										String errMsg = mfErr.format(objErr);
										JOptionPane.showMessageDialog(jf, errMsg, "Error", JOptionPane.ERROR_MESSAGE);
										e1.printStackTrace();
									}
								}

								public void mouseExited(MouseEvent e) {
									jlReleaseNote.setText(sHyperText);
								}

								public void mouseEntered(MouseEvent e) {
									jlReleaseNote.setText(sHyperText);
								}
							});

							// The firmware file sits in the same folder and is named after the
							// release, for example M_R/R.DFW; its existence is not checked here.
							String sNewFwFile = System.getProperty("user.dir") + File.separator + "resource" + File.separator + "ConfigRepository" + File.separator + newDeviceId.getModel() + "_"
									+ newDeviceId.getSwRelease() + File.separator + newDeviceId.getSwRelease() + ".DFW";

							String msgConfirm = null;
							{ // MANAGE MESSAGE FORMAT
								String sMsg = LRes.getString("HTTP_UPGRADE_CONFIRM_MSG");
								MessageFormat mf = new MessageFormat(sMsg);
								// Placeholder {0} receives the release and {1} receives the model.
								Object[] objArray = { newDeviceId.getSwRelease(), newDeviceId.getModel() };
								msgConfirm = mf.format(objArray);
							}
							// JOptionPane stacks the array items vertically: the text, the
							// clickable link label, and a blank label used as a spacer.
							Object[] params = new Object[] { msgConfirm, jlReleaseNote, new JLabel("<html></br></html>"), };
							int iOptVal = JOptionPane.showConfirmDialog(jf, params, LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"),
									JOptionPane.YES_NO_OPTION);

							if (iOptVal == JOptionPane.YES_OPTION) {

								JDialogUpgradeFirmware jd = JDialogUpgradeFirmware.openJDialogUpgradeFirmware(jf, false, null, sNewFwFile);
								// The connection field is prefilled with the old device's line, so
								// the upgrade targets the line where that device was found.
								jd.jtfConnection.setText(oldDeviceId.getConnectionLine());
								jd.addPropertyChangeListener("UPGRADE_FIRMWARE_CLOSED", new PropertyChangeListener() {
									public void propertyChange(PropertyChangeEvent evt) {
										// Once the upgrade dialog reports closing, the old
										// device's line is searched again so that the list shows
										// what now answers there.
										startSearchWorker(oldDeviceId);
									}
								});
							} else {
								// upgrade declined: restore the previous device
								setDeviceId(oldDeviceId);
							}
						} catch (Exception ex) {
							// Failures while preparing the dialog are only printed; the user sees
							// no message.
							ex.printStackTrace();
						}
						return null;
					}
				};
				worker.start();
			}
		});

		JPanel p = getMainPanel(false, ARes.getApplicationName() + "  v" + ARes.getVersion());
		add(p);
		setDeviceId(WelcomeDeviceList.get().getDeviceIdSelected());
	}

	public final String JHOME_NEW_FIRMWARE_FOUND = "JHOME_NEW_FIRMWARE_FOUND";

	/**
	 * Odd columns are spacers: a 0px lead and 25px gaps. Buttons sit in columns 2, 4, 6 and,
	 * outside the isHP case, 8. Both branches store the help button in jbHelp.
	 */
	protected JPanel getActionPanel() {
		boolean bConfigUpdater = ARes.getBoolean("configUpdater");
		boolean bAddressBook = ARes.getBoolean("addressBook");

		DefaultFormBuilder builder = null;

		if (!ARes.isHP()) {
			FormLayout layout = new FormLayout("0px, 150px, 25px, 150px, 25px, 150px, 25px, 150px", "top:p");
			builder = getFormBuilder(layout, false);
			CellConstraints cc = new CellConstraints();
			builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, 1));
			builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, 1));
			builder.add(getJButtonV(jf.ACT_PREFERENCE), cc.xy(6, 1));
			jbHelp = getJButtonV(jf.ACT_HELP);
			builder.add(jbHelp, cc.xy(8, 1));
		} else {
			FormLayout layout = new FormLayout("0px, 200px, 25px, 200px, 25px, 200px", "top:p");
			builder = getFormBuilder(layout, false);
			CellConstraints cc = new CellConstraints();
			builder.add(getJButtonV(jf.ACT_AUTODETECTION), cc.xy(2, 1));
			builder.add(getJButtonV(jf.ACT_CHOOSE_DEVICE), cc.xy(4, 1));
			jbHelp = getJButtonV(jf.ACT_HELP);
			builder.add(jbHelp, cc.xy(6, 1));
		}

		JPanel panel = builder.getPanel();

		setLF(panel);
		return panel;
	}

	/**
	 * Removes the device, then adds back each device found on its line with setSearchOnWeb(true).
	 * An error, or no device found, is shown as the not-found message; the finally block always
	 * closes the progress monitor.
	 */
	private void startSearchWorker(final DeviceId deviceId) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				// The monitor is created inside construct, on the worker thread; the finally block
				// below closes it on every path.
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(jf, false, false);
				monitor.setCurrent(LRes.getString("WAIT_STRING_LABEL"));
				try {
					// A null device skips the search, so only the monitor is shown and then
					// closed.
					if (deviceId != null) {
						// The device is removed before searching, so it stays out of the list if
						// the search fails or finds nothing.
						WelcomeDeviceList.get().removeDevice(deviceId);
						List listDeviceId = Connection.searchDevice(deviceId.getConnectionLine());
						if (listDeviceId.size() > 0) {
							for (Iterator it = listDeviceId.iterator(); it.hasNext();) {
								DeviceId foundDeviceId = (DeviceId) it.next();
								foundDeviceId.setSearchOnWeb(true);
								WelcomeDeviceList.get().addDeviceId(foundDeviceId);
							}
						} else {
							// Thrown so that a device that does not answer (still rebooting, say)
							// reaches the same message as a failed search.
							throw new Exception("No device on " + deviceId.getConnectionLine());
						}
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(jf, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
				return null;
			}
		};
		worker.start();
	}

	private void initComponents() {
	}

	/**
	 * Assigned on each call to getActionPanel, so it refers to the help button of the most
	 * recently built action row.
	 */
	public JButton jbHelp;
}
