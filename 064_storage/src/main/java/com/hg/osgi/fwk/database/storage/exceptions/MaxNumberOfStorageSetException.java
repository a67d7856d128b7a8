package com.hg.osgi.fwk.database.storage.exceptions;

/**
 * Exception thrown when the device store quota of StorageSet is reached.
 * 
 */
public class MaxNumberOfStorageSetException extends StorageException {
	/**
	 * Distinct from the StorageException value so the two classes serialize as different versions.
	 */
	private static final long serialVersionUID = -6733404011689369483L;

	/**
	 * Subclass of StorageException, so a catch of StorageException also catches this quota case.
	 */
	public MaxNumberOfStorageSetException(Exception root) {
		super(root);
	}

	public MaxNumberOfStorageSetException(String message) {
		super(message);
	}
	
	public MaxNumberOfStorageSetException(String message, Exception root) {
		super(message, root);
	}

}
