package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.time.Time;

/**
 * The class is responsible for the loading and storage of the device configurations. It
 * is supported only one storage - Configuration storage.
 */
public class DAApiConfigurationStorage {
	
	/** The Device Access Core. */
	private DACore da;
	
	/** The Configuration storage path. */
	private String[] rootPath;
	/** The Configuration storage path for failed configurations. */
	private String[] rootPathFail;
	/** The DB path for storing single failed configuration. */
	private String[] pathFailConfig;
	/** The identifier for keeping the failed configurations stored in the Config DB. */
	private static final String FAIL = "Fail";
	/** The Configuration storage path for invalid configurations. */
	private String[] rootPathInvalid;
	/** The DB path for storing single invalid configuration. */
	private String[] pathInvalidConfig;
    /** The identifier for keeping the invalid configurations stored in the Config DB. */
	private static final String INVALID = "Invalid";
	
	/** The variable for managing the stored configuration. */
	private ExternalizableDeviceConfiguration extConfig;
	
	/** Config DB. */
	private DB db;

	/** The lock which is used for synchronization. */
	private Object lock;
	
	/**
	 * Creates new configuration storage with a configured paths. 
	 * 
	 * @param da the Device Access Core
	 * @param lock the lock which is used for synchronization. 
	 */
	public DAApiConfigurationStorage(DACore da, Object lock) {
		this.da = da;
		this.lock = lock;
		
		rootPath = new String[] {"HDM", "DA_API", "Configuration"};
		// The failed path extends the root path with FAIL, giving HDM/DA_API/Configuration/Fail;
		// it reuses rootPath[2] so both stay under the same node.
		rootPathFail = new String[] {"HDM", "DA_API", rootPath[2], FAIL};
		// The last element is left empty and overwritten with the device UID before every read,
		// write or delete, so this array is shared mutable state and must only be used by one
		// caller at a time.
		pathFailConfig = new String[] {"HDM", "DA_API", rootPathFail[2], rootPathFail[3], ""};
		rootPathInvalid = new String[]{"HDM", "DA_API", rootPath[2], INVALID};
		pathInvalidConfig = new String[]{"HDM", "DA_API", rootPathInvalid[2], rootPathInvalid[3], ""};
		// A single holder object is reused for every read and write, so concurrent store or load
		// calls would overwrite each other's configuration.
		extConfig = new ExternalizableDeviceConfiguration();
	}

	/**
	 * Sets the Config DB.
	 * 
	 * @param db the Config DB to set
	 */
	public void setDB(DB db) {
		this.db = db;
	}

	/**
	 * Loads the configurations from the storage.
	 * 
	 * @return <code>true</code> if the loading is stopped, because the Device Access is 
	 * stopped, Config DB is not available or a configuration cannot be read, 
	 * <code>false</code> if the configurations are loaded
	 */
	public boolean loadConfigurations(DAApiConfigurationManager apiConfigurationManager) {		
		// Index 1 and 2 both start at the same tick; index 2 keeps the overall start so the total
		// load time can be reported at the end.
		long[] time = null;
		if (LogInternal.hasMeasurements) {
			time = new long[] {0 ,0 ,0};
			time[1] = Time.getTick();
			time[2] = time[1];
		}
		
		if (DAApiLog.getDebugStorage()) {
			DAApiLog.debugStorage("Loading configurations...");
		}
		
		String[] uid;
		// The closed check, the null check and the listing run under the shared lock so the Device
		// Access cannot stop and the DB cannot change while the list is read.
		synchronized (lock) {
			if (da.isClosed()) {
				if (DAApiLog.getDebugStorage()) {
					DAApiLog.debugStorage("The Device Access is stopped and configurations loading is stopped");
				}
				return true;
			} else if (db == null) {
				DAApiLog.warningStorage("The Configuration storage is not available. The configurations will not be loaded");
				return true;
			}
			
			try {
				// Any Throwable, not only checked DB errors, aborts the whole load and is reported
				// as a stop through the true return.
				uid = db.list(rootPath, (byte) 2);
			} catch (Throwable t) {
				DAApiLog.errorStorage("The list with configurations cannot be read. The configurations will not be loaded", t);
				return true;
			}
			
			if(LogInternal.hasMeasurements) {
				DAApiLog.measureInit(time, 
						"[Configuration DB] Load list with configurations took: ");
			}
		}
		
		// The listing is taken outside the lock, so the counts logged here are for the snapshot
		// taken above.
		if (DAApiLog.getDebugStorage()) {
			if (uid.length == 0) {
				DAApiLog.debugStorage("The Configuration storage is empty");
			} else if (uid.length == 1) {
				DAApiLog.debugStorage("The Configuration storage has 1 configuration");
			} else {
				DAApiLog.debugStorage("The Configuration storage has " + uid.length + " configurations");
			}
			
		}
		
		// Only the Fail and Invalid child nodes are acted on; any other name under the root is
		// counted in the log but otherwise ignored.
		for (int i = 0; i < uid.length; i++) {
			if (uid[i].equals(FAIL)) {
				//Load the failed configurations.
				if (loadFailConfigurations(apiConfigurationManager, time)) {
					return true;
				}
			} else if (uid[i].equals(INVALID)) {
				//Load the invalid configurations.
				if (loadInvalidConfigurations(apiConfigurationManager, time)) {
					return true;
				}
			}
		}
		
		if (DAApiLog.getDebugStorage()) {
			DAApiLog.debugStorage("Configurations are loaded");
		}

		if (LogInternal.hasMeasurements) {
			// Restores the start tick saved in index 2 so this measurement covers the whole load
			// rather than only the last step.
			time[1] = time[2];
			DAApiLog.measureInit(time, "[Configuration DB] Load of " + uid.length
					+ " configuration(s) took: ");
		}

		
		return false;
	}
	
