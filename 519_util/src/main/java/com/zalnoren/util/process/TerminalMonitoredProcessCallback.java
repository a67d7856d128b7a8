package com.zalnoren.util.process;

/**
 * Gets the output lines of a {@link TerminalMonitoredProcess}, on its monitoring thread.
 */
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

	/**
	 * The process wrote a line to its standard output.
	 *
	 * @param line the line, without its line break
	 * @param process the process
	 */
	public void onOutLine(String line, TerminalMonitoredProcess process);

	/**
	 * The process wrote a line to its standard error.
	 *
	 * @param line the line, without its line break
	 * @param process the process
	 */
	public void onErrLine(String line, TerminalMonitoredProcess process);
}
