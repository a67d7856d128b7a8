package com.zalnoren.mbs.services.slf4j.spi;

import org.slf4j.Marker;

/**
 * A service that receives every SLF4J log entry, with the marker it was logged with, e.g. to
 * write it to a storage of its own.
 */
public interface LogEntryAppender {

	/**
	 * @param entry the log entry
	 * @param marker the marker of the log call, or null
	 */
	void append(Entry entry, Marker marker);
}
