package com.hg.osgi.fwk.services.remoteaccess.exception;

/**
 * Exception of the remote access services, with its code.
 */
public class RemoteAccessConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final RemoteAccessConfigurationExceptionCode exceptionCode;

	/**
	 * @param cause the Throwable that caused this
	 * @param code the exception code
	 */
	public RemoteAccessConfigurationException(final Throwable cause, final RemoteAccessConfigurationExceptionCode code) {
		// The message becomes the cause's toString, or null when the cause is null.
		super(cause);
		this.exceptionCode = code;
	}

	/**
	 * @return the exception code
	 */
	public RemoteAccessConfigurationExceptionCode getExceptionCode() {
		return exceptionCode;
	}
}
