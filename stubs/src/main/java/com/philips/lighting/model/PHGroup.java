/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of lights of a bridge.
 */
public class PHGroup extends PHBridgeResource {

	private List<String> lightIdentifiers = new ArrayList<String>();

	public PHGroup(final String name, final String identifier) {
		super(name, identifier);
	}

	public List<String> getLightIdentifiers() {
		return lightIdentifiers;
	}

	public void setLightIdentifiers(final List<String> lightIdentifiers) {
		this.lightIdentifiers = lightIdentifiers;
	}
}
