package com.hg.osgi.fwk.database.storage.exceptions;

/**
 * General purpose exception thrown when the storage framework is not able to perform 
 * the requested storage operation.
 * 
 */
public class StorageException extends Exception {
	/**
	 * Root of the storage exception hierarchy; checked, so callers must declare or handle it.
	 */
	private static final long serialVersionUID = -5833404011689369483L;

	public StorageException(Exception root) {
		super(root);
	}

	public StorageException(String message) {
		super(message);
	}
	
	public StorageException(String message, Exception root) {
		super(message, root);
	}

}
