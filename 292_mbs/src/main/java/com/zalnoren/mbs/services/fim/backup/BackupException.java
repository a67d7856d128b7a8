package com.zalnoren.mbs.services.fim.backup;

/**
 * Thrown by the {@link BackupAdmin} item when a backup or restore to or from a location fails.
 */
public class BackupException extends Exception {

    /**
     * Keep fixed while the serialized form stays the same.
     */
    private static final long serialVersionUID = 1L;

    public BackupException(String message) {
        super(message);
    }

    public BackupException(Throwable cause) {
        super(cause);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
