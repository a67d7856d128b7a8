package com.zalnoren.mbs.services.log;

import java.util.Enumeration;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.service.log.LogEntry;

/**
 * Provides API to retrieve logs from log services.
 * 
 * 
 */
@ProviderType
public interface LogFilter {
	/**
	 * Returns all logs whose id is greater than the given <code>id</code>
	 * 
	 * @param id
	 *            is log id of this, the same as LogEntry.getCounter() < id
	 * @return all logs whose id is greater than the given <code>id</code>.
	 */
	Enumeration<LogEntry> getLogsById(long id);

	/**
	 * Returns log entries from and to specific time. The result includes logs
	 * starting from timestamp
	 * 
	 * @param fromTimeStamp
	 *            start time of log interval
	 * @param toTimestamp
	 *            end time of log interval
	 * @return log entries from and to specific time
	 */
	Enumeration<LogEntry> getLogsByTime(long fromTimeStamp, long toTimestamp);
}
