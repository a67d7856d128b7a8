package com.zalnoren.util.manparser;

/**
 * Thrown when a manifest or a manifest header value does not follow the OSGi header syntax, or a
 * bundle manifest lacks a required header.
 */
public class InvalidManifestException extends Exception {

	/**
	 * The exception carries nothing but its message, so the serial id stays fixed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is wrong
	 */
	public InvalidManifestException(String message) {
		super(message);
	}
}
