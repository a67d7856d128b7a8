/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;

import java.util.List;

/**
 * A connected bridge: its resources, and the requests that change its lights and groups. The
 * outcome of a request reaches its listener on the SDK's notification thread.
 */
public interface PHBridge {

	PHBridgeResourcesCache getResourceCache();

	void updateLightState(PHLight light, PHLightState state, PHLightListener listener);

	void findNewLights(PHLightListener listener);

	void findNewLightsWithSerials(List<String> serials, PHLightListener listener);

	void deleteLight(String lightIdentifier, PHLightListener listener);

	void createGroup(String name, List<String> lightIdentifiers, PHGroupListener listener);

	void updateGroup(PHGroup group, PHGroupListener listener);

	void deleteGroup(String groupIdentifier, PHGroupListener listener);

	void setLightStateForGroup(String groupIdentifier, PHLightState state, PHGroupListener listener);

	void setLightStateForDefaultGroup(PHLightState state);
}
