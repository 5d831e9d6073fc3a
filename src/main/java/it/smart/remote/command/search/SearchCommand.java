/*
 * Runs a device search on a thread of its own, so the session can keep reading messages, among
 * them a STOP. The thread walks the lines, sends one DEVICE answer per device and ends with a line
 * that gives the count. The command registers itself in RemoteUtil under its request id before the
 * thread starts, so a STOP naming that id can find it and set the flag that the loop checks
 * between lines.
 */
package it.smart.remote.command.search;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.ConnectionLine;
import it.smart.hhr.connection.serial.HHRSerialUtility;
import it.smart.hhr.device.DeviceId;
import it.smart.remote.RemoteUtil;
import it.smart.remote.TaskComplete;
import it.smart.remote.command.RemoteCommand;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Remote command: searches the devices on the LINE given, or on every connection line, and sends
 * one RESULT=DEVICE line per device found, then RESULT=END (RESULT=STOPPED after a STOP).
 */
public class SearchCommand extends RemoteCommand {

	static Category log = Category.getInstance("ALADDIN_REMOTE");

	/**
	 * stopTask sets this from another thread; volatile so that the search thread sees it at its
	 * next check.
	 */
	private volatile boolean stopped = false;

	@Override
	public void startTask(final TaskComplete taskComplete) {
		RemoteUtil.addRunning(this);
		new Thread("SearchCommand " + idRequest) {
			@Override
			public void run() {
				int found = 0;
				try {
					String line = getValue("LINE");
					if (line == null)
						HHRSerialUtility.clearPortList(); // probe the ports again: one may have appeared since
					List lines = line != null ? Collections.singletonList(line) : ConnectionLine.getConnectionLines();
					// The flag is checked only between lines, so a search already running on one
					// line goes to its end before STOPPED is sent.
					for (Iterator it = lines.iterator(); it.hasNext() && !stopped;) {
						for (Object o : Connection.searchDevice((String) it.next())) {
							DeviceId d = (DeviceId) o;
							send(answer("DEVICE", ";LINE=" + d.getConnectionLine() + ";NAME=" + d.getName() + ";MODEL="
									+ d.getModel() + ";RELEASE=" + d.getSwRelease()));
							found++;
						}
					}
				} catch (Exception e) {
					log.error("search " + idRequest, e);
					send(answer("ERROR", ";MESSAGE=" + e));
				}
				// This line is sent after an error too, so the client gets a final line; e.g. two
				// devices found and then a stop give RESULT=STOPPED;FOUND=2.
				send(answer(stopped ? "STOPPED" : "END", ";FOUND=" + found));
				// Removed before the callback, so the id is no longer found once the task is
				// reported complete.
				RemoteUtil.removeRunning(SearchCommand.this);
				if (taskComplete != null)
					taskComplete.complete(SearchCommand.this);
			}
		}.start();
	}

	@Override
	public void stopTask(TaskComplete taskComplete) {
		stopped = true;
	}
}
