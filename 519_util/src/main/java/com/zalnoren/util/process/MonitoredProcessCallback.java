package com.zalnoren.util.process;

/**
 * Told by a {@link MonitoredProcess} when its process ends.
 */
public interface MonitoredProcessCallback {

	/**
	 * The process has ended and its monitoring is done. Called on the monitoring thread.
	 *
	 * @param process the process
	 */
	public void onClose(MonitoredProcess process);

	/**
	 * The process did not end when it was destroyed with a timeout, not even after being killed
	 * forcibly. Called on the thread that destroyed it.
	 *
	 * @param process the process
	 */
	public void onCloseHang(MonitoredProcess process);
}
