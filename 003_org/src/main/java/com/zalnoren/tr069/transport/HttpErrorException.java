package com.zalnoren.tr069.transport;

/** exception for errors of type error listed in RFC 1945 (HTTP/1.0) or RFC 2616 (HTTP/1.1) */

public class HttpErrorException extends Exception {

	/**
	 * Fixed so serialized forms stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -3330067968424232561L;

	/**
	 * The message is expected to carry the HTTP error text.
	 */
	public HttpErrorException(String message){
      super(message);
	}
}
