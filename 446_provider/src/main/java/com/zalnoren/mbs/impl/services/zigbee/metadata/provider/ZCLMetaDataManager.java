package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataEvent;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataListener;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This class is used to manage the MetaData store - devices, profiles and clusters.
 */
final public class ZCLMetaDataManager {

	// folder of the ZCL metadata resources in the bundles
	public static final String ZCL_RESOURCE_PATH = "zcl-metadata";

	// Constants used to construct DB paths for storing the devices
	// and profiles MetaData
	/**
	 * The DateBase version.
	 */
	private static final String DB_VERSION = "2.0.0";	
	/**
	 * The DB prefix for 2.0.0 version.
	 */
	private static final String DB_ALIAS = "zcl-metadata-" + DB_VERSION;
	/**
	 * The DB prefix for 1.0.0 version.
	 */
	private static final String DB_ALIAS_OLD = "zcl-metadata-1.0.0";
	/**
	 * The profile key prefix.
	 */
	public static final String DB_PROFILES = "profiles";	
	/**
	 * The cluster key prefix.
	 */
	public static final String DB_CLUSTERS = "clusters";
	/**
	 * The public key prefix.
	 */
	public static final String DB_PUBLIC = "public";
	/**
	 * The derived cluster key (revisions) prefix.
	 */
	public static final String DB_DERIVED = "derived";
	/**
	 * The manufacturers key prefix.
	 */
	public static final String DB_MANUFACTURERS = "manufacturers";
	/**
	 * The devices key prefix.
	 */
	public static final String DB_DEVICES = "devices";
	/**
	 * The bundle resources key prefix.
	 */
	public static final String DB_BUNDLE_RESOURCES = "resources";
	
	// keys for configuration properties
	private static final String METADATA_CLUSTERS_CACHE_SIZE = "zigbee.metadata.clusters.cache.size";
	private static final String METADATA_DEVICES_CACHE_SIZE = "zigbee.metadata.devices.cache.size";
	private static final String METADATA_PROFILES_CACHE_SIZE = "zigbee.metadata.profiles.cache.size";
	
	// cache sizes
	private static final int CLUSTERS_CACHE_SIZE = 15;
	private static final int DEVICES_CACHE_SIZE = 5;
	private static final int PROFILES_CACHE_SIZE = 5;
	
    /**
     * Profile bit mask - used to encode the profile ID in the 64 bit long cluster key used as key in the cache for the cluster description.
     */
    private static final long PROFILE_BIT_MASK = 0x0000000200000000L;
    /**
     * Manufacturer bit mask - used to encode the manufacturer code in the 64 bit long cluster key used as key in the cache for the cluster description.
     */
    private static final long MANUFACTURER_BIT_MASK = 0x0000000400000000L;
    /**
     * Bit mask for the base cluster description - used to encode whether the cluster description is base in the 64 bit long cluster key used as key in the cache for the cluster description.
     */
    private static final long BASE_BIT_MASK = 0x0000000100000000L;
    
	// the singleton instance of the MetaData manager
	private static ZCLMetaDataManager instance = null;

	private final Activator activator;
	private final BundleContext bc;
	private final DB db;
	private final Log log;
	private final ZCLMetaDataConfiguration configuration;
	private volatile int dbLock;
	private boolean dbClosed;
	/**
	 * Cache for the parsed cluster description stored in the DB.
	 * The clusters cache is keyed with the key built by encodeClusterId:
	 * bits 48-63 hold the profile id or the manufacturer code,
	 * bit 34 marks a manufacturer specific cluster,
	 * bit 33 marks a profile specific cluster,
	 * bit 32 marks a base cluster,
	 * bits 16-31 hold the cluster revision
	 * and bits 0-15 hold the cluster identifier.
	 */
	private final Map<Long, ClusterDescriptionImpl> clustersCache;
	/**
	 * Cache for the device descriptions parsed from the DB.
	 * Device cache is keyed in the following way: 16 bits are for profile, bits 17-32 are the device id.
	 */
	private final Map<Integer, DeviceDescriptionImpl> devicesCache;
	/**
	 * Cache for the profile descriptions parsed from the DB.
	 */
	private final Map<Integer, ProfileDescriptionImpl> profilesCache;
	private final List<Integer> allProfileIds;
	private final List<Integer> allProfileDevicesIds;
	
	// listeners for the ZCL MetaData
	private final List<ZCLMetaDataListener> metadataListeners = new ArrayList<ZCLMetaDataListener>();
	private final Object metadataListenersLock = new Object();
		
	// size of the cache for each type of objects
	private volatile int clustersCacheSize = CLUSTERS_CACHE_SIZE;
	private volatile int devicesCacheSize = DEVICES_CACHE_SIZE;
	private volatile int profilesCacheSize = PROFILES_CACHE_SIZE;
	
