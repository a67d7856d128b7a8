package com.zalnoren.mbs.services.hdm.config;

/**
 * The configuration of one device class object of a device: its polling interval, property values and
 * operations to invoke.
 */
public interface DeviceClassObjectConfiguration {

    String getDeviceClass();

    /**
     * @return the device class type, or null
     */
    String getDeviceClassType();

    /**
     * @return the polling interval in milliseconds, or -1 if none is set
     */
    long getPollingInterval();

    /**
     * The property values to set. setPropertyConfigurations replaces the whole array.
     */
    DeviceClassObjectPropertyConfiguration[] getPropertyConfigurations();

    void setPropertyConfigurations(DeviceClassObjectPropertyConfiguration[] propertyConfigurations);

    /**
     * The operations to invoke. setOperationConfigurations replaces the whole array.
     */
    DeviceClassObjectOperationConfiguration[] getOperationConfigurations();

    void setOperationConfigurations(DeviceClassObjectOperationConfiguration[] operationConfigurations);

    /**
     * Gives the object back to its owner once it is no longer used.
     */
    void release();
}