	/**
	 * Loads the failed configurations from the storage.
	 * 
	 * @param apiConfigurationManager the API configuration manager
	 * @param time the array for keeping measurements
	 * 
	 * @return <code>true</code> if the loading is stopped, because the Device Access is 
	 * stopped, Config DB is not available or a configuration cannot be read, 
	 * <code>false</code> if the configurations are loaded
	 */	
	private boolean loadFailConfigurations(DAApiConfigurationManager apiConfigurationManager, long[] time) {
		String[] uid;
		synchronized (lock) {
			if (da.isClosed()) {
				if (DAApiLog.getDebugStorage()) {
					DAApiLog.debugStorage("The Device Access is stopped and configurations loading is stopped");
				}
				return true;
			} else if (db == null) {
				DAApiLog.warningStorage("The Configuration storage with failed configurations is not available. The configurations will not be loaded");
				return true;
			}
						
			try {
				uid = db.list(rootPathFail, (byte) 2);
			} catch (Throwable t) {
				DAApiLog.errorStorage("The list with failed configurations cannot be read. The configurations will not be loaded", t);
				return true;
			}
			
			if(LogInternal.hasMeasurements) {
				DAApiLog.measureInit(time, 
						"[Configuration DB] Load list with failed configurations took: ");
			}
		}
		
		if (DAApiLog.getDebugStorage()) {
			if (uid.length == 0) {
				DAApiLog.debugStorage("The Configuration storage with failed configurations is empty");
			} else if (uid.length == 1) {
				DAApiLog.debugStorage("The Configuration storage has 1 failed configuration");
			} else {
				DAApiLog.debugStorage("The Configuration storage has " + uid.length + " failed configurations");
			}
			
		}
		
		for (int i = 0; i < uid.length; i++) {
			
			DeviceConfigurationImpl deviceConfiguration;
			try {
				// The lock is taken again for each configuration rather than held across the loop,
				// so the Device Access can stop between entries, and the closed and null checks
				// are repeated each time.
				synchronized (lock) {
					if (da.isClosed()) {
						if (DAApiLog.getDebugStorage()) {
							DAApiLog.debugStorage("The Device Access is stopped and configurations loading is stopped");
						}
						return true;
					} else if (db == null) {
						DAApiLog.warningStorage("The Configuration storage is not available and configurations loading is stopped");
						return true;
					}
					
					// The UID is written into the shared path array and the value read into the
					// shared holder while the lock is held, so both must be used only inside this
					// block.
					pathFailConfig[4] = uid[i];
					db.getValue(pathFailConfig, extConfig);
					deviceConfiguration = extConfig.getConfiguration();
					
					if(LogInternal.hasMeasurements) {
						DAApiLog.measureInit(time, 
								"[Configuration DB] Load failed configuration for device with uid '" + uid[i] + "' took: ");
					}
				}
			} catch (Throwable t) {
				// One unreadable entry stops loading all remaining failed configurations rather
				// than skipping it.
				DAApiLog.errorStorage("Cannot load failed configuration from the storage for device '" + uid[i]
					+ "'. The configurations loading will be stopped", t);
				return true;
			}
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The failed configuration for device '" + uid[i] + "' is loaded");
			}
			
			// Handing the configuration to the manager happens outside the lock.
			apiConfigurationManager.getApiConfigurationFailManager().loadFailConfiguration(uid[i], deviceConfiguration);
			
			if(LogInternal.hasMeasurements) {
				DAApiLog.measureInit(time, 
						"[Configuration DB] Add loaded failed configuration for device '" + uid[i] + "' in Device Access took: ");
			}
			
		}
		
