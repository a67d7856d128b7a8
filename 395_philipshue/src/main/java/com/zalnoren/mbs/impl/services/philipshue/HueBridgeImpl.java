/*
 * Represents one Hue bridge and keeps local maps of its lights and groups in step with the Hue SDK
 * resource cache reached through phBridge. Most operations that act on the bridge first check
 * online status, NORMAL state and pairing, then call the SDK with the inner LightListener or
 * GroupListener as callback. Those listeners re-run synchronizeLightsWithCache or
 * synchronizeGroupsWithCache, which add, update or remove local entries and post matching events
 * through the EventManager. A light search moves the bridge from NORMAL to SEARCHING_LIGHTS until
 * a listener callback or stopSearch returns it. Only the IP address, user and MAC address are
 * written by the Externalizable methods.
 */
package com.zalnoren.mbs.impl.services.philipshue;

import com.philips.lighting.hue.listener.PHGroupListener;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHNotificationManager;
import com.philips.lighting.hue.sdk.exception.PHHueInvalidAPIException;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.zalnoren.mbs.impl.services.philipshue.events.EventManager;
import com.zalnoren.mbs.impl.services.philipshue.tasks.SetNoneLightAlertGroupTask;
import com.zalnoren.mbs.impl.services.philipshue.utils.HueLibraryConverter;
import com.zalnoren.mbs.impl.services.philipshue.utils.HueUtils;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge device that owns its lights and groups; eventManager and phBridge must be assigned before
 * any method that posts events or reaches the SDK.
 */
public class HueBridgeImpl extends HueDeviceImpl implements PhilipsHueBridge, Externalizable {

	private static final Logger LOG = LoggerFactory.getLogger(HueBridgeImpl.class);

	/**
	 * ipAddress, user and macAddress are the only state written and read by writeObject and
	 * readObject.
	 */
	private String ipAddress;
	private String user;
	/**
	 * Upper-cased by the constructors and setMacAddress, but readObject stores whatever string was
	 * written.
	 */
	private String macAddress;
	/**
	 * Changed only through setPaired; while false, validatePairedBridge rejects bridge operations,
	 * and with a non-null user it makes isCandidateToConnect true.
	 */
	private boolean paired;
	private boolean pendingToConnect;

	/**
	 * In the shown code this moves between NORMAL and SEARCHING_LIGHTS, and operations that act on
	 * the bridge require NORMAL.
	 */
	private State state;

	public PHBridge phBridge;
	public EventManager eventManager;

	/**
	 * One pending alert-reset task shared by every named group and the default group.
	 */
	private SetNoneLightAlertGroupTask setNoneLightAlertGroupTask;

	/**
	 * Both maps are keyed by SDK identifiers and wrapped with Collections.synchronizedMap, whose
	 * mutex is the map itself, so the synchronized blocks below lock the same monitor as single
	 * map calls.
	 */
	private Map<String, HueLightImpl> id2lightMap;
	private Map<String, HueGroupImpl> id2groupMap;

	/**
	 * One listener instance of each kind is reused for every SDK call, so all callbacks land in
	 * the same resync logic.
	 */
	private LightListener lightListener;
	private GroupListener groupListener;

	/**
	 * Leaves ipAddress, user and macAddress null until a setter or readObject fills them.
	 */
	public HueBridgeImpl() {
		super(Type.BRIDGE);
		LOG.debug("[HueBridgeImpl][Constructor] Default empty constructor is called.");

		state = State.NORMAL;
		paired = false;
		pendingToConnect = false;

		id2lightMap = Collections.synchronizedMap(new HashMap<String, HueLightImpl>());
		id2groupMap = Collections.synchronizedMap(new HashMap<String, HueGroupImpl>());

		lightListener = new LightListener();
		groupListener = new GroupListener();
	}

	public HueBridgeImpl(String ipAddress, String user, String macAddress) {
		this();

		// The user value is masked as *** in the log whenever it is non-null.
		LOG.debug("[HueBridgeImpl][Constructor] Constructor with parameters is called, macAddress: {}, ipAddress: {}, user: {}.",
				macAddress, ipAddress, user == null ? null : "***");

		this.ipAddress = ipAddress;
		this.user = user;
		// A null macAddress throws NullPointerException here; upper-casing gives stored MACs one
		// case whatever their source.
		this.macAddress = macAddress.toUpperCase();
	}

