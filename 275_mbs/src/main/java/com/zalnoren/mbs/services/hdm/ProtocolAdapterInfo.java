package com.zalnoren.mbs.services.hdm;

import java.util.Map;

/**
 * Information about a protocol adapter: its name and version, the operations it supports, the device classes
 * its devices can have and the properties it accepts when a device is added or searched for.
 */
public interface ProtocolAdapterInfo {

    /**
     * @return the adapter's name, which identifies it
     */
    String getName();

    /**
     * @return the adapter's version
     */
    String getVersion();

    /**
     * @return the bit mask of the operations the adapter supports
     */
    int getOperations();

    /**
     * @return the device classes the adapter's devices can have
     */
    String[] getDeviceClasses();

    /**
     * @param deviceClass a device class of the adapter
     * @return the types of the device class (interfaces' names), or null
     */
    String[] getDeviceClassTypes(String deviceClass);

    /**
     * @param deviceClass a device class, or null for the properties of the adapter's devices
     * @return the properties, by name
     */
    Map getProperties(String deviceClass);

    /**
     * @param propertyName a property's name
     * @return the property's meta data, or null
     */
    Map getPropertyMetaData(String propertyName);

    /**
     * @return the smallest polling interval the adapter accepts, in milliseconds
     */
    long getMinimalPollingInterval();
}
