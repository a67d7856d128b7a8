package com.welvera.domovea.devices.services;

import com.welvera.domovea.devices.enums.DeviceStatusEnum;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;

import java.util.List;
import java.util.Set;

/**
 * Service to expose methods for building configurations bean of a device datapoint.
 * 
 */
public interface AdapterConfigurationService {

    /**
     * Gets the configuration of the device represented by its class.
     *
     * @param deviceClassUid
     *            the device class UID
     * @param deviceAdapter
     *            adapter of the device instance
     * @param devices
     *            the devices to take into account when calculating the eventual range values; null if no range
     *            constraint needs to be taken into account
     *
     * @return a configuration bean
     */
    List<DeviceConfigurationBean> getConfiguration(String deviceClassUid, String deviceAdapter,
            List<DeviceClassWithPrefix> devices);

    /**
     * Adds the given entries to the configuration bean.
     *
     * @param configuration
     *            the configuration bean to add the entry to
     * @param key
     *            the config key
     * @param value
     *            the config value
     * @param display
     *            the config display to use for the entry
     * @param prefix
     *            a prefix to append before the config key
     */
    void addConfiguration(List<DeviceConfigurationBean> configuration, String key, String value, String display,
            String prefix);

    /**
     * @return the adapter to which this service applies
     */
    String getAdapter();

    /**
     * Prepares the installation of the device represented by its class.
     *
     * @param deviceConfiguration
     *            The configuration of the FI to create.
     * @param fisAddresses
     *            A set of the used addresses by other items.
     * @return The resulting configuration bean.
     */
    DeviceConfigurationBean createConfiguration(DeviceConfigurationBean deviceConfiguration, Set<String> fisAddresses);

    /**
     * Gets a Device Class Object.
     *
     * @param deviceUid
     *            the uid of the device that will be an instance of the device class
     * @param deviceClazz
     *            the class of the device class object
     * @param adapter
     *            the device adapter
     *
     * @return the device class object or null if no such device class object exists for the given device adapter and
     *         the given uid
     */
    <T> T getDeviceClassObject(String deviceUid, Class<T> deviceClazz, String adapter);

    /**
     * Returns true if configuration should be recalculated when the status of the device changes.
     *
     * @param status
     *            new status of the device
     *
     * @return true if configuration is impacted with device status change,
     */
    boolean shouldRecalculateConfigurationWhenDeviceStatusChangedTo(DeviceStatusEnum status);
}
