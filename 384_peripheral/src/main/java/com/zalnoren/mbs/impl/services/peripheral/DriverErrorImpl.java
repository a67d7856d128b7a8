package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DriverError;

/**
 * <code>DriverError</code> implementation.
 * It represents an error that occurs for a given driver - error code, optional message, optional element UID.
 * 
 */
public class DriverErrorImpl implements DriverError {
	/**
	 * The code can be changed after construction through setCode, and DriverInfoImpl.setError
	 * reuses an existing instance in this way.
	 */
	private int code;
	private String message;
	private String elementUID;
	
	/**
	 * Constructs <code>DriverError</code> object with one of the constants 
	 * defined in <code>DriverException</code>
	 * @param code the error code
	 */
	public DriverErrorImpl(int code) {
		this.code = code;
	}
	
	/**
	 * 
	 * @param code the error code
	 * @param message the optional text message
	 */
	public DriverErrorImpl(int code, String message) {
		this(code);
		this.message = message;
		
	}

	/**
	 * 
	 * @param code the error code
	 * @param message the optional message
	 * @param elementUID the optional driver element UID (i.e. a jar file) which 
	 * is a cause for the error
	 */
	public DriverErrorImpl(int code, String message, String elementUID) {
		this(code, message);
		this.elementUID = elementUID;
	}
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getElementUID() {
		return elementUID;
	}
	
	/**
	 * The message and element UID are printed as "null" when they are unset.
	 */
	public String toString() {
		return "(" + code + ")"	+ 
				"; Messsage: " + message + 
				"; ElementUID: " + elementUID;
	}

	/**
	 * The setters let DriverInfoImpl overwrite an existing error in place instead of allocating a
	 * new one.
	 */
	public void setCode(int code) {
		this.code = code;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setElementUID(String elementUID) {
		this.elementUID = elementUID;
	}
}
