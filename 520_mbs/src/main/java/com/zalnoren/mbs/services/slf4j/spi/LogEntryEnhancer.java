package com.zalnoren.mbs.services.slf4j.spi;

/**
 * A service called on the logging thread before each log entry is created, e.g. to put values
 * into the SLF4J MDC that the entry then carries.
 */
public interface LogEntryEnhancer {

	/**
	 * Called before a log entry is created.
	 */
	void enhance();
}
