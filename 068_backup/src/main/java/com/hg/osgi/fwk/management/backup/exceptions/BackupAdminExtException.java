package com.hg.osgi.fwk.management.backup.exceptions;

/**
 * Exception thrown when a problem is occurred during execution of
 * backup.
 */
public class BackupAdminExtException extends Exception {

    /**
     * SerialVersionUID of this class.
     */
    private static final long serialVersionUID = -1873393798349290634L;

    /**
     * No-arg form leaves both message and cause null, so getMessage() returns null.
     */
    public BackupAdminExtException() {
    }

    /**
     * @param message the detail message
     * @param cause the underlying cause
     */
    public BackupAdminExtException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message the detail message
     */
    public BackupAdminExtException(final String message) {
        super(message);
    }

    /**
     * @param cause the underlying cause
     */
    public BackupAdminExtException(final Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }

}
