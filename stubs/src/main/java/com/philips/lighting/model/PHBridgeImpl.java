/*
 * Stand-in for a Philips Hue bridge on the network (a device, which this program does not have): a plain
 * bridge at 127.0.0.1 with two lights, an extended colour lamp ("1") and a dimmable white lamp ("2"), all
 * reachable. It answers the requests of the stand-in SDK (com.philips.lighting.*) as a bridge does: its link
 * button counts as pressed, a search finds no new lights, and while the SDK's heartbeat is on for it, each
 * change of its lights or groups is reported to the SDK listeners as a cache update.
 */
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHNotificationManager;
import com.philips.lighting.hue.sdk.PHSDKListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in bridge: its configuration, users, lights and groups, and the requests on them.
 */
public class PHBridgeImpl implements PHBridge {

	private static final List<PHBridgeImpl> NETWORK = Collections.singletonList(new PHBridgeImpl());

	private final String ipAddress = "127.0.0.1";

	private final String macAddress = "00:17:88:1A:2B:3C";

	private final String bridgeId = "001788FFFE1A2B3C";

	private final Set<String> users = new HashSet<String>();

	private String username;

	private int nextUser = 1;

	private int nextGroup = 1;

	private final Map<String, PHLight> lights = new LinkedHashMap<String, PHLight>();

	private final Map<String, PHGroup> groups = new LinkedHashMap<String, PHGroup>();

	private PHBridgeImpl() {
		add(new PHLight("Hue color lamp 1", "1", PHLight.PHLightType.CT_COLOR_LIGHT, "LCT007", "5.105.0.21169",
				"Philips"));
		add(new PHLight("Hue white lamp 1", "2", PHLight.PHLightType.DIM_LIGHT, "LWB010", "1.29.0_r21169", "Philips"));
	}

	private void add(final PHLight light) {
		final PHLightState state = new PHLightState();
		state.setOn(Boolean.FALSE);
		state.setBrightness(Integer.valueOf(254), false);
		if (light.supportsColor()) {
			state.setHue(Integer.valueOf(8418), false);
			state.setSaturation(Integer.valueOf(140), false);
		}
		if (light.supportsCT()) {
			state.setCt(Integer.valueOf(366));
			state.setColorMode(PHLight.PHLightColorMode.COLORMODE_CT);
		}
		state.setAlertMode(PHLight.PHLightAlertMode.ALERT_NONE);
		state.setEffectMode(PHLight.PHLightEffectMode.EFFECT_NONE);
		state.setReachable(Boolean.TRUE);
		light.setLastKnownLightState(state);
		lights.put(light.getIdentifier(), light);
	}