	/**
	 * Initializes ZCLMetaDataManager instance
	 * @param dbManager  The DB manager of the platform.
	 * @param tpManager  The Thread pool manager of the platform.
	 * @param activator  The Activator class instance of this bundle. 
	 * @throws IOException
	 */
	private ZCLMetaDataManager(DBManager dbManager, ThreadPoolManager tpManager, Activator activator) throws IOException {
		
        this.db = dbManager.getCustomDB(DB_ALIAS);
        
		this.activator = activator;
		this.bc = activator.getBundleContext();
		this.dbLock = 0;
		this.dbClosed = false;
			
		this.log = activator.getLog();
		
		clustersCache = new LinkedHashMap<Long, ClusterDescriptionImpl>(CLUSTERS_CACHE_SIZE) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				// size() is checked after the new entry is inserted, so ">=" evicts as soon as the
				// map reaches the configured size. With the default 15 the cache holds at most 14
				// entries after each put. A size of 1 or less empties it on every put. The map is
				// in insertion order, not access order, so the eldest insertion is dropped, not
				// the least recently used.
				return size() >= clustersCacheSize;
			}				
		};
		devicesCache = new LinkedHashMap<Integer, DeviceDescriptionImpl>(DEVICES_CACHE_SIZE) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				// Same rule as the clusters cache: with the default 5, at most 4 device
				// descriptions stay cached after each put.
				return size() >= devicesCacheSize;
			}				
		};
		profilesCache = new LinkedHashMap<Integer, ProfileDescriptionImpl>(PROFILES_CACHE_SIZE) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				// Same rule as the clusters cache: with the default 5, at most 4 profile
				// descriptions stay cached after each put.
				return size() >= profilesCacheSize;
			}				
		};
		allProfileIds = new ArrayList<Integer>();
		allProfileDevicesIds = new ArrayList<Integer>();
        
		configuration = new ZCLMetaDataConfiguration(this, tpManager, bc, activator);
		// Remove the old DB
		removeOldDB(dbManager);
	}
	
	/**
	 * Removes the old DB in the 1.0.0 format, in order to keep only the newer 2.0.0 DB.
	 * @param dbManager  The DB manager of the platform.
	 */
	private void removeOldDB(DBManager dbManager) {
		try {
			// Failure to delete the 1.0.0 DB, including when it does not exist, is only logged, so
			// construction continues.
			dbManager.deleteCustomDB(DB_ALIAS_OLD);
		}
		catch (Throwable ex){
			activator.getLog().info("Recover the old DB. " + ex.getMessage());	
		}
	}
    
	/**
	 * Create instance of the class.
	 * @param dbManager  The DB manager of the platform.
	 * @param tpManager  The Thread pool manager of the platform.
	 * @param activator  The Activator class instance of this bundle. 
	 * @return  instance of the class ZCLMetaDataManager
	 * @throws IOException
	 */
	static ZCLMetaDataManager createInstance(DBManager dbManager, ThreadPoolManager tpManager, Activator activator) throws IOException{
		// The check and the assignment are not synchronized, so the single instance relies on
		// callers not creating it concurrently.
		if (instance == null) {
			instance = new ZCLMetaDataManager(dbManager, tpManager, activator);
		}
		return instance;
	}
	/**
	 * Dispose the instance of the class.
	 */
	static void disposeInstance(){
		if (instance != null) {
			// Disposing does not close the DB. close(DBManager) must be called separately.
			instance.configuration.dispose();
			instance = null;
		}
	}
	
	/**
	 * Gets the metadata manager logger.
	 * @return the metadata manager logger.
	 */
	static Log getLog()
	{
		return instance != null ? instance.log : null;
	}
	
	/**
	 * Logs an error.
	 * @param message
	 * @param t
	 */
	static void logError(String message, Throwable t)
	{
		if (instance != null)
		{
			instance.log.error(message, t);
		}
	}
	
	/**
	 * Logs a warning.
	 * @param message
	 * @param t
	 */
	static void logWarning(String message, Throwable t)
	{
		if (instance != null)
		{
			instance.log.warning(message, t);
		}
	}
	
	/**
	 * Gets the ZCLMetaDataManager instance.
	 * @return ZCLMetaDataManager instance
	 */
	static ZCLMetaDataManager get() {
		return instance;
	}
	
	/**
	 * Gets the ZCLMetaDataConfiguration instance
	 * @return ZCLMetaDataConfiguration instance.
	 */
	static ZCLMetaDataConfiguration getConfiguration() {
		if (instance != null) {
			return instance.configuration;
		}
		return null;
	}

	/**
	 * Invoked when the bundle properties are modified.
	 * @param properties
	 */
	void modified(Map<String, Object> properties) {
		Integer tInt = null;
		
		tInt = (Integer)properties.get(METADATA_CLUSTERS_CACHE_SIZE);
		// A missing key falls back to the default. A value that is not an Integer throws
		// ClassCastException and leaves the remaining sizes unchanged. A new size takes effect
		// only on the next put; caches are not trimmed here.
		clustersCacheSize = (tInt == null) ? CLUSTERS_CACHE_SIZE : tInt.intValue();
		tInt = (Integer)properties.get(METADATA_DEVICES_CACHE_SIZE);
		devicesCacheSize = (tInt == null) ? DEVICES_CACHE_SIZE : tInt.intValue();
		tInt = (Integer)properties.get(METADATA_PROFILES_CACHE_SIZE);
		profilesCacheSize = (tInt == null) ? PROFILES_CACHE_SIZE : tInt.intValue();
	}
		
	/**
	 * Parse all the resources in the ZCL MetaData folder. 
	 * @param bundleResource
	 * @param bundle
	 */
	void parseMetadata(ZCLBundleResources bundleResource, Bundle bundle) {
		// The search is recursive over all *.xml files below the folder. findEntries returns null
		// for a bundle without such entries, which the overload below handles.
		parseMetadata(bundleResource, bundle.findEntries(ZCL_RESOURCE_PATH, "*.xml", true));
	}
	
	/**
	 * Parse the metadata resources and fill in the DB.
	 * @param bundleResource
 	 * @param metadataRes
	 */
	private void parseMetadata(ZCLBundleResources bundleResource, Enumeration<URL> metadataRes) {
		if (metadataRes == null) {
			return;
		}
		while (metadataRes.hasMoreElements()) {
			URL resPath = metadataRes.nextElement();
			if (log.getDebug()) {log.debug("Metadata entry to parse: " + resPath, null);}
			ZCLMetaDataParser.parse(resPath, bundleResource);
		}
	}
    
	/**
	 * Clears all resources from the cache for concrete Id's 
	 * @param path  The resource DB path of the specific bundle.
	 */
	synchronized void clearResourceIds(String[] path){
		// The path layout is [alias, devices, profileId, deviceId] as built by genDeviceDBPath.
		// Index 3 is therefore the device id and index 2 the profile id. An array shorter than the
		// indexes read throws ArrayIndexOutOfBoundsException.
		if (path[1].equals(DB_DEVICES)){
			// remove(Object) is used because an Integer is passed, so the element equal to the key
			// is removed, not the element at that index.
			allProfileDevicesIds.remove(encodeDeviceId(Integer.parseInt(path[3]), Integer.parseInt(path[2])));
		} else if (path[1].equals(DB_PROFILES)){
			// Integer.decode also accepts "0x" and "#" prefixes as well as decimal, but
			// genProfileDBPath writes decimal.
			allProfileIds.remove(Integer.decode(path[2]));
		}
		else if (path.length == 3 && path[2].equals(DB_PROFILES)){
			allProfileIds.remove(Integer.decode(path[3]));
		}
	}
	
	/**
	 * Clears the metadata caches.
	 */	
	synchronized void clearCache() {
		profilesCache.clear();
		devicesCache.clear();
		clustersCache.clear();
	}

    /**
     * Encodes the cluster id, revision, base flag and the profile id or manufacturer code
     * in one 64 bit key used in the clusters cache.
     * @param clusterId 16 bit cluster id
     * @param revision cluster revision
     * @param isBase indicates whether the cluster is base or derived
     * @param profileId indicates whether the cluster is profile specific
     * @param manufCode indicates whether the cluster is manufacturer specific
     * @return encoded cluster key
     */
    private static Long encodeClusterId(int clusterId, int revision, boolean isBase, int profileId, int manufCode) {
        long bitMask = 0;
        if (profileId != (-1)) {
        	// The profile id goes into bits 48-63 and bit 33 is set. Because this is an else-if, a
        	// profile id other than -1 always wins and the manufacturer code is then ignored.
        	// Example: profile 0x0104, cluster 6, revision 1, base gives 0x0104000300010006.
        	bitMask |= (((long)profileId) << 48) & 0xFFFF000000000000L;
        	bitMask |= PROFILE_BIT_MASK;
        } else if (manufCode != (-1)) {
        	// The manufacturer code goes into the same bits 48-63, and only bit 34 tells it apart
        	// from a profile id with the same value.
        	bitMask |= (((long)manufCode) << 48) & 0xFFFF000000000000L;
        	bitMask |= MANUFACTURER_BIT_MASK;
        }
    	if (isBase) {
    		bitMask |= BASE_BIT_MASK;
    	}
        // The revision is masked to 16 bits, so revisions that differ only above bit 15 share a
        // key. The cluster id is not masked; a value wider than 16 bits would spill into the
        // revision bits.
        bitMask |= ((long)revision << 16) & 0x00000000FFFF0000L;
        bitMask |= (long)clusterId;
        // With both ids -1 and isBase false, only the revision and cluster id bits are set. Public
        // derived keys therefore never collide with profile or manufacturer keys.
        return new Long(bitMask);
    }
	private static Integer encodeDeviceId(int deviceId, int profileId) {
		// The device id goes in the upper 16 bits and the profile id in the lower 16. Example:
		// device 0x0100, profile 0x0104 gives 0x01000104. getDeviceIds decodes with the same
		// layout. The profile id is not masked, so a value wider than 16 bits would corrupt the
		// device bits.
		return new Integer((deviceId << 16) | profileId);
	}
    /**
     * Checks if the db path is for a public cluster
     * @param dbPath the db path of the specific cluster
     * @return true if the db path is for a public cluster, false otherwise
     */
	static boolean isPublicClusterDBPath(String [] dbPath) {
    	// Only arrays with at least three elements can match. Index 0 must be this version's
    	// alias, so paths of the 1.0.0 DB never count as public cluster paths.
    	if (dbPath.length >= 3) {
    		return (DB_ALIAS.equals(dbPath[0]) &&
    				DB_CLUSTERS.equals(dbPath[1]) &&
    				DB_PUBLIC.equals(dbPath[2]));
    	}
    	return false;
	}
	/**
	 * Generates the path in the DB where the cluster description will be stored
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            Cluster revision
	 * @param isBase true if the cluster is base
	 * @return the path in the DB where the cluster description is stored
	 */
	static String[] genPublicClusterDBPath(int clusterId, int revision, boolean isBase) {
		if (isBase) {
			// Base revisions sit directly under the cluster id. Derived revisions sit under an
			// extra "derived" level. getClusterRevisions lists exactly these two parent paths.
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_PUBLIC, String.valueOf(clusterId), String.valueOf(revision)};
		} else {
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_PUBLIC, String.valueOf(clusterId), DB_DERIVED, String.valueOf(revision)};
		}
	}
	/**
	 * Generates the path in the DB where the cluster description will be stored
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            Cluster revision
	 * @param isBase true if the cluster is base
	 * @param profileId profile identifier for which to generate the path
	 * @return the path in the DB where the cluster description is stored
	 */
	private static String[] genProfileClusterDBPath(int clusterId, int revision, boolean isBase, int profileId) {
		if (isBase) {
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_PROFILES, String.valueOf(profileId), String.valueOf(clusterId), String.valueOf(revision)};
		} else {
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_PROFILES, String.valueOf(profileId), String.valueOf(clusterId), DB_DERIVED, String.valueOf(revision)};
		}
	}
	/**
	 * Generates the path of the manufacturer specific cluster description
	 * in the DB 
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            The cluster revision.
	 * @param isBase
	 *            Base or derived
	 * @param manufCode
	 *            Identifies the manufacturer which produces the cluster.
	 * @return the path in the DB where the manufacturer specific cluster
	 *         description will be stored
	 */
	private static String[] genManufClusterDBPath(int clusterId, int revision, boolean isBase, int manufCode) {
		if (isBase) {
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_MANUFACTURERS, String.valueOf(manufCode), String.valueOf(clusterId), String.valueOf(revision)};
		} else {
			return new String[] {DB_ALIAS, DB_CLUSTERS, DB_MANUFACTURERS, String.valueOf(manufCode), String.valueOf(clusterId), DB_DERIVED, String.valueOf(revision)};
		}
	}

	/**
	 * Generates the path in the DB where the profile description will be stored
	 * @param profileId
	 *            The identifier of the profile.
	 * @return the path in the DB where the profile description is stored
	 */
	private static String[] genProfileDBPath(int profileId) {
		return new String[] {DB_ALIAS, DB_PROFILES, String.valueOf(profileId)};
	}

	/**
	 * Generates the path in the DB where the device description will be stored
	 * 
	 * @param deviceId
	 *            The identifier of the device.
	 * @param profileId
	 *            device profile identifier
	 * @return the path in the DB where the device description is stored
	 */
	private static String[] genDeviceDBPath(int deviceId, int profileId) {
		return new String[] {DB_ALIAS, DB_DEVICES, String.valueOf(profileId), String.valueOf(deviceId)};
	}

	/**
	 * Generates the path in the DB where Bundle Resources is/will be stored
	 * 
	 * @param bundleNamespace
	 *            The namespace of the bundle.
	 * @return the path in the DB where the bundle resources are stored
	 */
	static String[] genBundleResourcesDBPath(String bundleNamespace) {
		return new String[] {DB_ALIAS, DB_BUNDLE_RESOURCES, bundleNamespace};
	}
	
	
	/**
	 * Clears the cached public cluster description  (used in the cases when the cluster description is stored as public).
	 * 
	 * @param clusterId
	 *            The identifier of the cluster.
	 * @param revision
	 *            Cluster revision
	 * @param isBase
	 *            true if the cluster description is base.
	 */
	synchronized void clearPublicClusterDescriptionCache(int clusterId, int revision, boolean isBase) {

		//clear public cluster description
		Long encodedClusterId = encodeClusterId(clusterId, revision, isBase, -1, -1);
		clustersCache.remove(encodedClusterId);
	}
	
	/**
	 * Clears the cluster description, depending on whether it is general to all clusters, cluster extension or profile specific.
	 * 
	 * @param clusterId
	 *            The identifier of the cluster.
	 * @param revision
	 *            Cluster revision
	 * @param isBase
	 *            true if the cluster description is base.
	 * @param profileId
	 *            The Id of the profile to which the description is specific, if any.
	 * @param manufCode
	 *            The code of the manufacturer to which the description is specific, if any.
	 */
	synchronized void clearClusterDescription(int clusterId, int revision, boolean isBase, int profileId, int manufCode) {
		//clear cached cluster description
		Long encodedClusterId = encodeClusterId(clusterId, revision, isBase, profileId, manufCode);
		clustersCache.remove(encodedClusterId);
		
		String[] dbPath = null;
		if (manufCode != -1){
			//clear extension cluster description
			dbPath = genManufClusterDBPath(clusterId, revision, isBase, manufCode);
		} else {
			// A profile id alone is not enough. The cluster must also be declared a profile
			// cluster in the configuration, otherwise the public path is used. This mirrors
			// storeClusterDescription, so delete and store resolve the same path.
			if (profileId != -1 && getConfiguration().isProfileCluster(profileId,  clusterId)) {
				//clear profile specific cluster description
				dbPath = genProfileClusterDBPath(clusterId, revision, isBase, profileId);
			} else {
				//clear general cluster description
				dbPath = genPublicClusterDBPath(clusterId, revision, isBase);
			}
		}
		
		if(dbPath !=null){
			try{
				delete(dbPath);
			}
			catch(IOException e){
				log.error("Error while deleting data of " + ZCLUtils.clusterInfoString(clusterId, revision, isBase, profileId, 
						manufCode), e);					
			}
		}
	}

	
	/**
	 * Gets the public cluster description which is the same for all profiles
	 * and manufacturers. First, it looks in the local clusters cache. If the cluster is not contained, looks in the DB. 
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            Cluster revision
	 * @param isBase
	 *            true if the cluster description is base.
	 * @return <code>ClusterDescriptionImpl</code> object if the description is
	 *         available, and <code>null</code> otherwise.
	 * @throws IOException
	 *             I/O error occurred while obtaining the description.
	 */
	synchronized ClusterDescriptionImpl getPublicClusterDescription(int clusterId, int revision, boolean isBase) throws IOException {
		// On a cache miss the description is only created if its DB node exists. Absent entries
		// are not cached, so repeated lookups for missing clusters hit the DB each time.
		Long encodedClusterId = encodeClusterId(clusterId, revision, isBase, -1, -1);
		ClusterDescriptionImpl cluster = clustersCache.get(encodedClusterId);
        if (cluster == null) {
		    String[] dbPath = genPublicClusterDBPath(clusterId, revision, isBase);
        	// A closed DB yields null, the same as "not found", rather than an exception.
        	if (db.isClosed()){
        		return null;
        	}
    		if (db.isPresent(dbPath)) {
    	        cluster = new ClusterDescriptionImpl(dbPath);
    	        clustersCache.put(encodedClusterId, cluster);
    		}
		}
        return cluster;
	}
	 
	/**
	 * Gets the cluster description specific for the profile with profileId id.
	 * First, it looks in the local clusters cache. If the cluster is not
	 * contained, looks in the DB.
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            Cluster revision
	 * @param isBase
	 *            true if the cluster description is base.
	 * @param profileId
	 *            The Id of the profile.
	 * @return <code>ClusterDescriptionImpl</code> object or null if there is no
	 *         such object.
	 * @throws IOException
	 *             An error occurred accessing the DB.
	 */
	synchronized ClusterDescriptionImpl getProfileClusterDescription(int clusterId, int revision,
			boolean isBase, int profileId) throws IOException {
		Long encodedClusterId = encodeClusterId(clusterId, revision, isBase, profileId, -1);
		ClusterDescriptionImpl cluster = clustersCache.get(encodedClusterId);
		if (cluster == null) {
			String[] dbPath = genProfileClusterDBPath(clusterId, revision, isBase, profileId);
            if (db.isClosed()){               
                return null;
            }
            if (db.isPresent(dbPath)) {
                cluster = new ClusterDescriptionImpl(dbPath);
        		clustersCache.put(encodedClusterId, cluster);
            }
		}
        return cluster;
	}

	/**
	 * Retrieves all revisions of given cluster
	 * @param clusterId
	 *            The identifier of the cluster.
	 * @param isBase
	 *            Base or derived. true if the cluster is base.
	 * @return The array with all existing revisions of this cluster, or an empty array if there is no such cluster in the bundleResource.
	 */
	synchronized int[] getClusterRevisions(int clusterId, boolean isBase)
	{
		String[] path;
		if (isBase)
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_PUBLIC, String.valueOf(clusterId)};
		}
		else
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_PUBLIC, String.valueOf(clusterId), DB_DERIVED};
		}
		return  getClusterRevisions(path, clusterId, -1, -1);
	}

	/**
	 * Retrieves all revisions of given extension cluster
	 * @param clusterId
	 *            The identifier of the cluster.
	 * @param isBase
	 *            Base or derived. true if the cluster is base.
	 * @param manufacturer
	 * 			  Manufacturer code
	 * @return The array with all existing revisions of this cluster, or an empty array if there is no such cluster in the bundleResource.
	 */
	synchronized int[] getExtensionClusterRevisions(int clusterId, boolean isBase, int manufacturer)
	{
		String[] path;
		if (isBase)
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_MANUFACTURERS, String.valueOf(manufacturer), String.valueOf(clusterId)};
		}
		else
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_MANUFACTURERS, String.valueOf(manufacturer), String.valueOf(clusterId), DB_DERIVED};
		}
		return getClusterRevisions(path, clusterId, -1, manufacturer);
	}

	/**
	 * Retrieves all revisions of given profile specific cluster
	 * @param clusterId
	 *            The identifier of the cluster.
	 * @param isBase
	 *            Base or derived. true if the cluster is base.
	 * @param profileId
	 * 			  Profile identifier
	 * @return The array with all existing revisions of this cluster, or an empty array if there is no such cluster in the bundleResource.
	 */
	synchronized int[] getProfileClusterRevisions(int clusterId, boolean isBase, int profileId)
	{
		String[] path;
		if (isBase)
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_PROFILES, String.valueOf(profileId), String.valueOf(clusterId)};
		}
		else
		{
			path = new String[]{DB_ALIAS, DB_CLUSTERS, DB_PROFILES, String.valueOf(profileId), String.valueOf(clusterId), DB_DERIVED};
		}
		return getClusterRevisions(path, clusterId, profileId, -1);
	}
	
	/**
	 * Retrieves the list of all revisions for provided persistence path
	 * @param path The provided persistence path
	 * @param clusterId Cluster ID for debug msg
	 * @param profileId Profile ID for debug msg
	 * @param mnfCode Manufacturer code for debug msg
	 * @return The array with all existing revisions of this cluster, or an empty array if there is no such cluster in the bundleResource.
	 */
	int[] getClusterRevisions(String[] path, int clusterId, int profileId, int mnfCode){
		if (db.isClosed()){               
			return new int[0];
		}
		try
		{
			// Only the direct children (depth 1) of the cluster node are listed. Each child name
			// must be a decimal revision; under the base path the "derived" node is also a child
			// and is skipped by convertRevisions.
			return convertRevisions(db.list(path, (byte) 1));
		}
		catch (IOException e)
		{
			// The error is logged and an empty array is returned, so callers cannot tell an IO
			// failure from a cluster with no revisions.
			if (mnfCode == -1 && profileId == -1)
			{
				log.error("IO error while listing revisions of cluster 0x" + Integer.toHexString(clusterId) + "!", e);
			}
			else if (profileId != -1)
			{
				log.error("IO error while listing revisions of cluster 0x" + Integer.toHexString(clusterId) + ", profile id 0x" + Integer.toHexString(profileId) + "!", e);
			}
			else if (mnfCode != -1)
			{
				log.error("IO error while listing revisions of cluster 0x" + Integer.toHexString(clusterId) + ", manufacturer code 0x" + Integer.toHexString(mnfCode) + "!", e);
			}
		}
		return new int[0];
	}

	/**
	 * Converts array of string revisions to integers
	 * @param sRevisions Provided array of string revisions
	 * @return Array with integer revisions
	 */
	private int[] convertRevisions(String[] sRevisions){
		if(sRevisions == null || sRevisions.length == 0){
			return new int[0];
		}
		int[] revisions = new int[sRevisions.length];
		int count = 0;
		for(int i = 0; i < sRevisions.length; i++){
			if (DB_DERIVED.equals(sRevisions[i])) {
				continue;
			}
			// A child name that is not a number throws NumberFormatException, and this exception
			// is not caught by the IOException handler of the caller.
			revisions[count++] = Integer.parseInt(sRevisions[i]);
		}
		revisions = Arrays.copyOf(revisions, count);
		// sort the array
		Arrays.sort(revisions);
		return revisions;
	}
	
	/**
	 * Gets the cluster description specific for the manufacturer with specific
	 * code. First, it looks in the local clusters cache. If the cluster is not
	 * contained, looks in the DB.
	 * @param clusterId
	 *            The identifier of the cluster.
     * @param revision
     *            Cluster revision
	 * @param isBase
	 *            true if the cluster description is base.
	 * @param manufCode
	 *            The code of the specific manufacturer.
	 * @return <code>ClusterDescriptionImpl</code> object or null if such
	 *         description is not obtained.
	 * @throws IOException
	 *             An error occurred accessing the DB.
	 */
	synchronized ClusterDescriptionImpl getManufacturerClusterDescription(int clusterId, int revision, boolean isBase,
			int manufCode) throws IOException {
		Long encodedClusterId = encodeClusterId(clusterId, revision, isBase, -1, manufCode);
		ClusterDescriptionImpl cluster = clustersCache.get(encodedClusterId);
		if (cluster == null) {
			String[] dbPath = genManufClusterDBPath(clusterId, revision, isBase, manufCode);
            if (db.isClosed()){               
                return null;
            }
			if (db.isPresent(dbPath)) {
                cluster = new ClusterDescriptionImpl(dbPath);
        		clustersCache.put(encodedClusterId, cluster);
            }
		}
		return cluster;
	}
		
	
	/**
	 * Stores cluster description into the DB. 
	 * @param cluster the description of the cluster to store.
	 * @param bundleResource Holds info about the Bundle to which the cluster belongs.
	 * @throws IOException
	 */
	synchronized void storeClusterDescription(ClusterDescriptionImpl cluster, ZCLBundleResources bundleResource) throws IOException {
		String[] dbPath;
		ZCLMetaDataEvent event = null;
		int manufacturerCode = cluster.getManufacturerCode();
		// A manufacturer code other than -1 takes precedence over the profile id, the reverse of
		// encodeClusterId. Lookups must use getManufacturerClusterDescription for such clusters.
		if (manufacturerCode != -1) {
			//add the cluster to manufacturer specific namespace
			dbPath = genManufClusterDBPath(cluster.getIdentifier(), cluster.getRevision(), 
					(ClusterDescription.Hierarchy.BASE.equals(cluster.getHierarchy())), manufacturerCode);
		} 
		else if (cluster.getProfileId() != -1 && getConfiguration().isProfileCluster(cluster.getProfileId(), cluster.getIdentifier())) {
			//add the cluster to profile specific namespace
			dbPath = genProfileClusterDBPath(cluster.getIdentifier(), cluster.getRevision(), cluster.getHierarchy() == ClusterDescription.Hierarchy.BASE, cluster.getProfileId());
			// The profile event carries manufacturer code -1. The event built after storing
			// carries profile -1 and the real manufacturer code, which is -1 for public clusters.
			event = new ZCLMetaDataEvent(2,
					cluster.getProfileId(), cluster.getIdentifier(), cluster.getRevision(),  cluster.getHierarchy(), -1, bundleResource.getProviderName(),
					(bundleResource.getVersion() != null) ? bundleResource.getVersion().toString() : null);
		}
		else {
			//add the cluster to public namespace
			dbPath = genPublicClusterDBPath(cluster.getIdentifier(), cluster.getRevision(),
					ClusterDescription.Hierarchy.BASE.equals(cluster.getHierarchy()));
		}
		// save the cluster description in the DB
		cluster.store(dbPath);
		bundleResource.addResource(dbPath);
		if (event == null) {
			event = new ZCLMetaDataEvent(2,
					-1, cluster.getIdentifier(), cluster.getRevision(),  cluster.getHierarchy(), manufacturerCode, bundleResource.getProviderName(),
					(bundleResource.getVersion() != null) ? bundleResource.getVersion().toString() : null);
		}
		notifiyListeners(event);
	}

	
	/**
	 * Adds a Listener to the ZCLMetaDataManager's listeners list.
	 */
	void addZCLMetaDataListener(ZCLMetaDataListener mdListener) {
		synchronized (metadataListenersLock) {
			// Duplicates are ignored, so a listener is notified at most once per event.
			if (!metadataListeners.contains(mdListener)) {
				metadataListeners.add(mdListener);
			}
		}
	}
	/**
	 * Removes a Listener from the ZCLMetaDataManager's listeners list.
	 */
	void removeZCLMetaDataListener(ZCLMetaDataListener mdListener) {
		synchronized (metadataListenersLock) {
			metadataListeners.remove(mdListener);
		}
	}

	/**
	 * Notifies all the registered listeners that an event was received.
	 * 
	 * @param event
	 *            the event to notify the listeners about
	 */
	void notifiyListeners(final ZCLMetaDataEvent event) {
		final ZCLMetaDataListener[] listenersArr;
		synchronized (metadataListenersLock) {
			// The snapshot is taken under the lock and iterated outside it. Listeners added or
			// removed during delivery do not affect this event.
			listenersArr = new ZCLMetaDataListener[metadataListeners.size()];
			metadataListeners.toArray(listenersArr);
		}
		ThreadPoolManager tpManager = activator.getThreadPoolManager();
		// Without a thread pool manager the event is silently dropped.
		if (tpManager != null) {
			tpManager.execute(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < listenersArr.length; i++) {
						try {
							listenersArr[i].handleEvent(event);
					 	}  
					 	catch (Throwable ex) {
							activator.log.error("Error occured in ZCL metadata listener while processing event: " + event, ex);
						}
					}
				}
			}, "Thread for ZCL metadata listeners");
		}
	}
	
    
	/**
	 * Gets the profile description for the profile with this identifier.
	 * @param profileId
	 *            The identifier of the profile.
	 * @return <code>ProfileDescriptionImpl</code> object if the description is
	 *         available in the db, <code>null</code> otherwise.
	 * @throws IOException
	 *             I/O error occurred while obtaining the description.
	 */
	synchronized ProfileDescriptionImpl getProfileDescription(int profileId) throws IOException {
		ProfileDescriptionImpl profile = profilesCache.get(profileId);
		if (profile == null) {		
			String[] dbPath = genProfileDBPath(profileId);
            if (db.isClosed()){               
                return null;
            }
			if (db.isPresent(dbPath)) {
				profile = new ProfileDescriptionImpl(dbPath);
				profilesCache.put(new Integer(profileId), profile);
			}
		}
		return profile;
	}

	/**
	 * Stores profile description in the DB.
	 * @param profile the profile to store.
	 * @param bundleResource Holds info about the Bundle to which the profile belongs.
	 * @throws IOException
	 */
	synchronized void storeProfileDescription(ProfileDescriptionImpl profile, ZCLBundleResources bundleResource) throws IOException {
		int profileId = profile.getIdentifier();
		String[] dbPath = genProfileDBPath(profileId);
		profile.store(dbPath);	
		bundleResource.addResource(dbPath);
		Integer pId = new Integer(profile.getIdentifier());
		// The list keeps registration order and holds no duplicates.
		if (!allProfileIds.contains(pId)){
			allProfileIds.add(pId);
		}
			// Unlike clusters, storing a profile does not update the profiles cache, so a cached
			// older description is kept until clearCache.
			ZCLMetaDataEvent event = new ZCLMetaDataEvent(2,
					profileId, bundleResource.getProviderName(), (bundleResource.getVersion() != null) ? bundleResource.getVersion().toString() : null);
		notifiyListeners(event);
	}



	/**
	 * Gets device description. At first it looks in the cache,
	 * and if not present, loads it from the DB.
	 * @param deviceId
	 *            The identifier of the device.
	 * @param profileId
	 *            The identifier of the description profile.
	 * @return <code>DeviceDescriptionImpl</code> object if the description is
	 *         available either in the cache or in the db, <code>null</code>
	 *         otherwise.
	 * @throws IOException
	 *             I/O error occurred while obtaining the description.
	 */
	synchronized DeviceDescriptionImpl getDeviceDescription(int deviceId, int profileId) throws IOException {
		Integer encodedDeviceId = encodeDeviceId(deviceId, profileId);
		DeviceDescriptionImpl device = devicesCache.get(encodedDeviceId);
		if (device == null) {
			String[] dbPath = genDeviceDBPath(deviceId, profileId);
            if (db.isClosed()){               
                return null;
            }
			if (db.isPresent(dbPath)) {
				device = new DeviceDescriptionImpl(dbPath);
				devicesCache.put(encodedDeviceId, device);
			}
		}
		return device;
	}

	/**
	 * Stores device description into the db.
	 * @param device description to be stored.
	 * @param bundleResource Holds info about the Bundle to which the device belongs.
	 * @throws IOException
	 */
	synchronized void storeDeviceDescription(DeviceDescriptionImpl device, ZCLBundleResources bundleResource) throws IOException {
        String[] dbPath = genDeviceDBPath(device.getIdentifier(), device.getProfileId());
		device.store(dbPath);				
		bundleResource.addResource(dbPath);
		Integer encodedDeviceId = encodeDeviceId(device.getIdentifier(), device.getProfileId());
		// The device id list is updated but no event is sent for devices, and the devices cache is
		// not refreshed.
		if (!allProfileDevicesIds.contains(encodedDeviceId)){
			allProfileDevicesIds.add(encodedDeviceId);
		}
	}
	
	
	/**
	 * Restores the profile and device ids of the resources of this bundle stored in the DB,
	 * so that they are available after bundle restart.
	 * @param bundleResource
	 *            The ZCL metadata resources of this bundle which must be
	 *            restored.
	 * @throws IOException
	 *             I/O error occurred while obtaining the bundle resources.
	 */
	synchronized void restoreZCLBundleResources(ZCLBundleResources bundleResource) throws IOException {
		String[][] dbPaths = bundleResource.getResourcesPaths();

		if (dbPaths != null) {
			for (int i=0; i < dbPaths.length; i++) {
				String[] dbPath = dbPaths[i];
				// Index 1 is checked without index 0, so any stored path whose second element is
				// "profiles" or "devices" is treated as a profile or device path. Cluster paths
				// have "clusters" there and are skipped.
				if (DB_PROFILES.equals(dbPath[1])) {
					// new Integer(String) parses decimal only, while clearResourceIds uses
					// Integer.decode.
					Integer profileId = new Integer(dbPath[2]);
					if (!allProfileIds.contains(profileId)){
						allProfileIds.add(profileId);
					}
				} else if (DB_DEVICES.equals(dbPath[1])) {
					int deviceId = Integer.parseInt(dbPath[3]);
					int profileId = Integer.parseInt(dbPath[2]);
					Integer encodedDeviceId = encodeDeviceId(deviceId, profileId);
					if (!allProfileDevicesIds.contains(encodedDeviceId)){
						allProfileDevicesIds.add(encodedDeviceId);
					}
				}
			}
		}
	}
	
	/**
	 * Returns all the profile Ids registered in the platform.
	 * @return The array of registered profile ids.
	 */
	synchronized int[] getAllProfileIds(){
		int[] profilesIds = new int[allProfileIds.size()];
		for (int i=0; i < profilesIds.length; i++) {
			profilesIds[i] = allProfileIds.get(i).intValue();
		}
		return profilesIds;
	}
	
	/**
	 * Returns all devicesIds for a specific profileId
	 * @param profileId
	 *            The identifier of the profile
	 * @return The array of ids of the devices for this profile.
	 */
	synchronized int[] getDeviceIds(int profileId){
		List<Integer> devicesIdsList = new ArrayList<Integer>();
		int listSize =  allProfileDevicesIds.size();
		for (int i=0; i < listSize; i++){
			int encodedDeviceId = allProfileDevicesIds.get(i).intValue();
			// The low 16 bits hold the profile id, so the comparison only matches profile ids in
			// 0..0xFFFF.
			if ((encodedDeviceId & 0xFFFF) == profileId){
				// The arithmetic shift is masked, so device ids with bit 15 set still come back as
				// positive 16-bit values.
				devicesIdsList.add(new Integer((encodedDeviceId >> 16) & 0xFFFF));
			}
		}
		int[] devicesIds = new int[devicesIdsList.size()];
		for (int i=0; i < devicesIds.length; i++) {
			devicesIds[i] = devicesIdsList.get(i).intValue();
		}
		return devicesIds;
	}

	/**
	 * Saves an object into the DB using externalization.
	 * 
	 * @param  dbPath  The path in the DB for saving the object.
	 */
	static void storeDB(String[] dbPath, ZCLExternalizable object) throws IOException {
		if(instance != null){
			instance.store(dbPath, object);
		}
	}
	/**
	 * Saves an object into the DB using externalization.
	 * 
	 * @param  dbPath  The path in the DB for saving the object.
	 */
	void store(String[] dbPath, ZCLExternalizable object) throws IOException {
	    // Writes after close are logged and dropped without an exception, so callers see success.
	    if (dbClosed || db.isClosed()){               
            log.error("The ZCL MetaData DB is closed, can't store object.", null);
            return;
	    }
        // dbLock counts nested store calls, and the DB is unlocked only when the count returns to
        // zero. The field is volatile but ++ and -- are not atomic, so the count is only reliable
        // while callers are serialized, as the synchronized store methods are.
        db.lock();
        dbLock++;
        try{
    		// The byte argument is passed through unchanged to DB.setValue.
    		db.setValue(dbPath, object, (byte) 20);
        }finally{
            dbLock--;
            if (dbLock == 0)
            {
                db.unlock();
            }
        }
	}   
	
    
	/**
	 * Restore an object from data stored in the DB using externalization.
	 * 
	 * @param  dbPath  The path in the DB for loading the object.
	 * 
	 */
	void restore(String[] dbPath, ZCLExternalizable object) throws IOException {
        if (dbClosed || db.isClosed()){               
            log.error("The ZCL MetaData DB is closed, can't restore object.", null);
            return;
        }
		// Unlike forceRestore, there is no presence check, so whether a missing path throws
		// depends on DB.getValue.
		db.getValue(dbPath, object);
	}
	
    
	/**
	 * Restore an object from data stored in the DB using externalization.
	 * 
	 * @param  dbPath  The path in the DB for loading the object.
	 * 
	 */
	static void restoreDB(String[] dbPath, ZCLExternalizable object) throws IOException {
		if(instance != null){
			instance.restore(dbPath, object);
		}
	}
	
	
	/**
	 *Deletes an object from the DB. 
	 *
	 */
	boolean delete(String[] dbPath) throws IOException {
	    if (dbClosed || db.isClosed()){               
            log.error("The ZCL MetaData DB is closed, can't delete object.", null);
            return false;
        }
		if(db.isPresent(dbPath)){
			db.delete(dbPath);
			return true;
		}
		return false;
	}
    
	boolean isEmpty(String[] path) throws IOException{
		// isEmpty reads the field db, while forceDelete operates on a separately obtained DB
		// instance for the same alias.
		String[] children = db.list(path, (byte) 2);
		// The node counts as empty only when it has no children at depth 2 and its own type is 0.
		return (children == null || children.length == 0) && db.getType(path) == 0;
	}
	    
	
	/**
	 *Deletes objects from the DB. 
	 *
	 */
	void forceDelete(String[][] dbPaths, boolean deleteOnlyIfEmpty) {
		try
		{
			// Get metadata DB from the DB Manager
			DBManager dbManager = activator.getDBManager();
			if (dbManager != null)
			{
				boolean existingBD = false;
				// The alias is looked up first so that getCustomDB is not called for a DB that
				// does not exist. The lookup also means this still works after close() has
				// released the field db.
				String[] DBs = dbManager.listCustomDBAliases();
				//check if DB exists
				for (int i = 0; i < DBs.length; i++)
				{
					if (DB_ALIAS.equals(DBs[i]))
					{
						existingBD = true;
						break;
					}
				}
				if (existingBD)
				{
					// This shadows the field db for the rest of the block. This DB is never
					// released here with ungetCustomDB.
					DB db = dbManager.getCustomDB(DB_ALIAS);
					for (int i=0; i<dbPaths.length; i++) {
						// The closed check is repeated per path, so a DB closed midway logs once
						// for each remaining path.
						if (!db.isClosed()){
							if(db.isPresent(dbPaths[i])){
					            if (!deleteOnlyIfEmpty || isEmpty(dbPaths[i]))
					            {
					            	db.delete(dbPaths[i]);
					            }
							}
						} else {               
				            log.error("The ZCL MetaData DB is closed, can't delete object. DB is closed.", null);
				        }
					}
				}
				else
				{
					log.error("The ZCL MetaData DB is closed, can't delete object. Not existing DB.", null);
				}
			} else {
				log.error("The ZCL MetaData DB is closed, can't delete object. DB Manager is NULL.", null);
			}
		}
		catch(Exception ex) {
			log.error("The ZCL MetaData DB is closed, can't delete object.", ex);
		}
	}
	
	/**
	 *Restore an object from the DB. 
	 *
	 */
	void forceRestore(String[] dbPath, ZCLExternalizable object) {
		try
		{
			// Get metadata DB from the DB Manager
			DBManager dbManager = activator.getDBManager();
			if (dbManager != null)
			{
				boolean existingBD = false;
				String[] DBs = dbManager.listCustomDBAliases();
				//check if DB exists
				for (int i = 0; i < DBs.length; i++)
				{
					if (DB_ALIAS.equals(DBs[i]))
					{
						existingBD = true;
						break;
					}
				}
				if (existingBD)
				{
					DB db = dbManager.getCustomDB(DB_ALIAS);
					if (!db.isClosed()){
						// A missing path leaves the object unchanged, with no log.
						if(db.isPresent(dbPath)){
							db.getValue(dbPath, object);
						}
					} else {               
						log.error("The ZCL MetaData DB is closed, can't restore object. DB is closed.", null);
						return;
					}
				}
				else
				{
					log.error("The ZCL MetaData DB is closed, can't restore object. Not existing DB.", null);
				}
			} else {
				log.error("The ZCL MetaData DB is closed, can't restore object. DB Manager is NULL.", null);
			}
		}
		catch(Exception ex) {
			log.error("The ZCL MetaData DB is closed, can't restore object by force.", ex);
		}
	}
	
	boolean isPresentDB(String[] dbPath) throws IOException{
        // A closed DB reports every path as absent instead of throwing.
        return !db.isClosed() && db.isPresent(dbPath);
	}
	
	void saveDB() {
		try
		{
			if (!db.isClosed()){
				db.save();			
			} 
		}
		catch (Exception ex)
		{
			log.error("Error is occured while saving DB." , ex);
		}		
	}
	
	/**
	 * Removes the configuration as bundle and framework listener, then saves and releases the DB.
	 * @param dbMan
	 */
	public void close(DBManager dbMan) {
		try
		{
			// unregister metadata as bundle and framework listener
			bc.removeBundleListener(configuration);
			bc.removeFrameworkListener(configuration);
			
			// save db      
			if (!db.isClosed()){
				db.save();
			}
			// dbClosed is set only after the DB is saved and released. If either step throws, the
			// flag stays false and later store, restore and delete calls still reach the DB.
			dbMan.ungetCustomDB(DB_ALIAS);
		    dbClosed = true;
		    // Resetting the counter discards any pending nesting. A store still in progress will
		    // then decrement it below zero and never call db.unlock().
		    dbLock = 0;
		}
		catch (Exception ex)
		{
			log.error("Error is occured while closing DB." , ex);
		}
	}
}
