/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/**
 * Told what happens between the SDK and the bridges (found, to authenticate, connected, cache
 * updated, connection lost or resumed, errors); registered with PHNotificationManager and called
 * on the SDK's notification thread. Error codes: 46 no connection, 1157 bridge not responding,
 * 1158 authentication failed.
 */
public interface PHSDKListener {

	void onAccessPointsFound(List<PHAccessPoint> accessPoints);

	void onAuthenticationRequired(PHAccessPoint accessPoint);

	void onBridgeConnected(PHBridge bridge, String username);

	void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

	void onConnectionLost(PHAccessPoint accessPoint);

	void onConnectionResumed(PHBridge bridge);

	void onError(int code, String message);

	void onParsingErrors(List<PHHueParsingError> parsingErrors);
}
