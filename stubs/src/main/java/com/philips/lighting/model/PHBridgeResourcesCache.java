/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the SDK knows of a connected bridge: its configuration, lights, groups and scenes, as read
 * at one moment (the lists are copies).
 */
public class PHBridgeResourcesCache {

	private final PHBridgeConfiguration bridgeConfiguration;

	private final Map<String, PHLight> lights;

	private final List<PHGroup> groups;

	private final List<PHScene> scenes;

	public PHBridgeResourcesCache(final PHBridgeConfiguration bridgeConfiguration, final Map<String, PHLight> lights,
			final List<PHGroup> groups, final List<PHScene> scenes) {
		this.bridgeConfiguration = bridgeConfiguration;
		this.lights = new LinkedHashMap<String, PHLight>(lights);
		this.groups = new ArrayList<PHGroup>(groups);
		this.scenes = new ArrayList<PHScene>(scenes);
	}

	public PHBridgeConfiguration getBridgeConfiguration() {
		return bridgeConfiguration;
	}

	/** @return the lights by identifier */
	public Map<String, PHLight> getLights() {
		return lights;
	}

	public List<PHLight> getAllLights() {
		return new ArrayList<PHLight>(lights.values());
	}

	public List<PHGroup> getAllGroups() {
		return groups;
	}

	public List<PHScene> getAllScenes() {
		return scenes;
	}
}
