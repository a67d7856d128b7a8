/*
 * Applies device configurations from the SPI configuration manager registered under SPI_ID to API
 * devices, and records the outcome in each device's config status, main status and stored
 * configuration info. A run goes through performDeviceConfiguring in three steps.
 * setDeviceConfiguring fetches and priority-sorts the configurations and, under the shared lock,
 * uses the config status to choose between configuring, terminating and stopping. configureDevice
 * matches a configuration (or reuses a failed one) and applies name, tags, attributes and item
 * properties and operations, and setDeviceConfigured maps the numeric result to statuses and
 * fail-manager updates. The constructor leaves deviceManager, configurationManager and
 * spiConfigurationManager unset, so init must run before open, SPI notifications or any
 * configuring. In partial-apply mode each applied part is removed from the configuration object,
 * so only the unapplied remainder stays there.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.common.da.convert.DAConvert;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiStorage;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.AttributeValueImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.ItemConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.OperationConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.config.data.PropertyConfigurationDataImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DAApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.config.ApiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationThread;
import com.zalnoren.mbs.impl.services.da.internal.config.SpiConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Manages the configurations in DA API.
 */
public class DAApiConfigurationManager implements ApiConfigurationManager {
    /**
     * Identifier of the SPI configuration manager this class works with; init looks the manager up
     * by it, and spiAvailable/spiUnavailable ignore every other id.
     */
    private static final String SPI_ID = "da.spi.config";

    /**
     * Core object used for the closed checks, the ArrayList pool and the FI helper that supplies
     * the type converters.
     */
    private DACore da;
    private DeviceManager deviceManager;
    private DAApiDeviceManager apiDeviceManager; // the api devices
    /**
     * Assigned in init from the device manager; null until then, so any method reaching it earlier
     * fails with a NullPointerException.
     */
    private ConfigurationManager configurationManager;
    /**
     * Source of the configuration sets and configuration IDs; obtained in init with SPI_ID and
     * handed to the config admin there.
     */
    private SpiConfigurationManager spiConfigurationManager;
    /**
     * Config admin service that this class registers and unregisters as the SPI with SPI_ID comes
     * and goes.
     */
    private DeviceConfigAdminImpl deviceConfigurationAdmin;
    /**
     * Keeps invalid and failed configurations; setDeviceConfigured adds, retries and removes its
     * entries depending on the configuration result.
     */
    private DAApiConfigurationFailManager apiConfigurationFailManager;
    /**
     * Monitor supplied by the caller and shared with other code; this class holds it for each
     * closed check, device lookup and config status decision, but not while configurations are
     * applied to the device.
     */
    private Object lock;

    /**
     * Builds only the parts that need no device manager; the config admin and fail manager get
     * their remaining dependencies later in init.
     */
    public DAApiConfigurationManager(BundleContext bc, DACore da, DAApiDeviceManager apiDeviceManager, DAApiStorage apiStorage, Object lock) {
        this.da = da;
        this.apiDeviceManager = apiDeviceManager;
        this.lock = lock;
        // With security disabled the admin is created with a null security object.
        DAApiConfigurationSecurityImpl secImpl = BaseSecurity.hasSecurity() ? new DAApiConfigurationSecurityImpl(da) : null;
        this.deviceConfigurationAdmin = new DeviceConfigAdminImpl(bc, da, secImpl);
        this.apiConfigurationFailManager = new DAApiConfigurationFailManager(apiDeviceManager, this, apiStorage.getApiConfigurationStorage());
    }

    /**
     * Completes the wiring: stores the device manager, derives the configuration and SPI
     * configuration managers from it, and passes them on to the fail manager and the config admin.
     */
    public void init(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        this.configurationManager = deviceManager.getConfigurationManager();
        this.spiConfigurationManager = configurationManager.getSpiConfigurationManager(SPI_ID);
        this.apiConfigurationFailManager.setDeviceManager(deviceManager);
        this.deviceConfigurationAdmin.setSpiConfigurationManager(spiConfigurationManager);
    }

    public DAApiConfigurationFailManager getApiConfigurationFailManager() {
        return apiConfigurationFailManager;
    }

    /**
     * On start, tells the configuration thread about configurations that failed earlier, using the
     * fail manager's first start time; nothing happens if the DA core is already closed or nothing
     * has failed.
     */
    public void open() {
        synchronized (lock) {
            if (da.isClosed()) {
                return;
            }

            if (apiConfigurationFailManager.hasFailedConfigurations()) {
                configurationManager.getConfigurationThread().configurationFailed(apiConfigurationFailManager.getFirstStartTime());
            }
        }
    }

    /**
     * Registers the config admin service only when the SPI with SPI_ID becomes available.
     */
    public void spiAvailable(String id) {
        if (SPI_ID.equals(id)) {
            deviceConfigurationAdmin.registerDeviceConfigAdmin();
        }
    }

    /**
     * Unregisters the config admin service only when the SPI with SPI_ID goes away.
     */
    public void spiUnavailable(String id) {
        if (SPI_ID.equals(id)) {
            deviceConfigurationAdmin.unregisterDeviceConfigAdmin();
        }
    }

