package com.zalnoren.mbs.impl.services.da.config.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;
import com.zalnoren.mbs.impl.services.da.config.Log;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.ExternalizableBundleInfo;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.ExternalizableDeviceConfiguration;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ConfigurationStorage deals with communication to database. It writes and
 * reads {@link ExternalizableBundleInfo} to and from the DataBaseManager in which are
 * serialized a set of {@link ParsableFile}s holding {@link ConfigurationInfo}
 * serialized. 
 * 
 * The databased structure are organized as following: 
 * <code>DA.Config.ConfigurationUIDs.UID</code> - hold the UID over which DC is 
 * connected to specific device. 
 * @see ExternalizableDeviceConfiguration; <code>DA.Config.Bundles.BundleID</code> - hold
 * the Bundle that provides ConfigurationTemplates along with Files provided. 
 * @see ExternalizableBundleInfo;
 * 
 */
public class ConfigurationStorage implements Persister<ConfigurationInfo> {
	/** Alias of the custom database */
	public static final String 		ALIAS = "da-configuration";
	/** Configuration versioning number */
	public static final String 		VERSION_TEXT = "1";
	/** Configuration versioning number */
	public static final int 		VERSION = 1;
	/** Returned when the storage version cannot be read, stored or is unsupported */
	public static final int 		DB_ERROR = -1;
	
	private static final String 	DA = "DA";
	private static final String 	CONFIGURATIONS = "Config";
	private static final String		CONFIGURATION_UIDS_BRANCH = "ConfigurationUIDs";
	private static final String		CONFIGURATION_BUNDLES_BRANCH = "Bundles";
	/** Represents the storage database. */
	private final DB				db;
	/** Used to release the database.*/
	private final DBManager 		dbManager;
	/** Synchronization object*/
	private final Object 			lock;
	
	/**
	 * Reused key buffers. The middle slot is set to a branch name and the last slot to a UID or
	 * bundle ID before each call, so concurrent callers that do not hold the lock overwrite each
	 * other's keys.
	 */
	private final String[]			path1;
	private final String[]			path2;

	/**
	 * ConfigurationStorage open to the {@link DBManager} the database
	 * connection to store and load to and from it.
	 * 
	 * @param dbManager used to receive database connection.
	 * @throws IOException if database connection cannot be open.
	 */
	public ConfigurationStorage(DBManager dbManager, Object lock) throws IOException {
		this.dbManager = dbManager;
		this.db = dbManager.getCustomDB(ALIAS);
		
		// The result is ignored. A missing version node is written as VERSION, and a newer or
		// unreadable version is only logged, so construction still succeeds.
		getDBVersion();
		
		this.lock = lock;
		// The empty entries are filled in by each method before use; only the DA and Config prefix
		// stays fixed.
		this.path1 = new String[] {DA, CONFIGURATIONS, ""};
		this.path2 = new String[] {DA, CONFIGURATIONS, "", ""};
	}
	
