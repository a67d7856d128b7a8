/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridgeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's bridge search service (PHHueSDK.getSDKService(1)): finds the bridges on the network,
 * here the stand-in bridges, and tells PHSDKListener.onAccessPointsFound.
 */
public class PHBridgeSearchManager {

	/**
	 * @param upnp search by UPnP
	 * @param portal ask the vendor's portal
	 */
	public void search(final boolean upnp, final boolean portal) {
		// Both flags are ignored here, unlike the Hue SDK's search.
		final List<PHAccessPoint> found = new ArrayList<PHAccessPoint>();
		for (final PHBridgeImpl bridge : PHBridgeImpl.onNetwork()) {
			found.add(new PHAccessPoint(bridge.getIpAddress(), null, bridge.getMacAddress()));
		}
		PHNotificationManager.getDefaultManager().notifyListeners(new PHNotificationManager.SDKCall() {
			@Override
			public void on(final PHSDKListener listener) {
				listener.onAccessPointsFound(found);
			}
		});
	}
}
