package com.hg.osgi.fwk.services.network.exception;

/**
 * Exception for the network interface monitor service.
 *
 */
public class NetworkInterfaceException extends Exception{
	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = -1336220567312630921L;
	
	/**
	 * An enumeration describe each error code.
	 * 
	 */
	private final NetworkInterfaceExceptionCode exceptionCode;

    /**
     * Constructor.
     *
     * @param message
     *            Adds a description of the exception cause.
     */
    public NetworkInterfaceException(final String message) {
        super(message);
        // Constructors without a code leave the exception code null, so callers of
        // getExceptionCode must handle null.
        exceptionCode = null;
    }

    /**
     * Constructor.
     *
     * @param message
     *            Adds a description of the exception cause.
     * @param thr
     *            Adds a description to the exception with the current Throwable.
     */
    public NetworkInterfaceException(final String message, final Throwable thr) {
        super(message, thr);
        // A cause alone does not set a code here; the code stays null.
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
    public NetworkInterfaceException(final String message, final NetworkInterfaceExceptionCode code) {
        super(message);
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
    public NetworkInterfaceException(Throwable cause, final NetworkInterfaceExceptionCode code) {
        // The message is left to the Throwable constructor, which derives it from the cause when
        // one is given.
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
	public NetworkInterfaceException(String message, Throwable cause, NetworkInterfaceExceptionCode code) {
		super(message, cause);
		this.exceptionCode = code;
	}

    /**
     * Returns the exception code.
     * 
     * @return the exception code.
     */
    public NetworkInterfaceExceptionCode getExceptionCode() {
        // Null whenever the exception was built by the message-only or message-and-cause
        // constructors.
        return this.exceptionCode;
    }

}