	public HueBridgeImpl(PHAccessPoint phAccessPoint) {
		this(phAccessPoint.getIpAddress(), phAccessPoint.getUsername(), phAccessPoint.getMacAddress().toUpperCase());
	}

	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

	public boolean isPaired() {
		return paired;
	}

	private void validatePairedBridge() {
		if (!paired) {
			throw new IllegalStateException("Hue Bridge is not paired.");
		}
	}

	public String getUser() {
		return user;
	}

	public State getState() {
		return state;
	}

	/**
	 * Posts the change through eventManager after the field is written, so a listener reading
	 * getState sees the new value; a null eventManager throws NullPointerException.
	 */
	public void setState(State state) {
		LOG.debug("[HueBridgeImpl][setState] state: {}", state);
		this.state = state;
		eventManager.postDevicePropertyChangedEvent(this, getMacAddress(), "state", state);
	}

	private void validateNormalState() {
		if (!state.equals(State.NORMAL)) {
			throw new IllegalStateException("Hue Bridge is not in '" + State.NORMAL.toString() + "' state.");
		}
	}

	@Override
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Locks the light map so light statuses are not changed while a resync runs. A repeated status
	 * is a no-op; for example, a second ONLINE call posts nothing.
	 */
	public void setStatusAndSendEvent(Status newStatus) {
		synchronized (id2lightMap) {
			if (status != newStatus) {
				status = newStatus;
				eventManager.postDevicePropertyChangedEvent(this, getMacAddress(), "status", newStatus);
				// On OFFLINE every light is forced OFFLINE and gets its own event, whatever its
				// previous status.
				if (Status.OFFLINE.equals(newStatus)) {
					// Set the statuses of all Lights to OFFLINE if the Hue Bridge is unreachable
					for (HueLightImpl hueLightImpl : id2lightMap.values()) {
						hueLightImpl.setStatus(Status.OFFLINE);
						eventManager.postDevicePropertyChangedEvent(hueLightImpl, getMacAddress(), "status",
								Status.OFFLINE);
					}
				} else {
					// Refresh the statuses of the Lights from the SDK cache only where they differ
					PHBridgeResourcesCache currBridgeCache = phBridge.getResourceCache();
					if (currBridgeCache != null) {
						Map<String, PHLight> currCachedLights = currBridgeCache.getLights();
						if (currCachedLights != null) {
							for (HueLightImpl hueLightImpl : id2lightMap.values()) {
								PHLight currPhLight = currCachedLights.get(hueLightImpl.getId());
								if (currPhLight != null) {
									PHLightState currState = currPhLight.getLastKnownLightState();
									// Status is derived from the last known SDK light state, and
									// only lights whose derived status differs are updated and
									// announced, so nothing is posted for lights that already
									// match.
									Status currStatus = HueUtils.calculateStatus(currState);
									if (!currStatus.equals(hueLightImpl.getStatus())) {
										hueLightImpl.setStatus(currStatus);
										eventManager.postDevicePropertyChangedEvent(hueLightImpl, getMacAddress(),
												"status", currStatus);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a new access point from the current fields on every call, so later setter changes
	 * show up in the next call.
	 */
	public PHAccessPoint getPHAccessPoint() {
		return new PHAccessPoint(ipAddress, user, macAddress);
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress.toUpperCase();
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPaired(boolean paired) {
		this.paired = paired;
	}

	/**
	 * For example, user "abc" with paired false gives true; a null user or paired true gives
	 * false.
	 */
	public boolean isCandidateToConnect() {
		return (user != null && !paired);
	}

	public void setPendingToConnect(boolean pendingToConnect) {
		this.pendingToConnect = pendingToConnect;
	}

	public boolean isPendingToConnect() {
		return pendingToConnect;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	public LightListener getLightListener() {
		return lightListener;
	}

	@Override
	public String toString() {
		return "HueBridgeImpl [ macAddress=" + macAddress + ", ipAddress=" + ipAddress + ", user=" + user + ", paired=" + paired
				+ ", pendingToConnect=" + pendingToConnect + ", type=" + type + ", name=" + name + ", id=" + id + ", state=" + state
				+ ", status=" + status + "]";
	}

	@Override
	public void readObject(InputStream iStream) throws Exception {
		ObjectInputStream objectInputStream = new ObjectInputStream(iStream);
		this.ipAddress = (String) objectInputStream.readObject();
		this.user = (String) objectInputStream.readObject();
		this.macAddress = (String) objectInputStream.readObject();

		LOG.debug("[HueBridgeImpl][Externalizable][readObject] macAddress: {}, ipAddress: {}, user: {}", macAddress, ipAddress, user == null ? null : "***");

		objectInputStream.close();
	}

	@Override
	public void writeObject(OutputStream oStream) throws Exception {
		LOG.debug("[HueBridgeImpl][Externalizable][writeObject] macAddress: {}, ipAddress: {}, user: {}", macAddress, ipAddress, user == null ? null : "***");

		// A new ObjectOutputStream writes its own stream header, which the ObjectInputStream
		// created in readObject expects; closing it also closes oStream.
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(oStream);
		objectOutputStream.writeObject(ipAddress);
		objectOutputStream.writeObject(user);
		objectOutputStream.writeObject(macAddress);
		objectOutputStream.close();
	}

	/**
	 * SDK callbacks for light operations; completion and error both resync the lights and end a
	 * running search.
	 */
	class LightListener implements PHLightListener {

		@Override
		public void onSearchComplete() {
			synchronized (id2lightMap) {
				LOG.debug("[LightListener][onSearchComplete] onSearchComplete. Try to inspect lights cache.");

				// The resync runs while the state is still SEARCHING_LIGHTS, and NORMAL is
				// restored only afterwards.
				synchronizeLightsWithCache();
				if (state.equals(State.SEARCHING_LIGHTS)) {
					setState(State.NORMAL);
				}
			}
		}

		@Override
		public void onReceivingLightDetails(PHLight phLight) {
			LOG.debug("[LightListener][onReceivingLightDetails] phLight: {}", HueUtils.toStringPHLight(phLight));
		}

		@Override
		public void onReceivingLights(List<PHBridgeResource> lights) {
			LOG.debug("[LightListener][onReceivingLights] lights: {}", HueUtils.toStringPHBridgeResourceList(lights));
		}

		@Override
		public void onError(int code, String message) {
			synchronized (id2lightMap) {
				LOG.error("[LightListener][onError] code: {}, message: {}", code, message);
				synchronizeLightsWithCache();
				if (state.equals(State.SEARCHING_LIGHTS)) {
					setState(State.NORMAL);
				}
			}
		}

		@Override
		public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
			LOG.debug("[LightListener][onStateUpdate] successAttribute: {}, errorAttribute: {}", Arrays.deepToString(successAttribute.entrySet().toArray()), Arrays.deepToString(errorAttribute.toArray()));
			// No outer lock here; synchronizeLightsWithCache takes the light-map lock itself.
			synchronizeLightsWithCache();
		}

		@Override
		public void onSuccess() {
			LOG.debug("[LightListener][onSuccess] onSuccess. Try to inspect lights cache.");
			synchronizeLightsWithCache();
		}
	}

	@Override
	public void searchLights() throws PhilipsHueException {
		LOG.debug("[HueBridgeImpl][searchLights] Start searching lights...");

		// The checks run in this order, so an offline bridge reports that before a wrong state or
		// a missing pairing.
		validateOnlineStatus();
		validateNormalState();
		validatePairedBridge();

		// The state changes before the SDK call, so any operation that runs during the search
		// fails validateNormalState until onSearchComplete, onError or stopSearch restores NORMAL.
		setState(State.SEARCHING_LIGHTS);
		phBridge.findNewLights(lightListener);
	}

	@Override
	public void searchLight(String lightSerialNumber) throws PhilipsHueException {
		LOG.debug("[HueBridgeImpl][searchLight] Search light with serialNumber: {}", lightSerialNumber);
		validateNotNullAndNotEmptyArgument(lightSerialNumber);
		validateOnlineStatus();
		validateNormalState();
		validatePairedBridge();

		setState(State.SEARCHING_LIGHTS);
		// The SDK call takes a list of serials, so the single serial number is wrapped in a
		// one-element list.
		List<String> lightSerialNumberList = new ArrayList<String>();
		lightSerialNumberList.add(lightSerialNumber);
		phBridge.findNewLightsWithSerials(lightSerialNumberList, lightListener);
	}

	@Override
	public void stopSearch() {
		LOG.debug("[HueBridgeImpl][stopSearch] Stop searching lights...");
		// The SDK search notifications are cancelled, so the listener will not switch the state
		// back; it is returned to NORMAL here.
		PHNotificationManager.getDefaultManager().cancelSearchNotification();
		synchronized (id2lightMap) {
			if (state.equals(State.SEARCHING_LIGHTS)) {
				setState(State.NORMAL);
			}
		}
	}

	@Override
	public Set<PhilipsHueLight> getLights() {
		synchronized (id2lightMap) {
			// Returns a new set, so callers can iterate it while the map changes.
			Set<PhilipsHueLight> result = (id2lightMap == null ? null : new HashSet<PhilipsHueLight>(id2lightMap.values()));
			LOG.debug("[HueBridgeImpl][getLights] lights: {}", Arrays.deepToString(result.toArray()));
			return result;
		}
	}

	/**
	 * Wraps the SDK light, posts the added event, then inserts the entry; called only with the
	 * light-map lock held.
	 */
	private void addLight(PHLight phLight) {
		synchronized (id2lightMap) {
			HueLightImpl hueLightImpl = new HueLightImpl(phLight, this);
			LOG.debug("[HueBridgeImpl][addLight] hueLight: {}", hueLightImpl);

			eventManager.postAddedDeviceEvent(hueLightImpl, getMacAddress());

			id2lightMap.put(phLight.getIdentifier(), hueLightImpl);
		}
	}

	@Override
	public PhilipsHueLight getLight(String lightId) throws PhilipsHueException {
		synchronized (id2lightMap) {
			LOG.debug("[HueBridgeImpl][getLight] lightId: {}", lightId);

			PhilipsHueLight light = id2lightMap.get(lightId);
			return light;
		}
	}

	@Override
	public void removeLight(String lightId) throws PhilipsHueException {
		synchronized (id2lightMap) {
			LOG.debug("[HueBridgeImpl][removeLight] Try to remove light with id: {}.", lightId);
			validateNotNullAndNotEmptyArgument(lightId);
			validateOnlineStatus();
			validateNormalState();
			validatePairedBridge();

			PhilipsHueLight philipsHueLight = id2lightMap.get(lightId);
			if (philipsHueLight == null) {
				LOG.error("[HueBridgeImpl][removeLight] Skip removing light. There is no light with id: {}.", lightId);
				throw new PhilipsHueException("There is no light with id: " + lightId);
			} else {

				try {
					phBridge.deleteLight(lightId, lightListener);
					eventManager.postRemovedDeviceEvent(philipsHueLight, getMacAddress());
					id2lightMap.remove(lightId);

					LOG.debug("[HueBridgeImpl][removeLight] Removed light with id: {}", lightId);
				} catch (PHHueInvalidAPIException e) {
					LOG.error("[HueBridgeImpl][removeLight] Failed removing light with id: " + lightId
							+ ". You are not allowed to access the Hue API.", e);
					throw new PhilipsHueException("Failed removing light with id: " + lightId, e);
				}
			}
		}

	}

	/**
	 * Replaces the whole light map without contacting the bridge; a null or empty list leaves it
	 * empty after the removal event.
	 */
	public void setLights(List<PhilipsHueLight> lights) {
		synchronized (id2lightMap) {
			// Remove all current lights and post these changes
			Collection<HueLightImpl> oldLights = id2lightMap.values();
			if (oldLights != null && oldLights.size() > 0) {
				// The values are copied into a HashSet because values() is a live view that the
				// clear on the next line would empty.
				eventManager.postRemovedDevicesEvent(Type.LIGHT, getMacAddress(), new HashSet<PhilipsHueDevice>(oldLights));
			}
			id2lightMap.clear();

			if (lights != null && lights.size() > 0) {
				// Cast all the Lights to HueLightImpl and add them to the cache
				for (PhilipsHueLight philipsHueLight : lights) {
					// Each element must be a HueLightImpl; any other implementation throws
					// ClassCastException.
					id2lightMap.put(philipsHueLight.getId(), (HueLightImpl) philipsHueLight);
				}

				// Perform the adding operation of Lights after cache is already updated
				eventManager.postAddedDevicesEvent(Type.LIGHT, getMacAddress(), new HashSet<PhilipsHueDevice>(lights));
			}
		}
	}

	/**
	 * Two passes: add or update every cached light, then remove local lights that are missing from
	 * the cache. Example: local {1,2,3} and cache {2,3,4} add 4, update 2 and 3, and remove 1.
	 */
	public void synchronizeLightsWithCache() {
		synchronized (id2lightMap) {
			LOG.debug("[HueBridgeImpl][synchronizeLightsWithCache] Synchronizing Lights...");

			// Processing adding lights
			List<PHLight> cachedLights = phBridge.getResourceCache().getAllLights();
			Set<String> cachedLightIds = new HashSet<String>();
			for (PHLight phLight : cachedLights) {
				String lightId = phLight.getIdentifier();
				cachedLightIds.add(lightId);
				if (!id2lightMap.containsKey(lightId)) {
					addLight(phLight);
				} else {
					HueLightImpl currentLight = id2lightMap.get(lightId);
					// Failures are caught per light, so one bad update does not stop the remaining
					// lights.
					try {
						currentLight.updateLight(phLight);
					} catch (Exception e) {
						LOG.error("[HueBridgeImpl][synchronizeLightsWithCache] Occured error while updating a light with id: "
								+ lightId, e);
					}
				}
			}

			// Processing removing lights
			Set<String> lightIdsForRemoval = new HashSet<String>();
			Set<String> realLightIds = id2lightMap.keySet();
			for (String lightId : realLightIds) {
				if (!cachedLightIds.contains(lightId)) {
					lightIdsForRemoval.add(lightId);
				}
			}
			for (String lightId : lightIdsForRemoval) {
				try {
					// removeLight runs its own online, NORMAL and pairing checks and asks the
					// bridge to delete the light; any exception is logged and the entry stays
					// until a later resync.
					removeLight(lightId);
				} catch (Exception e) {
					LOG.error("[HueBridgeImpl][synchronizeLightsWithCache] Occured error while removing a light with id: "
							+ lightId, e);
				}
			}
		}
	}

	@Override
	public void createGroup(String groupName, Set<String> lightIds) throws PhilipsHueException {
		synchronized (id2groupMap) {
			// Validate input arguments
			if (groupName == null || groupName.isEmpty()) {
				String erroMsg = "Failed to create a new group. The input group parameter 'name' could not be 'null' or empty string.";
				PhilipsHueException hueException = new PhilipsHueException(erroMsg);
				LOG.error("[HueBridgeImpl][createGroup] " + erroMsg, hueException);
				throw hueException;
			}

			validateOnlineStatus();
			validateNormalState();
			validatePairedBridge();

			// The light-map lock is nested inside the group-map lock so the membership check sees
			// a stable set of lights.
			synchronized (id2lightMap) {
				String lightIdsStr = (lightIds == null ? null : Arrays.deepToString(lightIds.toArray()));
				LOG.debug("[HueBridgeImpl][createGroup] groupName: {}, lightIds: {}", groupName, lightIdsStr);

				if (lightIds == null || lightIds.isEmpty()) {
					String erroMsg = "Failed to create a new group. The input group parameter 'lightIds' could not be 'null' or empty set. You should enter at least 1 light which is already added by the bridge.";
					PhilipsHueException hueException = new PhilipsHueException(erroMsg);
					LOG.error("[HueBridgeImpl][createGroup] " + erroMsg, hueException);
					throw hueException;
				} else {
					// Checking Lights, the Lights should already be added by the bridge
					for (String lightId : lightIds) {
						// Every requested id must already be in the local light map; the first
						// missing id aborts the call.
						if (!id2lightMap.containsKey(lightId)) {
							String erroMsg = "Failed to create a new group. The desired light with Id: " + lightId
									+ " is still not paired to the bridge.";
							PhilipsHueException hueException = new PhilipsHueException(erroMsg);
							LOG.error("[HueBridgeImpl][createGroup] " + erroMsg, hueException);
							throw hueException;
						}
					}
				}
			}

			try {
				// The group is not added locally here; GroupListener.onCreated resyncs groups, and
				// that pass adds it.
				phBridge.createGroup(groupName, new ArrayList<String>(lightIds), groupListener);
			} catch (PHHueInvalidAPIException phException) {
				LOG.error("[HueBridgeImpl][updateGroup] Failed creating group with name: {}. You are not allowed to access the Hue API.", groupName);
				throw new PhilipsHueException("Failed creating group with name: " + groupName, phException);
			}
		}
	}

	@Override
	public Set<PhilipsHueGroup> getGroups() throws PhilipsHueException {
		synchronized (id2groupMap) {
			// Returns a snapshot, so later map changes do not show up in the returned set.
			Set<PhilipsHueGroup> result = new HashSet<PhilipsHueGroup>(id2groupMap.values());
			LOG.debug("[HueBridgeImpl][getGroups] Count of groups: {}", result.size());
			return result;
		}
	}

	@Override
	public PhilipsHueGroup getGroup(String groupId) throws PhilipsHueException {
		synchronized (id2groupMap) {
			validateNotNullAndNotEmptyArgument(groupId);
			PhilipsHueGroup hueGroup = id2groupMap.get(groupId);
			LOG.debug("[HueBridgeImpl][getGroup] groupId: {}, group: {}", groupId, hueGroup);
			return hueGroup;
		}
	}

	@Override
	public void updateGroup(PhilipsHueGroup newGroup) throws PhilipsHueException {
		synchronized (id2groupMap) {
			validateNotNullArgument(newGroup);
			validateOnlineStatus();
			validateNormalState();
			validatePairedBridge();

			HueGroupImpl currentGroup = id2groupMap.get(newGroup.getId());
			if (currentGroup == null) {
				LOG.error("[HueBridgeImpl][updateGroup] Skip updating group with Id:{}. There is no group with such id.", newGroup.getId());
				throw new PhilipsHueException("There is no group with Id: " + newGroup.getId());
			} else {
				// For example, current name "Desk" with lights {1,2} and new name "Desk" with
				// lights {1,3} posts only a lightIds event.
				boolean isGroupNameEqual = currentGroup.getName().equals(newGroup.getName());
				boolean isGroupLightIdsEqual = currentGroup.getLightIds().equals(newGroup.getLightIds());
				if (isGroupNameEqual && isGroupLightIdsEqual) {
					LOG.debug("[HueBridgeImpl][updateGroup] Skip updating group with Id: {}. Reason: Equal group name and lightIds, currentGroup: {}, newGroup: {}", newGroup.getId(), currentGroup, newGroup.toString());
				} else {
					LOG.debug("[HueBridgeImpl][updateGroup] Updating group with Id: {}, currentGroup: {}, newGroup: {}", newGroup.getId(), currentGroup, newGroup.toString());
					PHGroup newPHGroup = new PHGroup(newGroup.getName(), newGroup.getId());
					newPHGroup.setLightIdentifiers(new ArrayList<String>(newGroup.getLightIds()));

					try {
						phBridge.updateGroup(newPHGroup, groupListener);
						if (!isGroupNameEqual) {
							eventManager.postGroupPropertyChangedEvent(getMacAddress(), newGroup, "name", newGroup.getName());
						}
						if (!isGroupLightIdsEqual) {
							eventManager.postGroupPropertyChangedEvent(getMacAddress(), newGroup, "lightIds", newGroup.getLightIds());
						}
						// The entry is replaced only after the SDK call returns without exception,
						// with a HueGroupImpl built from newGroup.
						id2groupMap.put(newGroup.getId(), new HueGroupImpl(newGroup));
					} catch (PHHueInvalidAPIException phException) {
						LOG.error("[HueBridgeImpl][updateGroup] Failed updating group with Id:{}. You are not allowed to access the Hue API.", newGroup.getId());
						throw new PhilipsHueException("Failed updating group with Id: " + newGroup.getId(), phException);
					}
				}
			}
		}
	}

	@Override
	public void removeGroup(String groupId) throws PhilipsHueException {
		synchronized (id2groupMap) {
			validateNotNullAndNotEmptyArgument(groupId);
			validateOnlineStatus();
			validateNormalState();
			validatePairedBridge();

			PhilipsHueGroup groupForRemoval = id2groupMap.get(groupId);
			if (groupForRemoval == null) {
				LOG.error("[HueBridgeImpl][removeGroup] Skip removing group with Id: {} because it does not exist.", groupId);
				throw new PhilipsHueException("There is no group with id: " + groupId);
			} else {
				try {
					phBridge.deleteGroup(groupId, groupListener);
					eventManager.postRemovedGroupEvent(getMacAddress(), groupForRemoval);
					id2groupMap.remove(groupId);

					LOG.debug("[HueBridgeImpl][removeGroup] Removed group with id: {}", groupId);
				} catch (PHHueInvalidAPIException e) {
					LOG.error("[HueBridgeImpl][removeGroup] Failed removing group with id: " + groupId
							+ ". You are not allowed to access the Hue API.", e);
					throw new PhilipsHueException("Failed removing group with id: " + groupId, e);
				}
			}
		}
	}

	@Override
	public void setGroupLightState(String groupId, Map<String, Object> lightProperties) throws PhilipsHueException {
		synchronized (id2groupMap) {
			validateNotNullAndNotEmptyArgument(groupId);
			validateNotNullAndNotEmptyMap(lightProperties);
			validateOnlineStatus();
			validateNormalState();
			validatePairedBridge();

			HueGroupImpl targetGroup = id2groupMap.get(groupId);
			if (targetGroup == null) {
				LOG.error("[HueBridgeImpl][setGroupLightState] Skip setting Light state to group with Id: {} because the group does not exist.", groupId);
				throw new PhilipsHueException("There is no group with id: " + groupId);
			} else {
				setLightStateForAnyGroup(targetGroup, lightProperties);
			}
		}
	}

	private void validateNotNullAndNotEmptyMap(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			throw new IllegalArgumentException("Incorrect (null or empty) input map argument!");
		}
	}

	@Override
	public void setDefaultGroupLightState(Map<String, Object> lightProperties) throws PhilipsHueException {
		// No group lookup is needed; a null target selects the default group.
		validateNotNullAndNotEmptyMap(lightProperties);
		validateOnlineStatus();
		validateNormalState();
		validatePairedBridge();

		setLightStateForAnyGroup(null, lightProperties);
	}

	/**
	 * A null targetGroup sends the state to the default group without a listener; otherwise the
	 * named group is used with groupListener.
	 */
	private void setLightStateForAnyGroup(HueGroupImpl targetGroup, Map<String, Object> lightProperties) throws PhilipsHueException {
		synchronized (id2groupMap) {
			String targetGroupId = (targetGroup == null ? "default" : targetGroup.getId());

			// The property map is turned into one SDK light state before the alert mode is
			// checked.
			PHLightState phLightState = HueLibraryConverter.convertProps2LibLightState(lightProperties);

			PHLight.PHLightAlertMode alertMode = phLightState.getAlertMode();
			// Only SELECT and LSELECT schedule a reset, and the single task field means a new
			// select on any group cancels a pending reset for the previous one, even for a
			// different group.
			if (alertMode != null && (alertMode == PHLight.PHLightAlertMode.ALERT_SELECT || alertMode == PHLight.PHLightAlertMode.ALERT_LSELECT)) {
				// Cancel the previous (SELECT to NONE) task if there is one
				if (setNoneLightAlertGroupTask != null) {
					setNoneLightAlertGroupTask.cancel();
				}

				// Schedule the new task that resets the alert to NONE
				setNoneLightAlertGroupTask = new SetNoneLightAlertGroupTask(this, targetGroup);
				// ALERT_SELECT uses the short configured delay and ALERT_LSELECT the long one; the
				// task then sets the alert back to none.
				long delay = (alertMode == PHLight.PHLightAlertMode.ALERT_SELECT
						? HueConfiguration.selectToNoneTransitionDelayTimeMillis
						: HueConfiguration.longSelectToNoneTransitionDelayTimeMillis);
				HueDriverActivator.timer.schedule(setNoneLightAlertGroupTask, delay);
			}

			LOG.debug("[HueBridgeImpl][setLightStateForAnyGroup] groupId: {}, lightProperties:{}", targetGroupId,
					Arrays.toString(lightProperties.entrySet().toArray()));

			if (targetGroup == null) {
				phBridge.setLightStateForDefaultGroup(phLightState);
			} else {
				phBridge.setLightStateForGroup(targetGroupId, phLightState, groupListener);
			}
		}
	}

	/**
	 * Mirrors addLight: posts the added event, then inserts the entry under the group-map lock.
	 */
	private void addGroup(PHGroup phGroup) {
		synchronized (id2groupMap) {
			HueGroupImpl hueGroupImpl = new HueGroupImpl(phGroup);
			LOG.debug("[HueBridgeImpl][addGroup] hueGroup: {}", hueGroupImpl);

			eventManager.postAddedGroupEvent(getMacAddress(), hueGroupImpl);

			id2groupMap.put(phGroup.getIdentifier(), hueGroupImpl);
		}
	}

	/**
	 * Same two-pass pattern as the light resync, but a changed group goes through updateGroup,
	 * which repeats the online, NORMAL and pairing checks and sends the group back to the bridge.
	 */
	public void synchronizeGroupsWithCache() {
		synchronized (id2groupMap) {
			LOG.debug("[HueBridgeImpl][synchronizeGroupsWithCache] Synchronizing Groups...");

			// Processing adding groups
			List<PHGroup> cachedGroups = phBridge.getResourceCache().getAllGroups();
			Set<String> cachedGroupIds = new HashSet<String>();
			for (PHGroup phGroup : cachedGroups) {
				String groupId = phGroup.getIdentifier();
				cachedGroupIds.add(groupId);
				if (!id2groupMap.containsKey(groupId)) {
					addGroup(phGroup);
				} else {
					HueGroupImpl newCachedGroup = new HueGroupImpl(phGroup);
					HueGroupImpl currentGroup = id2groupMap.get(groupId);

					// Update the group only if the SDK cached group differs from the current one
					if (!newCachedGroup.equals(currentGroup)) {
						try {
							updateGroup(newCachedGroup);
						} catch (Exception e) {
							LOG.error(
									"[HueBridgeImpl][synchronizeGroupsWithCache] Occured error while updating a group with id: "
											+ groupId,
									e);
						}
					}
				}
			}

			// Processing removing groups
			Set<String> groupIdsForRemoval = new HashSet<String>();
			Set<String> realGroupIds = id2groupMap.keySet();
			for (String groupId : realGroupIds) {
				if (!cachedGroupIds.contains(groupId)) {
					groupIdsForRemoval.add(groupId);
				}
			}
			for (String groupId : groupIdsForRemoval) {
				try {
					removeGroup(groupId);
				} catch (Exception e) {
					LOG.error("[HueBridgeImpl][synchronizeGroupsWithCache] Occured error while removing a group with id: "
							+ groupId, e);
				}
			}
		}
	}

	/**
	 * SDK callbacks for group operations; creation, error and success each resync the local group
	 * map.
	 */
	class GroupListener implements PHGroupListener {

		@Override
		public void onCreated(PHGroup phGroup) {
			synchronized (id2groupMap) {
				LOG.debug("[GroupListener][onCreated] Created PhilipsHue Group: {}", HueUtils.toStringPHGroup(phGroup));
				synchronizeGroupsWithCache();
			}
		}

		@Override
		public void onReceivingAllGroups(List<PHBridgeResource> allGroupResources) {
			LOG.debug("[GroupListener][onReceivingAllGroups] Received all available groups in the bridge: {}", HueUtils.toStringPHBridgeResourceList(allGroupResources));
		}

		@Override
		public void onReceivingGroupDetails(PHGroup phGroup) {
			LOG.debug("[GroupListener][onReceivingGroupDetails] Received details for Hue Group: {}", HueUtils.toStringPHGroup(phGroup));
		}

		@Override
		public void onError(int code, String message) {
			synchronized (id2groupMap) {
				LOG.error("[GroupListener][onError] code: {}, message: {}", code, message);

				synchronizeGroupsWithCache();
			}
		}

		@Override
		public void onStateUpdate(Map<String, String> successAttribute, List<PHHueError> errorAttribute) {
			LOG.debug("[GroupListener][onStateUpdate] successAttribute: {}, errorAttribute: {}", Arrays.deepToString(successAttribute.entrySet().toArray()), Arrays.deepToString(errorAttribute.toArray()));
		}

		@Override
		public void onSuccess() {
			LOG.debug("[GroupListener][onSuccess] onSuccess. Try to inspect lights cache.");
			synchronizeGroupsWithCache();
		}
	}
}
