/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

/**
 * A bridge's configuration: its name, id, network addresses and the user the application is
 * connected as.
 */
public class PHBridgeConfiguration {

	private final String name;

	private final String bridgeID;

	private final String ipAddress;

	private final String macAddress;

	private final String username;

	public PHBridgeConfiguration(final String name, final String bridgeID, final String ipAddress,
			final String macAddress, final String username) {
		this.name = name;
		this.bridgeID = bridgeID;
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public String getBridgeID() {
		return bridgeID;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getUsername() {
		return username;
	}
}
