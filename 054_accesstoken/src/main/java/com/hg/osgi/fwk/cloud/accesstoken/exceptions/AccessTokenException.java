/*
 * Checked exception carrying only a message, declared by the token-creating interface method.
 */
package com.hg.osgi.fwk.cloud.accesstoken.exceptions;

public class AccessTokenException extends Exception {

	private static final long serialVersionUID = -5417189725022579160L;

	public AccessTokenException(String message) {
		super(message);
	}

}
