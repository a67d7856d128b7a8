/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

/**
 * A part of a bridge's answer that the SDK could not read.
 */
public class PHHueParsingError {

	private final String message;

	public PHHueParsingError(final String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "PHHueParsingError [message=" + message + "]";
	}
}
