package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.hdm.config.HomeDeviceConfiguration;
import com.zalnoren.util.time.Time;

/**
 * The {@code ConfigurationStorage} stores configurations into the DB.
 * Regular configurations, failed configurations and invalid configurations are
 * stored under separate paths:
 * <pre>
 *  {@code HDM/HDM_API/Configuration} for the regular configurations
 *
 *  {@code HDM/HDM_API/Configuration/[CONFIGURATION_INDEX]} for the exact regular configuration specified by
 *  its index in the configuration list
 *
 *  {@code HDM/HDM_API/Configuration/Fail/Devices} for the failed configurations
 *
 *  {@code HDM/HDM_API/Configuration/Fail/Devices/[HOME_DEVICE_UID]} for the exact failed configuration
 *  specified by the home device uid
 *
 *  {@code HDM/HDM_API/Configuration/Invalid/Devices} for the invalid configurations
 *
 *  {@code HDM/HDM_API/Configuration/Invalid/Devices/[HOME_DEVICE_UID]} for the exact invalid configuration
 *  specified by the home device uid
 * </pre>
 *
 * @see com.zalnoren.mbs.services.db.DB
 */
public class ConfigurationStorage {
    /**
     * Child name under the root path for failed configurations; loadConfigurations treats a listed
     * entry with this name as that subtree, not as an index.
     */
    private static final String FAIL = "Fail";

    private static final String INVALID = "Invalid";
    /** The DACore implementation */
    private DACore da;
    /** rootPath = "HDM" + "HDM_API" + "Configuration" */
    private String rootPath[];
    /** pathConfig = {rootPath_1} + {rootPath_2} + {rootPath_3} + index */
    private String pathConfig[];
    /** rootPathFail = {rootPath_1} + {rootPath_2} + {rootPath_3} + "Fail" + "Devices" */
    private String rootPathFail[];
    /** pathFailConfig = {rootPathFail_1} + {rootPathFail_2} + {rootPathFail_3}  + {rootPathFail_4} + {rootPathFail_5} + uid */
    private String pathFailConfig[];
    /** rootPathInvalid = {rootPath_1} + {rootPath_2} + {rootPath_3} + "Invalid" + "Devices" */
    private String rootPathInvalid[];
    /** pathInvalidConfig = {rootPathInvalid_1} + {rootPathInvalid_2} + {rootPathInvalid_3}  + {rootPathInvalid_4} + {rootPathInvalid_5} + uid */
    private String pathInvalidConfig[];
    /** The {@code ExternalizableHomeDeviceConfiguration} instance, associated with the configuration */
    private ExternalizableHomeDeviceConfiguration extConfig;
    /** The instance of the MBS DB service */
    private DB db;
    /**
     * External lock shared with other code; every database read during loading happens while
     * holding it.
     */
    private Object lock;

    /**
     * Creates a ConfigurationStorage instance.
     *
     * @param da the DACore implementation
     * @param lock the lock, which is used for synchronisation
     */
    public ConfigurationStorage(DACore da, Object lock) {
        this.da = da;
        this.lock = lock;
        rootPath = new String[] {"HDM", "HDM_API", "Configuration"};
        // The last element is a placeholder that each call overwrites with the index before using
        // the path.
        pathConfig = new String[] {"HDM", rootPath[1], rootPath[2], ""};
        rootPathFail = new String[] {"HDM", rootPath[1], rootPath[2], FAIL, "Devices"};
        // The last element is overwritten with the home device uid before each read, write or
        // delete.
        pathFailConfig = new String[] {"HDM", rootPathFail[1], rootPathFail[2], rootPathFail[3], rootPathFail[4], ""};
        rootPathInvalid = new String[] {"HDM", rootPath[1], rootPath[2], INVALID, "Devices"};
        // The last element is overwritten with the home device uid before each read, write or
        // delete.
        pathInvalidConfig = new String[] {"HDM", rootPathInvalid[1], rootPathInvalid[2], rootPathInvalid[3], rootPathInvalid[4], ""};
        // One reusable instance is shared by all loads and stores, so its configuration field is
        // valid only until the next database call on it.
        extConfig = new ExternalizableHomeDeviceConfiguration();
    }

