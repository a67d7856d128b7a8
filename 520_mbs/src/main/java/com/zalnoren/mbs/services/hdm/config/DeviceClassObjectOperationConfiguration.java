package com.zalnoren.mbs.services.hdm.config;

/**
 * A device class operation to invoke when a configuration is applied.
 */
public interface DeviceClassObjectOperationConfiguration {

    /**
     * The operation is named as the device class object's operation names are.
     */
    String getOperationName();

    /**
     * Passed as the arguments when the named operation is invoked.
     */
    Object[] getOperationParameters();

    /**
     * Gives the object back to its owner once it is no longer used.
     */
    void release();
}
