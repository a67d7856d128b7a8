package com.hg.osgi.fwk.services.platform.exception;

/**
 * Codes for the Platform exceptions.
 * 
 *
 */
public enum PlatformExceptionCode {
	
	/**
	 * Empty hostname exception.
	 */
	EMPTY_HOSTNAME,
	/**
	 * Validation error exception.
	 */
	VALIDATION_ERROR, 
	/**
	 * Unknown process exception.
	 */
	NO_SUCH_PROCESS,
	/**
	 * Empty watchdog exception.
	 */
	EMPTY_WATCHDOG;

}
