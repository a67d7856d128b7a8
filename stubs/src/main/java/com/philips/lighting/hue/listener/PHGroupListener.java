/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;

import java.util.List;
import java.util.Map;

/**
 * Told the outcome of a group request; called on the SDK's notification thread.
 */
public interface PHGroupListener {

	void onSuccess();

	void onError(int code, String message);

	void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);

	/** A group was made; it is in the bridge's cache. */
	void onCreated(PHGroup group);

	void onReceivingAllGroups(List<PHBridgeResource> groups);

	void onReceivingGroupDetails(PHGroup group);
}
