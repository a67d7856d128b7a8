package com.zalnoren.mbs.services.hdm.config;

/**
 * The configuration of one device class property: the value to set and its polling interval.
 */
public interface DeviceClassObjectPropertyConfiguration {

    /**
     * The name of a property on the device class object this configuration sets.
     */
    String getPropertyName();

    /**
     * @return the value to set, or null
     */
    Object getPropertyValue();

    /**
     * Changes the value to set; like the getter's value, it may be null.
     */
    void setPropertyValue(Object propertyValue);

    /**
     * @return the polling interval in milliseconds, or -1 if none is set
     */
    long getPollingInterval();

    /**
     * Gives the object back to its owner once it is no longer used.
     */
    void release();
}
