package com.zalnoren.mbs.services.hdm.spi;

/**
 * A device class object that can tell whether a property still has its default value.
 */
public interface DefaultDeviceClassObject {

    /**
     * @param propertyName a property's name
     * @return true if the property has its default value
     */
    boolean isDefault(String propertyName);
}
