package com.zalnoren.mbs.impl.services.philipshue;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHNotificationManager;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.hue.sdk.exception.PHHueException;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHHueParsingError;
import com.zalnoren.mbs.impl.services.philipshue.database.HueDatabase;
import com.zalnoren.mbs.impl.services.philipshue.database.HueDatabaseException;
import com.zalnoren.mbs.impl.services.philipshue.events.EventManager;
import com.zalnoren.mbs.impl.services.philipshue.events.EventManagerImpl;
import com.zalnoren.mbs.impl.services.philipshue.tasks.AttemptToConnectBridgeTask;
import com.zalnoren.mbs.impl.services.philipshue.utils.HueUtils;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueDevice;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge manager device and listener for callbacks from the Philips Hue SDK. Bridges are keyed by
 * access point MAC address in macAddr2bridgeMap. Public operations and most callbacks synchronize
 * on that map. The manager state gates operations: only NORMAL accepts search, pair, unpair and
 * remove.
 */
public class HueBridgeManagerImpl extends HueDeviceImpl implements
		PhilipsHueBridgeManager, PHSDKListener {

	private static final Logger LOG = LoggerFactory.getLogger(HueBridgeManagerImpl.class);
	/*
	 * The bridge BridgeAccess Point MAC address is used as key in order to
	 * distinguish the bridges.
	 */
	private Map<String, HueBridgeImpl> macAddr2bridgeMap = new Hashtable<String, HueBridgeImpl>();
	private PHHueSDK phHueSDK;
	private HueDatabase hueDatabase;
	private PhilipsHueBridgeManager.State state = PhilipsHueBridgeManager.State.NORMAL;
	private EventManager eventManager;
	
	/**
	 * Registers this object as the SDK listener before loading bridges. That way callbacks from
	 * the reconnects below reach it. With a null database the map stays empty and nothing is
	 * reconnected.
	 */
	public HueBridgeManagerImpl(HueDatabase hueDatabase, EventAdmin eventAdmin) {
		super(PhilipsHueDevice.Type.BRIDGE_MANAGER,
				"PhilipsHue BridgeManager",
				"PhilipsHue::BridgeManager",
				PhilipsHueDevice.Status.ONLINE);
		LOG.debug("[HueBridgeManagerImpl][Constructor] Started constructor with parameters.");
		this.eventManager = new EventManagerImpl(eventAdmin);
		phHueSDK = PHHueSDK.getInstance();
		PHNotificationManager.getDefaultManager().registerSDKListener(this);
		/*
		 * Load PhilipsHueBridgeImpl objects from DB and set created maps with
		 * them.
		 */
		try {
			LOG.debug("[HueBridgeManagerImpl][Constructor] Load bridges from database.");
			this.hueDatabase = hueDatabase;
			if (hueDatabase != null) {
				// Copies the stored bridges into a new Hashtable, so later puts and removes on the
				// map do not touch the map returned by the database. If loading throws, the map
				// stays empty and the constructor still completes.
				macAddr2bridgeMap = new Hashtable<String, HueBridgeImpl>(
						hueDatabase.getBridges());
			}
		} catch (HueDatabaseException e) {
			// TODO should we throw an exception ?
			LOG.error(
					"[HueBridgeManagerImpl][Constructor] Error while loading bridges from database.",
					e);
		}

		// Only bridges with a stored user were authenticated before, so only they are reconnected.
		// Unauthenticated ones wait for an explicit pair().
		for (Map.Entry<String, HueBridgeImpl> entry : macAddr2bridgeMap.entrySet()) {
			if (entry.getValue().getUser() != null) {
				LOG.debug("[HueBridgeManagerImpl][Constructor] Try to pair the stored in DB bridge: {}", entry.getValue());
				phHueSDK.connect(entry.getValue().getPHAccessPoint());
			} else {
				LOG.debug("[HueBridgeManagerImpl][Constructor] Skip pairing of stored in DB but not authenticated bridge: {}", entry.getValue());
			}
		}
	}

	/**
	 * Every state change posts a property-changed event with a null MAC address, because the
	 * manager itself is the device.
	 */
	public void setState(PhilipsHueBridgeManager.State state) {
		LOG.debug("[HueBridgeManagerImpl][setState] state: {}",state);
		this.state = state;
		eventManager.postDevicePropertyChangedEvent(this, null,
				"state", state);
	}

	public void dispose() throws PhilipsHueException {

		LOG.debug("[HueBridgeManagerImpl][dispose] Release the used resources by PhilipsHue Bridge Manager.");

		// Goes OFFLINE first, so the manager reports itself offline while its resources are being
		// released.
		super.status = PhilipsHueDevice.Status.OFFLINE;

		// disable heartbeats
		for (HueBridgeImpl bridge : macAddr2bridgeMap.values()) {
			// Heartbeats are disabled before any disconnect, so no heartbeat keeps polling a
			// bridge that is being torn down.
			phHueSDK.getHeartbeatManager().disableAllHeartbeats(bridge.phBridge);
		}

		// disconnect connected bridges
		for (HueBridgeImpl bridge : macAddr2bridgeMap.values()) {
			if (bridge.isPaired()) {
				phHueSDK.disconnect(bridge.phBridge);
			}
		}
		// Unregisters before destroySDK, so the SDK teardown triggers no callbacks into this
		// half-disposed object.
		PHNotificationManager.getDefaultManager().unregisterSDKListener(this);
		phHueSDK.destroySDK();
		// After dispose, eventManager and hueDatabase are null, so any later call that posts
		// events or saves bridges will fail.
		eventManager = null;
		hueDatabase = null;
	}

	@Override
	public PhilipsHueBridgeManager.State getState() {
		return state;
	}

	@Override
	public Set<PhilipsHueBridge> getBridges() {
		Set<PhilipsHueBridge> bridgesSet;
		// Returns a snapshot copy, so callers can iterate while callbacks change the map.
		synchronized (macAddr2bridgeMap) {
			bridgesSet = new HashSet<PhilipsHueBridge>(
					macAddr2bridgeMap.values());
			LOG.debug("[HueBridgeManagerImpl][getBridges] bridges: {}",Arrays.toString(bridgesSet.toArray()));
		}
		return bridgesSet;
	}

	@Override
	public PhilipsHueBridge getBridge(String bridgeMacAddress)
			throws PhilipsHueException {
		PhilipsHueBridge targetBridge;
		synchronized (macAddr2bridgeMap) {
			// Throws for a null or empty MAC before the lookup. An unknown MAC returns null rather
			// than throwing.
			validateNotNullAndNotEmptyArgument(bridgeMacAddress);
			targetBridge = macAddr2bridgeMap.get(bridgeMacAddress);
			LOG.debug("[HueBridgeManagerImpl][getBridge] MAC Address: {}, bridge: {}",bridgeMacAddress,targetBridge);
		}
		return targetBridge;
	}

	@Override
	public void search() throws PhilipsHueException {
		synchronized (macAddr2bridgeMap) {
			LOG.debug("[HueBridgeManagerImpl][search] Start searching bridges...");
			validateNormalState();
			
			// The state leaves NORMAL before the search starts, so a concurrent search, pair or
			// remove is rejected. onAccessPointsFound or onError sets it back to NORMAL.
			setState(PhilipsHueBridgeManager.State.SEARCHING_BRIDGES);

			// SDK service id 1 is the bridge search service.
			PHBridgeSearchManager phBridgeSearchManager = (PHBridgeSearchManager) phHueSDK
					.getSDKService((byte) 1);

			// Start the UPNP Searching of local bridges.
			phBridgeSearchManager.search(true, true);
		}
	}

	/**
	 * The state should be NORMAL for executing of any operations (except
	 * getState and dispose)
	 * 
	 * @throws IllegalStateException
	 */
	
	private void validateNormalState() {
		// Uses equals on the current state. Any non-NORMAL value, including an in-progress
		// pairing, makes this throw IllegalStateException.
		if (!state.equals(PhilipsHueBridgeManager.State.NORMAL)) {
			throw new IllegalStateException("BridgeManager is not in '"
					+ PhilipsHueBridgeManager.State.NORMAL.toString()
					+ "' state.");
		}
	}

	@Override
	public void pair(String bridgeMacAddress) throws PhilipsHueException {
		synchronized (macAddr2bridgeMap) {
			LOG.debug("[HueBridgeManagerImpl][pair] Start pairing bridge with MAC Address: {}", bridgeMacAddress);
			validateNormalState();
			validateNotNullAndNotEmptyArgument(bridgeMacAddress);

			HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap.get(bridgeMacAddress);

			if (hueBridgeImpl == null) {
				LOG.error("[HueBridgeManagerImpl][pair] There is no bridge with MAC address {}.", bridgeMacAddress);
				throw new PhilipsHueException("There is no bridge with MAC address: "
						+ bridgeMacAddress);
			}

			/* Check whether the bridge is already paired */
			if (hueBridgeImpl.getUser() != null) {
				LOG.error("[HueBridgeManagerImpl][pair] Skip paring bridge with MAC address: {}. The bridge has already been paired.",bridgeMacAddress);
				throw new PhilipsHueException("The bridge with MAC address: "
						+ bridgeMacAddress + " has been already paired.");
			}

			PHAccessPoint phAccessPoint = hueBridgeImpl.getPHAccessPoint();
			LOG.debug("[HueBridgeManagerImpl][pair] philipsHueAccessPoint: {}",HueUtils.toStringAccessPoint(phAccessPoint));

			// Stays PAIRING_BRIDGE until onBridgeConnected, onError or stopPair sets NORMAL again,
			// or until the connect call below fails.
			// Until then, other operations are rejected by validateNormalState.
			setState(PhilipsHueBridgeManager.State.PAIRING_BRIDGE);
			// Start the Pushlink Authentication.
			try {
				// A PHHueException here is reported as "already paired", the same as the check
				// above.
				phHueSDK.connect(phAccessPoint);
			} catch (PHHueException phHueException) {
				setState(PhilipsHueBridgeManager.State.NORMAL);
				LOG.error("[HueBridgeManagerImpl][pair] Skip paring bridge with MAC address: {}. The bridge has already been paired.",bridgeMacAddress);
				throw new PhilipsHueException("The bridge with MAC address: "
						+ bridgeMacAddress + " has been already paired.");
			}
		}
	}

	@Override
	public void stopPair(String bridgeMacAddress) throws PhilipsHueException {
		// Takes no lock and skips the state check. The MAC is only validated and used in the error
		// text, because stopPushlinkAuthentication takes no bridge argument.
		LOG.debug("[HueBridgeManagerImpl][stopPair] Stop pairing bridge with MAC Address: {}" , bridgeMacAddress);
		validateNotNullAndNotEmptyArgument(bridgeMacAddress);

		boolean result = phHueSDK.stopPushlinkAuthentication();
		if (result) {
			// NORMAL is restored only when the SDK reports that it stopped. On false the state
			// stays as it was and the caller gets an exception.
			setState(PhilipsHueBridgeManager.State.NORMAL);
		} else {
			throw new PhilipsHueException(
					"Some error has occurred while stop pairing bridge with MAC Address: "
							+ bridgeMacAddress);
		}
	}

	@Override
	public void unpair(String bridgeMacAddress) throws PhilipsHueException {
		// TODO here happens a problem when the user unpair the bridge after he
		// call onAccessPointsFound

		// TODO Check how could the upnp discovered bridge remains the old created
		// object ?

		// TODO : if unpairing fails some bridges stay in the bridge manager
		synchronized (macAddr2bridgeMap) {
			validateNotNullAndNotEmptyArgument(bridgeMacAddress);
			validateNormalState();

			HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap
					.get(bridgeMacAddress);
			if (hueBridgeImpl == null) {
				LOG.error("[HueBridgeManagerImpl][unpair] Skip unpairing bridge with MAC address: {}. There is no bridge with such MAC address.",bridgeMacAddress);
				throw new PhilipsHueException(
						"There is no bridge with MAC address: "
								+ bridgeMacAddress);
			}

			LOG.debug("[HueBridgeManagerImpl][unpair] Start unpairing bridge, MAC address: {}, bridge:{}", bridgeMacAddress , hueBridgeImpl);
			// The state is set before disconnecting. It returns to NORMAL after the synchronized
			// block, so the manager is observable as UNPAIRING_BRIDGE for the whole operation.
			setState(PhilipsHueBridgeManager.State.UNPAIRING_BRIDGE);
			
			PHBridge phBridge = hueBridgeImpl.phBridge;
			boolean result = true;
			// A bridge that was stored but never connected has no phBridge. In that case there is
			// nothing to disconnect and result stays true.
			if (phBridge != null) {
				// Same order as dispose: heartbeats are stopped before the disconnect.
				phHueSDK.getHeartbeatManager().disableAllHeartbeats(phBridge);
				result = phHueSDK.disconnect(phBridge);
			}
			LOG.debug("[HueBridgeManagerImpl][unpair] Disconnected the application from the bridge with MAC address: {}, result: {}", bridgeMacAddress,result);
			// Clearing the user makes the bridge count as unpaired everywhere. pair() accepts it
			// again, and discovery or a search error may now drop it from the map.
			hueBridgeImpl.setUser(null);
			hueBridgeImpl.setPaired(false);
			hueBridgeImpl.setPendingToConnect(false);
			hueBridgeImpl.phBridge = null;
			hueBridgeImpl.setLights(null);

			try {
				// The cleared fields are persisted before the events are posted, so listeners
				// never see a change that is not saved. A save failure throws before any event is
				// sent.
				hueDatabase.saveBridge(hueBridgeImpl);
			} catch (HueDatabaseException hueDbExc) {
				setState(PhilipsHueBridgeManager.State.NORMAL);
				LOG.error("[HueBridgeManagerImpl][unpair] DB exception while saving a bridge with MAC address: "
						+ bridgeMacAddress + " in database."
						,hueDbExc);
				throw new PhilipsHueException(
						"DB exception while saving a bridge with MAC address "
								+ bridgeMacAddress + " in database.");
			}
			eventManager.postDevicePropertyChangedEvent(hueBridgeImpl,
					hueBridgeImpl.getMacAddress(), "user",
					null);
			eventManager.postDevicePropertyChangedEvent(hueBridgeImpl,
					hueBridgeImpl.getMacAddress(),
					"paired", false);
		}

		// Reached only on success. A database save failure above sets NORMAL before throwing.
		setState(PhilipsHueBridgeManager.State.NORMAL);
		LOG.debug("[HueBridgeManagerImpl][unpair] Finish unpairing bridge with MAC address: {}",bridgeMacAddress);
	}

	@Override
	public void remove(String bridgeMacAddress) throws PhilipsHueException {
		synchronized (macAddr2bridgeMap) {
			validateNotNullAndNotEmptyArgument(bridgeMacAddress);
			validateNormalState();

			HueBridgeImpl bridgeImpl = macAddr2bridgeMap.get(bridgeMacAddress);

			if (bridgeImpl == null) {
				LOG.error("[HueBridgeManagerImpl][remove] Skip removing bridge with MAC address: {}. There is no bridge with such MAC address.",bridgeMacAddress);
				throw new PhilipsHueException(
						"There is no bridge with MAC address: "
								+ bridgeMacAddress);
			}

			LOG.debug("[HueBridgeManagerImpl][remove] Remove bridge with MAC address: {}, bridge: {}", bridgeMacAddress , bridgeImpl);

			// Unpair the bridge if it has been paired.
			if (bridgeImpl.getUser() != null) {
				LOG.debug("[HueBridgeManagerImpl][remove] Unpair paired bridge before removal: {}",bridgeImpl);
				unpair(bridgeImpl.getMacAddress());
			}

			try {
				LOG.debug("[HueBridgeManagerImpl][remove] Remove unpaired bridge from db: {}",bridgeImpl);
				// Deleted from the database before the map, so a database failure leaves the
				// bridge both stored and listed.
				hueDatabase.deleteBridge(bridgeMacAddress);
			} catch (HueDatabaseException phDbException) {
				LOG.error("[HueBridgeManagerImpl][remove] DB exception while deletion of bridge with MAC address: "
						+ "{}"
						+ " from database.",bridgeMacAddress);
				throw new PhilipsHueException(
						"DB exception while deletion of bridge with MAC address "
								+ bridgeMacAddress + " from database.",
						phDbException);
			}

			// The removed event is posted only after both the database and the map no longer hold
			// the bridge.
			macAddr2bridgeMap.remove(bridgeMacAddress);
			eventManager.postRemovedDeviceEvent(bridgeImpl,
					bridgeImpl.getMacAddress());
		}
	}

	/*
	 * Callback to receive messages from the Philips HUE SDK when a list of all
	 * bridges in the network is received.
	 * 
	 * @param phAccessPointsList The list of bridges found in the network.
	 */
	@Override
	public void onAccessPointsFound(List<PHAccessPoint> phAccessPointList) {
		/**
		 * TODO - check for found bridges if there is no any access points
		 * 1. remove the non authenticated bridges. 
		 * 2. make connected bridges to offline and set proper state. 
		 */

		/*
		 * The following situations are possible that need to be handled with
		 * this method:
		 * 
		 * Found bridge that has not been discovered before.=> was easy the
		 * bridges should be store in db
		 * 
		 * Found bridge that has been discovered before but which is not
		 * unauthenticated.=> again have to store them in db and start
		 * authentification
		 */

		// TODO this will be called once the upnp discovered bridge is not
		// registered but it remains the same object in the bridge manager
		// And remains when it should not be

		synchronized (this.macAddr2bridgeMap) {

			// Discovery result handling: new MACs are added and saved, known MACs whose IP changed
			// are moved to the new IP, and unpaired bridges absent from the list are dropped.
			// Paired bridges are kept even when not found.
			LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Found 'PHAccessPoint' objects: {}",HueUtils.toStringAccessPointList(phAccessPointList));
			Set<String> discoveredBridgeMacs = new HashSet<String>();

			// An empty list adds nothing, and every unpaired bridge is then removed below.
			for (PHAccessPoint phAccessPoint : phAccessPointList) {
				discoveredBridgeMacs.add(phAccessPoint.getMacAddress());
				HueBridgeImpl currentBridge = macAddr2bridgeMap
						.get(phAccessPoint.getMacAddress());
				if (currentBridge == null) {

					/* try to store the bridge in DB */
					HueBridgeImpl newBridge = new HueBridgeImpl(phAccessPoint);

					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Store a new found bridge: {}",newBridge);

					// The bridge is put in the map even if the database save fails. It is then
					// known only in memory until the next save.
					macAddr2bridgeMap
							.put(newBridge.getMacAddress(), newBridge);

					try {
						hueDatabase.saveBridge(newBridge);
					} catch (HueDatabaseException hueDbExc) {
						LOG.error(
										"[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] DB exception while saving a new bridge with MAC address: "
												+ newBridge.getMacAddress()
												+ " in database.",hueDbExc);
					}

				} else if (!phAccessPoint.getIpAddress().equals(
						currentBridge.getIpAddress())) {
					/*
					 * Network configuration content is changed - ip address (if
					 * the ip address has been changed, then the internal pointer
					 * "phBridge" is pointing to invalid PHBridge netConfig object
					 * . For this - disconnect the bridge and change the IP
					 * address and then start authentication again. Then the new
					 * objects "PHBridge" object will be created.
					 */
					if (currentBridge.getUser() != null
							&& currentBridge.phBridge != null) {
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Try to disconnect the stored in DB bridge: {}", currentBridge);
						phHueSDK.getHeartbeatManager().disableAllHeartbeats(currentBridge.phBridge);
						phHueSDK.disconnect(currentBridge.phBridge);
					} else {
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Skip disconnect of stored in DB bridge: {}", currentBridge);
					}

					// TODO Remember which is best solution, update all fields
					// because the MAC Address is changed
					// this function "onAccessPointsFound" is called again with
					// PHAccessPoint object and separate
					// PhilipsHueBridgeImpl object is created and put in the map
					// with proper IP Address.

					// set ip address from the actual PHAccessPoint.
					currentBridge.setIpAddress(phAccessPoint.getIpAddress());

					// Save the updated bridge in the Database.
					try {
						hueDatabase.saveBridge(currentBridge);
					} catch (HueDatabaseException hueDbExc) {
						LOG.error("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] DB exception while saving updated bridge with MAC address: "
										+ currentBridge.getMacAddress()
										+ " in database.",hueDbExc);
					}

					/*
					 * Try to connect it again with proper ip, check lighs etc.
					 * according to this new ip (it is good to assume that bridge
					 * can be just restarted)
					 */

					if (currentBridge.getUser() != null) {
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Try to connect the stored in DB bridge: {}",	currentBridge);
						phHueSDK.connect(currentBridge.getPHAccessPoint());
					} else {
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] Skip connect of stored in DB but not authenticated bridge: {}",currentBridge);
					}
				}
			}

			// remove old bridges
			Iterator<String> iter = macAddr2bridgeMap.keySet().iterator();
			while (iter.hasNext()) {
				String macAddress = iter.next();
				if (!discoveredBridgeMacs.contains(macAddress)) {
					HueBridgeImpl candidateToRemove = macAddr2bridgeMap.get(macAddress);
					// Only unpaired bridges are dropped. A paired bridge that is temporarily
					// unreachable keeps its user and stored state.
					if (candidateToRemove.getUser() == null) { // bridge which
																// is not
																// paired
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] removed non found bridge: {}",candidateToRemove);
						try {
							hueDatabase.deleteBridge(macAddress);
						} catch (HueDatabaseException hueDbExc) {
							LOG.error(
											"[HueBridgeManagerImpl][PHSDKListener][onAccessPointsFound] DB exception while removing bridge with MAC address: "
													+ macAddress
													+ " in database.",hueDbExc);
						}
						// remove non paired bridges which are no longer found
						iter.remove();
					}
				}
			}

			// Any discovery result ends the SEARCHING_BRIDGES state.
			setState(PhilipsHueBridgeManager.State.NORMAL);
		}
	}

	/*
	 * Callback for local authentication, the local authentication is divided in
	 * different steps: - Start pressing push link button - Start authenticating
	 * (30 sec timeout) - Bridge button pressed - Authenticating (30 sec
	 * timeout) - Authenticated
	 * 
	 * If there is a heartbeat running (for generating callbacks and testing
	 * connection) then this must be stopped before calling this method.
	 * 
	 * @param phAccessPoint The access point for authentication
	 */
	@Override
	public void onAuthenticationRequired(PHAccessPoint phAccessPoint) {
		LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onAuthenticationRequired] Authentication required for PHAccessPoint: {}",HueUtils.toStringAccessPoint(phAccessPoint));
		// Starts pushlink authentication, which completes in onBridgeConnected or fails through
		// onError.
		phHueSDK.startPushlinkAuthentication(phAccessPoint);
	}

	/*
	 * Callback for connection to a specific bridge. This is called on succesful
	 * connection. The username will be provided if it is authenticated, if not
	 * there will be no callback, here other callbacks will be provided to keep
	 * track of the process. The username sent in this callback is the username
	 * returned from onAuthenticationRequired. The left over Philips Hue SDK
	 * created is an empty map object looking like : structure=[]
	 * 
	 * @param phBridge Return parameter with the connected phBridge.
	 */
	@Override
	public void onBridgeConnected(PHBridge phBridge, String userName) {
		synchronized (this.macAddr2bridgeMap) {

			PHBridgeConfiguration phBridgeConfig = phBridge.getResourceCache()
					.getBridgeConfiguration();
			// The map lookup is case-sensitive, so the MAC is upper-cased here. This relies on the
			// map keys being stored in upper case.
			String bridgeMacAddress = phBridgeConfig.getMacAddress()
					.toUpperCase();
			LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onBridgeConnected] phBridge: {}, userName: {}",HueUtils.toStringPHBridge(phBridge),userName);
			HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap.get(bridgeMacAddress);

			// Connections for bridges not in the map are ignored. In that case the state is not
			// reset.
			if (hueBridgeImpl == null) {
				// TODO should we throw an exception ?
				LOG.error("[HueBridgeManagerImpl][onBridgeConnected] Skip connecting bridge with MAC address: {}. There is no bridge with such MAC address.",bridgeMacAddress);
				return;
			}

			// Captured before setUser overwrites the user. It decides between first pairing (save
			// and added event) and reconnection (status event only).
			boolean isPairedBefore = (hueBridgeImpl.getUser() != null);

			// configure bridgeimpl.
			hueBridgeImpl.phBridge = phBridge;
			hueBridgeImpl.setUser(userName);
			hueBridgeImpl.setPaired(true);
			hueBridgeImpl.setPendingToConnect(false);
			hueBridgeImpl.setStatus(PhilipsHueDevice.Status.ONLINE);
			// The event manager is handed to the bridge only once the bridge is connected.
			hueBridgeImpl.setEventManager(eventManager);
			hueBridgeImpl.setName(phBridgeConfig.getName());
			hueBridgeImpl.setId(phBridgeConfig.getBridgeID());

			// TODO it seems nowadays it means "Receive the full configuration
			// update" - check it and if it is cancelled - remove it
			// TODO - check how is this heartbeat notification are could cause
			// NPE for example disconnect the lights
			phHueSDK.getHeartbeatManager().enableFullConfigHeartbeat(
					phBridge, HueConfiguration.heartbeatTimeIntervalMillis);

			LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onBridgeConnected] Initialized hueBridgeImpl: {}",	hueBridgeImpl);
			if (!isPairedBefore) {
				try {
					hueDatabase.saveBridge(hueBridgeImpl);
				} catch (HueDatabaseException hueDbExc) {
					LOG.error("[HueBridgeManagerImpl][PHSDKListener][onBridgeConnected] DB exception while saving a bridge with MAC address: "
									+ bridgeMacAddress + " in database.",hueDbExc);
				}
				eventManager.postAddedDeviceEvent(hueBridgeImpl,
						hueBridgeImpl.getMacAddress());
			} else {
				eventManager.postDevicePropertyChangedEvent(hueBridgeImpl,
						hueBridgeImpl.getMacAddress(),
						"status",
						hueBridgeImpl.getStatus());
			}

			// Lights and groups are synchronized after the added or status event, so listeners
			// learn of the bridge before its children.
			hueBridgeImpl.synchronizeLightsWithCache();
			hueBridgeImpl.synchronizeGroupsWithCache();
			// Ends PAIRING_BRIDGE, and also any state that was active when a stored bridge
			// reconnected.
			setState(PhilipsHueBridgeManager.State.NORMAL);
		}
	}

	@Override
	public void onCacheUpdated(List<Integer> cacheNotificationsList,
			PHBridge phBridge) {
		synchronized (this.macAddr2bridgeMap) {

			PHBridgeResourcesCache fullBridgeCache = phBridge
					.getResourceCache();
			String bridgeMacAddress = fullBridgeCache.getBridgeConfiguration()
					.getMacAddress().toUpperCase();

			LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, timestamp: {}, cacheNotificationsList: {}", 
					bridgeMacAddress,
					System.currentTimeMillis(),
					Arrays.toString(cacheNotificationsList.toArray()));

			
			HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap.get(bridgeMacAddress);

			if (hueBridgeImpl == null) {
				LOG.error("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] Skip updating cache of bridge with MAC address: {}. There is no bridge with such MAC address.",bridgeMacAddress);
				return;
			}

			// Here receives notification that the Bridge Data Cache, containing
			// all known resources from the connected bridge, has been updated.
			// Code is used to receive updates of new types of resources...
			for (int msgId : cacheNotificationsList) {
				// Only light and group updates change the model. Configuration and scene updates
				// are only logged.
				if (PHMessageType.LIGHTS_CACHE_UPDATED == msgId) {
					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, msgId: {}, LIGHTS_CACHE_UPDATED",bridgeMacAddress,msgId);
					hueBridgeImpl.synchronizeLightsWithCache();
				} else if (PHMessageType.GROUPS_CACHE_UPDATED == msgId) {
					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, msgId: {}, GROUPS_CACHE_UPDATED",bridgeMacAddress,msgId);
					hueBridgeImpl.synchronizeGroupsWithCache();
				} else if (PHMessageType.BRIDGE_CONFIGURATION_CACHE_UPDATED == msgId) {
					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, msgId: {}, BRIDGE_CONFIGURATION_CACHE_UPDATED",bridgeMacAddress,msgId);
				} else if (PHMessageType.SCENE_CACHE_UPDATED == msgId) {
					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, SCENE_CACHE_UPDATED, Scenes: {}", bridgeMacAddress,HueUtils.toStringPHSceneList(fullBridgeCache.getAllScenes()));
				} else {
					LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onCacheUpdated] bridge: {}, msgId: {}, Updated feature which is not supported by the application.",bridgeMacAddress,msgId);
				}
			}
		}
	}

	@Override
	public void onConnectionLost(PHAccessPoint phAccessPoint) {
		LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onConnectionLost] phAccessPoint: {}",HueUtils.toStringAccessPoint(phAccessPoint));

		// Hashtable.get is synchronized on its own, but this callback does not take the map lock
		// that the other handlers use.
		HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap.get(phAccessPoint.getMacAddress());

		// Only an ONLINE bridge goes OFFLINE, so repeated loss callbacks send one event. A running
		// light search is reset first, so the bridge does not stay in SEARCHING_LIGHTS while it is
		// offline.
		if (hueBridgeImpl != null && hueBridgeImpl.getStatus() == PhilipsHueDevice.Status.ONLINE) {
			if (PhilipsHueBridge.State.SEARCHING_LIGHTS.equals(hueBridgeImpl.getState())) {
				hueBridgeImpl.setState(PhilipsHueBridge.State.NORMAL);
			}
			hueBridgeImpl.setStatusAndSendEvent(PhilipsHueDevice.Status.OFFLINE);
		}

		/*
		 * TODO check what is the right behaviour after reconnection ?!? -
		 * lights states are changed so check it again. Or if the reconnection
		 * is done before 1 minute probably nothing happened, but there is
		 * connection lost event!?! (onConnectionLost => onConnectionResumed ==>
		 * in this case no any new just resume connection with the bridge)
		 */
	}

	@Override
	public void onConnectionResumed(PHBridge phBridge) {
		LOG.debug("[HueBridgeManagerImpl][PHSDKListener]][onConnectionResumed] phBridge: {}",HueUtils.toStringPHBridge(phBridge));

		// Upper-cased as in onBridgeConnected, so that the key matches.
		String macAddress = phBridge.getResourceCache().getBridgeConfiguration().getMacAddress().toUpperCase();

		HueBridgeImpl hueBridgeImpl = macAddr2bridgeMap.get(macAddress);
		// Mirror of onConnectionLost: only an OFFLINE bridge is set back ONLINE, with one event.
		if (hueBridgeImpl != null && hueBridgeImpl.getStatus() == PhilipsHueDevice.Status.OFFLINE) {
			hueBridgeImpl.setStatusAndSendEvent(PhilipsHueDevice.Status.ONLINE);
		}
	}

	@Override
	public void onError(int errorCode, final String errorMessage) {

		synchronized (this.macAddr2bridgeMap) {

			LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onError] code: {}, message: {}",errorCode,errorMessage);

			// do not make any continuous actions
			switch (errorCode) {
			case 46: // no connection
				// Any operation in progress ends, whether it was searching or pairing.
				setState(PhilipsHueBridgeManager.State.NORMAL);

				for (HueBridgeImpl hueBridgeImpl : macAddr2bridgeMap.values()) {

					boolean candidateToConnect = hueBridgeImpl
							.isCandidateToConnect();
					boolean pendingToConnect = hueBridgeImpl
							.isPendingToConnect();

					// pendingToConnect keeps a second error from scheduling another repeating task
					// for the same bridge. onBridgeConnected and unpair clear it.
					if (candidateToConnect && !pendingToConnect) {
						LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onError] Schedule task to connect bridge - hueBridge: {}, candidateToConnect: {}, pendingToConnect: {}",
										hueBridgeImpl.getMacAddress(),
										candidateToConnect,
										pendingToConnect);

						hueBridgeImpl.setPendingToConnect(true);
						AttemptToConnectBridgeTask attemptConnectTask = new AttemptToConnectBridgeTask(
								phHueSDK, hueBridgeImpl);

						// The task repeats, with the same delay used as the first delay and as the
						// period.
						HueDriverActivator.timer
								.schedule(
										attemptConnectTask,
										HueConfiguration.bridgeConnectionAttemptDelayTimeMillis,
										HueConfiguration.bridgeConnectionAttemptDelayTimeMillis);
					}
				}
				break;

			case 1158: // authentication failed

				LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onError] Failed pairing bridge - authentication problem.");
				setState(PhilipsHueBridgeManager.State.NORMAL);
				break;

			case 1157: // bridge not responding
				// TODO : check more about the sdk impl for this because when the
				// driver is stopped and started
				// This seems because when the driver is started for the first
				// time(or after uninstall of other driver) the sdk does not find
				// any bridge. But the second time it works great (without any
				// restarts of OSGi). That why sometimes we have problem with the
				// connected bridge. So this now it is put like this because it is
				// not familiar situation and because we handle the error(when
				// there is no any bridges -
				if (getState().equals(PhilipsHueBridgeManager.State.SEARCHING_BRIDGES)) {
					// Remove the not paired bridges from the map; the
					// discovered bridges will be put again in the map.

					Iterator<String> iter = macAddr2bridgeMap.keySet().iterator();
					while (iter.hasNext()) {
						String macAddress = iter.next();
						HueBridgeImpl candidateToRemove = macAddr2bridgeMap.get(macAddress);
						if (candidateToRemove.getUser() == null) { // bridge
																	// which is
																	// not
																	// paired
							LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onError] removed non found bridge: {}",candidateToRemove);
							try {
								hueDatabase.deleteBridge(macAddress);
							} catch (HueDatabaseException hueDbExc) {
								LOG.error(
												"[HueBridgeManagerImpl][PHSDKListener][onError] DB exception while removing bridge with MAC address: "
														+ macAddress
														+ " in database."
														,hueDbExc);
							}
							// remove non paired bridges which are no longer
							// found
							iter.remove();
						}
					}
				}
				// Set to NORMAL for this code whether or not a search was running.
				setState(PhilipsHueBridgeManager.State.NORMAL);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onParsingErrors(List<PHHueParsingError> phHueParsingErrorList) {
		LOG.debug("[HueBridgeManagerImpl][PHSDKListener][onParsingErrors] phHueParsingErrorList: {}",Arrays.toString(phHueParsingErrorList.toArray()));
	}
}
