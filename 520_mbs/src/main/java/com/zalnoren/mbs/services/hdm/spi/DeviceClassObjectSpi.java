package com.zalnoren.mbs.services.hdm.spi;

import java.util.Map;

/**
 * A device class object as a protocol adapter offers it: one device class of a home device, with its properties
 * and operations described by meta data. The adapter's object also implements the device class's interface.
 */
public interface DeviceClassObjectSpi {

    /**
     * @return the device class's name
     */
    String getDeviceClass();

    /**
     * @return the device class type (the interface's name), or null for the device class's own interface
     */
    String getType();

    /**
     * The names to pass to getPropertyMetaData and getDefaultPollingInterval.
     */
    String[] getPropertyNames();

    /**
     * The names to pass to getOperationMetaData.
     */
    String[] getOperationNames();

    /**
     * @param propertyName a property's name
     * @return the property's meta data (DeviceClassObject.META_INFO_PROPERTY_* keys), or null
     */
    Map<String, Object> getPropertyMetaData(String propertyName);

    /**
     * @param operationName an operation's name
     * @return the operation's meta data (DeviceClassObject.META_INFO_OPERATION_* keys), or null
     */
    Map<String, String> getOperationMetaData(String operationName);

    /**
     * @param propertyName a property's name
     * @return how often the property must be read again, in milliseconds; 0 or less: never
     */
    long getDefaultPollingInterval(String propertyName);
}
