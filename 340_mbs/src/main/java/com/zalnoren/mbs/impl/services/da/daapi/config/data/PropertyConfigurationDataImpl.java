/*
 * Holds a property name and the value to set as two mutable fields; the value is kept as an Object
 * and stored and returned unchanged.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

/**
 * An item property that a device configuration sets, with its value.
 */
public class PropertyConfigurationDataImpl {
    private String propertyName;
    private Object propertyValue;

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public Object getPropertyValue()
    {
        return propertyValue;
    }

    public void setPropertyValue(Object propertyValue)
    {
        this.propertyValue = propertyValue;
    }
}
