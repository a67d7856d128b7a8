package com.zalnoren.mbs.services.log.spi;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Provides hook for logging entries.
 * 
 * If some of traditional logging information should be changed or extended
 * implement this interface. E.g. date format, order of elements, local
 * information, etc.
 * 
 */
@ConsumerType
public interface LogEntryEnhancer {

	/**
	 * The method is invoked before log save operation is started.
	 */
	public void enhance();

}
