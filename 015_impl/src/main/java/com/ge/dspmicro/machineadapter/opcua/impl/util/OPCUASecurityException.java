/*
 * Checked security exception, thrown by the keystore loader when reading the file or key material
 * fails, with constructors forwarding message and cause to the superclass.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.security.GeneralSecurityException;

public class OPCUASecurityException extends GeneralSecurityException {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both message and cause null.
	 */
	public OPCUASecurityException() {
		// Do nothing default constructor
	}

	public OPCUASecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public OPCUASecurityException(String msg) {
		super(msg);
	}

	public OPCUASecurityException(Throwable cause) {
		super(cause);
	}

}
