package com.zalnoren.mbs.services.log.spi;

import java.io.File;
import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Appends logger name, loglevel and message into log storage area. The log
 * storage area contains all logs. This interface declares method for getting
 * log storage area files.
 * 
 */
@ConsumerType
public interface LogEntryAppender {

	/**
	 * Extracts information from {@link Entry#getLoggerName() logger},
	 * {@link Entry#getBundle() bundle},
	 * {@link Entry#getServiceReference() serviceReference}, {@link Entry#getCounter() logIndex}, 
	 * {@link Entry#getLevel() level}, {@link Entry#getTime() time},
	 * {@link Entry#getMessage() message} and {@link Entry#getException() cause}
	 * 
	 * @param log
	 *            log to be appended to log storage area
	 * @param logIndex
	 *            index of the log entry
	 */
	void append(Entry log, Object logIndex);

	/**
	 * Returns log storage area.
	 * 
	 * @return log storage areas file
	 * @throws IOException
	 *             may be thrown
	 */
	File[] getLogFiles() throws IOException;

}
