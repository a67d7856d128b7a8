/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk.exception;

/**
 * A request the SDK refuses, e.g. connecting a bridge that is connected already.
 */
public class PHHueException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PHHueException(final String message) {
		super(message);
	}
}
