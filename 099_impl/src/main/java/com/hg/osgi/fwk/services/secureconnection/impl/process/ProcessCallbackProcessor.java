package com.hg.osgi.fwk.services.secureconnection.impl.process;

import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

/**
 * {@link ProcessCallbackProcessor} extends {@link TerminalMonitoredProcessCallback} methods.
 *
 */
public interface ProcessCallbackProcessor<T> extends TerminalMonitoredProcessCallback{
	
	/**
	 * Gets the generic T object as the result of process parsing.
	 * 
	 * @return The generic object result of the process output lines parsing.
	 */
	public T getResult();
}
