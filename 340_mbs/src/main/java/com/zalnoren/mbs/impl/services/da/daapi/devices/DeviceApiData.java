/*
 * Base holder for a device's API-facing data: UID, whether the UID came from the user, tags, raw
 * and merged attribute arrays, per-device-class item data, UIDs being added, item UIDs and
 * configuration info. Subclasses fill the protected fields, each in its own way, and callers read
 * them only through the getters.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class DeviceApiData {
    
    protected String uid;
    
    /**
     * True when the UID was supplied by the caller rather than generated.
     */
    protected boolean isUserUID;
    
    protected Set<String> tags;
    
    protected DAPropertyArray<Object> apiAttributes;
    
    protected DAPropertyArray<Object> attributes;
    
    /**
     * Keyed by device class name; a key can map to null when that class is not a functional item.
     */
    protected HashMap<String, DeviceItemApiData> itemsApiData;
    
    protected ArrayList<String> addingUIDs;
    
    protected HashMap<String, String> itemUIDs;
    
    protected ConfigurationInfo configurationInfo;
    
    public final String getUID() {
        return uid;
    }
    
    public boolean isUserUID() {
        return isUserUID;
    }
    
    public final Set<String> getTags() {
        return tags;
    }
    
    public final DAPropertyArray<Object> getApiAttributes() {
        return apiAttributes;
    }
    
    public final DAPropertyArray<Object> getAttributes() {
        return attributes;
    }
    
    /**
     * Load factor 1 means the map is not rehashed until it holds more than its capacity. For
     * example, size 3 gives capacity 4, so three entries never trigger a resize.
     */
    public final void initItemsApiData(int size) {
        itemsApiData = new HashMap<String, DeviceItemApiData>(size, 1);
    }
    
    public final HashMap<String, DeviceItemApiData> getItemsApiData() {
        return itemsApiData;
    }
    
    public final ArrayList<String> getAddingUIDs() {
        return addingUIDs;
    }
    
    public HashMap<String, String> getItemUIDs() {
        return itemUIDs;
    }
    
    public ConfigurationInfo getConfigurationInfo() {
        return configurationInfo;
    }
}
