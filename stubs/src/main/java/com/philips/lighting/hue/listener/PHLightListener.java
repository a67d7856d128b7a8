/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

/**
 * Told the outcome of a light request (a state change, a search, a deletion); called on the SDK's
 * notification thread.
 */
public interface PHLightListener {

	void onSuccess();

	void onError(int code, String message);

	/**
	 * @param successAttribute the changed attributes, by their address on the bridge
	 * @param errorAttribute the attributes the bridge refused
	 */
	void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute);

	void onReceivingLightDetails(PHLight light);

	void onReceivingLights(List<PHBridgeResource> lights);

	/** A search for new lights has ended; the lights found are in the bridge's cache. */
	void onSearchComplete();
}