    /**
     * Sets the DB object to the configuration storage.
     *
     * @param db the DB object
     */
    public void setDB(DB db) {
        this.db = db;
    }

    /**
     * Loads the configurations and adds them to the ConfigurationList.
     *
     * @param apiConfigurationManager the instance of the HDMApiConfigurationManager
     * @return {@code true} if the loading was stopped, {@code false} if all configurations are loaded
     */
    public boolean loadConfigurations(HDMApiConfigurationManager apiConfigurationManager) {
        // Only allocated when measurements are enabled: time[1] is the start of the current step
        // and time[2] the start of the whole load.
        long[] time = null;
        if (LogInternal.hasMeasurements) {
            time = new long[] {0 , Time.getTick(), 0};
            time[2] = time[1];
        }
        if (HDMApiLog.getDebugStorage()) {
            HDMApiLog.debugStorage("Loading configurations...");
        }
        String[] uid;
        //reads the uids of all configurations
        synchronized (lock) {
            // if there is calls during closing
            if (da.isClosed()) {
                if (HDMApiLog.getDebugStorage()) {
                    HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                            "loading is stopped");
                }
                // Returns true to tell the caller that loading stopped early; nothing is handed to
                // the manager.
                return true;
            }
            if (db == null) {
                HDMApiLog.warningStorage("The Configuration storage is not available. " +
                        "The configurations will not be loaded");
                return true;
            }
            try {
                // Lists the entries directly under the root path; these are the numeric indexes
                // plus the Fail and Invalid subtrees.
                uid = db.list(rootPath, (byte) 2);
            } catch (Throwable t) {
                HDMApiLog.errorStorage("The list with configurations cannot be read. " +
                        "The configurations will not be loaded", t);
                return true;
            }

            if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load list with configurations took: ");
        }
        if (HDMApiLog.getDebugStorage()) {
            if (uid.length == 0) {
                HDMApiLog.debugStorage("The Configuration storage is empty");
            } else if (uid.length == 1) {
                HDMApiLog.debugStorage("The Configuration storage has 1 configuration");
            } else {
                HDMApiLog.debugStorage("The Configuration storage has " + uid.length + " configurations");
            }
        }
        //if stored configurations are found
        HomeDeviceConfiguration homeDeviceConfiguration;
        // The list is rebuilt from storage each time; it reaches the manager only after every
        // entry loads, so any failure leaves the manager untouched.
        ConfigurationList configurationList = new ConfigurationList(this);
        for (int i = 0; i < uid.length; i++) {
            // Fail and Invalid entries are handled by their own loaders; if either stops early,
            // the regular configurations are not handed over.
            if (uid[i].equals(FAIL)) {
                if (this.loadFailConfigurations(apiConfigurationManager, time)) return true;
            } else if (uid[i].equals(INVALID)) {
                if (this.loadInvalidConfigurations(apiConfigurationManager, time)) return true;
            } else {
                try {
                    // The lock is taken again for each entry so that closing can stop loading
                    // between entries.
                    synchronized (lock) {
                        // if there is calls during closing
                        if (da.isClosed()) {
                            if (HDMApiLog.getDebugStorage()) {
                                HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                                        "loading is stopped");
                            }
                            return true;
                        }
                        if (db == null) {
                            HDMApiLog.warningStorage("The Configuration storage is not available and " +
                                    "configurations loading is stopped");
                            return true;
                        }
                        //loads the configuration from the storage
                        pathConfig[3] = uid[i];
                        db.getValue(pathConfig, extConfig);

                        // Read out of the shared holder while the lock is still held, before
                        // another call can reuse it.
                        homeDeviceConfiguration = extConfig.configuration;

                        if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load configuration " + uid[i] + " took: ");
                    }
                } catch (Throwable t) {
                    HDMApiLog.errorStorage("Cannot load configuration from the storage with index " + uid[i] +
                            ". The configurations loading will be stopped", t);
                    return true;
                }
                //adds the stored configuration to the configuration list with index uid[i]
                if (HDMApiLog.getDebugStorage()) {
                    HDMApiLog.debugStorage("The configuration " + uid[i] + " is loaded");
                }
                // A stored key that is not a number throws NumberFormatException here, outside the
                // try block, so it is not caught by this method.
                configurationList.add(Integer.parseInt(uid[i]), homeDeviceConfiguration);

                if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Add loaded configuration " + uid[i] + " in Device Access took: ");
            }
        }
        //nextIndex where a new configuration will be added is obtained
        configurationList.calculateNextIndex(0);

        apiConfigurationManager.configurationsLoaded(configurationList);

        if (HDMApiLog.getDebugStorage()) {
            HDMApiLog.debugStorage("Configurations are loaded");
        }

        if (LogInternal.hasMeasurements) {
            // Resets the step start to the overall start so that this last measurement covers the
            // whole load.
            time[1] = time[2];
            HDMApiLog.measureInit(time, "[Configuration DB] Load of " + uid.length + " configuration(s) took: ");
        }
        return false;
    }

    /**
     * Loads failed configurations keyed by home device uid; returns true if loading stopped early,
     * in the same way as loadConfigurations.
     */
    private boolean loadFailConfigurations(HDMApiConfigurationManager apiConfigurationManager, long[] time) {
        String[] uid;
        //reads the uids of all failed configurations
        synchronized (lock) {
            // if there is calls during closing
            if (da.isClosed()) {
                if (HDMApiLog.getDebugStorage()) {
                    HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                            "loading is stopped");
                }
                return true;
            }
            if (db == null) {
                HDMApiLog.warningStorage("The Configuration storage with failed configurations is not available. " +
                        "The configurations will not be loaded");
                return true;
            }
            try {
                // Lists the home device uids stored under the failed configurations path.
                uid = db.list(rootPathFail, (byte) 2);
            } catch (Throwable t) {
                HDMApiLog.errorStorage("The list with failed configurations cannot be read. " +
                        "The configurations will not be loaded", t);
                return true;
            }

            if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load list with failed configurations took: ");
        }
        if (HDMApiLog.getDebugStorage()) {
            if (uid.length == 0) {
                HDMApiLog.debugStorage("The Configuration storage with failed configurations is empty");
            } else if (uid.length == 1) {
                HDMApiLog.debugStorage("The Configuration storage has 1 failed configuration");
            } else {
                HDMApiLog.debugStorage("The Configuration storage has " + uid.length + " failed configurations");
            }
        }
        //if stored configurations are found
        HomeDeviceConfiguration homeDeviceConfiguration;
        for (int i = 0; i < uid.length; i++) {
            try {
                synchronized (lock) {
                    // if there is calls during closing
                    if (da.isClosed()) {
                        if (HDMApiLog.getDebugStorage()) {
                            HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                                    "loading is stopped");
                        }
                        return true;
                    }
                    if (db == null) {
                        HDMApiLog.warningStorage("The Configuration storage is not available and " +
                                "configurations loading is stopped");
                        return true;
                    }
                    //loads the failed configuration from the storage
                    pathFailConfig[5] = uid[i];
                    db.getValue(pathFailConfig, extConfig);

                    homeDeviceConfiguration = extConfig.configuration;

                    if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load failed configuration for home device with uid '" + uid[i] + "' took: ");
                }
            } catch (Throwable t) {
                HDMApiLog.errorStorage("Cannot load failed configuration from the storage for home device '" + uid[i] +
                        "'. The configurations loading will be stopped", t);
                return true;
            }
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The failed configuration for home device '" + uid[i] + "' is loaded");
            }
            //adds the stored failed configuration
            apiConfigurationManager.getApiConfigurationFailManager().loadFailConfiguration(uid[i], homeDeviceConfiguration);

            if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Add loaded failed configuration for home device '" + uid[i] + "' in Device Access took: ");
        }
        return false;
    }

    /**
     * Same as loadFailConfigurations, but for the invalid path, and results go to
     * loadInvalidConfiguration.
     */
    private boolean loadInvalidConfigurations(HDMApiConfigurationManager apiConfigurationManager, long[] time) {
        String[] uid;
        //reads the uids of all invalid configurations
        synchronized (lock) {
            // if there is calls during closing
            if (da.isClosed()) {
                if (HDMApiLog.getDebugStorage()) {
                    HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                            "loading is stopped");
                }
                return true;
            }
            if (db == null) {
                HDMApiLog.warningStorage("The Configuration storage with invalid configurations is not available. " +
                        "The configurations will not be loaded");
                return true;
            }
            try {
                uid = db.list(rootPathInvalid, (byte) 2);
            } catch (Throwable t) {
                HDMApiLog.errorStorage("The list with invalid configurations cannot be read. " +
                        "The configurations will not be loaded", t);
                return true;
            }

            if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load list with invalid configurations took: ");
        }
        if (HDMApiLog.getDebugStorage()) {
            if (uid.length == 0) {
                HDMApiLog.debugStorage("The Configuration storage with invalid configurations is empty");
            } else if (uid.length == 1) {
                HDMApiLog.debugStorage("The Configuration storage has 1 invalid configuration");
            } else {
                HDMApiLog.debugStorage("The Configuration storage has " + uid.length + " invalid configurations");
            }
        }
        //if stored configurations are found
        HomeDeviceConfiguration homeDeviceConfiguration;
        for (int i = 0; i < uid.length; i++) {
            try {
                synchronized (lock) {
                    // if there is calls during closing
                    if (da.isClosed()) {
                        if (HDMApiLog.getDebugStorage()) {
                            HDMApiLog.debugStorage("The Device Access is stopped and configurations " +
                                    "loading is stopped");
                        }
                        return true;
                    }
                    if (db == null) {
                        HDMApiLog.warningStorage("The Configuration storage is not available and " +
                                "configurations loading is stopped");
                        return true;
                    }
                    //loads the invalid configuration from the storage
                    pathInvalidConfig[5] = uid[i];
                    db.getValue(pathInvalidConfig, extConfig);

                    homeDeviceConfiguration = extConfig.configuration;

                    if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Load invalid configuration for home device with uid '" + uid[i] + "' took: ");
                }
            } catch (Throwable t) {
                HDMApiLog.errorStorage("Cannot load invalid configuration from the storage for home device '" + uid[i] +
                        "'. The configurations loading will be stopped", t);
                return true;
            }
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The invalid configuration for home device '" + uid[i] + "' is loaded");
            }
            //adds the stored invalid configuration
            apiConfigurationManager.getApiConfigurationFailManager().loadInvalidConfiguration(uid[i], homeDeviceConfiguration);

            if (LogInternal.hasMeasurements) HDMApiLog.measureInit(time, "[Configuration DB] Add loaded invalid configuration for home device '" + uid[i] + "' in Device Access took: ");
        }
        return false;
    }

    /**
     * Called without the lock, even though extConfig and pathConfig are shared with loading, which
     * uses the lock.
     */
    private void storeConfigurationInternal(String index, HomeDeviceConfiguration configuration) {
        extConfig.setConfiguration(configuration);
        try {
            pathConfig[3] = index;
            // Write errors are only logged, so the caller's in-memory list can differ from what is
            // stored.
            db.setValue(pathConfig, extConfig, (byte) 20);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The configuration with index " + index + " is stored");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot store the configuration with index " + index, t);
        }
    }

    /**
     * Stores the configuration object in the storage with the given index.
     *
     * @param index the index of the configuration that will be stored
     * @param configuration the configuration that will be stored
     */
    public void storeConfiguration(String index, HomeDeviceConfiguration configuration) {
        // With no database the store is skipped with a warning; in-memory state is not rolled
        // back.
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "configuration with index " + index + " is not stored");
            return;
        }
        this.storeConfigurationInternal(index, configuration);
    }

    /**
     * Deletes the configuration object on index {@code index} from the storage.
     *
     * @param index the index of the configuration that will be deleted
     */
    public void configurationRemoved(String index) {
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "configuration with index " + index + " is not removed from the storage");
            return;
        }
        this.configurationRemovedInternal(index);
    }

    /**
     * Delete errors are logged and not thrown, so the list has already dropped the entry even if
     * storage still holds it.
     */
    private void configurationRemovedInternal(String index) {
        //deletes the configuration object on index {@code index} from the storage
        pathConfig[3] = index;
        try {
            db.delete(pathConfig);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The configuration with index " + index + " is removed from the Configuration storage");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot delete configuration from the Configuration storage with index " +index, t);
        }
    }

    /**
     * Stores the failed configuration object in the storage for home device with uid {@code uid}.
     *
     * @param uid the home device uid
     * @param configuration the failed configuration that will be stored
     */
    public void storeFailConfiguration(String uid, HomeDeviceConfiguration configuration) {
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "failed configuration for home device '" + uid + "' is not stored");
            return;
        }
        this.storeFailConfigurationInternal(uid, configuration);

    }

    /**
     * Shares extConfig with every other store, so it has the same shared-state conditions as
     * storeConfigurationInternal.
     */
    private void storeFailConfigurationInternal(String uid, HomeDeviceConfiguration configuration) {
        extConfig.setConfiguration(configuration);
        try {
            pathFailConfig[5] = uid;
            db.setValue(pathFailConfig, extConfig, (byte) 20);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The failed configuration for home device '" + uid + "' is stored");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot store the failed configuration for home device '" + uid + '\'', t);
        }
    }

    /**
     * Deletes the failed configuration for home device with uid {@code uid} from the storage.
     *
     * @param uid the home device uid
     */
    public void failedConfigurationRemoved(String uid) {
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "failed configuration for home device '" + uid + "' is not removed from the storage");
            return;
        }
        this.failedConfigurationRemovedInternal(uid);
    }

    /**
     * The uid picks the entry; a delete error is only logged.
     */
    private void failedConfigurationRemovedInternal(String uid) {
        pathFailConfig[5] = uid;
        try {
            db.delete(pathFailConfig);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The failed configuration for home device '" + uid + "' is removed from the Configuration storage");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot delete failed configuration from the Configuration storage for home device '" + uid + '\'', t);
        }
    }

    /**
     * Stores the invalid configuration object in the storage for home device with uid {@code uid}.
     *
     * @param uid the home device uid
     * @param configuration the invalid configuration that will be stored
     */
    public void storeInvalidConfiguration(String uid, HomeDeviceConfiguration configuration) {
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "invalid configuration for home device '" + uid + "' is not stored");
            return;
        }
        this.storeInvalidConfigurationInternal(uid, configuration);
    }

    private void storeInvalidConfigurationInternal(String uid, HomeDeviceConfiguration configuration) {
        extConfig.setConfiguration(configuration);
        try {
            pathInvalidConfig[5] = uid;
            db.setValue(pathInvalidConfig, extConfig, (byte) 20);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The invalid configuration for home device '" + uid + "' is stored");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot store the invalid configuration for home device '" + uid + '\'', t);
        }
    }

    /**
     * Deletes the invalid configuration for home device with uid {@code uid} from the storage.
     *
     * @param uid the home device uid
     */
    public void invalidConfigurationRemoved(String uid) {
        if (db == null) {
            HDMApiLog.warningStorage("The Configuration storage is not available and the " +
                    "invalid configuration for home device '" + uid + "' is not removed from the storage");
            return;
        }
        this.invalidConfigurationRemovedInternal(uid);
    }

    private void invalidConfigurationRemovedInternal(String uid) {
        pathInvalidConfig[5] = uid;
        try {
            db.delete(pathInvalidConfig);
            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The invalid configuration for home device '" + uid + "' is removed from the Configuration storage");
            }
        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot delete invalid configuration from the Configuration storage for home device '" + uid + '\'', t);
        }
    }
}
