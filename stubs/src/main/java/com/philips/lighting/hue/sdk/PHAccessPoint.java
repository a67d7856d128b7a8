/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

/**
 * A bridge on the network as a search finds it (address and MAC address), with the user to
 * connect as, or null when the application is not yet known to it.
 */
public class PHAccessPoint {

	private final String ipAddress;

	private final String username;

	private final String macAddress;

	public PHAccessPoint(final String ipAddress, final String username, final String macAddress) {
		this.ipAddress = ipAddress;
		this.username = username;
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
