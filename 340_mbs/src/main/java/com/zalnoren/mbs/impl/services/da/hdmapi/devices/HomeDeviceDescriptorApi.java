/*
 * Descriptor base for devices described through the API. While properties are read, recognised
 * names fill the predefined fields. SPI properties go into a hash map, and other additional
 * properties go into a string property array. initFinish then replaces empty collections with
 * null, so both getters may return null. getAttributes always returns null, so no attributes are
 * held here.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;

import java.util.HashMap;

public abstract class HomeDeviceDescriptorApi
extends HomeDeviceDescriptorInternal {
    
    /**
     * Capacity 8. addAdditionalProperty fills it through the property manager, and initFinish sets
     * it to null when nothing was added.
     */
    protected DAPropertyArray<String> additionalProperties = new DAPropertyArray<String>(8);
    /**
     * Capacity 8 with load factor 1.0, so the map grows only when a ninth entry arrives.
     */
    protected HashMap<String, String> spiProperties = new HashMap<String, String>(8, 1.0f);
    
    /**
     * These three fields are set in this class only by isPredefinedPropertyProcessed, from the
     * status, error.code and error.message properties.
     */
    protected String status;
    protected String errorCode;
    protected String errorMessage;
    
    
    protected HomeDeviceDescriptorApi(DACore da, AdapterInternal adapterInternal) {
        super(da, adapterInternal);
    }
    
    
    public HashMap<String, String> getSpiProperties() {
        return spiProperties;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getErrorCode() {
        return errorCode;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    @Override
    protected boolean isPredefinedPropertyProcessed(String property, String value) {
        // Names match ignoring case, so "Parent.uid" sets parentUID. Each match assigns the value
        // to its field and returns true, and a repeated name overwrites the earlier value. A name
        // outside this list returns false.
        if (property.equalsIgnoreCase("UID")) {
            uid = value;
        } else {
            if (property.equalsIgnoreCase("name")) {
                name = value;
            } else {
                if (property.equalsIgnoreCase("vendor")) {
                    vendor = value;
                } else {
                    if (property.equalsIgnoreCase("version")) {
                        version = value;
                    } else {
                        if (property.equalsIgnoreCase("type")) {
                            type = value;
                        } else {
                            if (property.equalsIgnoreCase("parent.UID")) {
                                parentUID = value;
                            } else {
                                if (property.equalsIgnoreCase("device.classes")) {
                                    // Only one device class is kept: each device.classes property
                                    // replaces the array with a one-element array.
                                    deviceClasses = new String[] {value};
                                } else {
                                    if (property.equalsIgnoreCase("status")) {
                                        status = value;
                                    } else {
                                        if (property.equalsIgnoreCase("error.code")) {
                                            errorCode = value;
                                        } else {
                                            if (property.equalsIgnoreCase("error.message")) {
                                                errorMessage = value;
                                            } else {
                                                if (property.equalsIgnoreCase("adapter")) {
                                                    adapter = value;
                                                } else {
                                                    if (property.equalsIgnoreCase("timestamp.added")) {
                                                        timestampAdded = value;
                                                    } else {
                                                        return false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    @Override
    protected final void addDeviceSpiProperty(String name, String value) {
        spiProperties.put(name, value);
    }
    
    @Override
    protected void addAdditionalProperty(String property, Object value) {
        // The value is cast to String, so a value of another type throws ClassCastException.
        propertyManager.put(additionalProperties, property, (String) value);
    }
    
    @Override
    protected void initFinish() {
        // empty collections are released and replaced by null
        if (spiProperties.size() == 0) {
            // From here on, getSpiProperties returns null rather than an empty map.
            spiProperties = null;
        }
        if (additionalProperties.size() == 0) {
            additionalProperties = null;
        }
    }
    
    @Override
    public DAPropertyArray<String> getAdditionalProperties() {
        return additionalProperties;
    }
    
    @Override
    public DAPropertyArray<Object> getAttributes() {
        // Always null, so code such as convertToProperties counts zero attributes for these
        // descriptors.
        return null;
    }
}
