package com.zalnoren.mbs.services.backup;

/**
 * Thrown by the {@link BackupAdmin} when a backup or restore cannot be carried out at all.
 */
public class BackupAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used when the operation fails as a whole. A single provider's failure goes into its
	 * BackupStatus instead.
	 */
	public BackupAdminException(String message) {
		super(message);
	}

	public BackupAdminException(String message, Throwable cause) {
		super(message, cause);
	}
}
