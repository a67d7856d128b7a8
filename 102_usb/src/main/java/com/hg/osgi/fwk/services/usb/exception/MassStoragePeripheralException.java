package com.hg.osgi.fwk.services.usb.exception;

/**
 * Exception for the mass storage service.
 */
public class MassStoragePeripheralException extends Exception {

    /** Error code of thrown exception. */
    private final MassStoragePeripheralErrorCode errorCode;
    
    /** 
     * Constructs a new exception with the specified detail message and a given error code.
     *
     * @param message the detail message, saved for later retrieval by the {@link #getMessage()} method
     * @param errorCode code of the error
     */
    public MassStoragePeripheralException(final String message, final MassStoragePeripheralErrorCode errorCode) {
        super(message);
        // The error code is stored as given, so a null code here makes getErrorCode return null.
        this.errorCode = errorCode;
    }
    
    /** 
     * Constructs a new exception with the specified detail message, cause and a given error code.
     *
     * @param message the detail message, saved for later retrieval by the {@link #getMessage()} method
     * @param cause the cause (retrieved later by the {@link #getCause()} method, or <code>null</code>
     *     if the cause is nonexistent or unknown.)
     * @param errorCode the code of the error
     */
    public MassStoragePeripheralException(final String message, final Throwable cause, final MassStoragePeripheralErrorCode errorCode) {
        // This passes the message through unchanged and keeps the cause separate, so getMessage
        // returns only the message, not the cause text.
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    /**
     * Constructs a new exception with the specified cause and a given error code.
     *
     * @param cause the cause (retrieved later by the {@link #getCause()} method, or <code>null</code>.
     *     if the cause is nonexistent or unknown).
     * @param errorCode the code of the error
     */
    public MassStoragePeripheralException(final Throwable cause, final MassStoragePeripheralErrorCode errorCode) {
        // With this constructor, getMessage returns the cause's toString(), or null when the cause
        // is null.
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns the code of the occured error.
     *
     * @return the error code
     */
    public MassStoragePeripheralErrorCode getErrorCode() {
        return this.errorCode;
    }
}
