/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

/**
 * A resource of a bridge (a light, a group): its identifier on the bridge and its name.
 */
public class PHBridgeResource {

	private String name;

	private final String identifier;

	public PHBridgeResource(final String name, final String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}
}
