package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.IOException;

/**
 * The Class ProcessBuilder.
 */
public class ProcessBuilder {

	/**
	 * Builds the process.
	 *
	 * @param command
	 *            the command
	 * @param monitorDelay
	 *            the monitor delay
	 * @param monitorGcMemory
	 *            the monitor gc memory
	 * @param terminalMonitoredProcessCallback
	 *            the terminal monitored process callback
	 * @return the terminal monitored process
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public TerminalMonitoredProcess buildProcess(final String[] command, final long monitorDelay,
			final boolean monitorGcMemory,
			final TerminalMonitoredProcessCallback terminalMonitoredProcessCallback) throws IOException {
		// The process is built in this separate class, so callers can supply another builder when
		// creating TerminalMonitoredProcess.
		return new TerminalMonitoredProcess(command, monitorDelay, monitorGcMemory, terminalMonitoredProcessCallback);
	}

}
