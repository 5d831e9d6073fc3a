/*
 * Main Swing window: the LResAction fields hold its navigation and dialogs, and setContent swaps
 * the content pane among home, autodetection and device configuration. The screens share
 * WelcomeDeviceList, whose selected DeviceId decides which device the configuration screen opens;
 * ACT_CHOOSE_DEVICE puts there a DeviceId built from a repository entry. setContent reposts itself
 * to the event thread when it is called from any other thread, and main builds the frame on that
 * thread after installing the Plastic look and feel.
 */
package it.smart.swing;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import it.smart.hhr.configuration.ConfigRepository;
import it.smart.hhr.device.DeviceId;
import it.smart.swing.config.JDeviceConfiguration;
import it.smart.swing.preferences.PrefsBean;
import it.smart.swing.util.LResAction;
import it.smart.swing.welcome.JAutodetection;
import it.smart.swing.welcome.JHome;
import it.smart.swing.welcome.WelcomeDeviceList;
import it.smart.util.ARes;
import it.smart.util.LRes;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The program's main window: it hosts the home screen (content 0), the autodetection screen
 * (content 1) and the selected device's configuration screen (content 2).
 */
public class JFrameMain extends JFrame {

	/**
	 * Opens the configuration screen only when a device is selected; with none, the action does
	 * nothing.
	 */
	public LResAction ACT_CONFIGURE_DEVICE = new LResAction("ACT_CONFIGURE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			if (WelcomeDeviceList.get().getDeviceIdSelected() != null)
				setContent(2, null);
		}
	};

	/**
	 * Does the same as ACT_CONFIGURE_DEVICE, under its own resource key.
	 */
	public LResAction ACT_CONFIGURE_DEVICE_DX = new LResAction("ACT_CONFIGURE_DEVICE_DX") {
		public void actionPerformed(ActionEvent e) {
			ACT_CONFIGURE_DEVICE.actionPerformed(e);
		}
	};

	public LResAction ACT_GOHOME = new LResAction("ACT_GOHOME") {
		public void actionPerformed(ActionEvent e) {
			setContent(0, null);
		}
	};

	public LResAction ACT_AUTODETECTION = new LResAction("ACT_AUTODETECTION") {
		public void actionPerformed(ActionEvent e) {
			setContent(1, null);
		}
	};

	/** Selects a model of the configuration repository as an offline device. */
	public LResAction ACT_CHOOSE_DEVICE = new LResAction("ACT_CHOOSE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			// Reloaded first, so entries added to the repository since the last choice are listed.
			ConfigRepository.get().reload();
			List<String> entries = ConfigRepository.get().getEntries();
			if (entries.isEmpty()) {
				JOptionPane.showMessageDialog(JFrameMain.this, LRes.getString("CHOOSE_DEVICE_NONE"), getTitle(),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			Object entry = JOptionPane.showInputDialog(JFrameMain.this, LRes.getString("CHOOSE_DEVICE_LABEL"), getTitle(),
					JOptionPane.QUESTION_MESSAGE, null, entries.toArray(), entries.get(0));
			if (entry == null)
				return;
			// the entry is "<model>_<release>"
			String model = ((String) entry).substring(0, ((String) entry).lastIndexOf('_'));
			// The split is at the last '_', so an entry "A_B_7" gives model "A_B" and release "7".
			WelcomeDeviceList.get().setDeviceId(new DeviceId(model, ((String) entry).substring(model.length() + 1), "OFFLINE"));
		}
	};

	/** Edits the preferences PrefsBean holds and saves them. */
	public LResAction ACT_PREFERENCE = new LResAction("ACT_PREFERENCE") {
		public void actionPerformed(ActionEvent e) {
			PrefsBean pb = new PrefsBean();
			ButtonGroup group = new ButtonGroup();
			JRadioButton[] options = new JRadioButton[] {
					new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_DISABLE")),
					new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_MANUAL")),
					new JRadioButton(LRes.getString("HTTP_RESOURCE_SEARCH_OPTION_AUTO")) };
			// The button at index i stands for option value i (0 disable, 1 manual, 2 auto), so
			// the stored option selects its button, and the index of the selected button is saved
			// back.
			for (int i = 0; i < options.length; i++) {
				group.add(options[i]);
				options[i].setSelected(pb.getResourceSearchOption() == i);
			}
			Object[] params = { LRes.getString("PREFERENCE_RESOURCE_SEARCH_LABEL"), options[0], options[1], options[2] };
			// Anything but OK, closing the dialog included, leaves the preferences unchanged and
			// unsaved.
			if (JOptionPane.showConfirmDialog(JFrameMain.this, params, (String) getValue(NAME),
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
			for (int i = 0; i < options.length; i++)
				if (options[i].isSelected())
					pb.setResourceSearchOption(i);
			pb.save();
		}
	};

	public LResAction ACT_HELP = new LResAction("ACT_HELP") {
		public void actionPerformed(ActionEvent e) {
			JOptionPane.showMessageDialog(JFrameMain.this, ARes.getApplicationName() + "  v" + ARes.getVersion(),
					(String) getValue(NAME), JOptionPane.INFORMATION_MESSAGE);
		}
	};

	// the home screen is built once: it follows the selected device through WelcomeDeviceList
	private JHome home;

	public JFrameMain() {
		setTitle(ARes.getApplicationName());
	}

	/**
	 * Shows content 0 (home), 1 (autodetection) or 2 (configuration of the device selected in
	 * WelcomeDeviceList); param is not used by these. Callable from any thread.
	 */
	public void setContent(final int content, final Object param) {
		// Off the event thread the call is posted with the same arguments and returns at once, so
		// the screen changes later.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setContent(content, param);
				}
			});
			return;
		}
		if (content == 0) {
			// Built once and then reused, while the other two screens are made anew on each
			// switch.
			if (home == null)
				home = new JHome(this);
			setContentPane(home);
		} else if (content == 1)
			setContentPane(new JAutodetection(this));
		else
			setContentPane(new JDeviceConfiguration(this, WelcomeDeviceList.get().getDeviceIdSelected()));
		// pack sizes the window to the preferred size of the new screen, e.g. 800x600 plus borders
		// for the configuration screen.
		pack();
		validate();
		repaint();
	}

	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrameMain jf = new JFrameMain();
				jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// The content is set and packed before setLocationRelativeTo, so the frame is
				// centred at its final size.
				jf.setContent(0, null);
				jf.setLocationRelativeTo(null);
				jf.setVisible(true);
			}
		});
	}
}
