/*
 * Drives the automatic configuration of Z-Wave nodes on one network and tracks a per-node
 * configuration state code that is cached in memory and written through DataSource.
 * configureDevice checks the controller role and the cached state, then fetches the node's list of
 * command-class configurations from the provider held in Activator. doConfig applies each entry
 * through the association, configuration, wake-up or custom handlers, nulling entries as they
 * succeed so that a failed run resumes where it stopped. Failures feed a per-node retry counter
 * that turns into a one-hour back-off deadline, and each state change is persisted and announced
 * through EventsSender. The reset and remove methods clear the cached configurations and retry
 * data, so the next configureDevice call starts fresh.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCAssociation;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCConfig;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCWakeUp;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveCommandClassConfig;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * All methods declared synchronized share the instance lock, so a configuration run blocks state
 * queries and resets until it ends, and the Z-Wave round trips inside doConfig are made while
 * holding that lock. The underscore-prefixed helpers take no lock themselves.
 */
@LogSource
public class ZWaveDeviceConfiguratorImpl implements ZWaveDeviceConfigurator {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDeviceConfiguratorImpl.class);

	/**
	 * Receives events 81 to 85, fired when configuration starts, when a state changes and on
	 * reset; zwCtrl is always passed as the source.
	 */
	EventsSender sender;
	ZWaveCtrl zwCtrl;
	int homeId;
	/**
	 * Maps node id (Integer) to its state code (Integer). It is loaded from DataSource at
	 * construction and written back on each change. Codes set here: 0 (manufacturer info missing,
	 * or secondary controller), 1 (no provider or no config), 2 (repeated entries), 3 (failed or
	 * delayed), 4 (reset) and 255 (configured).
	 */
	Map node2state;
	/**
	 * Maps node id to the config array being applied. doConfig nulls each entry once it is
	 * applied, so an array left here after a failure holds only what still has to be done. This
	 * map is not persisted.
	 */
	Map node2cofigCCs;
	/**
	 * Maps node id to a Long. While the value is at most MAX_RETRY_COUNT it is a failure count;
	 * after that it is an absolute currentTimeMillis deadline. A deadline is always far larger
	 * than 3, which is how the two meanings are told apart.
	 */
	Map node2cofigRetriesAfterTimeStamp;
	
	// Failed configurations are retried this many times before the next attempt is delayed by RETRY_AFTER_MILIS
	private static final long MAX_RETRY_COUNT = 3L;
	/**
	 * One hour, added to the current time to form the deadline once the retry count is used up.
	 */
	private static final long RETRY_AFTER_MILIS = 3600000L;
	/**
	 * Upper-case hex form of homeId, used only in log and exception text.
	 */
	private final String homeIdHexStr;
	
	/**
	 * Drops the references to the controller, sender and caches without touching the store. The
	 * state, configuration and reset methods read these fields, so cleanUp must come after all of
	 * them. This method is not synchronized.
	 */
	public void cleanUp() {
		if(logger.enabled) logger.trace_debug("CleanUp Configurator");
		zwCtrl = null;
		sender = null;
		node2state = null;
		node2cofigCCs = null;
		node2cofigRetriesAfterTimeStamp = null;
	}
	
	/**
	 * Needs a controller that already reports its house id, since homeId keys every DataSource
	 * read and write. Retry counters and pending configs start empty, so after a restart a node
	 * stored in state 3 is retried at once and its config is fetched again from the provider.
	 */
	public ZWaveDeviceConfiguratorImpl(ZWaveCtrl zwCtrl, EventsSender sender, ZWaveDeviceConfigurationProvider configProvider) {
		if(logger.enabled) logger.trace_debug("Constructor Configurator");
		
		this.sender = sender;
		
		this.zwCtrl = zwCtrl;
		if(this.zwCtrl.calcRole() == 1) { // secondary controller
			logger.trace_warning("The Z-Wave Controller is secondary - NO device configurations will be applied!");  
		}
		
		this.homeId = zwCtrl.getZWaveControllerEx().getHouseId();
		homeIdHexStr = Integer.toHexString(homeId).toUpperCase();
		
		node2state = readStoredNetworkDevicesConfigStates();
		node2cofigCCs = new HashMap();
		node2cofigRetriesAfterTimeStamp = new HashMap();		
	}
	
	/**
	 * Never returns null. A failed read or a null result yields an empty map, so every node then
	 * has no record and getDeviceConfigurationState returns -1 for it.
	 */
	private Map readStoredNetworkDevicesConfigStates() {
		Map res = null;
		try {
			if(logger.enabled) logger.trace_debug("Start DB-read ConfigStates for network: %s", homeIdHexStr);
			
			res = DataSource.readNetworkDevicesConfigStates(homeId);
			
			if(logger.enabled) logger.trace_debug("Finish DB-read ConfigStates for network: %s", homeIdHexStr);
			
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug(e, "IOException in DB-read ConfigStates for network: %s", homeIdHexStr);
			
		} catch (Exception e) {
			if(logger.enabled) logger.trace_debug(e, "Not available ConfigStates or some other problem in DB for network: %s", homeIdHexStr);
		}
		return (res != null) ? res : new HashMap();
	}
	
	/**
	 * Writes the whole node2state map in one call. An IOException is only logged, which leaves the
	 * cache ahead of the store.
	 */
	private void writeNetworkDevicesConfigStates() {
		try {
			if(logger.enabled) logger.trace_debug("Start DB-write ConfigStates for network: %s", homeIdHexStr);
			
			DataSource.writeNetworkDevicesConfigStates(homeId, node2state);
			
			if(logger.enabled) logger.trace_debug("Finish DB-write ConfigStates for network: %s", homeIdHexStr);
			
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug(e, "Problem in DB-write ConfigStates for network: %s", homeIdHexStr);
		}
	}
	
	@Override
	public synchronized int getDeviceConfigurationState(int nodeId) {
		Integer state = (Integer)node2state.get(Util.intValueOf(nodeId));
		if(logger.enabled) logger.trace_debug("node = %d, configState = %d", nodeId ,state);
		
		return (state == null) ? -1 : state.intValue(); 
	}
	
	@Override
	public synchronized Boolean getDeviceAssociationState(int nodeId) {
		ZWaveDevice zwDev = zwCtrl.getDeviceById(nodeId);
		
		if(zwDev != null && (zwDev.supportsCommandClass(133) || zwDev.supportsSecureCommandClass(133))) {
			if(zwCtrl.calcRole() == 1) {
				return Boolean.FALSE;
			}
			
			if(getDeviceConfigurationState(nodeId) == 255) {
				return Boolean.TRUE; // we know what is configs for this node
			}
			
			// we do not know what is configs for this node -> check if there is association CCs
			ZWaveCommandClassConfig configCCs[] = (ZWaveCommandClassConfig [])node2cofigCCs.get(Util.intValueOf(nodeId));
			Boolean state = null;
			if(configCCs == null) {
				return Boolean.FALSE;
			} else {
				state = Boolean.TRUE;
				for (int i = 0, len = configCCs.length; i < len; i++) {
					if(configCCs[i] == null) {
						continue;
					}
					if(configCCs[i].targetClassId == 133) {
						state = Boolean.FALSE;
						break; // association CC still pending -> associations are not done yet
					}	
				}
			}
			if(logger.enabled) logger.trace_debug("node= %d, assoc= %b", nodeId, state);
			return state;
		} 
		return null;
	}
	
	/**
	 * Only a node with an existing record is reset, and a node already in state 4 is left alone,
	 * so event 85 is not sent twice. Dropping the cached config and retry data makes the next
	 * configureDevice ask the provider again with no back-off.
	 */
	public synchronized void resetDeviceConfigurationState(int nodeId) {
		if(logger.enabled) logger.trace_debug("Reset configState of node: %d", nodeId);
		
		Integer state = (Integer)node2state.get(Util.intValueOf(nodeId));
		if(state == null) {
			if(logger.enabled) logger.trace_debug("Missing configState for node: %d", nodeId);
			return;
		}
		if(state == 4) {
			return;
		}
		
		node2cofigCCs.remove(Util.intValueOf(nodeId));
		node2cofigRetriesAfterTimeStamp.remove(Util.intValueOf(nodeId));

		node2state.put(Util.intValueOf(nodeId), Util.intValueOf(4));
		// Event 85 is fired only after the store write succeeds. On IOException the cache already
		// says 4 but no event is sent.
		try {
			DataSource.writeDeviceConfigState(homeId, nodeId, 4);
			sender.fireEvent(85, zwCtrl, Util.intValueOf(nodeId));
			
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug("Problem in DB-write ConfigState of node: %d", nodeId);
		}
	}

	/**
	 * A null array is ignored. Each id is handled as in the single-node reset, so ids without a
	 * record are skipped.
	 */
	public synchronized void resetDeviceConfigurationState(int nodeIds[]) {
		if(logger.enabled) logger.trace_debug("Reset configStates of nodeIds[]");
		
		if(nodeIds == null) {
			return;
		}
		for (int i = 0; i < nodeIds.length; i++) {
			resetDeviceConfigurationState(nodeIds[i]);
		}
	}
	
	/**
	 * Only nodes already present in node2state are reset, and nodes in state 4 are left as they
	 * are.
	 */
	public synchronized void resetAllDeviceConfigurationStates()  {
		if(logger.enabled) logger.trace_debug("Reset configStates of all devices");
		
		Iterator iter = node2state.keySet().iterator();
		while (iter.hasNext()) {
			int nodeId = (Integer) iter.next();
			resetDeviceConfigurationState(nodeId);
		}
	}

	public synchronized void removeDeviceConfigurationState(int nodeId)  {
		_removeDeviceConfigurationState(nodeId);
	}

	/**
	 * Unlike a reset, this drops the record entirely, so getDeviceConfigurationState then returns
	 * -1 and the next configureDevice treats the node as having no record. The method takes no
	 * lock; removeDeviceConfigurationState takes it before calling here.
	 */
	void _removeDeviceConfigurationState(int nodeId)  {
		if(logger.enabled) logger.trace_debug("Remove from DB and cache the configState record of node: %d", nodeId);
		
		node2cofigCCs.remove(Util.intValueOf(nodeId));
		node2cofigRetriesAfterTimeStamp.remove(Util.intValueOf(nodeId));
		node2state.remove(Util.intValueOf(nodeId));
		
		try {
			DataSource.cleanDeviceConfigState(homeId, nodeId);
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug("Problem in DB-clean ConfigState of node: %d", nodeId);
		}
	}

	/**
	 * Clears the three caches before the store. A failed store clean is only logged, so the
	 * records would be read back by the next instance built for this network.
	 */
	public synchronized void removeAllDeviceConfigurationStates() {
		if(logger.enabled) logger.trace_debug("Remove from DB and cache the configState records of all nodes in network: %s", homeIdHexStr);
		
		node2cofigCCs.clear();
		node2cofigRetriesAfterTimeStamp.clear();
		node2state.clear();
		
		try {
			DataSource.cleanNetworkDevicesConfigStates(homeId);
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug("Problem in DB-clean the configState records of all nodes in network: %s", homeIdHexStr);
		}
	}
	

	
	/**
	 * Returns the resulting state code, which is also the value cached for the node.
	 */
	public synchronized int configureDevice(int nodeId) {
		return _configureDevice(nodeId);
	}
	
	/**
	 * Throws IllegalArgumentException for the local controller's node id or for an id with no
	 * device. The controller role decides which path computes the state. The result is persisted
	 * and announced only when it differs from the cached value, so a skipped node, whose cached
	 * state is returned unchanged, produces no write and no event.
	 */
	int _configureDevice(int nodeId) {
		if(logger.enabled) logger.trace_debug("nodeId= %d", nodeId);
		
		if(nodeId == zwCtrl.myNodeId) {
			if(logger.enabled) logger.trace_debug("PROBLEM -> Not allowed attempt to configure local controller.");
			throw new IllegalArgumentException("It is not allowed to configure the local controller.");
		}
		
		ZWaveDevice device = zwCtrl.getDeviceById(nodeId);
		
		// Both role paths receive this starting value of 0.
		int currState = 0;
		
		if(device == null) {
			throw new IllegalArgumentException("Try to configure MISSING node: " + nodeId + " in the network " + homeIdHexStr);
		}

		Integer cacheState = (Integer)node2state.get(Util.intValueOf(nodeId));
		
		if(zwCtrl.calcRole() != 1) { //if primary controller
			currState  = _configureDeviceForPrimary(nodeId, device, currState, cacheState);
			
		} else { //if it is secondary
			if (logger.enabled) logger.trace_debug("Local controller's role is secondary. Will not try to configure device with %d, node= %d", currState ,nodeId);
			currState = _configureDeviceForSecondary(nodeId, device, currState, cacheState);
		}
		
		// If the store write fails, it is logged, but the cache is still updated and the event is
		// still fired.
		if(cacheState == null || cacheState.intValue() != currState) {
			if(logger.enabled) logger.trace_debug("Write new currState= %d of node= %d", currState ,nodeId);
			node2state.put(Util.intValueOf(nodeId), Util.intValueOf(currState));
			
			try {
				DataSource.writeDeviceConfigState(homeId, nodeId, currState);
			} catch (IOException e) {
				if(logger.enabled) logger.trace_debug(e, "Problem DB-write configState of node: %d", nodeId);
			}
			
			// States 0, 1 and 2 share event 84, which carries a dictionary holding the node id and
			// the state. State 3 fires 83 and state 255 fires 82, each with just the node id. Any
			// other value is only logged.
			switch(currState) {
				case 0:
				case 1:
				case 2:
					Dictionary props = new Hashtable(3, 1);
					props.put("mbs.zwave.device.configuration.nodeid", Util.intValueOf(nodeId));
					props.put("mbs.zwave.device.configuration.state", Util.intValueOf(currState));
					sender.fireEvent(84, zwCtrl, props);
				break;
				
				case 3:
					sender.fireEvent(83, zwCtrl, Util.intValueOf(nodeId));
				break;
				
				case 255:
					sender.fireEvent(82, zwCtrl, Util.intValueOf(nodeId));
				break;
				
				default:
					if(logger.enabled) logger.trace_debug("Unexpected configState: %d for node %d", currState, nodeId);
				break;
			}
		}
		
		return currState;
	}
	

	/**
	 * Sends nothing to the node. A node whose cached state is other than 4 keeps that state, while
	 * a missing or reset record becomes 0.
	 */
	private int _configureDeviceForSecondary(int nodeId, ZWaveDevice device, int currState, Integer cacheState) {
		boolean mustConfigure = (cacheState == null) || (cacheState != null && cacheState == 4 );
		if(!mustConfigure) {
			if (logger.enabled) logger.trace_debug("Skip configuration, not necessary to configure node: %d, configState: %d", nodeId, cacheState);
			return cacheState;
		}
		
		if (currState != 0) {
			if (logger.enabled) logger.trace_debug("Start configuration of node: %d, cacheState= %d", nodeId, cacheState);
			sender.fireEvent(81, zwCtrl, Util.intValueOf(nodeId));
			
		}
		currState = 0;
		return currState;
	}

	/**
	 * Works only on nodes with no record or in state 0, 3 or 4. States 1, 2 and 255 are returned
	 * unchanged, so a node with repeated entries or no available config stays there until it is
	 * reset. Example: cached state 3 after a failed association, with the cached array still
	 * holding only that entry, leads doConfig to retry just that entry, subject to the retry
	 * check.
	 */
	private int _configureDeviceForPrimary(int nodeId, ZWaveDevice device, int currState, Integer cacheState) {
		boolean mustConfigure = (cacheState == null) || (cacheState != null && (
					 cacheState.intValue() == 0 ||
					 cacheState.intValue() == 4 ||
					 cacheState.intValue() == 3));
		
		if(!mustConfigure) {
			if (logger.enabled) logger.trace_debug("Skip configuration, not necessary to configure node: %d, configState: %d", nodeId, cacheState);
			return cacheState;
		}

		if(	//take the session manufacturer specific info report cache through new invoked getZWaveCommandClass
				//forgotten & never opened devices
			!isManufacturerSpecificInfoAvailableOrNotSupported(device)
			) {
			currState = 0;
		} else { //opened devices - to configure
			if (logger.enabled) logger.trace_debug("Start configuration of node: %d, cacheState= %d", nodeId, cacheState);
			sender.fireEvent(81, zwCtrl, Util.intValueOf(nodeId));
			
			ZWaveCommandClassConfig[] configCCs = (ZWaveCommandClassConfig[])node2cofigCCs.get(Util.intValueOf(nodeId));
			
			ZWaveDeviceConfigurationProvider configProvider = Activator.configProvider;

			// State 1 is not among the states that must be configured, so a node that meets no
			// provider here is not revisited until it is reset.
			if(configProvider == null) {
				if(logger.enabled) logger.trace_debug("SKIP configuration, missing provider.");
				currState = 1;
				
			} else if(configCCs == null) { // no cached configuration for this node
				if(logger.enabled) logger.trace_debug("Call configProvider to get configuration and fill node2cofigCCs cache");
				// The provider's array is kept in node2cofigCCs only when it has no repeated
				// entry. That same array is the one in which doConfig nulls entries.
				configCCs = configProvider.getConfigForDevice(device);
				
				if(configCCs == null) {
					if (logger.enabled) logger.trace_debug("Skip configuration, provider exists, no available configuration for nodeId: %d", nodeId);
					// Re-checks the manufacturer info, so a node still lacking it gets state 0 and
					// is revisited.
					currState = isManufacturerSpecificInfoAvailableOrNotSupported(device) ? 1 : 0;
					
				} else if(isThereCCDuplication(configCCs)) {
					if(logger.enabled) logger.trace_debug("Failed configuration -> Duplication of CCs from Provider");
					currState = 2;
					
				} else { 
					if(logger.enabled) logger.trace_debug("Correctly taken devConfig from provider.");
					node2cofigCCs.put(Util.intValueOf(nodeId), configCCs);
					currState = doConfig(device, configCCs);
				}
			} else {
				if(logger.enabled) logger.trace_debug("Try to configure configCCs that failed in the previous configuration attempt."); // retry
				// The cached array from an earlier failed attempt is used as it stands, and the
				// provider is not asked again.
				currState = doConfig(device, configCCs);
			}
		}
		return currState;
	}

	
	/**
	 * Returns 3 when the retry window forbids an attempt or when any entry throws. Otherwise it
	 * clears the node's retry data and returns 255, or 0 if manufacturer info is still missing.
	 */
	private int doConfig(ZWaveDevice zwDevice, ZWaveCommandClassConfig[] configCCs) {
		if (logger.enabled) logger.trace_debug("Start doConfig");
		
		if(checkRetryAfterTimeStamp(zwDevice)) {
			
			try {
				// delete existing routes
				if(zwDevice.supportsCommandClass(133) || zwDevice.supportsCommandClass(132) ||
							zwDevice.supportsSecureCommandClass(133) || zwDevice.supportsSecureCommandClass(132)) {
					
					// Return routes are deleted only when no entry has been nulled yet, that is,
					// on an attempt that starts from the full array; a resumed attempt keeps the
					// routes made before. An UnsupportedOperationException from the controller is
					// ignored.
					boolean toDeleteRoutes = true;
					for (int i = 0, len = configCCs.length; i < len; i++) {
						if(configCCs[i] == null) {
							toDeleteRoutes = false;
							break;
						
						}
					}
					if(toDeleteRoutes) {
						try {
							if (logger.enabled) logger.trace_debug("Deleting return routes");
							zwCtrl._deleteRoute(zwDevice);
							
						} catch (UnsupportedOperationException e) {} //do nothing
					}
				}
				
				// Entries run in array order. The first exception stops the loop and leaves that
				// entry and all later ones in place for the next attempt.
				for (int i = 0; i < configCCs.length; i++) {
					if(configCCs[i] == null) { // already configured in a previous attempt
						continue;
					}
					
					// targetClassId selects the handler, with -1 selecting a CustomConfiguration.
					// Any other unmatched id is logged and then nulled just like an applied entry.
					switch(configCCs[i].targetClassId) {
						case 133: 	configureCCAssociation(zwDevice,  (ConfigurationCCAssociation)configCCs[i]);		break;
						case 112: configureCCConfiguration(zwDevice,(ConfigurationCCConfig)configCCs[i]);			break;
						case 132: 	 	configureCCWakeUp(zwDevice,		  (ConfigurationCCWakeUp)configCCs[i]);					break;
						case -1: 							configureCCCustom(zwDevice, 	  (CustomConfiguration)configCCs[i]);				break;
						
						default:
							if (logger.enabled) logger.trace_debug("SKIP Unexpected ZWaveCommandClassConfig class type: %d", configCCs[i].targetClassId);
						break;
					}
					configCCs[i] = null;  // "remember" last successful configured CC 	
				}
			} catch (Exception e) {
				// Counts the failure or, once the count is used up, sets the one-hour deadline.
				calcRetryAfterTimeStamp(zwDevice);
				if(logger.enabled) logger.trace_debug(e, "Failed doConfig");
				
				return 3;
			}
			// A success forgets earlier failures, so a later failure starts counting from 1 again.
			node2cofigRetriesAfterTimeStamp.remove(Util.intValueOf(zwDevice.getNodeID()));
			
			if(logger.enabled) logger.trace_debug("OK doConfig");
			return isManufacturerSpecificInfoAvailableOrNotSupported(zwDevice) ?  255 : 0;
		} else {
			if(logger.enabled) logger.trace_debug("Delayed doConfig");
			return 3;
		}
	}
	

	/**
	 * Picks at most one unsecure and one secure handler. On each side it takes multi-channel
	 * association (142) when that side supports it and command class 96 is supported on either
	 * side, and otherwise plain association (133) on that side. With none of the four handlers,
	 * nothing is set and the entry counts as applied. Unsecure associations are set before secure
	 * ones.
	 */
	private void configureCCAssociation(ZWaveDevice zwDevice, ConfigurationCCAssociation configCCAssoc) throws IOException {
		if(logger.enabled) logger.trace_debug("Start CCAssociation configuration node: %d, allGroups= %b", zwDevice.getNodeID(), configCCAssoc.allGroups);
		
		CCAssociation ccAssoc = null; //supported unsecured
		CCAssociation ccSecureAssoc = null; //supported secured
		
		CCMultiChannelAssociation ccMCA = null; //supported unsecured
		CCMultiChannelAssociation ccSecureMCA = null; //supported secured
		
		if(zwDevice.supportsCommandClass(142) && (zwDevice.supportsCommandClass(96) || zwDevice.supportsSecureCommandClass(96))) {
			ccMCA = (CCMultiChannelAssociation) zwDevice.getZWaveCommandClass(142, 0);
		
		} else if(zwDevice.supportsCommandClass(133)) {
			ccAssoc = (CCAssociation) zwDevice.getZWaveCommandClass(133, 0);
		}
		
		if(zwDevice.supportsSecureCommandClass(142) && (zwDevice.supportsCommandClass(96) || zwDevice.supportsSecureCommandClass(96))) {
			ccSecureMCA = (CCMultiChannelAssociation) zwDevice.getSecureZWaveCommandClass(142, 0);
			
		} else if(zwDevice.supportsSecureCommandClass(133)) {
			ccSecureAssoc = (CCAssociation) zwDevice.getSecureZWaveCommandClass(133, 0);			
		} 	
		
		if(ccAssoc == null && ccSecureAssoc == null && ccMCA == null && ccSecureMCA == null) {
			if(logger.enabled) logger.trace_debug("Skipping Association Set -> Device doesn't have 'CCMultiChannelAssociation' or 'CCAssociation'");
			return;
		}
		
		// For allGroups the group numbers come from each handler's cached groupings count, where
		// -1 means no count is cached. A count of 3 gives groups {1, 2, 3}.
		if(configCCAssoc.allGroups) {
			// Set when the unsecure side had no count, and cleared when a secure side has one. An
			// IOException, and so a retry, results only when the unsecure side lacked a count and
			// no secure count made up for it.
			boolean throwExceptionNoGroupInfo = false;
			if(ccMCA != null) { // if MCA is supported for set then APPLY MCA for each of supported groups by set for the corresponding configured node -> for each of device groups configure the CONTROLLER to be associated
				int groupsCount = ccMCA.getCachedGroupings();
				
				if(groupsCount != -1) {
					int[] allGroups = new int[groupsCount];
					for (int i = 0; i < groupsCount; i++) {
						allGroups[i] = i+1;
					}
					
					setMCAssociations(zwDevice, allGroups, false);
				} else {
					if(logger.enabled) logger.trace_debug("Skipping Association allGroups -> Empty cache for groupings count.");
					throwExceptionNoGroupInfo = true;
				}
			} else if(ccAssoc != null) {
				int groupsCount = ccAssoc.getCachedGroupings();
				if(groupsCount != -1) {
					int[] allGroups = new int[groupsCount];
					for (int i = 0; i < groupsCount; i++) {
						allGroups[i] = i+1;
					}
					
					setAssociations(zwDevice, allGroups, false);
				} else {
					if(logger.enabled) logger.trace_debug("Skipping Association allGroups -> Empty cache for groupings count.");
					throwExceptionNoGroupInfo = true;
				}
			}
			
			if(ccSecureMCA != null) { // if secure MCA is supported for set then APPLY SECURE MCA for each of supported groups by set for the corresponding configured node
				int groupsCount = ccSecureMCA.getCachedGroupings();
				
				if(groupsCount != -1) {
					throwExceptionNoGroupInfo = false;
					int[] allGroups = new int[groupsCount];
					for (int i = 0; i < groupsCount; i++) {
						allGroups[i] = i+1;
					}
					setMCAssociations(zwDevice, allGroups, true);
					
				} else if(logger.enabled) logger.trace_debug("Skipping Secure MC Association allGroups -> Empty cache for groupings count.");
				if(throwExceptionNoGroupInfo) {
					throw new IOException(ccMCA.getNodeInfo()+"Missing association groupings count info.");
				}
			} else if(ccSecureAssoc != null) {
				int groupsCount = ccSecureAssoc.getCachedGroupings();
				if(groupsCount != -1) {
					throwExceptionNoGroupInfo = false;
					int[] allGroups = new int[groupsCount];
					for (int i = 0; i < groupsCount; i++) {
						allGroups[i] = i+1;
					}
					setAssociations(zwDevice, allGroups, true);
					
				} else if(logger.enabled) logger.trace_debug("Skipping Secure Association allGroups -> Empty cache for groupings count.");
				if(throwExceptionNoGroupInfo) {
					throw new IOException(ccAssoc.getNodeInfo()+"Missing association groupings count info.");
				}
			} else if(throwExceptionNoGroupInfo) {
				throw new IOException((ccMCA != null ? ccMCA.getNodeInfo() : ccAssoc.getNodeInfo())+"Missing association groupings count info.");
			}
		} else {
			// Otherwise the entry's groups array is used as given on both sides.
			if(ccMCA != null) {
				if(logger.enabled) logger.trace_debug("MCAssoc allGroups= false");
				setMCAssociations(zwDevice, configCCAssoc.groups, false);
			} else if(ccAssoc != null) {
				if(logger.enabled) logger.trace_debug("allGroups= false");
				setAssociations(zwDevice, configCCAssoc.groups, false);
			}
			
			if(ccSecureMCA != null) {
				if(logger.enabled) logger.trace_debug("MCAssoc secure allGroups= false");
				setMCAssociations(zwDevice, configCCAssoc.groups, true);
			} else if(ccSecureAssoc != null) {
				if(logger.enabled) logger.trace_debug("secure allGroups= false");
				setAssociations(zwDevice, configCCAssoc.groups, true);	
			}
		}
	}

	/**
	 * Group 0 ends the whole call, so entries after a 0 are ignored. Group 1 of a device whose
	 * isPlus() is true goes to the SUC/SIS node when one exists; every other group goes to the
	 * local controller. Example: groups {1, 3, 0, 5} on such a device, with SUC node 2 and
	 * controller node 1, associate group 1 with node 2 and group 3 with node 1, and never reach
	 * group 5.
	 */
	private void setAssociations(ZWaveDevice device, int groups[], boolean secure) throws IOException {
		int sucSISNodeId = zwCtrl.zWaveController.getSUCNode();
		
		for (int j = 0; j < groups.length; j++) {
			if(groups[j] == 0) {
				if(logger.enabled) logger.trace_debug("Group: %d, device: %d", groups[j], device.getNodeID());
				return;
			}
			
			int targetNodeID = zwCtrl.myNodeId;
			if(groups[j] == 1 && sucSISNodeId != -1) { // -1: no SUC/SIS node
				if(device.isPlus()) {
					targetNodeID = sucSISNodeId;
				}
			}
			
			// When the target is the device itself, the loop stops and later groups are not set.
			if(targetNodeID != device.getNodeID()) {
				if(logger.enabled) logger.trace_debug("Group: %d, device: %d", groups[j], device.getNodeID());
				
				// set the association
				zwCtrl._createAssociation(device, groups[j], zwCtrl.getDeviceById(targetNodeID), secure);
				
				// verify if association was successful
				CCAssociation cs = !secure ? (CCAssociation)device.getZWaveCommandClass(133, 0) :
						(CCAssociation)device.getSecureZWaveCommandClass(133, 0); 
				// Each association is read back from the device, and the report's array is sorted
				// in place because binarySearch needs sorted input. A target missing from the list
				// throws IOException, which doConfig treats as a failed attempt.
				CCAssociation.AssociationReport ar = cs.getAssociation(groups[j]);
				
				Arrays.sort(ar.nodeIds);
				if(Arrays.binarySearch(ar.nodeIds, targetNodeID) < 0) {
					if(logger.enabled) logger.trace_debug("Association was unsuccessful, will retry");
					throw new IOException(cs.getNodeInfo()+"Assosciation unsuccessful");
				}
			} else {
				if(logger.enabled) logger.trace_debug("Skipping association because nodeId equals targetNodeId: %d", targetNodeID);
				break;
			}
		}
		
		if(logger.enabled) logger.trace_debug("Created Associations -> source device: %d, target device(Controller): %d", device.getNodeID(), zwCtrl.myNodeId);
	}
	

	/**
	 * Targets are chosen as in setAssociations, and each association is created with source and
	 * target end point 0.
	 */
	private void setMCAssociations(ZWaveDevice device, int[] groups, boolean secure) throws IOException {
		int sucSISNodeId = zwCtrl.zWaveController.getSUCNode();
		
		for (int j = 0; j < groups.length; j++) {
			if(groups[j] == 0) {
				if(logger.enabled) logger.trace_debug("Group: %d, device: %d", groups[j], device.getNodeID());
				return;
			}
			
			int targetNodeID = zwCtrl.myNodeId;
			if(groups[j] == 1 && sucSISNodeId != -1) { // -1: no SUC/SIS node
				if(device.isPlus()) {
					targetNodeID = sucSISNodeId;
				}
			}
			
			if(targetNodeID != device.getNodeID()) {
				if(logger.enabled) logger.trace_debug("srcEndpoint: %d, group: %d, device: %d", 0, groups[j], device.getNodeID());
				
				//set the association
				zwCtrl._createAssociation(device, 0, groups[j], zwCtrl.getDeviceById(targetNodeID), 0, secure);
				
				//verify if association was successful
				CCMultiChannelAssociation cs = (CCMultiChannelAssociation)(!secure ? device.getZWaveCommandClass(142, 0) :
						device.getSecureZWaveCommandClass(142, 0)); 
				
				// Success requires the target to appear in the report's multi-channel node list
				// or, failing that, in its plain node list. A null multi-channel list counts as a
				// failure unless the plain list holds the target.
				CCMultiChannelAssociation.AssociationReport ar = cs.getMultiChannelAssociation(groups[j]);
				IOException ioe = null;
				if(ar.mc_nodeIds == null) {
					if(logger.enabled) logger.trace_debug("MC association was unsuccessful. Will retry");
					
					ioe = new IOException(cs.getNodeInfo()+"MC Association with dummy ep 0 unsuccessful");
				}
				
				if(ioe == null) {
					Arrays.sort(ar.mc_nodeIds);
					if(Arrays.binarySearch(ar.mc_nodeIds, targetNodeID) < 0) {
						if(logger.enabled) logger.trace_debug("MC association gw end-point was unsuccessful. Will retry");
						
						ioe = new IOException(cs.getNodeInfo()+"MC Association with dummy ep 0 unsuccessful");
					} else {
						if(logger.enabled) logger.trace_debug("Created MC Associations -> source device: %d, end-point: %d, target device(Controller): %d", device.getNodeID(), 0, targetNodeID);	
					}
				}
				if(ioe != null && ar.nodeIds != null) {
					Arrays.sort(ar.nodeIds);
					if(Arrays.binarySearch(ar.nodeIds, targetNodeID) < 0) {
						if(logger.enabled) logger.trace_debug("MC association gw end-point was unsuccessful. Will retry");
						
						ioe = new IOException(cs.getNodeInfo()+"MC Association unsuccessful");
					} else {
						if(logger.enabled) logger.trace_debug("Created MC Associations -> source device: %d, target device(Controller): %d", device.getNodeID(), targetNodeID);	
						
						ioe = null;
					}
				}
				// On failure the plain-association path runs over the whole groups array, not just
				// this group, and any IOException it throws is what propagates. If it succeeds,
				// this loop carries on with the next group.
				if(ioe != null) {  
					if(logger.enabled) logger.trace_debug("MC association with gw was unsuccessful will try normal association");
					setAssociations(device, groups, secure); // fall back to plain association
				}
			} else {
				if(logger.enabled) logger.trace_debug("Skip MC association because nodeId equals targetNodeId: "+targetNodeID);
				break;
			}
		}
	}
	
	
	/**
	 * Uses the unsecure handler when it is supported, else the secure one; with neither, the entry
	 * counts as applied. Variables are sent in array order, each either reset to default or set to
	 * its value using its varLen. The first IOException stops the remaining variables.
	 */
	private void configureCCConfiguration(ZWaveDevice zwDevice, ConfigurationCCConfig configCCConfig) throws IOException {
		if(logger.enabled) logger.trace_debug("Starting CCConfiguration config node: %d", zwDevice.getNodeID());
		
		CCConfiguration ccConf = null;
		if(zwDevice.supportsCommandClass(112)) {
			ccConf = (CCConfiguration)zwDevice.getZWaveCommandClass(112, 0);
			
		} else if(zwDevice.supportsSecureCommandClass(112)) {
			ccConf = (CCConfiguration)zwDevice.getSecureZWaveCommandClass(112, 0);
			
		} else {
			if(logger.enabled) logger.trace_debug("Skipping CCConfiguration -> device does not have 'CCConfiguration'");
			return;
		}
		
		for (int i = 0; i < configCCConfig.vars.length; i++) {
			if(configCCConfig.vars[i].setDefault) {
				if(logger.enabled) logger.trace_debug("Reset default configuration node= %d, var= %d", zwDevice.getNodeID() , configCCConfig.vars[i].varId);
				ccConf.resetToDefault(configCCConfig.vars[i].varId, configCCConfig.vars[i].varLen);
			} else {
				if(logger.enabled) logger.trace_debug("Setting configuration node= %d, var= %d, value= %d", zwDevice.getNodeID() , configCCConfig.vars[i].varId, configCCConfig.vars[i].value);
				ccConf.setVar(configCCConfig.vars[i].varId, configCCConfig.vars[i].varLen, configCCConfig.vars[i].value);
			}
		}
	}

	/**
	 * Leaves the device alone when the cached report already names a destination other than 0 and
	 * 0xFF.
	 */
	private void configureCCWakeUp(ZWaveDevice zwDevice, ConfigurationCCWakeUp configCCWakeUp) throws IOException {
		if(logger.enabled) logger.trace_debug("Starting CCWakeUp configuration for node: %d, interval: %d", configCCWakeUp.config.node, configCCWakeUp.config.interval);
		
		CCWakeUp ccWakeUp = null;
		if(zwDevice.supportsCommandClass(132)) {
			ccWakeUp = (CCWakeUp)zwDevice.getZWaveCommandClass(132, 0);
			
		} else if(zwDevice.supportsSecureCommandClass(132)) {
			ccWakeUp = (CCWakeUp)zwDevice.getSecureZWaveCommandClass(132, 0);
		} else {
			if(logger.enabled) logger.trace_debug("Skipping CCWakeUp -> device does not have 'CCWakeUp'");
			return;
		}
		
		CCWakeUp.WakeUpIntervalReport wuRep = ccWakeUp.getCachedWakeUpInterval(); //cached
		if(wuRep != null && wuRep.node != 0 && wuRep.node != 0xFF) { // wake up destination already set
			return;
		}
		
		/*
		*	REMEMBER: WakeUpNode-Remark from javadoc:
		*		"Changes to NodeID in case of network reconfiguration. 
		* 		The primary controller should never change Wake Up Notification Destination
		*		if its own Node ID changes because the SUC resigns its role."
		*/
		int targetSUCNode = zwCtrl.zWaveController.getSUCNode();
		// A config node of -1 means the SUC node when getSUCNode returns more than 0, else the
		// local controller. For example, SUC 0 and controller 1 give target 1, while SUC 5 gives
		// target 5.
		int targetNode = (configCCWakeUp.config.node == -1) ?  ((targetSUCNode <= 0) ? zwCtrl.myNodeId : targetSUCNode) :  configCCWakeUp.config.node;
		
		// An interval of -1 reuses the cached interval. With no usable cached value the entry
		// fails, so it is retried later.
		if(configCCWakeUp.config.interval == -1) { //use from cache
			if(wuRep == null || wuRep.interval == -1) { // if not found previous successful Cache operations
				if(logger.enabled) logger.trace_debug("CCWakeUp failed-> inappropriate wakeUp interval from both ConfigProvider and ZWDriverCache");
				
				throw new IOException(ccWakeUp.getNodeInfo()+"Inappropriate WakeUp Interval from both: ConfigProvider and ZWDriverCache.");
			}
			if(logger.enabled) logger.trace_debug("CCWakeUp configuration sourceNode: %d, targetNode: %d, cached_interval: %d", zwDevice.getNodeID(), targetNode, wuRep.interval);
			ccWakeUp.setWakeUpInterval(wuRep.interval, targetNode);
			
		} else {
			if(logger.enabled) logger.trace_debug("CCWakeUp config sourceNode: %d, targetNode: %d, provider_interval: %d", zwDevice.getNodeID(), targetNode, configCCWakeUp.config.interval);
			ccWakeUp.setWakeUpInterval(configCCWakeUp.config.interval, targetNode);
		}
		// A failed read-back is only logged and does not fail the entry.
		try {
			ccWakeUp.getWakeUpInterval();
		} catch (IOException e) {
			if(logger.enabled) logger.trace_debug(e, "Unable to get the new value of the wake up interval");
		}
	}
	
	/**
	 * Hands the wrapped controller and the device to the entry, which does the work; its
	 * IOException fails the attempt like any other entry.
	 */
	private void configureCCCustom(ZWaveDevice zwDevice, CustomConfiguration customConfig) throws IOException {
		if(logger.enabled) logger.trace_debug("Starting CustomCC config node: %d", zwDevice.getNodeID());
		
		customConfig.applyConfig(zwCtrl.getWrappedZWaveController(), zwDevice);
		if(logger.enabled) logger.trace_debug("Finishing CustomCC config.");
	}
	
	// Checks whether the same config instance appears more than once
	private boolean isThereCCDuplication(ZWaveCommandClassConfig[] configCCs) {
		for (int i = 0; i < configCCs.length; i++) {
			for (int j = 0; j < configCCs.length; j++) {
				if(i != j) {
					if(configCCs[i] == configCCs[j]) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Allows an attempt when there is no entry or the stored value is still a count of at most 3.
	 * It also allows one when the deadline has passed, in which case the entry is dropped so
	 * counting restarts. Example: after four failures the value is now + 3600000, so calls within
	 * the next hour return false and doConfig reports 3.
	 */
	private boolean checkRetryAfterTimeStamp(ZWaveDevice device) {
		boolean toCountinue = false;
		
		Integer nodeId = Util.intValueOf(device.getNodeID());
		Long ts = (Long)node2cofigRetriesAfterTimeStamp.get(nodeId);
		if(ts == null ||  ts <= MAX_RETRY_COUNT) { // value is still a retry count, not a timestamp
			toCountinue = true;
			if(logger.enabled) logger.trace_debug("Current retryCount: %d", ts);
		
		} else if(ts < System.currentTimeMillis()) {  // if expired
			if(logger.enabled) logger.trace_debug("Retry timestamp has expired.");
			node2cofigRetriesAfterTimeStamp.remove(nodeId);
			toCountinue = true;
			
		} else { //retry count exceeded and not expired yet
			if(logger.enabled) logger.trace_debug("Retry timestamp has NOT expired.");
		}
		
		return toCountinue;
	}

	/**
	 * Trace from an empty entry: failures 1 to 3 store 1, 2 and 3. The fourth failure finds 3, not
	 * below MAX_RETRY_COUNT, and stores the deadline. With checkRetryAfterTimeStamp this allows
	 * four attempts before the first one-hour pause.
	 */
	private void calcRetryAfterTimeStamp(ZWaveDevice device) {
		Integer nodeId = Util.intValueOf(device.getNodeID());
		Long ts = (Long)node2cofigRetriesAfterTimeStamp.get(nodeId);
		
		long lts = (ts == null) ? 0 : ts;
		if(lts < MAX_RETRY_COUNT) { 
			node2cofigRetriesAfterTimeStamp.put(nodeId, new Long(++lts));
			if(logger.enabled) logger.trace_debug("Incremented retryCount: %d", lts);
			
		} else { // MAX_RETRY_COUNT has been already reached
			node2cofigRetriesAfterTimeStamp.put(nodeId, new Long(System.currentTimeMillis() + RETRY_AFTER_MILIS));
			if(logger.enabled) logger.trace_debug("delaying retry with 1h...");

		}
	}
	
	/*
	 * Returns true if the device supports the manufacturer specific CC and its
	 * report is cached, or if the device does not support that CC at all.
	 */
	boolean isManufacturerSpecificInfoAvailableOrNotSupported(ZWaveDevice device) {
		// With no known command class list the answer is false, so the node stays in state 0 until
		// that list is available.
		if(device.getCommandClasses() == null)
			return false;
		
		boolean result = false;
		// The unsecure handler is preferred; the secure one is looked up only when the first
		// lookup returns null.
		CCManufacturerSpecific ms = (CCManufacturerSpecific) device.getZWaveCommandClass(114, 0);
		if(ms == null) {
			ms = (CCManufacturerSpecific) device.getSecureZWaveCommandClass(114, 0);
		}
		
		if(ms != null) {
			CCManufacturerSpecific.ManufacturerSpecificReport r = ms.getCachedManufacturerSpecificInfo();
			if(r != null) { 
				result = true;
			}
		} else if (!device.supportsCommandClass(114) && !device.supportsSecureCommandClass(114)) { // if not supports the CC
			result = true;
		}
		return result;
	}
}
