package it.smart.swing.component.monitor;

import it.smart.util.LRes;
import it.smart.util.ProgressMonitorInterface;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Progress monitor of the GUI: a window over the owner with the current message, a bar and, when
 * created stoppable, a stop button. It is shown and updated on the event thread, so any thread may
 * create and drive it without waiting; ProgressUtil closes it. It looks modal but blocks nothing,
 * so a message shown by the task while it is open can still be answered.
 */
public class JmProgressMonitor implements ProgressMonitorInterface {

	/** Hint image shown beside the message (from the next setCurrent on). */
	public ImageIcon img;
	public int CurrentStep;
	public int TotalSteps;

	private final int total = 100;
	private volatile boolean stopped;
	private volatile boolean closed;
	private JDialog dialog;
	private JLabel label;
	private JProgressBar bar;

	/** The second flag's meaning is not evident from the callers; it changes nothing here. */
	public JmProgressMonitor(final Component owner, final boolean stoppable, boolean flag) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (closed)
					return;
				Window w = owner == null ? null
						: owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
				dialog = new JDialog(w, LRes.getString("WAIT_STRING_LABEL"), Dialog.ModalityType.MODELESS);
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				label = new JLabel(" ");
				bar = new JProgressBar(0, total);
				bar.setIndeterminate(true);
				JPanel p = new JPanel(new BorderLayout(8, 8));
				p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
				p.add(label, BorderLayout.NORTH);
				p.add(bar, BorderLayout.CENTER);
				if (stoppable) {
					JButton stop = new JButton(LRes.getString("STOP_LABEL"));
					stop.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							stopped = true;
							((JButton) e.getSource()).setEnabled(false);
						}
					});
					JPanel south = new JPanel();
					south.add(stop);
					p.add(south, BorderLayout.SOUTH);
				}
				dialog.setContentPane(p);
				dialog.setMinimumSize(new Dimension(420, 0));
				dialog.pack();
				dialog.setLocationRelativeTo(w);
				dialog.setVisible(true);
			}
		});
	}

	public void setCurrent(final String msg, final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog == null)
					return;
				label.setText(msg);
				label.setIcon(img);
				if (value >= 0) {
					bar.setIndeterminate(false);
					bar.setValue(value);
				}
				dialog.pack();
			}
		});
	}

	public void setCurrent(String msg) {
		setCurrent(msg, -1);
	}

	/** True once the user has pressed the stop button. */
	public boolean isStopped() {
		return stopped;
	}

	/** Closes the window (also before it was shown); later calls do nothing. */
	void close() {
		closed = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog != null)
					dialog.dispose();
			}
		});
	}
}
