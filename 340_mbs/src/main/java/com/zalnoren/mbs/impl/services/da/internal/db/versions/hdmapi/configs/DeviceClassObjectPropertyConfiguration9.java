package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * This type of element is private element for the XML Wire Provider Configuration file.
 */
public interface DeviceClassObjectPropertyConfiguration9 {

    /**
     * @return Returns the property name.
     */
    public String getPropertyName();

    /**
     * Sets the property value.
     * 
     * @param propertyValue
     *                the property value
     */
    public void setPropertyValue(Object propertyValue);

    /*
     * Returns the property value not changing it. In case the property value is a byte[] it is not converted to
     * String
     * automatically - it is user task to perform this conversion.
     */
    public Object getPropertyValue();

    /*
     * Set the property polling interval value.
     */
    public void setPollingInterval(long pollingInterval);

    /*
     * Returns the property polling interval value.
     */
    public long getPollingInterval();

    /*
     * Reset of value for all the attributes of the PropertyConfiguring to enable pooling.
     */
    public void release();
}
