package com.zalnoren.mbs.services.websockets;

/**
 * Validator used to validate arguments.
 * 
 */
public final class ArgumentsValidator {
	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The slash string. */
	public static final String SLASH_STRING = "/";

	/** The pu400. */
	public static final String PU_400 = "HTTP/1.1 400 incorrect request so Upgrade Protocol has failed.\r\n\r\n";

	/** The pu503. */
	public static final String PU_503 = "HTTP/1.1 503 Websocket Server has reach maximum allowed connection, so Upgrade Protocol has"
			+ " failed.\r\n\r\n";

	/** The pu500. */
	public static final String PU_500 = "HTTP/1.1 500 Websocket Server cannot create websocket, so Upgrade Protocol has failed.\r\n\r\n";

	/**
	 * Instantiates the validator.
	 */
	private ArgumentsValidator() {
		// Should be empty!
	}

	/**
	 * Validates the passed parameter is not null.
	 * 
	 * @param name
	 *            the param name.
	 * @param value
	 *            the param value.
	 */
	public static void validateParameter(final String name, final Object value) {
		// Every public entry point uses this check, so a null argument fails here with the
		// parameter's name in the message instead of as a later NullPointerException deeper in the
		// stack.
		if (value == null) {
			throw new IllegalArgumentException("The parameter: " + name + " cannot be null");
		}
	}

	/**
	 * Validates the passed binary parameters.
	 * 
	 * @param bytes
	 *            the data bytes.
	 * @param off
	 *            the off.
	 * @param len
	 *            the len.
	 */
	public static void validateBinaryParameters(final byte[] bytes, final int off, final int len) {
		// Validates the bytes
		ArgumentsValidator.validateParameter("bytes", bytes);

		// Validates the off parameter is not negative number.
		if (off < 0) {
			throw new IllegalArgumentException("The off parameter cannot be negative: " + off);
		}

		// Validates the len parameter is not negative number
		if (len < 0) {
			throw new IllegalArgumentException("The len parameter cannot be negative: " + len);
		}

		// Validates the offset parameter is not greater than the bytes.length -
		// 1
		final int lastElementIndex = bytes.length - 1;
		// off must index an existing byte. For an empty array lastElementIndex is -1, so every off
		// fails here, even together with len 0.
		if (off > lastElementIndex) {
			throw new IllegalArgumentException("The off parameter cannot be greater than the bytes.length - 1: off = " + off //$NON-NLS-1$
					+ " lastElementIndex: " + lastElementIndex); //$NON-NLS-1$
		}

		// Validates the last element of the fragment is not greater than the
		// bytes.length - 1.
		final int lastElementOfFragment = off + len - 1;
		if (lastElementOfFragment > lastElementIndex) {
			throw new IllegalArgumentException("The len parameter is incorrect! The last element of the fragment cannot be greater than the" //$NON-NLS-1$
					+ " bytes.length -1 =:" + (bytes.length - 1) + " lastElementOfFragment= " + lastElementOfFragment); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