    /**
     * True only when the given ID is a ConfigurationInfo with the same UID as the device's current
     * configuration info and a strictly greater version. Example: current (c1, v1) and updated
     * (c1, v2) with v2 greater gives true; same UID and equal versions, or a different UID, gives
     * false. Unlike the one-argument overload, it reads the device without taking the lock.
     */
    public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal, Object updatedConfigurationID) {
        if (updatedConfigurationID instanceof ConfigurationInfo) {
            DeviceImpl device = this.apiDeviceManager.getDeviceInternal(deviceInternal);
            ConfigurationInfo configurationInfo = device == null ? null : device.getConfigurationInfo();
            if (configurationInfo == null) {
                return false;
            } else {
                ConfigurationInfo updatedConfigurationInfo = (ConfigurationInfo) updatedConfigurationID;
                return configurationInfo.getUID().equals(updatedConfigurationInfo.getUID()) &&
                        updatedConfigurationInfo.getVersion().compareTo(configurationInfo.getVersion()) > 0;
            }
        }
        return false;
    }


    /**
     * Looks the API device up under the lock, then asks the SPI outside the lock, through
     * hasNewConfiguration, whether a newer version of the device's configuration exists. Returns
     * false when the core is closed, when there is no API device, or when the device has no
     * configuration info.
     */
    public boolean isConfigurationUpdated(HomeDeviceInternal deviceInternal) {
        DeviceImpl device;
        synchronized (lock) {
            if (da.isClosed()) {
                return false;
            }
            device = this.apiDeviceManager.getDeviceInternal(deviceInternal);
        }
        if (device == null) {
            return false;
        }
        ConfigurationInfo configurationInfo = device.getConfigurationInfo();
        return configurationInfo != null && hasNewConfiguration(configurationInfo);
    }

    /**
     * Forgets the device's configuration info; the change is written to storage only for a visible
     * device, so for an invisible one it stays in memory.
     */
    public void removeConfigurationID(HomeDeviceInternal deviceInternal) {
        DeviceImpl device = this.apiDeviceManager.getDeviceInternal(deviceInternal);
        if (device == null) {
            return;
        }
        device.setConfigurationInfo(null);
        if (deviceInternal.isVisible()) {
            this.apiDeviceManager.getApiDeviceStorage().storeDevice(device);
        }
    }

    /**
     * Renders a ConfigurationInfo as "(uid,version)"; any other object gives null.
     */
    public String toString(Object configurationID) {
        if (configurationID instanceof ConfigurationInfo) {
            ConfigurationInfo configurationInfo = (ConfigurationInfo) configurationID;
            return '(' + configurationInfo.getUID() + ',' + configurationInfo.getVersion() + ')';
        }
        return null;
    }

    /**
     * Returns -1 when queueID is not a ConfigurationInfo, 1 when the UIDs differ, 3 when the UIDs
     * match and the queue version is lower, and 2 when they match and the queue version is equal
     * or higher. Example: queue (c1, v1) against (c1, v2) with v1 lower gives 3. Once queueID is a
     * ConfigurationInfo, configurationID is cast without a check and must be one too.
     */
    public byte compare(Object queueID, Object configurationID) {
        if (queueID instanceof ConfigurationInfo) {
            ConfigurationInfo queueInfo = (ConfigurationInfo) queueID;
            ConfigurationInfo configurationInfo = (ConfigurationInfo) configurationID;
            if (queueInfo.getUID().equals(configurationInfo.getUID())) {
                if (queueInfo.getVersion().compareTo(configurationInfo.getVersion()) < 0) {
                    return 3;
                } else {
                    return 2;
                }
            } else {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Entry point for a normal run: returns silently when the internal device has no API device,
     * otherwise wraps it in a new OperationConfigure and runs the full sequence.
     */
    public void performDeviceConfiguring(HomeDeviceInternal deviceInternal) {
        DeviceImpl device = this.apiDeviceManager.getDeviceInternal(deviceInternal);
        if (device == null) {
            return;
        }

        performDeviceConfiguring(new OperationConfigure(device, null));
    }

    /**
     * The pooled sorted list is released in finally, so it goes back to the pool both after
     * configuring and on the early return for termination. That early return also skips
     * setDeviceConfigured, so a terminated run changes no statuses.
     */
    public void performDeviceConfiguring(OperationConfigure operationConfigure) {
        setDeviceConfiguring(operationConfigure);
        try {
            if (operationConfigure.hasToTerminate()) {
                return;
            }

            configureDevice(operationConfigure);
        } finally {
            // Release the allocated sorted list to the pool
            ArrayList<DeviceConfiguration> sortedDeviceConfigurations = operationConfigure.getSortedDeviceConfigurations();
            // The list is null when the run is a retry of a failed configuration or when the SPI
            // returned no configurations.
            if (sortedDeviceConfigurations != null) {
                // Cleared first so the pooled list does not keep references to configurations
                // after it is reused.
                sortedDeviceConfigurations.clear();
                da.getPoolManager().getArrayListPool().release(sortedDeviceConfigurations);
            }
        }

        setDeviceConfigured(operationConfigure);
    }

    /**
     * Decides what the run will do by setting the terminate or configure flag on the operation, or
     * neither. Configurations are fetched and sorted before the lock is taken. A retry of a failed
     * configuration fetches nothing and still counts as having configurations, because it reuses
     * its stored configuration.
     */
    private void setDeviceConfiguring(OperationConfigure operationConfigure) {
        DeviceImpl device = operationConfigure.getDevice();
        boolean wasFailed = operationConfigure.wasFailed();
        String deviceUID = device.getUID();

        boolean hasDebug = DAApiLog.getDebugDeviceConfig();
        if (hasDebug) {
            ConfigurationThread.logDebug("Start configuration process of device '" + deviceUID + '\'', DAApiLog.DEVICE_CONFIG);
        }

        HomeDeviceInternal deviceInternal = device.getDeviceInternal();
        // A retry skips the SPI entirely; a null set makes the sort helper return null.
        Set<DeviceConfiguration> deviceConfigurations = wasFailed ? null : spiConfigurationManager.getConfigurations(false);
        ArrayList<DeviceConfiguration> sortedDeviceConfigurations = getSortedByPriorityConfigurations(deviceConfigurations);
        // && binds tighter than ||, so this is true for a retry or for a non-empty sorted list. A
        // list holding only null entries is empty and counts as no configurations.
        boolean hasConfigurations = wasFailed || sortedDeviceConfigurations != null && sortedDeviceConfigurations.size() > 0;
        operationConfigure.setSortedDeviceConfigurations(sortedDeviceConfigurations);

        // A synchronized block, which must reduce the gap from the check in the synchronized block to the block where the device is configured
        synchronized (lock) {
            // A closed core or a removed device ends the run with neither flag set, so
            // configureDevice does nothing; setDeviceConfigured then returns at the same check.
            if (da.isClosed() || deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
                return;
            }

            // Recorded before the status decision so the matcher can take the device's previous
            // configuration into account.
            operationConfigure.setOldConfigurationInfo(device.getConfigurationInfo());
            if (hasConfigurations) {
                // decide by the current config status whether the device is configured or the process is terminated
                switch (deviceInternal.getConfigStatus()) {
                    case 100:
                    case 102:
                    case 105:
                        break;
                    case 101:
                        if (hasDebug) {
                            ConfigurationThread.logDebug("The config status of device '" + deviceUID + "' must be \"not configured\", but it is " +
                                                         deviceInternal.getConfigStatusString() + " and the device will not be configured",
                                                         DAApiLog.DEVICE_CONFIG);
                        }
                        return;
                    case 103:
                        // Switching to 101 while still holding the lock means a concurrent run on
                        // the same device lands in case 101 and does not configure it a second
                        // time.
                        deviceInternal.setConfigStatus((byte) 101);
                        operationConfigure.setToConfigure();
                        return;
                    case 104:
                        if (wasFailed) {
                            deviceInternal.setConfigStatus((byte) 101);
                            operationConfigure.setToConfigure();
                            return;
                        } else {
                            break;
                        }
                    default:
                        return;
                }

                if (hasDebug) {
                    ConfigurationThread.logDebug("The config status of device '" + deviceUID + "' must be \"not configured\", but it is " +
                                                 deviceInternal.getConfigStatusString() +
                                                 " and the device will not be configured and configuration process will be terminated",
                                                 DAApiLog.DEVICE_CONFIG);
                }
                // Terminating makes performDeviceConfiguring return before configureDevice,
                // leaving the config status as it was.
                operationConfigure.setToTerminate();
            } else if (hasDebug) {
                ConfigurationThread.logDebug("There are no configurations and the simple device '" + deviceUID
                                             + "' will not be configured", DAApiLog.DEVICE_CONFIG);
            }
        }
    }

    /**
     * Runs only when the configure flag was set. A retry reuses the stored failed configuration; a
     * normal run asks the matcher with the device, its old configuration info and the
     * priority-sorted list. A null match leaves the result untouched. The flag
     * isConfiguringException marks the stretch where the configuration is being applied, so an
     * exception there sets result 4 while an exception during matching only gets logged.
     */
    private void configureDevice(OperationConfigure operationConfigure) {
        if (operationConfigure.hasToConfigure()) {
            boolean isConfiguringException = false;
            try {
                DeviceConfigurationImpl configurationImpl;
                if (operationConfigure.wasFailed()) // failed configure
                    configurationImpl = operationConfigure.getFailedConfiguration();
                else { // normal configure
                    DeviceImpl device = operationConfigure.getDevice();
                    ConfigurationInfo oldConfigurationInfo = operationConfigure.getOldConfigurationInfo();
                    ArrayList<DeviceConfiguration> sortedDeviceConfigurations = operationConfigure.getSortedDeviceConfigurations();
                    configurationImpl = DeviceConfigurationMatcher.getMatchedConfiguration(device, oldConfigurationInfo, sortedDeviceConfigurations);
                }

                if (configurationImpl != null) { // a configuration is matched to the device
                    operationConfigure.setConfiguration(configurationImpl);
                    isConfiguringException = true;
                    configureDevice(operationConfigure, true);
                    isConfiguringException = false;
                }
            } catch (Throwable t) {
                // the da was closed => cancelled
                synchronized (lock) {
                    if (da.isClosed()) {
                        return;
                    }
                }
                DAApiLog.errorDeviceConfig(t.getMessage(), t);
                if (isConfiguringException) {
                    operationConfigure.setConfiguredResult(4);
                }
            }
        }
    }

    /**
     * -2 is the marker for no failure start time; only a first failure (result 4 on a normal run)
     * replaces it. The configuration thread is told after the lock is released. A closed core or
     * removed device returns before any status or fail-manager change.
     */
    private void setDeviceConfigured(OperationConfigure operationConfigure) {
        long failConfigurationStartTime = -2;
        DeviceImpl device = operationConfigure.getDevice();

        synchronized (lock) {
            HomeDeviceInternal deviceInternal = device.getDeviceInternal();
            if (da.isClosed() || deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) { // the da was closed or device was removed
                return;
            }

            if (operationConfigure.hasToConfigure()) {
                // A successful application during which the SPI reference was lost, and some item
                // properties or operations were skipped because of that, is downgraded to result
                // 2.
                if (operationConfigure.getConfiguredResult() == 1 && !operationConfigure.hasSpiReference() && operationConfigure.hasSpiCalls()) {
                    operationConfigure.setConfiguredResult(2);
                }
                // Statuses and configuration info are updated first; the switch then only adjusts
                // the fail manager and the configuration thread.
                configured(operationConfigure);
                switch (operationConfigure.getConfiguredResult()) {
                    // no spi reference
                    case 2:
                        // Result 2 puts the device on the recently configured list and drops any
                        // failure record. The return skips the shared removal below.
                        this.configurationManager.getConfigurationThread().addToRecentlyConfigured(deviceInternal);
                        if (operationConfigure.wasFailed()) {
                            apiConfigurationFailManager.removeFailConfiguration(deviceInternal);
                        }
                        return;
                    // if configuration is not valid
                    case 3:
                        // Result 3 records the configuration as invalid for this device.
                        apiConfigurationFailManager.addInvalidConfiguration(device, deviceInternal, operationConfigure.getConfiguration());
                        break;
                    // if the configuration was failed
                    case 4:
                        // A retry that fails again is handed back to the fail manager and returns,
                        // so its failure record is not removed below. A first failure is recorded,
                        // and the returned start time is passed to the thread after the lock is
                        // released.
                        if (operationConfigure.wasFailed()) {
                            apiConfigurationFailManager.retry(deviceInternal);
                            return;
                        } else {
                            failConfigurationStartTime = apiConfigurationFailManager.addFailConfiguration(device, operationConfigure.getConfiguration());
                        }
                        break;
                    // for other results
                }

                // Results 1 and 3, and unrecognised results, reach here; on a retry the old
                // failure record is dropped.
                if (operationConfigure.wasFailed()) {
                    apiConfigurationFailManager.removeFailConfiguration(deviceInternal);
                }
            } else if (operationConfigure.wasFailed()) {
                apiConfigurationFailManager.removeFailConfiguration(deviceInternal);
            }
        }

        // Called outside the synchronized block so the configuration thread is not entered while
        // the shared lock is held.
        if (failConfigurationStartTime != -2) {
            this.configurationManager.getConfigurationThread().configurationFailed(failConfigurationStartTime);
        }
    }

    /**
     * Builds a pooled list in descending priority order by insertion; the caller must return it to
     * the pool. Null or empty input gives null. A new entry goes before the first entry with a
     * strictly lower priority, so equal priorities keep the set's iteration order. Example:
     * priorities 5a, 7, 5b in iteration order give [5a], then [7, 5a], then [7, 5a, 5b].
     */
    private ArrayList<DeviceConfiguration> getSortedByPriorityConfigurations(Set<DeviceConfiguration> deviceConfigurations) {
        if (deviceConfigurations == null || deviceConfigurations.isEmpty()) {
            return null;
        }
        ArrayList<DeviceConfiguration> sortedDeviceConfigurations = da.getPoolManager().getArrayListPool().getList(deviceConfigurations.size(), true);
        for (Iterator<DeviceConfiguration> iterator = deviceConfigurations.iterator(); iterator.hasNext();) {
            DeviceConfiguration deviceConfiguration = iterator.next();
            // Null entries are skipped with a warning rather than stopping the sort.
            if (deviceConfiguration == null) {
                DAApiLog.warningDeviceConfig("There is a 'null' device configuration in the set of device configurations", null);
                continue;
            }
            for (int i = 0; i < sortedDeviceConfigurations.size(); i++) {
                DeviceConfiguration sortedDeviceConfiguration = sortedDeviceConfigurations.get(i);
                // if the configuration has got higher priority than the sorted configuration
                // insert it before the sorted configuration
                if (deviceConfiguration.getPriority() > sortedDeviceConfiguration.getPriority()) {
                    sortedDeviceConfigurations.add(i, deviceConfiguration);
                    // Clearing the local variable marks the entry as inserted, so the append below
                    // is skipped.
                    deviceConfiguration = null;
                    break;
                }
            }

            // set the device configuration at last
            if (deviceConfiguration != null) {
                sortedDeviceConfigurations.add(deviceConfiguration);
            }
        }
        return sortedDeviceConfigurations;
    }

    /**
     * Applies the chosen configuration: device name, tags and attributes from the configuration
     * data, then the item configurations. The SPI invalidation check happens first, under the
     * lock, because configureDeviceItems reads the SPI reference flag to decide whether item
     * properties and operations can be applied. Exceptions propagate to the caller, which turns
     * them into result 4.
     */
    private void configureDevice(OperationConfigure operationConfigure, boolean isThread) throws Throwable {
        // apply the configuration
        DeviceConfigurationImpl configuration = operationConfigure.getConfiguration();
        DeviceConfigurationDataImpl configurationData = configuration.getConfigurationData();
        // A synchronized block, which must reduce the gap from the previous check in the synchronized block to the block where the device items are configured
        synchronized(lock) {
            // After this the item step only records that SPI calls were pending;
            // setDeviceConfigured later downgrades result 1 to 2.
            if (operationConfigure.getDevice().getDeviceInternal().getDeviceSpiInternal().isInvalidated()) {
                operationConfigure.setNoSpiReference();
            }
        }

        // A configuration without device-level data goes straight to the item configurations.
        if (configurationData != null) {
            // set the device name
            String name = configurationData.getName();
            if (name != null) {
                operationConfigure.getDevice().setNameSecure(name);
                // In partial-apply mode the name is removed once set, so a later retry does not
                // apply it again.
                if (operationConfigure.isPartialApplied()) {
                    configurationData.setName(null);
                }
            }

            // set the device tags
            configureDeviceTags(operationConfigure, configurationData);

            // set the device attributes
            configureDeviceAttributes(operationConfigure, configurationData);
        }

        // set the device item configurations/properties/operations
        configureDeviceItems(operationConfigure, configuration.getItemConfigurations(), isThread);
        if (operationConfigure.getConfiguredResult() != 1) {
            // if an error occurs during item applying, there is not need for release
            return;
        }

        // The whole configuration data is dropped only after every item step ended with result 1.
        if (operationConfigure.isPartialApplied()) {
            configuration.setConfigurationData(null);
        }
        operationConfigure.setConfiguredResult(1);
    }

    /**
     * Merges the configured tags into the device's existing tags; tags are only ever added, never
     * removed. In partial-apply mode the tags are cleared from the data even when none were
     * configured.
     */
    private static void configureDeviceTags(OperationConfigure operationConfigure, DeviceConfigurationDataImpl deviceConfigData) {
        Set<String> configTags = deviceConfigData.getTags();
        if (configTags != null) {
            DeviceImpl device = operationConfigure.getDevice();
            Set<String> deviceTags = device.getTags();
            // A new set is built and handed over, so the set returned by getTags is not changed in
            // place.
            Set<String> newTags = new HashSet<String>(deviceTags.size() + configTags.size());
            newTags.addAll(deviceTags);
            newTags.addAll(configTags);
            device.setTagsSecure(newTags);
        }
        if (operationConfigure.isPartialApplied()) {
            deviceConfigData.setTags(null);
        }
    }

    /**
     * Converts the raw attribute values to typed objects and passes them to the API device
     * manager. The partial-apply clearing happens only after both steps succeed, so attributes
     * whose conversion throws stay in the configuration for a retry.
     */
    private void configureDeviceAttributes(OperationConfigure operationConfigure, DeviceConfigurationDataImpl deviceConfigData) throws Throwable {
        Map<String, AttributeValueImpl> configRawAttributes = deviceConfigData.getAttributes();
        if (configRawAttributes == null) {
            return;
        }
        HashMap<String, Object> configAttributes = convertAttributes(configRawAttributes);
        this.apiDeviceManager.deviceAttributesConfig(operationConfigure.getDevice(), configAttributes);
        if (operationConfigure.isPartialApplied()) {
            deviceConfigData.setAttributes(null);
        }
    }

    /**
     * For each attribute, loads every listed class by name and lets the FI type converter turn the
     * raw value into a primary type based on that class list. One pooled list is taken, cleared
     * and released per attribute. An empty map gives a new empty map; a class that cannot be
     * loaded makes Class.forName throw, and the exception propagates.
     */
    private HashMap<String, Object> convertAttributes(Map<String, AttributeValueImpl> configRawAttributes) throws Throwable {
        int size = configRawAttributes.size();
        if (size == 0) {
            return new HashMap<String, Object>(1);
        }
        ArrayListPool listPool = da.getPoolManager().getArrayListPool();
        // Capacity equal to the entry count with load factor 1 means the map never needs to resize
        // while it is filled.
        HashMap<String, Object> configAttributes = new HashMap<String, Object>(configRawAttributes.size(), 1);
        TypeConverter converter = da.getFIHelper().getFIHelper().getConverter();
        for (Map.Entry<String, AttributeValueImpl> entry : configRawAttributes.entrySet()) {
            AttributeValueImpl rawAttribute = entry.getValue();

            // convert classes
            List<String> classNames = rawAttribute.getClasses();
            int classSize = classNames.size();
            ArrayList<Class<?>> classes = listPool.getList(classSize, true);
            for (int c = 0; c < classSize; c++) {
                // Class.forName with one argument uses the class loader of this class, so the
                // attribute classes must be visible to it.
                classes.add(Class.forName(classNames.get(c)));
            }

            // convert value
            Object value = converter.toPrimaryType(rawAttribute.getValue(), classes);
            classes.clear();
            listPool.release(classes);

            configAttributes.put(entry.getKey(), value);
        }
        return configAttributes;
    }

    /**
     * Applies each item configuration in map order, and records each item that finished in a
     * pooled list so partial-apply mode can remove it afterwards. A null map counts as success. A
     * missing item, or a property or operation step that does not end with 1, returns at once with
     * that result; items handled earlier stay applied. An exception first releases the finished
     * items (in partial mode) and the pooled list, then is rethrown.
     */
    private void configureDeviceItems(OperationConfigure operationConfigure, Map<String, ItemConfigurationImpl> itemConfigurationsMap, boolean isThread) throws Throwable {
        if (itemConfigurationsMap == null) {
            operationConfigure.setConfiguredResult(1);
            return;
        }
        boolean isPartialApplied = operationConfigure.isPartialApplied();
        boolean hasSpiReference = operationConfigure.hasSpiReference();
        DeviceImpl device = operationConfigure.getDevice();
        String configurationUID = operationConfigure.getConfigurationInfo().getUID();
        String deviceUID = device.getUID();

        ArrayListPool listPool = da.getPoolManager().getArrayListPool();
        ArrayList<ItemConfigurationImpl> performedItemConfigurations = listPool.getList(itemConfigurationsMap.size(), true);
        Collection<FunctionalItemImpl> deviceItems = device.getDeviceItems().getItemsNotSynchronized(this.deviceManager);
        try {
            for (Iterator iterator = itemConfigurationsMap.entrySet().iterator(); iterator.hasNext();) { // sets the configuration for each item
                Map.Entry<String, ItemConfigurationImpl> entry = (Map.Entry<String, ItemConfigurationImpl>) iterator.next();
                ItemConfigurationImpl itemConfiguration = entry.getValue();
                ItemConfigurationDataImpl itemConfigurationData = itemConfiguration.getItemConfigurationData();
                // An entry without data is skipped; it never enters the finished list, so partial
                // release leaves it in the configuration.
                if (itemConfigurationData == null) // no data for this device item
                    continue;

                String itemUID = entry.getKey();
                // Found by exact UID match through a linear scan of the device's items.
                FunctionalItemImpl item = getDeviceItem(itemUID, deviceItems);
                if (item == null) { // no item with such name is found
                    String message = "Device '" + deviceUID + "' doesn't have item '" + itemUID + '\'';
                    if (isThread) {
                        ConfigurationThread.logError(message, DAApiLog.DEVICE_CONFIG, null);
                    } else {
                        DAApiLog.errorDeviceConfig(message);
                    }

                    // One unknown item makes the whole configuration invalid for the device.
                    operationConfigure.setConfiguredResult(3);
                    return;
                }

                // configure item properties
                if (hasSpiReference) {
                    configureItemProperties(operationConfigure, configurationUID, deviceUID, item, itemConfigurationData,
                            itemConfigurationData.getPropertyConfigurations(), isThread);
                    if (operationConfigure.getConfiguredResult() != 1) {
                        return;
                    }

                    // configure item operations
                    configureItemOperations(operationConfigure, configurationUID, deviceUID, item,
                            itemConfiguration, itemConfigurationData.getOperationConfigurations(), isThread);
                    if (operationConfigure.getConfiguredResult() != 1) {
                        return;
                    }
                } else if (itemConfigurationData.getPropertyConfigurations() != null
                           || itemConfigurationData.getOperationConfigurations() != null) {
                    // there are properties/operations to be applied, but there is no SPI reference
                    operationConfigure.setSpiCalls();
                }

                // set the item name
                String name = itemConfigurationData.getName();
                if (name != null) {
                    item.kernel.setNameSecure(name);
                    if (isPartialApplied) {
                        itemConfigurationData.setName(null);
                    }
                }

                // set the item tags
                configureDeviceItemTags(item, itemConfigurationData, isPartialApplied);

                // set the item attributes
                configureDeviceItemAttributes(item, itemConfigurationData, isPartialApplied);

                // Added only after name, tags and attributes succeeded, so an item that throws
                // part-way stays in the configuration for a retry.
                performedItemConfigurations.add(itemConfiguration);
            }
        } catch (Throwable t) {
            // Releases only when at least one item finished; otherwise the map is left as it was.
            if (isPartialApplied && performedItemConfigurations.size() > 0) {
                releaseItemConfigurations(operationConfigure.getConfiguration(), performedItemConfigurations, itemConfigurationsMap);
            }
            releaseArrayList(performedItemConfigurations, listPool);

            throw t;
        }

        // release the applied configurations
        if (isPartialApplied) {
            releaseItemConfigurations(operationConfigure.getConfiguration(), performedItemConfigurations, itemConfigurationsMap);
        }
        releaseArrayList(performedItemConfigurations, listPool);
        operationConfigure.setConfiguredResult(1);
    }

    /**
     * Clears the list before returning it so the pool does not hold on to elements.
     */
    private static void releaseArrayList(ArrayList list, ArrayListPool listPool) {
        list.clear();
        listPool.release(list);
    }

    /**
     * Returns the first item whose UID equals the given one, or null; each call scans the whole
     * collection in the worst case.
     */
    private static FunctionalItemImpl getDeviceItem(String itemUID, Collection<FunctionalItemImpl> deviceItems) {
        for (Iterator<FunctionalItemImpl> iterator = deviceItems.iterator(); iterator.hasNext();) {
            FunctionalItemImpl item = iterator.next();
            if (item.getUID().equals(itemUID)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same additive merge as for device tags, applied through the item's kernel; partial mode
     * clears the tags from the data even when none were configured.
     */
    private static void configureDeviceItemTags(FunctionalItemImpl item, ItemConfigurationDataImpl itemConfigurationData, boolean isPartialApplied) {
        Set<String> configTags = itemConfigurationData.getTags();
        if (configTags != null) {
            Set<String> itemTags = item.getTags();
            Set<String> newTags = new HashSet<String>(itemTags.size() + configTags.size());
            newTags.addAll(itemTags);
            newTags.addAll(configTags);
            item.kernel.setTagsSecure(newTags);
        }
        if (isPartialApplied) {
            itemConfigurationData.setTags(null);
        }
    }

    /**
     * Converts and applies the item's attributes; they are cleared from the data only after a
     * successful apply, so a conversion error leaves them in place.
     */
    private void configureDeviceItemAttributes(FunctionalItemImpl item, ItemConfigurationDataImpl itemConfigurationData, boolean isPartialApplied) throws Throwable {
        Map<String, AttributeValueImpl> configRawAttributes = itemConfigurationData.getAttributes();
        if (configRawAttributes == null) {
            return;
        }
        HashMap<String, Object> configAttributes = convertAttributes(configRawAttributes);
        this.apiDeviceManager.deviceItemAttributesConfig(item, configAttributes);
        if (isPartialApplied) {
            itemConfigurationData.setAttributes(null);
        }
    }

    /**
     * Sets each configured property in array order. A null name, a name the item does not declare,
     * or a property without write access ends the step with result 3. A null array counts as
     * success. In partial-apply mode the applied prefix is removed from the data: after all
     * properties the array is cleared, and on an exception at index i the entries from i on are
     * kept. Example: size 4 and an exception at i = 2 keep entries 2 and 3. A result-3 return
     * changes nothing in the data.
     */
    private void configureItemProperties(OperationConfigure operationConfigure, String configurationUID, String deviceUID,
                                         FunctionalItemImpl item, ItemConfigurationDataImpl itemConfigurationData,
                                         PropertyConfigurationDataImpl[] propertyConfigurations, boolean isThread) throws Throwable {
        if (propertyConfigurations == null) {
            // no properties to be configured
            operationConfigure.setConfiguredResult(1);
            return;
        }
        boolean isPartialApplied = operationConfigure.isPartialApplied();
        String className = item.kernel.getDeviceClass();
        String[] propertyNames = item.kernel.getPropertyNames();
        int size = propertyConfigurations.length;
        for (int i = 0; i < size; i++) {
            String propertyName = propertyConfigurations[i].getPropertyName();
            if (propertyName == null) {
                String message = "There is a PropertyConfigurationData without property name from device configuration '" +
                                 configurationUID + "' +  when configuring device item  '" + item.getUID()
                                 + "' with object class '" + className + "' of device '" + deviceUID + '\'';
                if (isThread) {
                    ConfigurationThread.logError(message, DAApiLog.DEVICE_CONFIG, null);
                } else {
                    DAApiLog.errorDeviceConfig(message);
                }

                operationConfigure.setConfiguredResult(3);
                return;
            }
            try {
                // Membership is checked against the property names the item's kernel reports.
                if (CommonUtility.notContainsString(propertyNames, propertyName)) { // is there such item property
                    String message = "The device item  '" + item.getUID() + "' with object class '" + className +
                                     "' of device '" + deviceUID + "' doesn't support property '" + propertyName + '\'';
                    if (isThread) {
                        ConfigurationThread.logError(message, DAApiLog.DEVICE_CONFIG, null);
                    } else {
                        DAApiLog.errorDeviceConfig(message);
                    }

                    operationConfigure.setConfiguredResult(3);
                    return;
                }
                // Only writable properties are set. The value is converted to the type required by
                // the item's device class interface before the kernel sets it.
                if (!item.kernel.hasPropertyNoWriteAccess(propertyName)) {
                    // is the property with W access
                    Class<?> dcInterface = item.kernel.getDCInterface();

                    // set the property
                    Object propertyValue = DAConvert.convertToItemProperty(dcInterface, da.getFIHelper().getFIHelper(), propertyName,
                            propertyConfigurations[i].getPropertyValue(), LogInternal.log, DAApiLog.DEVICE_CONFIG);
                    item.kernel.setPropertyInternal(propertyName, propertyValue);
                } else { // the property has not got W access
                    if (DAApiLog.getDebugDeviceConfig()) {
                        String message = "The device item '" + item.getUID() + "' with object class '" + className +
                                         "' of device '" + deviceUID + "' supports property '" + propertyName +
                                         "' without access W";
                        if (isThread) {
                            ConfigurationThread.logDebug(message, DAApiLog.DEVICE_CONFIG);
                        } else {
                            DAApiLog.debugDeviceConfig(message);
                        }
                    }

                    operationConfigure.setConfiguredResult(3);
                    return;
                }
            } catch (Throwable t) {
                // At i = 0 nothing was applied, so the array is left whole.
                if (isPartialApplied && i > 0) {
                    releaseItemPropertyConfiguration(itemConfigurationData, propertyConfigurations, i, size);
                }
                throw t;
            }
        }

        if (isPartialApplied) {
            releaseItemPropertyConfiguration(itemConfigurationData, propertyConfigurations, size, size);
        }
        operationConfigure.setConfiguredResult(1);
    }

    /**
     * Invokes each configured operation in array order. A null name or an operation the item does
     * not declare ends with result 3, and a null array counts as success. Parameters are converted
     * to the types required by the item's interface. Partial-apply clearing follows the same
     * prefix rule as for properties: on an exception at index i the entries from i on remain.
     */
    private void configureItemOperations(OperationConfigure operationConfigure, String configurationUID, String deviceUID,
                                         FunctionalItemImpl item, ItemConfigurationImpl itemConfiguration,
                                         OperationConfigurationDataImpl[] operationConfigurations, boolean isThread) throws Throwable {
        if (operationConfigurations == null) { // no operations to be configured
            operationConfigure.setConfiguredResult(1);
            return;
        }
        boolean isPartialApplied = operationConfigure.isPartialApplied();
        String className = item.kernel.getDeviceClass();
        String[] operationNames = item.kernel.getOperationNames();
        int size = operationConfigurations.length;
        for (int i = 0; i < size; i++) {
            String operationName = operationConfigurations[i].getOperationName();
            if (operationName == null) {
                String message = "There is a OperationConfigurationData without operation name from device configuration '" +
                                 configurationUID + "' when configuring device item  '" + item.getUID() +
                                 "' with object class '" + className + "' of device '" + deviceUID + '\'';
                if (isThread) {
                    ConfigurationThread.logError(message, DAApiLog.DEVICE_CONFIG, null);
                } else {
                    DAApiLog.errorDeviceConfig(message);
                }

                operationConfigure.setConfiguredResult(3);
                return;
            }
            try {
                if (CommonUtility.notContainsString(operationNames, operationName)) { // is there such operation
                    String message = "The device item '" + item.getUID() + "' with object class '" + className +
                                     "' of device '" + deviceUID + "' doesn't support operation '" + operationName + '\'';
                    if (isThread) {
                        ConfigurationThread.logError(message, DAApiLog.DEVICE_CONFIG, null);
                    } else {
                        DAApiLog.errorDeviceConfig(message);
                    }

                    operationConfigure.setConfiguredResult(3);
                    return;
                }
                Class<?> dcInterface = item.kernel.getDCInterface();
                List<Object> operationParamsList = operationConfigurations[i].getOperationParameters();
                // A null or empty parameter list means the operation is invoked without arguments.
                int paramSize = operationParamsList == null ? 0 : operationParamsList.size();
                Object[] operationParams;
                if (paramSize == 0) {
                    operationParams = null;
                } else {
                    operationParams = new Object[paramSize];
                    // The array passed in is already large enough, so toArray fills it and returns
                    // the same array.
                    operationParams = operationParamsList.toArray(operationParams);
                    operationParams = DAConvert.convertToItemOperation(dcInterface, da.getFIHelper().getFIHelper(), operationName, operationParams, LogInternal.log, DAApiLog.DEVICE_CONFIG);
                }

                // The invocation form depends on the parameter count. Example: parameters [x] give
                // invokeOperationInternal(name, x, null), and [x, y] give
                // invokeOperationInternal(name, null, [x, y]). A null result from the conversion
                // also leads to a call with no arguments.
                if (operationParams == null) {
                    item.kernel.invokeOperationInternal(operationName, null, null);
                } else if (operationParams.length == 1){
                    item.kernel.invokeOperationInternal(operationName, operationParams[0], null);
                } else {
                    item.kernel.invokeOperationInternal(operationName, null, operationParams);
                }
            } catch (Throwable t) {
                if (isPartialApplied && i > 0) {
                    releaseItemOperationConfiguration(itemConfiguration.getItemConfigurationData(), operationConfigurations, i, size);
                }
                throw t;
            }

        }

        if (isPartialApplied) {
            releaseItemOperationConfiguration(itemConfiguration.getItemConfigurationData(), operationConfigurations, size, size);
        }
        operationConfigure.setConfiguredResult(1);
    }

    /**
     * Leaves in the device configuration only the item configurations that were not processed.
     * When the counts match, the item map is cleared; otherwise a new map keyed by item UID is
     * built. The check uses List.contains and so relies on equals. Example: 3 entries with 2
     * processed leave a map with the remaining entry, including any skipped because its data was
     * null.
     */
    private static void releaseItemConfigurations(DeviceConfigurationImpl deviceConfiguration,
                                                  List<ItemConfigurationImpl> processedItemConfigurations,
                                                  Map<String, ItemConfigurationImpl> itemConfigurationsMap) {
        if (processedItemConfigurations.size() == itemConfigurationsMap.size()) {
            deviceConfiguration.setItemConfigurations(null);
        } else {
            HashMap<String, ItemConfigurationImpl> unprocessedItemConfigurations = new HashMap<String, ItemConfigurationImpl>(itemConfigurationsMap.size(), 1);
            for (Map.Entry<String, ItemConfigurationImpl> entry : itemConfigurationsMap.entrySet()) {
                String itemUID = entry.getKey();
                ItemConfigurationImpl itemConfiguration = entry.getValue();
                if (!processedItemConfigurations.contains(itemConfiguration)) {
                    unprocessedItemConfigurations.put(itemUID, itemConfiguration);
                }
            }
            deviceConfiguration.setItemConfigurations(unprocessedItemConfigurations);
        }
    }

    /**
     * Keeps the property configurations from index i to the end. Example: i = 1 and size 3 give a
     * new array holding the old entries 1 and 2; i equal to size clears the array.
     */
    private static void releaseItemPropertyConfiguration(ItemConfigurationDataImpl itemConfigurationData,
                                                         PropertyConfigurationDataImpl[] propertyConfigurations,
                                                         int i, int size) {
        if (i == size) {
            itemConfigurationData.setItemPropertyConfigurations(null);
        } else {
            PropertyConfigurationDataImpl[] partPropertyConfigurations = new PropertyConfigurationDataImpl[size - i];
            System.arraycopy(propertyConfigurations, i, partPropertyConfigurations, 0, size - i);
            itemConfigurationData.setItemPropertyConfigurations(partPropertyConfigurations);
        }
    }

    /**
     * Same tail-keeping rule as for properties: i equal to size clears the operation
     * configurations, and otherwise entries i to size - 1 are copied into a new array.
     */
    private static void releaseItemOperationConfiguration(ItemConfigurationDataImpl itemConfigurationData,
                                                          OperationConfigurationDataImpl[] operationConfigurations,
                                                          int i, int size) {
        if (i == size) {
            itemConfigurationData.setItemOperationConfigurations(null);
        } else {
            OperationConfigurationDataImpl[] partOperationConfigurations = new OperationConfigurationDataImpl[size - i];
            System.arraycopy(operationConfigurations, i, partOperationConfigurations, 0, size - i);
            itemConfigurationData.setItemOperationConfigurations(partOperationConfigurations);
        }
    }

    /**
     * Maps the result to a config status: 1 gives 102, 2 gives 103, 3 gives 105, and 4 gives 104.
     * Result 2 and unknown results leave the configuration info unchanged. The main status moves
     * only from ONLINE or NOT_CONFIGURED. Storage and change notification happen for a visible
     * device, and the status update only when its main status changes.
     */
    private void configured(OperationConfigure operationConfigure) {
        DeviceImpl device = operationConfigure.getDevice();
        HomeDeviceInternal deviceInternal = device.getDeviceInternal();
        StatusInternal newMainStatus = null;
        // The result read here is the one after setDeviceConfigured's possible downgrade from 1 to
        // 2.
        switch (operationConfigure.getConfiguredResult()) {
            case 1:
                deviceInternal.setConfigStatus((byte) 102);
                // Only a device whose main status is NOT_CONFIGURED is promoted to ONLINE; other
                // main statuses stay unchanged.
                if (deviceInternal.getMainStatus().getCode() == StatusCodeInternal.NOT_CONFIGURED) {
                    newMainStatus = StatusInternal.ONLINE;
                }
                break;
            case 2:
                deviceInternal.setConfigStatus((byte) 103);
                return;
            case 3:
                deviceInternal.setConfigStatus((byte) 105);
                switch (deviceInternal.getMainStatus().getCode()) {
                    case ONLINE:
                    case NOT_CONFIGURED:
                        newMainStatus = StatusInternal.NOT_CONFIGURED_NOT_VALID;
                        break;
                }
                break;
            case 4:
                deviceInternal.setConfigStatus((byte) 104);
                switch (deviceInternal.getMainStatus().getCode()) {
                    case ONLINE:
                    case NOT_CONFIGURED:
                        newMainStatus = StatusInternal.NOT_CONFIGURED_NOT_APPLIED;
                        break;
                }
                break;
            default:
                return;
        }
        // Results 1, 3 and 4 all store the attempted configuration as current, so later version
        // comparisons treat an invalid or failed configuration as the one the device has.
        device.setConfigurationInfo(operationConfigure.getConfigurationInfo());
        if (deviceInternal.isVisible()) {
            this.apiDeviceManager.getApiDeviceStorage().storeDevice(device);
            // Listeners hear about the configuration change before any main status change.
            this.deviceManager.deviceConfigurationChanged(deviceInternal);
            if (newMainStatus != null) {
                this.deviceManager.setMainStatus(deviceInternal, newMainStatus);
            }
        }
    }

    /**
     * Looks for the first configuration ID from the SPI with the same UID and reports whether its
     * version compares strictly greater. Example: stored (c1, v1) and SPI entry (c1, v2) with v2
     * greater give true. A null set or no matching UID gives false.
     */
    private boolean hasNewConfiguration(ConfigurationInfo oldConfigurationInfo) {
        Set<ConfigurationInfo> configurationInfos = this.spiConfigurationManager.getConfigurationIDs(false);
        if (configurationInfos == null) {
            return false;
        }
        String uid = oldConfigurationInfo.getUID();
        for (ConfigurationInfo configurationInfo : configurationInfos) {
            if (configurationInfo.getUID().equals(uid)) {
                return configurationInfo.getVersion().compareTo(oldConfigurationInfo.getVersion()) > 0;
            }
        }
        return false;
    }

    /**
     * Null until init has run.
     */
    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }
}
