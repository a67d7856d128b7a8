package com.hg.osgi.fwk.services.platform.exception;

/**
 * Exception for the Platform Manager.
 *
 *
 */
public class PlatformException extends Exception {
	/**
	 * The serialVersionUID.
	 */
	private static final long serialVersionUID = -1336220567312630921L;
	/**
	 * An enumeration describe each error code.
	 * 
	 */
	private final PlatformExceptionCode exceptionCode;

    /**
     * Constructor.
     *
     * @param message
     *            Adds a description of the exception cause.
     * @param thr
     *            Adds a description to the exception with the current Throwable.
     */
    public PlatformException(final String message, final Throwable thr) {
        super(message, thr);
        // Only the constructors taking a PlatformExceptionCode set a code; this one leaves it
        // null.
        exceptionCode = null;
    }

    /**
     * Constructor.
     *
     * @param message
     *            Adds a description of the exception cause.
     */
    public PlatformException(final String message) {
        super(message);
        exceptionCode = null;
    }

    /**
     * Constructor.
     *
     * @param message
     *            Adds a description of the exception cause.
     * @param code
     *            the exception code.
     */
    public PlatformException(final String message, final PlatformExceptionCode code) {
        super(message);
        // The code lets callers tell errors such as EMPTY_HOSTNAME apart without parsing the
        // message.
        exceptionCode = code;
    }

    /**
     * Constructor
     * 
     * @param cause
     *            the Throwable that caused this
     * @param code
     *            the exception code
     */
    public PlatformException(Throwable cause, final PlatformExceptionCode code) {
        // With no explicit message, getMessage returns the cause's toString when the cause is
        // non-null.
        super(cause);
        exceptionCode = code;
    }
    
    /**
     * Constructor.
     * 
     * @param message
     * @param cause
     * @param code
     */
	public PlatformException(String message, Throwable cause, PlatformExceptionCode code) {
		super(message, cause);
		this.exceptionCode = code;
	}

    /**
     * Returns the exception code.
     * 
     * @return the exception code.
     */
    public PlatformExceptionCode getExceptionCode() {
        // Null for exceptions built with the message-only or message-and-cause constructors.
        return this.exceptionCode;
    }

}
