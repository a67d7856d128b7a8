/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk.heartbeat;

import com.philips.lighting.model.PHBridge;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the SDK's cache of a connected bridge current and tells PHSDKListener.onCacheUpdated of
 * each change while a heartbeat is on for that bridge. The stand-in bridge reports its changes as
 * they happen, so the interval is not needed.
 */
public class PHHeartbeatManager {

	private final Set<PHBridge> bridges = new HashSet<PHBridge>();

	public synchronized void enableFullConfigHeartbeat(final PHBridge bridge, final long intervalMillis) {
		bridges.add(bridge);
	}

	public synchronized void disableAllHeartbeats(final PHBridge bridge) {
		bridges.remove(bridge);
	}

	/** @return whether a heartbeat is on for the bridge */
	public synchronized boolean isEnabled(final PHBridge bridge) {
		return bridges.contains(bridge);
	}
}
