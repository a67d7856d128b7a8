package com.zalnoren.mbs.services.log;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.service.log.LogEntry;

/**
 * Provides an API to retrieve logs from log services. It is used to provide
 * retrieval of log entries and entire log files.
 * 
 * 
 */
@ProviderType
public interface RemoteLogReader {

	/**
	 * Gets all log entries in central log
	 * 
	 * 
	 * @return all log entries in central log
	 */
	LogEntry[] getLogs();

	/**
	 * Gets all log entries from and in central log greater than specified by
	 * id.
	 * 
	 * @param id
	 *            - id from which all log entries would be collected
	 * @return all log entries from and in central log greater than specified by
	 *         id.
	 */
	LogEntry[] getLogsById(long id);

	/**
	 * Provides names of local log files.
	 * 
	 * @return names of local log files.
	 * @throws IOException
	 *             if operation fails.
	 */
	String[] getLogFileNames() throws IOException;

	/**
	 * Returns input stream to log file
	 * 
	 * @param fileName
	 *            - name of log file
	 * @return input stream to log file
	 * @throws IOException
	 *             if operation fails.
	 */

	InputStream getLogFile(String fileName) throws IOException;

	/**
	 * Returns input stream to log file
	 * 
	 * @param fileName
	 *            - name of log file
	 * @param archive
	 *            {@code true} if the content of the log file should be
	 *            archived/compressed, otherwise {@code false}.
	 * @return input stream to log file
	 * @throws IOException
	 *             if operation fails.
	 */
	InputStream getLogFile(String fileName, boolean archive) throws IOException;

}
