/*
 * Builds one-line text descriptions of Hue SDK objects for logging, and derives the app's on/off
 * state and online/offline status from an SDK PHLightState. Each list method delegates to its
 * per-item formatter and appends ", " after every item, including the last. A null list gives null
 * and an empty list gives "". A null item comes back from its formatter as null, and StringBuilder
 * then writes it as the text "null".
 */
package com.zalnoren.mbs.impl.services.philipshue.utils;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HueUtils {

	/**
	 * For two access points the output is "PHAccessPoint[ …, …, user=… ], PHAccessPoint[ … ], ".
	 */
	public static String toStringAccessPointList(List<PHAccessPoint> phAccessPointList) {
		if (phAccessPointList == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		Iterator<PHAccessPoint> iterator = phAccessPointList.iterator();
		while (iterator.hasNext()) {
			PHAccessPoint phAccessPoint = iterator.next();
			sb.append(toStringAccessPoint(phAccessPoint)).append(", ");
		}
		return sb.toString();
	}

	public static String toStringAccessPoint(PHAccessPoint phAccessPoint) {
		if (phAccessPoint == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("PHAccessPoint[ ")
				.append(phAccessPoint.getMacAddress()).append(", ")
				.append(phAccessPoint.getIpAddress()).append(", ")
				.append("user=").append(phAccessPoint.getUsername()).append(" ]");
		return sb.toString();
	}

	/**
	 * Reads MAC, IP and username from the bridge's cached configuration rather than from the
	 * bridge object, and upper-cases the MAC before writing it.
	 */
	public static String toStringPHBridge(PHBridge phBridge) {
		if (phBridge == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		PHBridgeConfiguration bridgeConfig = phBridge.getResourceCache().getBridgeConfiguration();
		sb.append("PHBridge[ ").append(bridgeConfig.getMacAddress().toUpperCase()).append(", ")
				.append(bridgeConfig.getIpAddress()).append(", ").append("user=").append(bridgeConfig.getUsername())
				.append(" ]");
		return sb.toString();
	}

	/**
	 * Declared to return Object, but it returns either a String or null, so callers need toString
	 * or string concatenation to get text.
	 */
	public static Object toStringPHLight(PHLight phLight) {
		if (phLight == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();

		sb.append("PHLight[ ").append("id=").append(phLight.getIdentifier()).append(", ")
				.append("name=").append(phLight.getName()).append(", ")
				.append("lightType=")   .append(phLight.getLightType()).append(" ]");

		return sb.toString();
	}

	public static Object toStringPHGroup(PHGroup phGroup) {
		if (phGroup == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The group's light identifiers are rendered through Arrays.deepToString, giving for
		// example "lightIds=[1, 2]".
		sb.append("PHGroup[ ").append("id=").append(phGroup.getIdentifier()).append(", ").append("name=")
				.append(phGroup.getName()).append(", ").append("lightIds=")
				.append(Arrays.deepToString(phGroup.getLightIdentifiers().toArray())).append(" ]");
		return sb.toString();
	}

	public static String toStringPHBridgeResourceList(List<PHBridgeResource> phBridgeResourceList) {
		if (phBridgeResourceList == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<PHBridgeResource> iterator = phBridgeResourceList.iterator();
		while (iterator.hasNext()) {
			PHBridgeResource phBridgeResource = iterator.next();
			sb.append(toStringPHBridgeResource(phBridgeResource)).append(", ");
		}
		return sb.toString();
	}

	/**
	 * Private helper for toStringPHBridgeResourceList; its format has a space after "id=", e.g.
	 * "PHBridgeResource[ id= 3, name=Kitchen ]".
	 */
	private static Object toStringPHBridgeResource(PHBridgeResource phBridgeResource) {
		if(phBridgeResource == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("PHBridgeResource[ ")
				.append("id= ").append(phBridgeResource.getIdentifier()).append(", ")
				.append("name=").append(phBridgeResource.getName())
				.append(" ]");
		return sb.toString();
	}

	public static String toStringPHSceneList(List<PHScene> phSceneList) {
		if (phSceneList == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<PHScene> iterator = phSceneList.iterator();
		while (iterator.hasNext()) {
			PHScene phScene = iterator.next();
			sb.append(toStringPHScene(phScene)).append(", ");
		}
		return sb.toString();
	}

	public static String toStringPHScene(PHScene phScene) {
		if(phScene == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Uses getSceneIdentifier for the id, and lists the scene's light identifiers in the same
		// bracketed form as groups.
		sb.append("PHScene[ ")
				.append("id=").append(phScene.getSceneIdentifier()).append(", ")
				.append("name=").append(phScene.getName()).append(", ")
				.append("lightIds=").append(Arrays.deepToString(phScene.getLightIdentifiers().toArray()))
				.append(" ]");
		return sb.toString();
	}

	/**
	 * A null state counts as OFF, and a non-null state counts as ON only when isOn() is true. The
	 * method is synchronized on the HueUtils class, as calculateStatus is, so calls to the two run
	 * one at a time.
	 */
	public static synchronized PhilipsHueLight.State calculateState(PHLightState lightState) {
		return (lightState != null && lightState.isOn()) ? PhilipsHueLight.State.ON : PhilipsHueLight.State.OFF;
	}

	/**
	 * A null state counts as OFFLINE; otherwise reachability alone decides ONLINE versus OFFLINE.
	 */
	public static synchronized PhilipsHueDevice.Status calculateStatus(PHLightState lightState) {
		return (lightState != null && lightState.isReachable()) ? PhilipsHueDevice.Status.ONLINE : PhilipsHueDevice.Status.OFFLINE;
	}
}
