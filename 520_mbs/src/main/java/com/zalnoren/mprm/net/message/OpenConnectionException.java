package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A connection could not be opened: the peer answered with an error code.
 */
public class OpenConnectionException extends IOException {

	private static final long serialVersionUID = 1L;

	/** The peer's error code. */
	final int code;

	/**
	 * code is package-private, readable only within the message package.
	 */
	public OpenConnectionException(String message, int code) {
		super(message);
		this.code = code;
	}
}
