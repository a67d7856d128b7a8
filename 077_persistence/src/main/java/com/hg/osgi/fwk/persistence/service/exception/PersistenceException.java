package com.hg.osgi.fwk.persistence.service.exception;

/**
 * Thrown when an entity cannot be stored, read or removed by the persistence service, or when a
 * map of properties cannot be turned into an entity.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying error as the cause, so callers can log or unwrap what actually failed.
	 */
	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
