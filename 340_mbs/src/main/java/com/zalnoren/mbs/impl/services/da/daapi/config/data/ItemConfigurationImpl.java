/*
 * Wraps a single ItemConfigurationDataImpl reference, null until set and returned as stored;
 * instances are the values of the item configuration map in DeviceConfigurationImpl.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

public class ItemConfigurationImpl {
    private ItemConfigurationDataImpl itemConfigurationData;
    
    public void setItemConfigurationData( ItemConfigurationDataImpl itemConfigurationData )
    {
        this.itemConfigurationData = itemConfigurationData;
    }
    
    public ItemConfigurationDataImpl getItemConfigurationData()
    {
        return itemConfigurationData;
    }

}
