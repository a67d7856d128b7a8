package com.zalnoren.mbs.services.zwave;

import java.io.IOException;

/**
 * Exception which indicates that only a partial response was received.
 */
public class PartialResponseIOException extends IOException {

	/**
	 * This uses the same serialVersionUID value as NoACKIOException. That is allowed because the
	 * value only has to be stable per class.
	 */
	private static final long serialVersionUID = 1370099888721129535L;
	
	/**
	 * Carries only a message. Any partial responses received are not attached to the exception.
	 */
	public PartialResponseIOException(String what) {
		super(what);
	}
}
