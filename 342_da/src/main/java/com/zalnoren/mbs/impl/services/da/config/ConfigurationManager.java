package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ItemsStateChange;
import com.zalnoren.mbs.impl.services.da.config.bundle.handling.ConfigurationStorage;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;
import com.zalnoren.mbs.services.da.spi.config.DeviceConfigAdminCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConfigurationManager Class is managing all the configurations
 *
 */
public class ConfigurationManager{

    /**
     * Device configurations container
     * Access to the holder map MUST be synchronized with lock object
     */
    private Map<String, DeviceConfiguration> holder;

    private final Object lock;

    private ConfigurationStorage storage;

    private DeviceConfigAdminCallback callback;

    /**
     * Set by close; the getters then throw IllegalStateException.
     */
    private boolean isClosed;

    /**
     * Creates new ConfigurationManager instance
     *
     */
    public ConfigurationManager(ConfigurationStorage storage, Object lock){
        this.lock = lock;

        this.storage = storage;

        this.isClosed = false;
    }

    public void close(){
        isClosed = true;
        callback = null;
    }

    public void setCallback(DeviceConfigAdminCallback callback){
        this.callback = callback;
    }

    /**
     * Adds device configurations and records which of them are added and which updated
     * @param configsState collection of the configurations that have changed
     * @param addedConfigInfos newly added configurations
     * @param updatedConfigInfos updated configurations
     * @return collection of the configurations into their final state
     */
    public List<DeviceConfiguration> addDeviceConfigurations(ItemsStateChange<ConfigurationInfo, DeviceConfiguration> configsState
                                                    , Set<ConfigurationInfo> addedConfigInfos, Set<ConfigurationInfo> updatedConfigInfos)
    {
        Map<ConfigurationInfo, DeviceConfiguration> addedItems = configsState.getAddedItems();
        Map<ConfigurationInfo, DeviceConfiguration> updatedItems = configsState.getUpdatedItems();

        List<DeviceConfiguration> deviceConfigurationList = new ArrayList<DeviceConfiguration>();

        // check for added configurations
        if(addedItems != null){
            for (Map.Entry<ConfigurationInfo, DeviceConfiguration> entry : addedItems.entrySet()) {
                ConfigurationInfo configInfo = entry.getKey();
                DeviceConfiguration configuration = entry.getValue();
                String configUID = configInfo.getUID();

                // hold added configuration informations
                addedConfigInfos.add(configInfo);

                deviceConfigurationList.add(configuration);
                holder.put(configUID, configuration);
            }
        }

        // check for updated configuration
        if(updatedItems != null) {
            for (Map.Entry<ConfigurationInfo, DeviceConfiguration> entry : updatedItems.entrySet()) {
                ConfigurationInfo configInfo = entry.getKey();
                DeviceConfiguration configuration = entry.getValue();
                String configUID = configInfo.getUID();

                // An updated item that was not held before is reported as added, not updated.
                if(holder.containsKey(configUID)){
                    // hold updated configuration informations
                    updatedConfigInfos.add(configInfo);
                } else{
                    addedConfigInfos.add(configInfo);
                }

                deviceConfigurationList.add(configuration);
                holder.put(configUID, configuration);
            }
        }
        return deviceConfigurationList;
    }

    /**
     * Removes a device configurations.
     * @param removedConfigInfos collection of configuration that should be removed
     * @return the removed device configurations
     */
    public List<DeviceConfiguration> removeDeviceConfigurations(Set<ConfigurationInfo> removedConfigInfos){
        // The list can hold null for a UID that was not held.
        List<DeviceConfiguration> removedConfigurationsList = new ArrayList<DeviceConfiguration>(removedConfigInfos.size());

        // remove old configurations
        for(ConfigurationInfo info : removedConfigInfos){
            String configUID = info.getUID();
            DeviceConfiguration configuration = holder.remove(configUID);
            removedConfigurationsList.add(configuration);
        }
        return removedConfigurationsList;
    }

    /**
     * Notifies for the added and updated configurations
     * @param addedConfigInfos the added configurations
     * @param updatedConfigInfos the updated configurations
     */
    public void notifyDeviceAdminCallback(Set<ConfigurationInfo> addedConfigInfos, Set<ConfigurationInfo> updatedConfigInfos){
        // Reads the field once so a concurrent close cannot null it between the check and the
        // calls.
        DeviceConfigAdminCallback adminCallback = callback;
        if(adminCallback == null){
            return;
        }

        // check for added configurations
        if(addedConfigInfos.size() > 0){
            adminCallback.addConfigurations(addedConfigInfos);
        }

        // check for updated configuration
        if(updatedConfigInfos.size() > 0){
            adminCallback.updateConfigurations(updatedConfigInfos);
        }
    }

    /**
     * Starts loading configurations from DB
     */
    public void startManaging(){
        if(Log.hasDebugDatabase()){
            Log.debugDatabase("Loading configurations from DB");
        }
        synchronized (lock) {
            // holder stays null until this runs, so the getters must not be called earlier.
            holder = storage.loadConfigs();
            Log.infoDatabase("Loaded configurations from DB: " + holder);
        }
    }

    /**
     * Gets a device configurations
     * @param configurationInfo device configuration informations
     * @param uid device configuration UID
     * @return DeviceConfiguration object, or null if missing or of another version
     */
    public DeviceConfiguration getConfiguration(ConfigurationInfo configurationInfo, String uid) {
        synchronized (lock) {
            if(isClosed){
                throw new IllegalStateException("DeviceConfigAdminSpi is unregistered.");
            }

            DeviceConfiguration retval = holder.get(uid);

            // A configuration stored under the UID but with another version gives null.
            if(retval != null && retval.getInfo().getVersion().equals(configurationInfo.getVersion())) {
                return retval;
            }
        }
        return null;
    }

    /**
     * Gets device configurations
     * @return a set of device configurations
     */
    public Set<DeviceConfiguration> getConfigurations() {
        synchronized (lock) {
            if(isClosed){
                throw new IllegalStateException("DeviceConfigAdminSpi is unregistered. Can not get the device configurations");
            }

            int size = holder.size();
            // Sized at four thirds of the map size so it can hold all values at the 0.75 load
            // factor without rehashing.
            Set<DeviceConfiguration> values = new HashSet<DeviceConfiguration>(4 * size / 3, 0.75f);
            for (DeviceConfiguration value : holder.values()) {
                values.add(value);
            }
            return Collections.unmodifiableSet(values);
        }
    }

    /**
     * Gets device configuration
     * @param uid the unique identifier of device configuration
     * @return DeviceConfiguration object
     */
    public DeviceConfiguration getConfiguration(String uid) {
        synchronized (lock){
            if(isClosed){
                throw new IllegalStateException("DeviceConfigAdminSpi is unregistered. Can not get device configuration with uid \'" + uid + '\'');
            }
            return holder.get(uid);
        }
    }
}
