/*
 * Merges the attributes of a device from several sources that subclasses provide through the
 * abstract getters. create() fills a fresh array, skipping any source that is null, and
 * getAttributes() returns the last result. It returns null before the first create() call.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;

public abstract class DeviceAttributes {
    
    private DAPropertyManager propertyManager;
    
    private DAPropertyArray<Object> attributes;
    
    public DeviceAttributes(DAPropertyManager propertyManager) {        
        this.propertyManager = propertyManager;
    }
    
    public DAPropertyArray<Object> getAttributes() {
        return attributes;
    }
    
    @SuppressWarnings("unchecked")
    public final void create() {
        String vendor, version;
        // A new array on each call, so create() replaces the previous result instead of adding to
        // it.
        attributes = new DAPropertyArray<Object>(8);
        DAPropertyArray<String> spiProperties = getSpiProperties();
        // Sources are written in a fixed order: SPI properties, SPI attributes, hardware vendor
        // and version, additional properties, API attributes, then adapter name and version.
        // Reordering can change which value a shared key ends up with.
        if (spiProperties != null) {
            attributes.putAll(spiProperties);
        }
        DAPropertyArray<Object> spiAttributes = getSpiAttributes();
        if (spiAttributes != null) {
            attributes.putAll(spiAttributes);
        }
        vendor = getVendor();
        if (vendor != null) {
            propertyManager.put(attributes, "hardware.vendor", vendor);
        }
        version = getVersion();
        if (version != null) {
            propertyManager.put(attributes, "hardware.version", version);
        }
        DAPropertyArray<?> additionalProperties = getAdditionalProperties();
        if (additionalProperties != null) {
            attributes.putAll(additionalProperties);
        }
        DAPropertyArray<Object> apiAttributes = getApiAttributes();
        if (apiAttributes != null) {
            attributes.putAll(apiAttributes);
        }
        // Unlike the other sources, the adapter name is written without a null check.
        propertyManager.put(attributes, "adapter.name", getAdapterName());
        version = getAdapterVersion();
        if (version != null) {
            propertyManager.put(attributes, "adapter.version", version);
        }
    }
    
    protected abstract DAPropertyArray<?> getAdditionalProperties();
    
    protected abstract DAPropertyArray<String> getSpiProperties();
    
    protected abstract DAPropertyArray<Object> getSpiAttributes();
    
    protected abstract DAPropertyArray<Object> getApiAttributes();
    
    protected abstract String getVendor();
    
    protected abstract String getVersion();
    
    protected abstract String getAdapterName();
    
    protected abstract String getAdapterVersion();
}
