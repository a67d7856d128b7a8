/*
 * Checked exception for serial number discovery failures, optionally wrapping an underlying cause.
 */
package com.welvera.easy.services.productdiscovery.exceptions;

public class SerialNumberDiscoveryException extends Exception {

	public SerialNumberDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

	public SerialNumberDiscoveryException(String message) {
		super(message);
	}
	
}
