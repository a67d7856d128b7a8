package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * This type of element is private element for the XML Wire Provider Configuration file.
 */
public interface DeviceClassObjectConfiguration9 {

    /*
     * Constant for a device class object polling interval value meaning no polling interval.
     */
    public static final long NO_POLLING_INTERVAL = -1;

    /**
     * Returns the device class.
     */
    public String getDeviceClass();

    public String getDeviceClassType();

    /**
     * NO_POLLING_INTERVAL (-1) marks the absence of a polling interval.
     */
    public void setPollingInterval(long pollingInterval);

    public long getPollingInterval();

    public void setPropertyConfigurations(DeviceClassObjectPropertyConfiguration9[] propertyConfigurations);

    public DeviceClassObjectPropertyConfiguration9[] getPropertyConfigurations();

    public void setOperationConfigurations(DeviceClassObjectOperationConfiguration9[] operationConfigurations);

    public DeviceClassObjectOperationConfiguration9[] getOperationConfigurations();

    /**
     * Releases the nested property and operation configurations.
     */
    public void release();
}