		return false;		
	}
	
	/**
	 * Loads the invalid configurations from the storage.
	 * 
	 * @param apiConfigurationManager the API configuration manager
	 * @param time the array for keeping measurements
	 * 
	 * @return <code>true</code> if the loading is stopped, because the Device Access is 
	 * stopped, Config DB is not available or a configuration cannot be read, 
	 * <code>false</code> if the configurations are loaded
	 */	
	private boolean loadInvalidConfigurations(DAApiConfigurationManager apiConfigurationManager, long[] time) {
		String[] uid;
		synchronized (lock) {
			if (da.isClosed()) {
				if (DAApiLog.getDebugStorage()) {
					DAApiLog.debugStorage("The Device Access is stopped and configurations loading is stopped");
				}
				return true;
			} else if (db == null) {
				DAApiLog.warningStorage("The Configuration storage with invalid configurations is not available. The configurations will not be loaded");
				return true;
			}
						
			try {
				uid = db.list(rootPathInvalid, (byte) 2);
			} catch (Throwable t) {
				DAApiLog.errorStorage("The list with invalid configurations cannot be read. The configurations will not be loaded", t);
				return true;
			}
			
			if(LogInternal.hasMeasurements) {
				DAApiLog.measureInit(time, "[Configuration DB] Load list with invalid configurations took: ");
			}
		}
		
		if (DAApiLog.getDebugStorage()) {
			if (uid.length == 0) {
				DAApiLog.debugStorage("The Configuration storage with invalid configurations is empty");
			} else if (uid.length == 1) {
				DAApiLog.debugStorage("The Configuration storage has 1 invalid configuration");
			} else {
				DAApiLog.debugStorage("The Configuration storage has " + uid.length + " invalid configurations");
			}
			
		}
		
		for (int i = 0; i < uid.length; i++) {
			
			DeviceConfigurationImpl deviceConfiguration;
			try {
				// Same per-entry locking as for failed configurations: the Device Access may stop
				// between entries, so the checks are repeated.
				synchronized (lock) {
					if (da.isClosed()) {
						if (DAApiLog.getDebugStorage()) {
							DAApiLog.debugStorage("The Device Access is stopped and configurations loading is stopped");
						}
						return true;
					} else if (db == null) {
						DAApiLog.warningStorage("The Configuration storage is not available and configurations loading is stopped");
						return true;
					}
					
					pathInvalidConfig[4] = uid[i];
					db.getValue(pathInvalidConfig, extConfig);
					deviceConfiguration = extConfig.getConfiguration();
					
					if(LogInternal.hasMeasurements) {
						DAApiLog.measureInit(time, 
								"[Configuration DB] Load invalid configuration for device with uid '" + uid[i] + "' took: ");
					}
				}
			} catch (Throwable t) {
				// One unreadable entry stops loading all remaining invalid configurations rather
				// than skipping it.
				DAApiLog.errorStorage("Cannot load invalid configuration from the storage for device '" + uid[i]
					+ "'. The configurations loading will be stopped", t);
				return true;
			}
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The invalid configuration for device '" + uid[i] + "' is loaded");
			}
			
			apiConfigurationManager.getApiConfigurationFailManager().loadInvalidConfiguration(uid[i], deviceConfiguration);
			
			if(LogInternal.hasMeasurements) {
				DAApiLog.measureInit(time, "[Configuration DB] Add loaded invalid configuration for device '" + uid[i]
					+ "' in Device Access took: ");
			}
			
		}
		
		return false;		
	}
	
	/**
	 * Stores the failed configuration in the configuration storage.
	 * 
	 * @param uid the device UID which has failed configuration
	 * @param configuration the configuration to store
	 */
	public void storeFailConfiguration(String uid, DeviceConfigurationImpl configuration) {
		// A missing DB is only logged; the configuration is dropped and the caller is not told.
		if (db == null) {
			DAApiLog.warningStorage("The Configuration storage is not available and the failed configuration for device '"
					+ uid + "' is not stored");
		} else {
			storeFailConfigurationInternal(uid, configuration);
		}
	}
	
	/**
	 * Internal storing of the failed configuration in the configuration storage.
	 * 
	 * @param uid the device UID which has failed configuration
	 * @param configuration the configuration to store
	 */
	private void storeFailConfigurationInternal(String uid, DeviceConfigurationImpl configuration) {
		// Unlike loading, storing does not take the lock here, so callers must serialize access to
		// the shared holder and path array themselves.
		extConfig.setConfiguration(configuration);
		try {
			pathFailConfig[4] = uid;			
			db.setValue(pathFailConfig, extConfig, (byte) 20);
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The failed configuration for device '" + uid + "' is stored");
			}
		} catch (Throwable t) {
			// Write errors are logged and swallowed; the caller is not told the configuration was
			// not persisted.
			DAApiLog.errorStorage("Cannot store the failed configuration for device '" + uid + '\'', t);
		}
	}
	
	/**
	 * Called when a failed configuration for the given device is removed from the Device Access.
	 * 
	 * @param uid the device UID
	 */
	public void failedConfigurationRemoved(String uid) {
		if (db == null) {
			DAApiLog.warningStorage("The Configuration storage is not available and the failed configuration for device '"
					+ uid + "' is not removed from the storage");
		} else {
			failedConfigurationRemovedInternal(uid);
		}
	}
	
	/**
	 * Internal removing of the failed configuration from the configuration storage.
	 * @param uid the device UID
	 */
	private void failedConfigurationRemovedInternal(String uid) {
		// The shared path array is changed without taking the lock here, the same as when storing.
		pathFailConfig[4] = uid;
		try {
			db.delete(pathFailConfig);
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The failed configuration for device '" + uid + "' is removed from the Configuration storage");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot delete failed configuration from the Configuration storage for device '" + uid + '\'', t);
		}
	}
	
	/**
	 * Stores the invalid configuration in the configuration storage.
	 * 
	 * @param uid the device UID which has invalid configuration
	 * @param configuration the configuration to store
	 */
	public void storeInvalidConfiguration(String uid, DeviceConfigurationImpl configuration) {
		if (db == null) {
			DAApiLog.warningStorage("The Configuration storage is not available and the invalid configuration for device '"
					+ uid + "' is not stored");
		} else {
			storeInvalidConfigurationInternal(uid, configuration);
		}
	}
	
	/**
	 * Internal storing of the invalid configuration in the configuration storage.
	 * 
	 * @param uid the device UID which has invalid configuration
	 * @param configuration the configuration to store
	 */
	private void storeInvalidConfigurationInternal(String uid, DeviceConfigurationImpl configuration) {
		// Same as for failed configurations: the shared holder and path are changed without taking
		// the lock here.
		extConfig.setConfiguration(configuration);
		try {
			pathInvalidConfig[4] = uid;			
			db.setValue(pathInvalidConfig, extConfig, (byte) 20);
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The invalid configuration for device '" + uid + "' is stored");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot store the invalid configuration for device '" + uid + '\'', t);
		}
	}
	
	/**
	 * Called when an invalid configuration for the given device is removed from the Device Access.
	 * 
	 * @param uid the device UID
	 */
	public void invalidConfigurationRemoved(String uid) {
		if (db == null) {
			DAApiLog.warningStorage("The Configuration storage is not available and the invalid configuration for device '"
					+ uid + "' is not removed from the storage");
		} else {
			invalidConfigurationRemovedInternal(uid);
		}
	}
	
	/**
	 * Internal removing of the invalid configuration from the configuration storage.
	 * @param uid the device UID
	 */
	private void invalidConfigurationRemovedInternal(String uid) {
		pathInvalidConfig[4] = uid;
		try {
			db.delete(pathInvalidConfig);
			
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The invalid configuration for device '" + uid + "' is removed from the Configuration storage");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot delete invalid configuration from the Configuration storage for device '" + uid + '\'', t);
		}
	}
	
}
