package com.zalnoren.mbs.services.hdm.config;

import java.util.Map;

/**
 * The values a configuration sets on a home device: each one that is not null is applied.
 */
public interface HomeDeviceConfigurationData {

    String getUID();

    void setUID(String uid);

    String getName();

    void setName(String name);

    String getVendor();

    void setVendor(String vendor);

    String getVersion();

    void setVersion(String version);

    String getType();

    void setType(String type);

    /**
     * The device's properties to set; like every other value here, applied only when not null.
     */
    Map getProperties();

    void setProperties(Map properties);

    /**
     * The settings for the device's device class objects, applied with the rest.
     */
    DeviceClassObjectConfiguration[] getDeviceClassObjectConfigurations();

    void setDeviceClassObjectConfigurations(DeviceClassObjectConfiguration[] configurations);

    /**
     * Gives the object back to its owner once it is no longer used.
     */
    void release();
}
