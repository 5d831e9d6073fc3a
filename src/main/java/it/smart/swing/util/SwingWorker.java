package it.smart.swing.util;

/**
 * Background job in the classic SwingWorker style: start() runs construct() on a new thread.
 * It declares no other members, so the anonymous subclasses' unqualified calls reach their
 * enclosing class.
 */
public abstract class SwingWorker {

	public abstract Object construct();

	public void start() {
		new Thread(new Runnable() {
			public void run() {
				construct();
			}
		}).start();
	}
}