	public boolean isClosed() {
		if (db.isClosed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored version, or VERSION after writing it to an empty storage, or DB_ERROR
	 * when the read or write throws or the stored version is higher than VERSION. A lower version
	 * is accepted and returned as is.
	 */
	private int getDBVersion() {
		// The version is kept as an int directly on the DA node, which is also the parent of the
		// Config tree.
		String[] versionPath = {DA};

		boolean isPresent;
		try {
			isPresent = db.isPresent(versionPath);
		} catch (Throwable e) {
			Log.errorDatabase("The storage version cannot be read", e);
			
			return DB_ERROR;
		}
		if (isPresent) {
			int returnVersion;
			try {
				returnVersion = db.getIntValue(versionPath);
			} catch (Throwable e) {
				Log.errorDatabase("The storage version cannot be read. The storage will not be loaded", e);
				
				return DB_ERROR;
			}
			
	        if (returnVersion == ConfigurationStorage.VERSION) {
				Log.debugDatabase("The storage version is the current version " + VERSION);
	        } else if (returnVersion < ConfigurationStorage.VERSION) {
				Log.debugDatabase("The storage version is " + returnVersion + 
		        		" but the config works with version " + VERSION);
	        } else {
				Log.errorDatabase("The storage version is " + returnVersion + 
		        		" but the config works with version " + VERSION + ". The storage will not be loaded", null);
				
				return DB_ERROR;
	        }
			
			return returnVersion;
		}

		Log.debugDatabase("The storage is empty and version '" + VERSION_TEXT + "' will be set");
		
		try {
			db.setValue(versionPath, ConfigurationStorage.VERSION);
		} catch (Throwable e) {
			Log.errorDatabase("The storage version " + VERSION_TEXT + " cannot be stored", e);
			
			return DB_ERROR;
		}
		
		return ConfigurationStorage.VERSION;
	}

	/**
	 * Remove ParsableFile with specified ID from the specified BundleInfo.
	 * 
	 * @see com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister#removeUID(com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo,
	 *      com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile,
	 *      java.lang.Object)
	 */
	@Override
	public void removeUID(BundleInfo<ConfigurationInfo> bundle, ParsableFile<ConfigurationInfo> file, ConfigurationInfo configurationID) {
		path2[2] = CONFIGURATION_BUNDLES_BRANCH;
		path2[3] = String.valueOf(bundle.getBundleID());
		
		ExternalizableBundleInfo extInfo = new ExternalizableBundleInfo(bundle);
		
		try {
			db.setValue(path2, extInfo, (byte) 20);
		} catch (IOException e) {
			Log.errorDatabase("Could not delete from the database", e);
		}
	}
	
	/**
	 * Loads all the configurations in the database.
	 * 
	 * @return HashMap with the UIDs of the configurations loaded and their {@link DeviceConfiguration} .
	 */
	public HashMap<String, DeviceConfiguration> loadConfigs() {
		// On an IOException the map holds only the configurations read before the failure, and no
		// exception reaches the caller.
		HashMap<String, DeviceConfiguration> retval = new HashMap<String, DeviceConfiguration>(16, 0.75f);
		path1[2] = CONFIGURATION_UIDS_BRANCH;
		
		try {
			// Each child name under ConfigurationUIDs is a configuration UID, and that name
			// becomes the map key.
			String[] configUIDs = db.list(path1, (byte) 2);
			
			for (int i = 0, size = configUIDs.length; i < size; i++) {
				String configUID = configUIDs[i];
				
				path2[2] = CONFIGURATION_UIDS_BRANCH;
				path2[3] = configUID;

				ExternalizableDeviceConfiguration config = new ExternalizableDeviceConfiguration();
				db.getValue(path2, config);
				
				retval.put(configUID, config.convert());
			}
		} catch (IOException e) {
			Log.errorDatabase("Cannot read from Database", e);
		}

		return retval;
	}

	/**
	 * Loads into memory the bundleInfos holding Configurations Templates.
	 * 
	 * @return Set of BundleInfo in database.
	 */
	@Override
	public Set<BundleInfo<ConfigurationInfo>> loadBundleInfos() {
		Set<BundleInfo<ConfigurationInfo>> retval = new HashSet<BundleInfo<ConfigurationInfo>>(16, 0.75f);
		
		// Only this method takes the lock; the other readers and writers share path1 and path2
		// without it.
		synchronized (lock) {
			path1[2] = CONFIGURATION_BUNDLES_BRANCH;
			
			try {
				String[] bundleIDs = db.list(path1, (byte) 2);
				
				for (int i = 0, size = bundleIDs.length; i < size; i++) {
					String bundleID = bundleIDs[i];
					
					path2[2] = CONFIGURATION_BUNDLES_BRANCH;
					path2[3] = bundleID;
	
					ExternalizableBundleInfo info = new ExternalizableBundleInfo();
					db.getValue(path2, info);
					
					// Bundle infos are deduplicated by the set's equality on converted BundleInfo.
					retval.add(info.convert());
				}
			} catch (IOException e) {
				Log.errorDatabase("Cannot read from Database", e);
			}
		}

		return retval;
	}
	
	/**
	 * Writes added device configurations to the database.
	 * @param addedDeviceConfigurations - the added configurations.
	 */
	public void storeDeviceConfigurations(List<DeviceConfiguration> addedDeviceConfigurations) {
		// Every write is independent; a failure is logged and the remaining configurations are
		// still stored.
		for (int i = 0, size = addedDeviceConfigurations.size(); i < size; i++) {
			DeviceConfiguration deviceConfiguration = addedDeviceConfigurations.get(i);
			// The record key is the UID from the configuration's info, so storing the same UID
			// again overwrites the earlier record.
			String configurationUID = deviceConfiguration.getInfo().getUID();
			this.storeDeviceConfiguration(configurationUID, deviceConfiguration);
		}
	}
	
	/**
	 * Writes added device configuration to the database.
	 * 
	 * @param configurationUID - the configuration uid
	 * @param configuration - the added configuration
	 */
	private void storeDeviceConfiguration(String configurationUID, DeviceConfiguration configuration) {
		ExternalizableDeviceConfiguration extConfig = new ExternalizableDeviceConfiguration(configuration);
		path2[2] = CONFIGURATION_UIDS_BRANCH;
		path2[3] = configurationUID;
		
		try {
			db.setValue(path2, extConfig, (byte) 20);
		} catch (IOException e) {
			Log.errorDatabase("Could not write to database", e);
		}
	}
	
	/**
	 * Writes removed device configurations from database.
	 * 
	 * @param removedDeviceConfigurations - the removed configurations
	 */
	public void deleteDeviceConfigurations(List<DeviceConfiguration> removedDeviceConfigurations) {
		// Deletion is by UID only; a failure is logged and the loop continues.
		for (int i = 0, size = removedDeviceConfigurations.size(); i < size; i++) {
			DeviceConfiguration deviceConfiguration = removedDeviceConfigurations.get(i);
			String configurationUID = deviceConfiguration.getInfo().getUID();
			this.deleteDeviceConfiguration(configurationUID);
		}
	}
	
	/**
	 * Removes from the database the device configuration with the specified ID.
	 * 
	 * @param configurationID - the device configuration's ID
	 */
	private void deleteDeviceConfiguration(String configurationID) {
		path2[2] = CONFIGURATION_UIDS_BRANCH;
		path2[3] = configurationID;
		
		try {
			db.delete(path2);
		} catch (IOException e) {
			Log.errorDatabase("Could not delete from the database", e);
		}
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister#storeBundleInfo(com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo)
	 */
	@Override
	public void storeBundleInfo(BundleInfo<ConfigurationInfo> info) {
		ExternalizableBundleInfo extInfo = new ExternalizableBundleInfo(info);
		path2[2] = CONFIGURATION_BUNDLES_BRANCH;
		// The record key is the decimal string of the bundle ID, the same key that loadBundleInfos
		// lists.
		path2[3] = String.valueOf(info.getBundleID());
		
		try {
			db.setValue(path2, extInfo, (byte) 20);
		} catch (IOException e) {
			Log.errorDatabase("Could not write to database", e);
		}
	}
	
	/**
	 * @see com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister#removeBundleInfo(com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo)
	 */
	@Override
	public void removeBundleInfo(BundleInfo<ConfigurationInfo> info) {
		path2[2] = CONFIGURATION_BUNDLES_BRANCH;
		path2[3] = String.valueOf(info.getBundleID());

		try {
			db.delete(path2);
		} catch (IOException e) {
			Log.errorDatabase("Could not delete from the database", e);
		}
	}

	/** Ungets the database from the DBManager */
	public void ungetDatabase() {
		try {
			dbManager.ungetCustomDB(ALIAS);
		} catch (IOException e) {
			Log.errorDatabase("Database could not be ungotten", e);
		}
	}
}
