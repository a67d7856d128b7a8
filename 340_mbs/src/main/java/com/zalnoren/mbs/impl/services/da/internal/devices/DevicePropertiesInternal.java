/*
 * Base for collecting device properties and checking them against the properties that a protocol
 * adapter declares. The constructor takes the property manager, the pool manager and a JSON type
 * converter from the DA core. It then takes a HashMap from the pool and fills it with the
 * adapter's properties for all of the adapter's device classes. isAdapterProperty looks a property
 * up in that map ignoring case and checks its value. It then hands either the adapter's spelling
 * and a string value to addDeviceSpiProperty, or an error text to trackErrorProperty. Subclasses
 * decide where accepted properties and errors end up.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.HashMapPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.util.HashMap;

public abstract class DevicePropertiesInternal {
    
    /**
     * DA Property Manager
     */
    protected DAPropertyManager         propertyManager;
    
    /**
     * DA Pool Manager
     */
    protected CorePoolManager           poolManager;
    
    /**
     * HashMap Pool
     */
    protected HashMapPool               hashMapPool;
    
    /**
     * AdapterInternal
     */
    protected AdapterInternal           adapterInternal;
    
    /**
     * Adapter Properties
     */
    protected HashMap<String,Object>    adapterProperties;

    /**
     * Convertor for FI
     */
    private TypeConverter               typeConverter;
    
    /**
     * Constructor of DevicePropertiesInternal
     * 
     * @param da
     * @param adapterInternal
     */
    public DevicePropertiesInternal(final DACore da,
            final AdapterInternal adapterInternal) {
        super();
        
        this.adapterInternal = adapterInternal;
        this.propertyManager = da.getDAPropertyManager();
        this.poolManager = da.getPoolManager();
        this.typeConverter = da.getFIHelper().getFIHelper().getConverter();
        
        // Must run last, because it uses poolManager and adapterInternal, which are assigned
        // above.
        initAdapterProperties();
    }
    
    /**
     * Initialize Adapter Properties
     */
    private void initAdapterProperties() {
        hashMapPool = poolManager.getHashMapPool();
        // The pooled map is kept in adapterProperties and filled by Utility with the adapter's
        // properties for every device class the adapter reports.
        adapterProperties = hashMapPool.get();
        
        final String[] adapterDCs = adapterInternal.getDeviceClasses();
        Utility.getProtocolAdapterProperties(adapterInternal, adapterDCs,
                adapterProperties);
    }

    /**
     * Convert attribute value
     *
     * @param attributeValue
     * @return attribute value
     */
    public String convertAttributeValue(final Object attributeValue) {
        // Strings are returned unchanged. Any other value is converted to JSON through the FI type
        // converter, and the text form of the result is returned.
        if (attributeValue instanceof String) {
            return (String) attributeValue;
        }
        return typeConverter.toJSON(attributeValue, null, null).toString();
    }

    /**
     * Check if && Add adapter property
     * 
     * @param key
     * @param property
     * @param value
     * @return if process is done
     */
    protected boolean isAdapterProperty(final Object key, final String property,
            final Object value) {
        // A null result means no adapter property matches this name even ignoring case. Returning
        // false lets the caller treat the property as some other kind.
        final String correctName = Utility.getPropertyIgnoreCase(adapterProperties,
                property);
        if (correctName == null) {
            return false; // not adapter property
        }
        
        final Object correctValue = Utility.getCorrectAdapterPropertyValue(
                correctName, value, adapterProperties);
        // A non-null corrected value means the value is accepted. If the corrected value is not a
        // String, the caller's original value is converted with convertAttributeValue instead.
        if (correctValue != null) {
            final String stringValue = correctValue instanceof String ? (String) correctValue
                    : convertAttributeValue(value);
            addDeviceSpiProperty(correctName, stringValue);
            return true;
        }
        
        // A rejected value still returns true. The key counts as handled, so the caller does not
        // process it as a non-adapter property.
        trackErrorPropertyInternal(key, "The value '" + value + "' of property key '" + key
                + "' must be one of the supported values for this adapter property.");
        return true; // processed
    }
    
    /**
     * Add Device SPI Property
     * 
     * @param correctName
     * @param stringValue
     */
    protected abstract void addDeviceSpiProperty(final String correctName,
            final String stringValue);
    
    /**
     * Track Error Property
     * 
     * @param key
     * @param text
     */
    protected void trackErrorPropertyInternal(final Object key, final String text) {
        // The text goes to the device debug log only when that log is enabled, and it is passed to
        // the subclass in every case.
        if (LogInternal.getDebugDevices()) {
            LogInternal.debugDevices(text);
        }
        
        trackErrorProperty(key, text);
    }
    
    /**
     * Track Error Property
     * 
     * @param key
     * @param text
     */
    protected abstract void trackErrorProperty(final Object key, final String text);

}
