/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

/**
 * What part of a bridge's cache an update changed, as PHSDKListener.onCacheUpdated tells it.
 */
public final class PHMessageType {

	public static final int LIGHTS_CACHE_UPDATED = 1;

	public static final int GROUPS_CACHE_UPDATED = 2;

	public static final int BRIDGE_CONFIGURATION_CACHE_UPDATED = 3;

	public static final int SCENE_CACHE_UPDATED = 4;

	private PHMessageType() {
	}
}
