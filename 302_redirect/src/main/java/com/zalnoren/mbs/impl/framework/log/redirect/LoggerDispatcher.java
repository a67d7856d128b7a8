package com.zalnoren.mbs.impl.framework.log.redirect;

import com.zalnoren.util.log.buffer.BufferLogDispatcher;

import org.osgi.service.log.LogService;

/**
 * Redirects logging to the specified Log Service.
 * 
 */
public final class LoggerDispatcher implements BufferLogDispatcher {

	/**
	 * The Log Service.
	 */
	private final LogService logService;

	/**
	 * Constructs the <code>BufferLogDispatcher</code>.
	 * 
	 * @param logService the Log Service to which to redirect the logging
	 */
	public LoggerDispatcher(LogService logService) {
		// A null service is not checked here; Activator only creates a dispatcher for a non-null
		// service.
		this.logService = logService;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.util.log.buffer.BufferLogDispatcher#dispatch(int,java.lang.String,java.lang.Throwable)
	 */
	public void dispatch(int level, String message, Throwable throwable) {
		// The level is passed through unchanged, so the buffered logger's levels must use the same
		// numbers as LogService levels.
		logService.log(level, message, throwable);
	}

}
