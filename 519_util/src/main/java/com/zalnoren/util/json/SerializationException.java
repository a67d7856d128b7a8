package com.zalnoren.util.json;

/**
 * Thrown when a value cannot be converted to or from JSON.
 */
public class SerializationException extends Exception {

	/**
	 * Exception is Serializable, so the version is fixed explicitly.
	 */
	private static final long serialVersionUID = 1L;

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
