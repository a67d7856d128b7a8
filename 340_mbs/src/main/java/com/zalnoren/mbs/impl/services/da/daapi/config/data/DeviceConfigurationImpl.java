/*
 * Mutable holder for one device configuration: a UID, its info, data and retry objects, an integer
 * priority and a map of item configurations by String key. Each setter stores the reference as
 * given with no copy or null check, and unset fields read as null, or 0 for priority.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import java.util.Map;

public class DeviceConfigurationImpl {
    private String uid;

    private ConfigurationInfoImpl configurationInfo;
    private DeviceConfigurationDataImpl deviceConfigurationData;
    /**
     * OperationConfigure.setConfiguration reads both the info and this retry object, so both must
     * be set before the configuration is handed to it.
     */
    private ConfigurationRetryImpl configurationRetry;
    
    private int priority;

    /**
     * The caller's map is stored and returned itself, unlike the read-only wrapping done in
     * ItemConfigurationDataImpl.
     */
    private Map<String, ItemConfigurationImpl> itemConfigurations;

    public void setUID(String uid)
    {
        this.uid = uid;
    }
    
    public String getUID() 
    {
        return uid;
    }

    public ConfigurationInfoImpl getConfigurationInfo()
    {
        return configurationInfo;
    }

    public void setConfigurationInfo( ConfigurationInfoImpl configurationInfo )
    {
        this.configurationInfo = configurationInfo;
    }

    public DeviceConfigurationDataImpl getConfigurationData()
    {
        return deviceConfigurationData;
    }

    public void setConfigurationData( DeviceConfigurationDataImpl deviceConfigurationData )
    {
        this.deviceConfigurationData = deviceConfigurationData;
    }

    public ConfigurationRetryImpl getConfigurationRetry()
    {
        return configurationRetry;
    }

    public void setConfigurationRetry( ConfigurationRetryImpl configurationRetry )
    {
        this.configurationRetry = configurationRetry;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    public int getPriority() 
    {
        return priority;
    }
    
    public void setItemConfigurations( Map<String, ItemConfigurationImpl> itemConfigurations )
    {
        this.itemConfigurations = itemConfigurations;
    }

    public Map<String, ItemConfigurationImpl> getItemConfigurations() 
    {
        return itemConfigurations;
    }
}
