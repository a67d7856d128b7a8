package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.daspi.mapping.MappingSourceControl;

import java.util.Map;

public interface MappingSourceInternal {

    public Map<String, String> getMappingConfiguration();

    public MappingSourceControl getMappingControl();

    public String getMappingUID();

    /**
     * Notifies the source that the property of the target of this source was changed.
     * 
     * @param property the propertyName of the property which value is changed.
     * @param value the new value of the property.
     */
    public void targetPropertyChanged(String property, Object value);

    /**
     * Notifies the source of an exception caused by getProperty request from the FI,
     * which connects to the device to fetch data.
     * 
     * @param property the property which generated the exception.
     * @param error the exception occurred trying to fetch(set/invoke) the property value.
     */
    public void targetPropertyExceptionOccurred(String property, Throwable error);
}
