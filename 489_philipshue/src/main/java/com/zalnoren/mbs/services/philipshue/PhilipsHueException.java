package com.zalnoren.mbs.services.philipshue;

/**
 * A Philips Hue operation that could not be done: an unknown bridge, light or group, a feature the
 * light lacks, or a bridge or database failure.
 */
public class PhilipsHueException extends Exception {

	private static final long serialVersionUID = 1L;

	public PhilipsHueException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so callers can inspect it.
	 */
	public PhilipsHueException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
