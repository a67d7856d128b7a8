package com.zalnoren.mbs.services.zwave;

import java.io.IOException;

/**
 * Exception which carries the application status code reported for a command.
 */
public class ApplicationStatusIOException extends IOException {

	/**
	 * SerialVersionUID is fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -3996685382830913474L;
	private final int code;
	private final long waitTime;
	
	public ApplicationStatusIOException(String message, int cmdCode) {
	  // Passes -1 as the wait time, which getWaitTime reports as meaning none was given.
	  this(message, cmdCode, -1);
	}

	/**
	 * The wait time is stored as given. Only the two-argument constructor guarantees the -1
	 * sentinel.
	 */
	public ApplicationStatusIOException(String message, int cmdCode, long waitTime) {
		super(message);
		this.code = cmdCode;
		this.waitTime = waitTime;
	}
	
	public int getCode() {
	  return code;
	}
	
	/**
	 * Returns the wait time, or -1 if none was given
	 */
	public long getWaitTime() {
	  return waitTime;
	}
}
