/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk.exception;

/**
 * A bridge request refused because the application may not use that part of the bridge's API.
 */
public class PHHueInvalidAPIException extends PHHueException {

	private static final long serialVersionUID = 1L;

	public PHHueInvalidAPIException(final String message) {
		super(message);
	}
}
