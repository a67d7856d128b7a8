/*
 * Delivers one log entry to one listener as a Worker job: run passes the entry to the listener,
 * while onTimeout and onError write an error entry through the given BaseLogger, attributed to the
 * reader's bundle. The time limit is read from LogStackConfig.logListenerTimeout.
 */
package com.zalnoren.mbs.impl.services.log.service;

import com.zalnoren.mbs.impl.services.log.BaseLogger;
import com.zalnoren.mbs.impl.services.log.LogStackConfig;
import com.zalnoren.mbs.impl.services.log.Worker;
import com.zalnoren.mbs.services.log.spi.Entry;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

/**
 * An implementation of {@link Worker.Job}.
 *
 */
class LogJob implements Worker.Job {
	private final LogListener listener;
	private final Entry entry;
	private final BaseLogger logger;
	private final Bundle bundle;
	private final LogStackConfig config;

	LogJob(LogListener listener, Entry entry, BaseLogger logger, Bundle bundle, LogStackConfig config){
		this.listener = listener;
		this.entry = entry;
		this.logger = logger;
		this.bundle = bundle;
		this.config = config;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getTimeout() {
		return config.logListenerTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		listener.logged(entry);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onTimeout(final long timeout) {
		// The timeout is narrowed to int before formatting, so a value of 3000 reads as "3000ms",
		// but values above Integer.MAX_VALUE would wrap.
		logger.log(LogService.LOG_ERROR,
				"Timeout notifying listener {0}. Processing took more than {1}ms",
				new Object[]{listener, Integer.toString((int)timeout)},
				bundle, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onError(final Throwable t) {
		// The listener fills placeholder {0}, and the throwable is passed along in the same
		// argument array.
		logger.log(LogService.LOG_ERROR,
				"Error notifying listener {0}",
				new Object[]{listener, t},
				bundle, null);
	}

	/**
	 * Returns a string identification for this object.
	 */
	public String toString() {
		// Combines the worker thread name with the listener, so each job names the listener it
		// serves.
		return LogReaderFactory.WORKER_THREAD_NAME + " : " + listener;
	}


}
