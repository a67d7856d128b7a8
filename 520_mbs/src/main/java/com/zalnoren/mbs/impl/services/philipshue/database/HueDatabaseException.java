package com.zalnoren.mbs.impl.services.philipshue.database;

/**
 * The Hue driver's database could not be read or written.
 */
public class HueDatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * HueDatabaseImpl passes the database service's IOException as the cause.
	 */
	public HueDatabaseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
