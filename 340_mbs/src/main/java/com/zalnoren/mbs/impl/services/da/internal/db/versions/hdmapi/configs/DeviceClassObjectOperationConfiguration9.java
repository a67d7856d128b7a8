package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

/**
 * This type of element is private element for the XML Wire Provider Configuration file.
 */
public interface DeviceClassObjectOperationConfiguration9 {

    /*
     * Reset of value for all the attributes of the DeviceClassObjectOperationConfiguration
     * to enable pooling.
     */
    public void release();

    /*
     * Returns the operation name.
     */
    public String getOperationName();

    /*
     * Returns the operation parameters.
     */
    public Object[] getOperationParameters();
}
