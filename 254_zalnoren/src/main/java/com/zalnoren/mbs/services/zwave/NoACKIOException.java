package com.zalnoren.mbs.services.zwave;

import java.io.IOException;

/**
 * Exception which indicates that no ack was received from node for meta finished response.
 */
public class NoACKIOException extends IOException {

	/**
	 * SerialVersionUID is fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = 1370099888721129535L;
	
	/**
	 * Carries only a message and no status code, unlike the controller-level exception.
	 */
	public NoACKIOException(String what) {
		super(what);
	}
}
