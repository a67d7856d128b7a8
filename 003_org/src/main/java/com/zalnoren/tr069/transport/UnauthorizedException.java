package com.zalnoren.tr069.transport;

/**
 * Exception for 401 Unauthorized HTTP response. In general the exception has the same meaning as
 * {@link HttpErrorException}, but provides information for the specified response code.
 * It is used by CPE to provide authentication support
 * 
 */
public class UnauthorizedException extends Exception {

	/**
	 * Fixed so serialized forms stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 3596977324974836963L;

	/**
	 * Thrown on a 401 response so that callers can retry with authentication.
	 */
	public UnauthorizedException(String message) {
      super(message);
	}
}
