package com.hg.osgi.fwk.migration.database.exception;

/**
 * Thrown when a database cannot be migrated, rolled back, cleaned or its versions read.
 */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}

	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Throwable takes the message from the cause's toString.
	 */
	public MigrationException(Throwable cause) {
		super(cause);
	}
}