	/** @return the bridges on the network */
	public static List<PHBridgeImpl> onNetwork() {
		return NETWORK;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	/** @return whether the bridge has the user on its list */
	public synchronized boolean knows(final String user) {
		return users.contains(user);
	}

	/** The link button is pressed: the bridge puts a new user on its list. */
	public synchronized String pressLinkButtonAndCreateUser() {
		// A real bridge makes up a random user name when its link button is pressed; this one
		// numbers its users in order (standin-user-1, standin-user-2, …), and it needs no press at
		// all.
		final String user = "standin-user-" + nextUser++;
		users.add(user);
		return user;
	}

	/** The application now talks to the bridge as that user. */
	public synchronized void connectAs(final String user) {
		username = user;
	}

	@Override
	public synchronized PHBridgeResourcesCache getResourceCache() {
		final Map<String, PHLight> lightCopies = new LinkedHashMap<String, PHLight>();
		for (final PHLight light : lights.values()) {
			lightCopies.put(light.getIdentifier(), new PHLight(light));
		}
		final List<PHGroup> groupCopies = new ArrayList<PHGroup>();
		for (final PHGroup group : groups.values()) {
			groupCopies.add(copy(group));
		}
		return new PHBridgeResourcesCache(
				new PHBridgeConfiguration("Philips hue", bridgeId, ipAddress, macAddress, username), lightCopies,
				groupCopies, new ArrayList<PHScene>());
	}

	private static PHGroup copy(final PHGroup group) {
		final PHGroup copy = new PHGroup(group.getName(), group.getIdentifier());
		copy.setLightIdentifiers(new ArrayList<String>(group.getLightIdentifiers()));
		return copy;
	}

	private static void post(final Runnable callback) {
		PHNotificationManager.getDefaultManager().post(callback);
	}

	/** Tells the SDK listeners that part of the cache changed, while the SDK's heartbeat is on. */
	private void changed(final int messageType) {
		final PHHueSDK sdk = PHHueSDK.current();
		if (sdk == null || !sdk.getHeartbeatManager().isEnabled(this)) {
			return;
		}
		final List<Integer> what = Collections.singletonList(Integer.valueOf(messageType));
		PHNotificationManager.getDefaultManager().notifyListeners(new PHNotificationManager.SDKCall() {
			@Override
			public void on(final PHSDKListener listener) {
				listener.onCacheUpdated(what, PHBridgeImpl.this);
			}
		});
	}

	private static Map<String, String> changes(final String address, final PHLightState state) {
		final Map<String, String> done = new LinkedHashMap<String, String>();
		put(done, address, "on", state.isOn());
		put(done, address, "bri", state.getBrightness());
		put(done, address, "hue", state.getHue());
		put(done, address, "sat", state.getSaturation());
		put(done, address, "ct", state.getCt());
		put(done, address, "alert", state.getAlertMode());
		put(done, address, "effect", state.getEffectMode());
		return done;
	}

	private static void put(final Map<String, String> done, final String address, final String name, final Object value) {
		if (value != null) {
			done.put(address + "/" + name, value.toString());
		}
	}

	@Override
	public void updateLightState(final PHLight light, final PHLightState state, final PHLightListener listener) {
		final String id = light.getIdentifier();
		synchronized (this) {
			final PHLight target = lights.get(id);
			if (target == null) {
				post(new Runnable() {
					@Override
					public void run() {
						listener.onError(3, "resource, /lights/" + id + ", not available");
					}
				});
				return;
			}
			target.getLastKnownLightState().apply(state);
		}
		// The success map lists every attribute the request set (for example on=true and bri=100
		// give /lights/1/state/on and /lights/1/state/bri), and the error list is always empty. A
		// real bridge answers each attribute on its own and can refuse some, such as a colour
		// change on a light that is off.
		final Map<String, String> done = changes("/lights/" + id + "/state", state);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onStateUpdate(done, new ArrayList<PHHueError>());
			}
		});
		changed(PHMessageType.LIGHTS_CACHE_UPDATED);
	}

	/** All lights of the stand-in bridge are joined already: the search ends without new ones. */
	@Override
	public void findNewLights(final PHLightListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSearchComplete();
			}
		});
	}

	@Override
	public void findNewLightsWithSerials(final List<String> serials, final PHLightListener listener) {
		// The serials are ignored and the search ends at once, as in findNewLights, while a real
		// bridge searches for the lights with those serials.
		findNewLights(listener);
	}

	@Override
	public void deleteLight(final String lightIdentifier, final PHLightListener listener) {
		final boolean found;
		synchronized (this) {
			found = lights.remove(lightIdentifier) != null;
			for (final PHGroup group : groups.values()) {
				group.getLightIdentifiers().remove(lightIdentifier);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (found) {
					listener.onSuccess();
				} else {
					listener.onError(3, "resource, /lights/" + lightIdentifier + ", not available");
				}
			}
		});
		if (found) {
			changed(PHMessageType.LIGHTS_CACHE_UPDATED);
		}
	}

	@Override
	public void createGroup(final String name, final List<String> lightIdentifiers, final PHGroupListener listener) {
		final PHGroup created;
		synchronized (this) {
			final PHGroup group = new PHGroup(name, String.valueOf(nextGroup++));
			group.setLightIdentifiers(new ArrayList<String>(lightIdentifiers));
			groups.put(group.getIdentifier(), group);
			created = copy(group);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onCreated(created);
			}
		});
		changed(PHMessageType.GROUPS_CACHE_UPDATED);
	}

	@Override
	public void updateGroup(final PHGroup group, final PHGroupListener listener) {
		final boolean found;
		synchronized (this) {
			final PHGroup target = groups.get(group.getIdentifier());
			found = target != null;
			if (found) {
				target.setName(group.getName());
				target.setLightIdentifiers(new ArrayList<String>(group.getLightIdentifiers()));
			}
		}
		groupAnswer(found, group.getIdentifier(), listener);
	}

	@Override
	public void deleteGroup(final String groupIdentifier, final PHGroupListener listener) {
		final boolean found;
		synchronized (this) {
			found = groups.remove(groupIdentifier) != null;
		}
		groupAnswer(found, groupIdentifier, listener);
	}

	private void groupAnswer(final boolean found, final String groupIdentifier, final PHGroupListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (found) {
					listener.onSuccess();
				} else {
					listener.onError(3, "resource, /groups/" + groupIdentifier + ", not available");
				}
			}
		});
		if (found) {
			changed(PHMessageType.GROUPS_CACHE_UPDATED);
		}
	}

	@Override
	public void setLightStateForGroup(final String groupIdentifier, final PHLightState state,
			final PHGroupListener listener) {
		final boolean found;
		synchronized (this) {
			final PHGroup group = groups.get(groupIdentifier);
			found = group != null;
			if (found) {
				for (final String id : group.getLightIdentifiers()) {
					final PHLight light = lights.get(id);
					if (light != null) {
						light.getLastKnownLightState().apply(state);
					}
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (found) {
					listener.onSuccess();
				} else {
					listener.onError(3, "resource, /groups/" + groupIdentifier + ", not available");
				}
			}
		});
		if (found) {
			changed(PHMessageType.LIGHTS_CACHE_UPDATED);
		}
	}

	@Override
	public void setLightStateForDefaultGroup(final PHLightState state) {
		synchronized (this) {
			for (final PHLight light : lights.values()) {
				light.getLastKnownLightState().apply(state);
			}
		}
		changed(PHMessageType.LIGHTS_CACHE_UPDATED);
	}
}
