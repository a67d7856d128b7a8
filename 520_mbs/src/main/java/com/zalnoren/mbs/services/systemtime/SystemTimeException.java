package com.zalnoren.mbs.services.systemtime;

/**
 * Thrown when the system time or the hardware clock cannot be set.
 */
public class SystemTimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemTimeException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure. The message is then the cause's toString.
	 */
	public SystemTimeException(Throwable cause) {
		super(cause);
	}
}
