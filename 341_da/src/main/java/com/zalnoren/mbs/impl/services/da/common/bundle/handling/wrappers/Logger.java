/*
 * Abstracts leveled logging: info, warnings and errors with optional throwables, plus a debug
 * check before debug messages.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers;

public interface Logger {

	void logInfo(String msg);
	
	void logWarning(String msg);

	void logWarning(String msg, Throwable t);
	
	void logError(String msg, Throwable t);
	
	boolean hasDebug();
	
	void logDebug(String msg);
}
