package it.smart.util;

/** Progress of a long task: status text, current step, and whether the user stopped it. */
public interface ProgressMonitorInterface {

	void setCurrent(String status, int current);

	void setCurrent(String status);

	boolean isStopped();
}
