package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs;

import java.util.Map;

/**
 * A single device-related configuration entry. Each getter may return null, meaning the field is
 * absent, and the serializer then omits that field from the stream.
 */
public interface HomeDeviceConfigurationData9 {

    /**
     * Sets the UID part of the configuration data.
     * 
     * @param uid The UID of the device related configuration data.
     */
    public void setUID(String uid);

    /**
     * Returns the UID part of the configuration data.
     * 
     * @return The UID of the device related configuration data.
     */
    public String getUID();

    /**
     * Sets the name part of the configuration data.
     * 
     * @param name The name of the controller.
     */
    public void setName(String name);
    
    /**
     * Returns the name part of the configuration data.
     * 
     * @return The name of the controller.
     */
    
    public String getName();
    
    /**
     * Sets the vendor part of the configuration data.
     * 
     * @param vendor The vendor of the controller.
     */
    public void setVendor(String vendor);
        
    /**
     * Returns the vendor part of the configuration data.
     * 
     * @return The vendor of the controller.
     */
    public String getVendor();
    
    /**
     * Sets the version part of the configuration data.
     * 
     * @param version The controller version.
     */
    public void setVersion(String version);
    
    /**
     * Returns the version part of the configuration data.
     * 
     * @return The controller version.
     */
    public String getVersion();
    
    /**
     * Sets the type part of the configuration data. This string must be
     * one of the supported MBS device types.
     * 
     * @param type The controller type.
     */
    public void setType(String type);
    
    /**
     * Returns the type part of the configuration data. This string must be
     * one of the supported MBS device types.
     * 
     * @return The controller type.
     */
    public String getType();
    
    /**
     * Sets the properties part of the configuration data.
     * 
     * @param propeties The properties of the controller.
     */
    public void setProperties(Map propeties);
    
    /**
     * Returns the properties part of the configuration data.
     * 
     * @return The properties of the controller.
     */
    public Map getProperties();
    
    /**
     * Sets all DCO configuration data. This data is related to the
     * device class objects that are contained in the controller.
     * 
     * @param dcoConfigurations The array of DCO configuration.
     */
    public void setDeviceClassObjectConfigurations(DeviceClassObjectConfiguration9[] dcoConfigurations);
    
    /**
     * Returns all DCO configuration data. This data is related to the
     * device class objects that are contained in the controller.
     * 
     * @return The array of DCO configuration.
     */
    public DeviceClassObjectConfiguration9[] getDeviceClassObjectConfigurations();
    
    /**
     * Drops internal references such as pooled objects. Owners call this from their own release,
     * so the entry must not be used afterwards.
     */
    public void release();
    
}
