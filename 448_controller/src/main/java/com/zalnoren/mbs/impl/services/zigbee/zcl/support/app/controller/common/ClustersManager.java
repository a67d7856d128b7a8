/*
 * Tracks the platform services this controller needs and turns configuration updates into a set of
 * ZCL cluster handlers. A ServiceTracker opened in the constructor feeds the metadata, timer,
 * database, event, thread-pool and coordinator-connection services into fields and a map of
 * connections through the tracker callbacks. The ManagedService callback rebuilds the Basic,
 * Identify, OTA Upgrade, IAS Zone and Time handlers from their filter keys, plus generic clusters
 * named in the global-attribute entries. Handlers call back into the db helpers, which keep values
 * under clusterId/connectionPid/... paths in a custom database obtained by alias.
 */
package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.BasicCluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.IASZoneCluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.IdentifyCluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.OTAUpgradeCluster;
import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.TimeCluster;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ClustersManager implements ServiceTrackerCustomizer, ManagedService {

	/**
	 * Alias under which the custom database is obtained from and released to the DBManager in
	 * setDBManager.
	 */
	private static final String DB_ALIAS = "zigbee.zcl.app.controller";	
	/**
	 * Prefixes for the third path segment, so attribute nodes and property-category nodes can
	 * share a connection node and dbListCategories can tell them apart.
	 */
	private static final String DB_ATTRIBUTE = "attribute-";
	private static final String DB_PROPERTIES = "properties-";
	
	/**
	 * updated ignores any dictionary whose service.pid is not this value.
	 */
	public static final String CLUSTERS_CONFIGURATION_PID = "zigbee.zcl.app.controller.pid";	
	/**
	 * Filter keys must hold String values that parse as OSGi filters; the attribute keys hold
	 * String arrays and the retries key an Integer, as updated casts them.
	 */
	private static final String BASIC_CLSUTER_FILTER = "basic.cluster.filter";
	public static final String BASIC_CLSUTER_ATTRIBUTES = "basic.cluster.attributes";
	private static final String IDENTIFY_CLSUTER_FILTER = "identify.cluster.filter";
	private static final String OTA_UPGRADE_CLSUTER_FILTER = "ota.upgrade.cluster.filter";
	private static final String OTA_UPGRADE_MAX_RETRIES = "ota.upgrade.cluster.max.retries";
	private static final String IAS_ZONE_ENTROLL_FILTER = "ias.zone.enroll.filter";
	private static final String GLOBAL_CLUSTER_ATTRIBUTES = "global.cluster.attributes";
	private static final String TIME_CLSUTER_FILTER = "time.cluster.filter";

	private static final String LOG_PREFIX = "[ClustersManager] ";

	/**
	 * Keyed by the panServicePid property of each tracked connection's reference; a reference
	 * without it maps under a null key.
	 */
	private final Map<String, CoordinatorConnection> iCoordinatorConnections;
	private final BundleContext bc;
	private final Log log;
	private final ServiceTracker tracker;
	/**
	 * Live cluster handlers keyed by cluster id string; entries are added and replaced by updated
	 * and disposed by isValid or dispose.
	 */
	private final Map<String, Cluster> iClustersContext;
	private ZCLMetaDataService zclMetadataService;
	private Timer timer;
	private DBManager dbManager;
	/**
	 * Null whenever no DBManager is tracked or obtaining the custom DB failed; every db helper
	 * checks this and only logs a warning.
	 */
	private DB db;
	private ThreadPoolManager tpManager;
	private EventAdmin ea;

	/**
	 * Set by dispose; afterwards addingService refuses services and updated does nothing.
	 */
	private boolean disposed;

	/**
	 * Both maps are created before tracker.open(), because opening calls addingService at once for
	 * services already registered, and those callbacks write into the maps.
	 */
	public ClustersManager(BundleContext bc, Log log) throws InvalidSyntaxException {
		this.bc = bc;
		this.log = log;
		this.iCoordinatorConnections = new HashMap<String, CoordinatorConnection>();
		this.iClustersContext = new HashMap<String, Cluster>();
		// Matches a service that publishes any one of the six tracked interfaces, so a single
		// tracker and one set of callbacks serve all of them.
		Filter f = bc.createFilter("(|(" + Constants.OBJECTCLASS + "=" + ZCLMetaDataService.class.getName() +
				               ")(" + Constants.OBJECTCLASS + "=" + Timer.class.getName() + 
				               ")(" + Constants.OBJECTCLASS + "=" + DBManager.class.getName() + 
				               ")(" + Constants.OBJECTCLASS + "=" + EventAdmin.class.getName() + 
				               ")(" + Constants.OBJECTCLASS + "=" + ThreadPoolManager.class.getName() + 
				               ")(" + Constants.OBJECTCLASS + "=" + CoordinatorConnection.class.getName() + "))");
		tracker = new ServiceTracker(bc, f, this);
		tracker.open();
	}

	public ZCLMetaDataService getZCLMetadata() {
		return zclMetadataService;
	}

	public Timer getTimer() {
		return timer;
	}
	
	public EventAdmin getEventAdmin() {
		return ea;
	}

	public ThreadPoolManager getThreadPoolManager() {
		return tpManager;
	}

	/**
	 * Writes the attribute object itself at clusterId/connectionPid/attribute-<id>; a missing
	 * database or any store failure is only logged, so callers cannot detect a lost write.
	 */
	public void dbStoreAttribute(String clusterId, Attribute attribute) {
		String[] path = new String[]{clusterId, 
				                     attribute.getConnectionPid(), 
				                     DB_ATTRIBUTE + attribute.getIdentifier()};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Storing attribute: " + pathToString(path) + "=" + attribute.getValue(), null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
		} else {
			try {
				// Type code 20 is the same code dbType returns for Externalizable values.
				db.setValue(path, attribute, (byte) 20);
			} catch (Exception e) {
				log.warning(LOG_PREFIX + "Error while storing db node: " + pathToString(path), e);
			}
		}
	}

	
	/**
	 * Fills the given attribute in place from its stored node; when the node is absent, the
	 * database is missing or reading fails, the attribute keeps the value it already had.
	 */
	public void dbLoadAttribute(String clusterId, Attribute attribute) {
		String[] path = new String[]{clusterId, 
				     				 attribute.getConnectionPid(), 
				     				 DB_ATTRIBUTE + attribute.getIdentifier()};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Loading attribute: " + pathToString(path), null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
			return;
		} else {
			try {
				if(db.isPresent(path)) {					
					db.getValue(path, attribute);					
				} else
					if(log.getDebug())
						log.debug(LOG_PREFIX + "Attribute " + pathToString(path) + 
								                  " was not previously stored.", null);
			} catch (Exception e) {
				log.warning(LOG_PREFIX + "Error while loading db node: " + pathToString(path), e);
			}
		}
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Loaded attribute: " + pathToString(path) + "=" + attribute.getValue(), null);
	}
	
	/**
	 * Stores one value at clusterId/connectionPid/properties-<category>/<name>, with the type code
	 * chosen by dbType.
	 */
	public void dbStoreProperty(String clusterId, String connectionPid, String category, String name, Object value) {
		String[] path = new String[]{clusterId, 
									connectionPid, 
									DB_PROPERTIES + category, 
									name};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Storing property: " + pathToString(path) + "=" + value, null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
		} else {
			try {
				// dbType is called inside the try, so an unsupported value type ends up as a
				// logged warning, not a thrown exception.
				db.setValue(path, value, dbType(value));
			} catch (Exception e) {
				log.warning(LOG_PREFIX + "Error while storing db node: " + pathToString(path), e);
			}
		}
	}
	
	/**
	 * Lists the children of the connection node and keeps only the property categories; a missing
	 * database or a failed listing gives an empty list.
	 */
	public List<String> dbListCategories(String clusterId, String connectionPid) {
		String[] path = new String[]{clusterId, 
				 							connectionPid};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "List property categories: " + pathToString(path), null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
			return new ArrayList<String>(); 
		}
		List<String> categories = new ArrayList<String>();
		try {
			String[] names = db.list(path, (byte) 2);
			for(String name : names){
				if(name.startsWith(DB_PROPERTIES)){
					// For example a child named properties-ota yields the category ota, while
					// attribute-0 is skipped.
					name = name.substring(DB_PROPERTIES.length());
					categories.add(name);
					log.debug(LOG_PREFIX + "Found property category: " + name, null);
				}
			}
		} catch (Exception e) {
			log.warning(LOG_PREFIX + "Error while loading db node: " + pathToString(path), e);
		}
		return categories;
	}
	
	/**
	 * Returns the stored value, or null when the node is absent, the database is missing or
	 * reading fails; callers cannot tell these cases apart.
	 */
	public Object dbLoadProperty(String clusterId, String connectionPid, String category, String name) {
		String[] path = new String[]{clusterId, 
										connectionPid,
										DB_PROPERTIES + category,
										name};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Loading property: " + pathToString(path), null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
			return null; 
		}
		Object value = null;
		try {			
			if(db.isPresent(path)) {
				value = db.getValue(path);
			} else
				if(log.getDebug())
					log.debug(LOG_PREFIX + "Property " + pathToString(path) + 
											" was not previously stored.", null);
		} catch (Exception e) {
			log.warning(LOG_PREFIX + "Error while loading db node: " + pathToString(path), e);
		}
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Loaded property: " + pathToString(path) + "=" + value, null);
		return value;
	}
	
	/**
	 * Writes each map entry as a sibling node under properties-<category>; a failure on one entry
	 * is logged and the loop goes on to the next.
	 */
	public void dbStoreProperties(String clusterId, String connectionPid, String category, Map<String, Object> properties) {
		String[] path = new String[]{clusterId, 
									connectionPid, 
									DB_PROPERTIES + category, 
									""};
		Iterator<Map.Entry<String, Object>> i = properties.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, Object> property = i.next();
			// The same path array is reused, so only the last segment changes per entry.
			path[3] = property.getKey();
			
			if (log.getDebug())
				log.debug(LOG_PREFIX + "Storing property: " + pathToString(path) + "=" + property.getValue(), null);
			
			// The database check sits inside the loop, so an empty map logs nothing and a missing
			// database stops at the first entry.
			if (db == null) {
				log.warning(LOG_PREFIX + "DB service is missing!", null);
				return;
			}
			
			try {
				db.setValue(path, property.getValue(), dbType(property.getValue()));
			} catch (Exception e) {
				log.warning(LOG_PREFIX + "Error while storing db node: " + pathToString(path), e);
			}
		}
		
	}
	
	/**
	 * Reads every child of the category node into a new map keyed by child name; with no database
	 * the map comes back empty.
	 */
	public Map<String, Object> dbLoadProperties(String clusterId, String connectionPid, String category) {
		String[] rPath = new String[] {clusterId, 
										connectionPid, 
										DB_PROPERTIES + category};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Loading properties: " + pathToString(rPath), null);
		
		Map<String, Object> properties = new HashMap<String, Object>();
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
			return properties; 
		}

		String[] path = new String[] {clusterId,
				 			 	    connectionPid,
				 			 	    DB_PROPERTIES + category,
				 			 	    ""};

		try {
			// Any exception here ends the loop, so the caller gets the entries read so far and the
			// warning shows the last path tried.
			String[] names = db.list(rPath, (byte) 2);
			for (String name : names) {
				path[3] = name;
				Object value = db.getValue(path);
				properties.put(name, value);
				if(log.getDebug())
					log.debug(LOG_PREFIX + "Loaded property: " + pathToString(path) + "=" + value, null);
			}
		} catch (Exception e) {
			log.warning(LOG_PREFIX + "Error while loading db node: " + pathToString(path), e);
		}
		return properties;
	}
	
	/**
	 * Deletes the whole category node, with all its properties, only when it exists.
	 */
	public void dbRemoveCategory(String clusterId, String connectionPid, String category) {
		String[] path = new String[] {clusterId, connectionPid, DB_PROPERTIES + category};
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Removing properties category: " + pathToString(path), null);
		if(db == null) {
			log.warning(LOG_PREFIX + "DB service is missing!", null);
			return; 
		}
		try {
			if(db.isPresent(path)) {
				db.delete(path);
			}
		} catch (Exception e) {
			log.warning(LOG_PREFIX + "Error while removing db node: " + pathToString(path), e);
		}
	}
		
	
	/**
	 * Maps a value, or an array of the same element type, to the type code the database's setValue
	 * takes; null maps to 0.
	 */
	private static byte dbType(Object value) {
		if(value == null) {
			return 0;
		} else if(value instanceof String || value instanceof String[]) {
			return 2;
		} else if(value instanceof Boolean || value instanceof boolean[]) {
			return 10;
		} else if(value instanceof Integer || value instanceof int[]) {
			return 4;
		} else if(value instanceof Long || value instanceof long[]) {
			return 8;
		} else if(value instanceof Byte || value instanceof byte[]) {
			return 12;
		} else if(value instanceof Short || value instanceof short[]) {
			return 6;
		} else if(value instanceof Character || value instanceof char[]) {
			return 14;
		} else if(value instanceof Double || value instanceof double[]) {
			return 18;
		} else if(value instanceof Float || value instanceof float[]) {
			return 16;
		} else if(value instanceof Externalizable || value instanceof Externalizable[]) {
			return 20;
		}
		// Types outside the listed ones, such as a List or Map, end here.
		throw new IllegalArgumentException("Unsupported Object type: " + value + "!");
	}
	
	public CoordinatorConnection getCoordinatorConnection(String pid) {
		return iCoordinatorConnections.get(pid);
	}

	public Map<String, CoordinatorConnection> getCoordinatorConnections(){
		// Returns a copy, so callers can iterate or change it without touching the tracked set.
		return new HashMap<String, CoordinatorConnection>(iCoordinatorConnections);
	}
	
	/**
	 * Searches connections in map order, trying the IEEE address and then the network address on
	 * each one before moving on, so a network-address match on an earlier connection wins over an
	 * IEEE match on a later one; null when nothing matches.
	 */
	public ZigBeeDevice getDeviceByIEEEAddress(byte[] ieeeAddress, byte[] networkAddress){
		Iterator<CoordinatorConnection> i = iCoordinatorConnections.values().iterator();
		while(i.hasNext()){
			NodeDiscoveryService nds = i.next().getNodeDiscoveryService();
			ZigBeeDevice device = nds.getDeviceByIEEEAddress(ieeeAddress);
			if(device != null)
				return device;
			
			device = nds.getDeviceByNetworkAddress(networkAddress);
			if(device != null)
				return device;
		}
		return null;
	}
	
	/**
	 * Clusters are disposed before the tracker closes, then the connection map is cleared and the
	 * flag set, so no later callback or update builds new state.
	 */
	public synchronized void dispose() {
		Iterator<Cluster> i = iClustersContext.values().iterator();
		while (i.hasNext()) {
			i.next().dispose();
		}
		this.iClustersContext.clear();
		// Closing the tracker calls removedService for each tracked service, clearing the service
		// fields and releasing the custom DB.
		tracker.close();
		this.iCoordinatorConnections.clear();
		disposed = true;
	}

	/**
	 * Returning null while disposed tells the tracker not to track the service; otherwise the
	 * returned object is what modifiedService and removedService later receive.
	 */
	public synchronized Object addingService(ServiceReference reference) {
		if (disposed)
			return null;

		Object service = this.bc.getService(reference);
		if (service instanceof ZCLMetaDataService) {
			setZCLMetadataService((ZCLMetaDataService) service);
		} else if (service instanceof Timer) {
			this.timer = (Timer) service;
		} else if (service instanceof DBManager) {
			setDBManager((DBManager) service);
		} else if (service instanceof EventAdmin) {
			this.ea = (EventAdmin) service;
		} else if (service instanceof ThreadPoolManager) {
			this.tpManager = (ThreadPoolManager) service;
		} else if (service instanceof CoordinatorConnection) {
			setCoordinatorConnection(getPid(reference), (CoordinatorConnection) service);
		}

		return service;
	}

	/**
	 * Property changes re-run the same setters, so a changed connection pid adds an entry under
	 * the new pid.
	 */
	public synchronized void modifiedService(ServiceReference reference, Object service) {
		if (service instanceof ZCLMetaDataService) {
			setZCLMetadataService((ZCLMetaDataService) service);
		} else if (service instanceof Timer) {
			this.timer = (Timer) service;
		} else if (service instanceof DBManager) {
			setDBManager((DBManager) service);
		} else if (service instanceof EventAdmin) {
			this.ea = (EventAdmin) service;
		} else if (service instanceof ThreadPoolManager) {
			this.tpManager = (ThreadPoolManager) service;
		} else if (service instanceof CoordinatorConnection) {
			setCoordinatorConnection(getPid(reference), (CoordinatorConnection) service);
		}
	}

	/**
	 * Each field is reset to null, and the DBManager branch also releases the custom DB.
	 */
	public synchronized void removedService(ServiceReference reference, Object service) {
		if (service instanceof ZCLMetaDataService) {
			setZCLMetadataService((ZCLMetaDataService) null);
		} else if (service instanceof Timer) {
			this.timer = null;
		} else if (service instanceof DBManager) {
			setDBManager((DBManager) null);
		} else if (service instanceof EventAdmin) {
			this.ea = null;
		} else if (service instanceof ThreadPoolManager) {
			this.tpManager = null;
		} else if (service instanceof CoordinatorConnection) {
			// A removed connection only loses its map entry; no cluster is called.
			setCoordinatorConnection(getPid(reference), null);
		}
	}

	/**
	 * Rebuilds handlers in a fixed order: global attributes are parsed first, then each named
	 * cluster is disabled or rebuilt by its filter key, and last the remaining global-attribute
	 * entries create or update generic clusters. A parse error throws ConfigurationException and
	 * leaves the clusters handled before it already changed.
	 */
	public synchronized void updated(Dictionary properties) throws ConfigurationException {
		if(disposed || properties == null || !CLUSTERS_CONFIGURATION_PID.equals(properties.get(Constants.SERVICE_PID))) {
			return;
		}
		Map<String, Map<Integer, AttributeConfiguration>> globalAttributes = new HashMap<String, Map<Integer, AttributeConfiguration>>();
		// Also clears the supported global attributes of every existing cluster, so attributes
		// left out of this configuration are dropped.
		parseGlobalAttributes(globalAttributes, (String[]) properties.get(GLOBAL_CLUSTER_ATTRIBUTES));
		BasicCluster iBasicCluster;
		String filter = (String) properties.get(BASIC_CLSUTER_FILTER);
		// isValid has already removed and disposed any earlier Basic handler, and an empty or
		// missing filter leaves the cluster disabled.
		if (isValid(BasicCluster.ID, BASIC_CLSUTER_FILTER, filter)) {
			iBasicCluster = (BasicCluster) iClustersContext.get(BasicCluster.ID);
			if (iBasicCluster == null) {
				iBasicCluster = new BasicCluster(this, this.bc, this.log);
				iClustersContext.put(BasicCluster.ID, iBasicCluster);
			}
			// Removing the Basic entry here keeps the final forEach from handling it again.
			processGlobalAttributes(BasicCluster.ID, globalAttributes.remove(BasicCluster.ID));
			iBasicCluster.setSupportedAttributes((String[])properties.get(BASIC_CLSUTER_ATTRIBUTES));
			iBasicCluster.setMessageFilter(filter);
		}
		IdentifyCluster iIdentifyCluster;
		filter = (String) properties.get(IDENTIFY_CLSUTER_FILTER);
		if (isValid(IdentifyCluster.ID, IDENTIFY_CLSUTER_FILTER, filter)) {
			iIdentifyCluster = (IdentifyCluster) iClustersContext.get(IdentifyCluster.ID);
			if (iIdentifyCluster == null) {
				iIdentifyCluster = new IdentifyCluster(this, this.bc, this.log);
				iClustersContext.put(IdentifyCluster.ID, iIdentifyCluster);
			}
			iIdentifyCluster.setMessageFilter(filter);
		}
		OTAUpgradeCluster iOTAUpgradeCluster;
		filter = (String) properties.get(OTA_UPGRADE_CLSUTER_FILTER);
		if (isValid(OTAUpgradeCluster.ID, OTA_UPGRADE_CLSUTER_FILTER, filter)) {
			iOTAUpgradeCluster = (OTAUpgradeCluster) iClustersContext.get(OTAUpgradeCluster.ID);
			if (iOTAUpgradeCluster == null) {
				iOTAUpgradeCluster = new OTAUpgradeCluster(this, this.bc, this.log);
				iClustersContext.put(OTAUpgradeCluster.ID, iOTAUpgradeCluster);
			}
			// The value is cast to Integer, so another type in the configuration throws
			// ClassCastException.
			iOTAUpgradeCluster.setMaximumReties((Integer) properties.get(OTA_UPGRADE_MAX_RETRIES));
			iOTAUpgradeCluster.setMessageFilter(filter);
		}
		IASZoneCluster iIASZoneCluster;
		filter = (String) properties.get(IAS_ZONE_ENTROLL_FILTER);
		if(isValid(IASZoneCluster.ID, IAS_ZONE_ENTROLL_FILTER, filter)) {
			iIASZoneCluster = (IASZoneCluster) iClustersContext.get(IASZoneCluster.ID);
			if(iIASZoneCluster == null) {
				iIASZoneCluster = new IASZoneCluster(this, this.bc, this.log);
				iClustersContext.put(IASZoneCluster.ID, iIASZoneCluster);
			}
			iIASZoneCluster.setMessageFilter(filter);
		}		
		
		TimeCluster iTimeCluster;
		filter = (String) properties.get(TIME_CLSUTER_FILTER);
		if (isValid(TimeCluster.ID, TIME_CLSUTER_FILTER, filter)) {
			iTimeCluster = (TimeCluster) iClustersContext.get(TimeCluster.ID);
			if (iTimeCluster == null) {
				iTimeCluster = new TimeCluster(this, this.bc, this.log);
				iClustersContext.put(TimeCluster.ID, iTimeCluster);
			}
			iTimeCluster.setMessageFilter(filter);
		}
		// Entries whose id matches a live handler update it; any other id builds a generic
		// Cluster.
		globalAttributes.forEach(this::processGlobalAttributes);
	}
	/**
	 * Adds parsed global attributes to the cluster with this id, creating a generic cluster first
	 * when none exists; null means no configuration for the id and does nothing.
	 */
	private void processGlobalAttributes(String id, Map<Integer, AttributeConfiguration> attributes) {
		if(attributes != null) {
			Cluster cluster;
			if(iClustersContext.containsKey(id)){
				cluster = iClustersContext.get(id);
			} else {
				// For example an id 260-6-true gives profile 260, cluster 6, server side, and the
				// filter (&(profile.id=260)(cluster.id=6)); the id must have three dash-separated
				// parts.
				String[] ids = id.split("-");
				int profileId = Integer.parseInt(ids[0]);
				int clusterId = Integer.parseInt(ids[1]);
				boolean isServer = Boolean.parseBoolean(ids[2]);
				String filter = "(&(profile.id=" + profileId + ")(cluster.id=" + clusterId + "))";
				cluster = new Cluster(this, profileId, clusterId, isServer, this.bc, this.log);
				// The map key is the new cluster's own id field, not the string passed in.
				iClustersContext.put(cluster.id, cluster);
				cluster.setMessageFilter(filter);
			}
			// Defaults are loaded after the merge so the newly added attributes get their values.
			cluster.getSupportedGlobalAttributes().putAll(attributes);
			cluster.loadGlobalAttributesDefualtValues();
		}
	}

	/**
	 * Each entry has the form clusterContextId/attributePairs and is split only at the first
	 * slash; an entry without a slash rejects the whole configuration.
	 */
	private void parseGlobalAttributes(Map<String, Map<Integer, AttributeConfiguration>> attributes, 
									   String[] sAttributes) throws ConfigurationException {
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Clear all global attributes.", null);
		Iterator<Cluster> iCluster = this.iClustersContext.values().iterator();
		while(iCluster.hasNext()) {
			iCluster.next().getSupportedGlobalAttributes().clear();	
		}
		if(sAttributes != null && sAttributes.length != 0) {
			for (int i = 0; i < sAttributes.length; i++) {
				// For example 6-true/0=1;1 splits into 6-true and 0=1;1.
				String[] idAttributesPair = sAttributes[i].split("/", 2);
				if(idAttributesPair.length != 2)
					throw new ConfigurationException(GLOBAL_CLUSTER_ATTRIBUTES, "Invalid global attributes entry: " + sAttributes[i]);
				
				attributes.put(parseClusterContextId(idAttributesPair[0]), parseAttributeIdValuePairs(idAttributesPair[1]));
			}
		}
	}

	/**
	 * Accepts profile-cluster-side ids as given once both numbers parse, and cluster-side ids by
	 * building the id with profile 260; the side part is read with Boolean.parseBoolean, so any
	 * text but true means false.
	 */
	private String parseClusterContextId(String id) throws ConfigurationException {
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Validate cluster context id: + " + id, null);
		
		String[] ids = id.split("-");
		if(ids.length !=2 && ids.length != 3)
			throw new ConfigurationException(GLOBAL_CLUSTER_ATTRIBUTES, "Could not parse cluster context id: " + id);
		
		try {
			if(ids.length == 3) {
				Integer.parseInt(ids[0]);
				Integer.parseInt(ids[1]);
				return id;
			} else
				return Cluster.Id(260, Integer.parseInt(ids[0]), Boolean.parseBoolean(ids[1]));
		} catch (NumberFormatException nfe) {
			throw new ConfigurationException(GLOBAL_CLUSTER_ATTRIBUTES, 
											 "Could not parse cluster and profile ids: " + id,
											 nfe);
		}		
	}
	
	/**
	 * Splits on semicolons and then at the first equals sign, so 0=1;1 gives attribute 0 with
	 * value 1 and attribute 1 with a null value, both marked true.
	 */
	private Map<Integer, AttributeConfiguration> parseAttributeIdValuePairs(String pairs) throws ConfigurationException{
		if(log.getDebug())
			log.debug(LOG_PREFIX + "Parse attribute value pairs: + " + pairs, null);
		
		String[] attributeValuePairs = pairs.split(";");
		Map<Integer, AttributeConfiguration> attributes = new HashMap<Integer, AttributeConfiguration>();
		Integer attribute;
		String value;
		for(int i=0; i< attributeValuePairs.length; i++){
			String[] attributeValuePair = attributeValuePairs[i].split("=", 2);
			try{
				attribute = Integer.valueOf(attributeValuePair[0]);
			}catch(NumberFormatException nfe){
				throw new ConfigurationException(GLOBAL_CLUSTER_ATTRIBUTES,
												 "Could not parse attribute id: " 
												 + attributeValuePair[0] 
												 + " in attribute value pairs: + " 
												 + pairs,
												 nfe);
			}
			// An id given without an equals sign is kept with a null value.
			value = attributeValuePair.length == 2 ? attributeValuePair[1] : null;
			attributes.put(attribute, new AttributeConfiguration(value, true));
		}
		return attributes;
	}

	/**
	 * Releases the previous custom DB only when both it and its manager exist, then tries to
	 * obtain one from the new manager; passing null just drops the database.
	 */
	private void setDBManager(DBManager servcie) {
		if(this.db != null && dbManager != null){
			try {
				this.dbManager.ungetCustomDB(DB_ALIAS);
			} catch (IOException e) {
				this.log.error(LOG_PREFIX + "Error releasing custom DB with alias: " + DB_ALIAS, e);
			}
		}
		// db is cleared before the new lookup, so a failed getCustomDB leaves it null and the
		// helpers report a missing database.
		this.db = null;
		this.dbManager = servcie;
		if(dbManager != null){
			try {
				this.db = this.dbManager.getCustomDB(DB_ALIAS);
			} catch (IOException e) {
				this.log.error(LOG_PREFIX + "Error obtaining custom DB with alias: " + DB_ALIAS, e);
			}
		}
	}
	
	/**
	 * Also called with null on removal; each cluster then reloads its global attribute defaults
	 * and has its own current filter set again.
	 */
	private void setZCLMetadataService(ZCLMetaDataService servcie) {
		this.zclMetadataService = servcie;
		Iterator<Cluster> i = iClustersContext.values().iterator();
		while (i.hasNext()) {
			Cluster cluster = i.next();
			cluster.loadGlobalAttributesDefualtValues();
			cluster.setMessageFilter(cluster.getMessageFilter());
		}
	}

	/**
	 * A new or replaced connection is offered to every existing cluster; null removes the entry.
	 */
	private void setCoordinatorConnection(String connectionPid, CoordinatorConnection connection) {
		if (connection == null) {
			this.iCoordinatorConnections.remove(connectionPid);
		} else {
			this.iCoordinatorConnections.put(connectionPid, connection);
			Iterator<Cluster> i = iClustersContext.values().iterator();
			while (i.hasNext()) {
				i.next().handleCoordinatorConnection(connectionPid, connection);
			}
		}
	}

	/**
	 * Removes and disposes any existing cluster with this id first, so a missing, blank or
	 * unparsable filter leaves that cluster disabled. Returns true only for a non-blank filter
	 * that parses.
	 */
	private boolean isValid(String id, String key, String filter) throws ConfigurationException {
		Cluster cluster = this.iClustersContext.remove(id);
		if (cluster != null)
			cluster.dispose();
		if (filter != null && filter.trim().length() > 0) {
			try {
				return FrameworkUtil.createFilter(filter) != null;
			} catch (Exception ex) {
				if (this.log.getDebug())
					this.log.debug(LOG_PREFIX + "Configuration filter can not be parsed: " + filter, null);
				// The earlier cluster is already gone at this point, and the exception ends the
				// whole update.
				throw new ConfigurationException(key, "Configuration filter can not be parsed: " + filter, ex);
			}
		}
		return false;
	}

	/**
	 * For example the segments 5, pan1 and attribute-0 give /5/pan1/attribute-0.
	 */
	private static String pathToString(String[] path){
		StringBuilder pathB = new StringBuilder();
		for(int i=0; i<path.length; i++){
			pathB.append('/')
				 .append(path[i]);
		}
		return pathB.toString();
	}
	
	/**
	 * Reads the panServicePid property of the connection's reference; the result is null when the
	 * property is absent.
	 */
	private static String getPid(ServiceReference reference){
		return (String)reference.getProperty("panServicePid");
	}
}
