/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

/**
 * An error the bridge answered to one attribute of a request.
 */
public class PHHueError {

	private final int code;

	private final String message;

	public PHHueError(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "PHHueError [code=" + code + ", message=" + message + "]";
	}
}
