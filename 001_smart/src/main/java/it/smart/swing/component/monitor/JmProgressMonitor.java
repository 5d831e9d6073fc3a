package it.smart.swing.component.monitor;

import it.smart.util.ProgressMonitorInterface;
import java.awt.Component;
import javax.swing.ImageIcon;

/**
 * Progress monitor of the GUI (a modal window with the current message and, when stoppable, a stop
 * control). Skeleton: it only keeps the state; the window is still to be written.
 */
public class JmProgressMonitor implements ProgressMonitorInterface {

	/** Hint image shown beside the message. */
	public ImageIcon img;
	public int CurrentStep;
	public int TotalSteps;

	private final int total = 100;
	private volatile boolean stopped;
	private volatile String message;
	private volatile int current;

	public JmProgressMonitor(Component owner, boolean stoppable, boolean flag) {
	}

	public void setCurrent(String msg, int value) {
		message = msg;
		current = value;
	}

	public void setCurrent(String msg) {
		message = msg;
	}

	public boolean isStopped() {
		return stopped;
	}

	/** The bar maximum. */
	public int getTotal() {
		return total;
	}
}
