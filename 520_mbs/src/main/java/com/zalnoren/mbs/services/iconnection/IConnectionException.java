package com.zalnoren.mbs.services.iconnection;

/**
 * An error of a protocol operation on a session; subclasses set the protocol type and the
 * server's error code and message.
 */
public class IConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Type of an SMTP error. */
	public static final int TYPE_SMTP = 1;

	/** Type of a POP3 error. */
	public static final int TYPE_POP3 = 2;

	/** Type of an error of the mail client. */
	public static final int TYPE_MAIL = 3;

	/**
	 * One of the TYPE_ constants; it stays 0 unless a subclass sets it.
	 */
	protected int type;

	/**
	 * The server's error code; 0 when none was set.
	 */
	protected int errorCode;

	protected String errorMessage;

	public IConnectionException() {
		super();
	}

	public IConnectionException(String message) {
		super(message);
	}

	public IConnectionException(Throwable cause) {
		super(cause);
	}

	public IConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Sets the exception that caused this one.
	 */
	public void setCause(Throwable cause) {
		// initCause throws IllegalStateException when a cause was already given, including through
		// a constructor that takes one.
		initCause(cause);
	}

	public int getType() {
		return type;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
