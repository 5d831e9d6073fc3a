package it.smart.swing;

import it.smart.swing.util.LResAction;
import it.smart.swing.welcome.JAutodetection;
import it.smart.swing.welcome.JHome;
import java.awt.event.ActionEvent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program's main window: it hosts the home screen (content 0), the autodetection screen
 * (content 1) and the selected device's configuration screen (content 2). Skeleton.
 */
public class JFrameMain extends JFrame {

	public LResAction ACT_CONFIGURE_DEVICE = new LResAction("ACT_CONFIGURE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			setContent(2, null);
		}
	};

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

	public LResAction ACT_CHOOSE_DEVICE = new LResAction("ACT_CHOOSE_DEVICE") {
		public void actionPerformed(ActionEvent e) {
			throw new UnsupportedOperationException("TODO");
		}
	};

	public LResAction ACT_PREFERENCE = new LResAction("ACT_PREFERENCE") {
		public void actionPerformed(ActionEvent e) {
			throw new UnsupportedOperationException("TODO");
		}
	};

	public LResAction ACT_HELP = new LResAction("ACT_HELP") {
		public void actionPerformed(ActionEvent e) {
			throw new UnsupportedOperationException("TODO");
		}
	};

	/** Shows content 0 (home), 1 (autodetection) or 2 (device configuration); param is for content 2. */
	public void setContent(int content, Object param) {
		if (content == 0)
			setContentPane(new JHome(this));
		else if (content == 1)
			setContentPane(new JAutodetection(this));
		else
			throw new UnsupportedOperationException("TODO");
		pack();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrameMain jf = new JFrameMain();
				jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				jf.setContent(0, null);
				jf.setVisible(true);
			}
		});
	}
}
