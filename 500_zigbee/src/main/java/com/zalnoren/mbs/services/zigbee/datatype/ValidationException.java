package com.zalnoren.mbs.services.zigbee.datatype;

/**
 * An exception thrown if a validation is performed on a data type and validation fails.
 */
public class ValidationException extends Exception {

	/**
	 * Constructor.
	 * @param msg - the message describing the validation exception.
	 */
	public ValidationException(String msg) {
		// The message is the only detail carried; no cause is attached.
		super(msg);
	}
	
}
