package com.hg.hagerpilot.backup.exceptions;

/**
 * Checked exception thrown by the backup service when a backup, restore point, handover point,
 * listing or restore fails.
 */
public class BackupServiceException extends Exception {

	/**
	 * Kept at 1; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public BackupServiceException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying cause (may be null)
	 */
	public BackupServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
