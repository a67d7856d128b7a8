/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.hue.sdk.exception.PHHueException;
import com.philips.lighting.hue.sdk.heartbeat.PHHeartbeatManager;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK: connects the application to bridges (authenticating it by the bridge's link button when
 * the bridge does not know its user yet) and hands out its services. Outcomes reach the
 * PHSDKListeners on the notification thread. The stand-in bridges count their link button as
 * pressed.
 */
public class PHHueSDK {

	private static PHHueSDK instance;

	private final Set<PHBridge> connected = new HashSet<PHBridge>();

	private final PHHeartbeatManager heartbeatManager = new PHHeartbeatManager();

	private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager();

	public static synchronized PHHueSDK getInstance() {
		if (instance == null) {
			instance = new PHHueSDK();
		}
		return instance;
	}

	/** The SDK in use, or null after destroySDK. */
	public static synchronized PHHueSDK current() {
		return instance;
	}

	private static PHNotificationManager notifications() {
		return PHNotificationManager.getDefaultManager();
	}

	private static PHBridgeImpl find(final PHAccessPoint accessPoint) {
		for (final PHBridgeImpl bridge : PHBridgeImpl.onNetwork()) {
			if (bridge.getMacAddress().equalsIgnoreCase(accessPoint.getMacAddress())
					&& bridge.getIpAddress().equals(accessPoint.getIpAddress())) {
				return bridge;
			}
		}
		return null;
	}

	private static void noConnection(final PHAccessPoint accessPoint) {
		notifications().notifyListeners(new PHNotificationManager.SDKCall() {
			@Override
			public void on(final PHSDKListener listener) {
				listener.onError(46, "No connection to the bridge at " + accessPoint.getIpAddress());
			}
		});
	}

	private void connected(final PHBridgeImpl bridge, final String username) {
		synchronized (connected) {
			connected.add(bridge);
		}
		bridge.connectAs(username);
		notifications().notifyListeners(new PHNotificationManager.SDKCall() {
			@Override
			public void on(final PHSDKListener listener) {
				listener.onBridgeConnected(bridge, username);
			}
		});
	}

	/**
	 * Connects to the bridge as the access point's user; when the bridge does not know that user,
	 * the listeners are told that authentication is required.
	 *
	 * @throws PHHueException when the bridge is connected already
	 */
	public void connect(final PHAccessPoint accessPoint) {
		final PHBridgeImpl bridge = find(accessPoint);
		if (bridge == null) {
			noConnection(accessPoint);
			return;
		}
		synchronized (connected) {
			if (connected.contains(bridge)) {
				throw new PHHueException("The bridge " + accessPoint.getMacAddress() + " is connected already");
			}
		}
		final String username = accessPoint.getUsername();
		if (username != null && bridge.knows(username)) {
			connected(bridge, username);
		} else {
			notifications().notifyListeners(new PHNotificationManager.SDKCall() {
				@Override
				public void on(final PHSDKListener listener) {
					listener.onAuthenticationRequired(accessPoint);
				}
			});
		}
	}

	/**
	 * Waits for the bridge's link button and connects as the new user the bridge then makes.
	 */
	public void startPushlinkAuthentication(final PHAccessPoint accessPoint) {
		final PHBridgeImpl bridge = find(accessPoint);
		if (bridge == null) {
			noConnection(accessPoint);
			return;
		}
		// Connects at once here; the Hue SDK polls the bridge until its link button is pressed or
		// the wait runs out.
		connected(bridge, bridge.pressLinkButtonAndCreateUser());
	}

	/** @return true: no authentication is left waiting */
	public boolean stopPushlinkAuthentication() {
		return true;
	}

	/** @return whether the bridge was connected */
	public boolean disconnect(final PHBridge bridge) {
		heartbeatManager.disableAllHeartbeats(bridge);
		synchronized (connected) {
			return connected.remove(bridge);
		}
	}

	public PHHeartbeatManager getHeartbeatManager() {
		return heartbeatManager;
	}

	/**
	 * @param service 1 for the bridge search
	 * @return the service, or null for an unknown one
	 */
	public Object getSDKService(final byte service) {
		return service == 1 ? searchManager : null;
	}

	/** Drops the connections; the next getInstance makes a new SDK. */
	public void destroySDK() {
		synchronized (connected) {
			for (final PHBridge bridge : connected) {
				heartbeatManager.disableAllHeartbeats(bridge);
			}
			connected.clear();
		}
		synchronized (PHHueSDK.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
