package com.zalnoren.mbs.services.zigbee.metadata.provider;

/**
 * Thrown when a ZCL command fails; carries the ZCL status code ({@link ZCLStatusEnumeration}).
 */
public class ZCLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	public ZCLException(String message) {
		// A message alone gives the generic FAILURE status.
		this(ZCLStatusEnumeration.FAILURE, message);
	}

	public ZCLException(int status) {
		// The message is the status's text from ZCLStatusEnumeration.
		this(status, ZCLStatusEnumeration.toString(status));
	}

	public ZCLException(int status, String message) {
		super(message);
		this.status = status;
	}

	/**
	 * @return the ZCL status code
	 */
	public int getStatusCode() {
		return status;
	}
}
