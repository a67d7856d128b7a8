/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene stored on a bridge: the light states it sets on its lights.
 */
public class PHScene {

	private final String sceneIdentifier;

	private final String name;

	private final List<String> lightIdentifiers = new ArrayList<String>();

	public PHScene(final String sceneIdentifier, final String name) {
		this.sceneIdentifier = sceneIdentifier;
		this.name = name;
	}

	public String getSceneIdentifier() {
		return sceneIdentifier;
	}

	public String getName() {
		return name;
	}

	public List<String> getLightIdentifiers() {
		return lightIdentifiers;
	}
}
