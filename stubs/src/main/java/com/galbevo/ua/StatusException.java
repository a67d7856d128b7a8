/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;

/** The server answered an operation with a bad status. */
public class StatusException extends Exception {

	private static final long serialVersionUID = 1L;

	public StatusException(String message, StatusCode statusCode) {
		super(message + " (" + statusCode + ")");
	}
}
