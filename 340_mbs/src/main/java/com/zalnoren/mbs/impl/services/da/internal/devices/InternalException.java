/*
 * Internal failure whose byte code is kept in a field and also in the message, for example "Code:
 * 1, Message: ...".
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

public class InternalException extends Exception {
    
	public static final byte DA_CLOSED = 1;
	public static final byte NO_API_IMPL = 2;
	
	private byte code;

	public InternalException(byte code, String message) {
		super("Code: " + code + ", Message: " + message);
		this.code = code;
	}

	public byte getCode() {
		return code;
	}
}
