package com.ge.dspmicro.machineadapter.opcua.impl;

/**
 * An unchecked failure of the OPC UA machine adapter: no configuration, a server that cannot be reached, a malformed
 * node id.
 */
public class OPCUAException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; a missing configuration, an unreachable server and a malformed node
	 * id all use this one type.
	 */
	public OPCUAException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so it shows in the logged stack trace.
	 */
	public OPCUAException(String message, Throwable cause) {
		super(message, cause);
	}
}
