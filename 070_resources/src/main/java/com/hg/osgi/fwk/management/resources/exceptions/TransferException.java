/*
 * Checked exception carrying an integer error code alongside its message or cause.
 */
package com.hg.osgi.fwk.management.resources.exceptions;

public class TransferException extends Exception {

	private static final long serialVersionUID = -2045934855975402843L;

	private final int errorCode;

	public TransferException(Exception e) {
		super(e);
		// No code is given here, so the error code is taken from the wrapped exception's
		// hashCode().
		this.errorCode = e.hashCode();
	}

	public TransferException(int errorCode) {
		// Uses an empty message.
		this("", errorCode);
	}

	public TransferException(String s, int errorCode) {
		super(s);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
