/*
 * Exposes one time-delay attribute of cluster 0x406, chosen by the caller, as a Setpoint in
 * seconds limited to 0..65534. prepare() reads the attribute once and caches it in bValue, and
 * getValue() returns that cache once. After that, getValue() reads the "value" property and stores
 * its raw number with storeAttribute. setValue() validates with check(), writes, clears the cache
 * and publishes whatever getValue() then returns.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PIRSetpointDelayDI extends AbstractDeviceClassObjectV3 implements Setpoint<Time>
{
    /**
     * Descriptive attributes: quantity class, caller-supplied characteristic and setpoint type
     * "delay".
     */
    private final Map<String, String>   fiAttribs;
    
    /**
     * Inclusive bounds, in seconds, used both by getRange() and by check().
     */
    private final Range<Time> range  = new Range((Quantity)new Time(new Integer(0), SI.SECOND), (Quantity)new Time(new Integer(65534), SI.SECOND), null, null);
    
    private final AttributeIdentifier attrib;
    
    /**
     * One-shot value from prepare(); it is consumed by the next getValue().
     */
    private Time bValue = null;

    public PIRSetpointDelayDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, int attributeId, String characteristic, Log log)
    {
        super(zbHomeDevice, spi, Setpoint.class.getName(), null, 0x406 /* ZB2_OCC_SENSING_CLUSTER_ID */, log);
    
        attrib = getAttributeIdentifier(attributeId);
            
        fiAttribs = new HashMap<String, String>();
        
        fiAttribs.put("da.quantity",     Time.class.getName());
        fiAttribs.put("da.characteristic", characteristic);
        fiAttribs.put("da.setpoint.type",  "delay");
    }

    public Range<Time> getRange() throws IOException
    {
        return range;
    }

    public Time getValue() throws IOException
    {
        // The finally block clears the cache after the return value is taken, so it is served only
        // once.
        if (bValue != null)
            try
            {
                return bValue;
            
            } finally
            {
                bValue = null;
            }
        
        // The raw number of the freshly read value is also kept through storeAttribute.
        Time value = (Time)getProperty("value");
        storeAttribute(attrib, value.getValue());
        return value;
    }

    public void setValue(Time value) throws IOException
    {
        // The cache is cleared after the write so that getValue() below reads the device rather
        // than the older prepare() value.
        setProperty("value", check(value));
        bValue = null;
        spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", getValue());
    }

    public boolean prepare()
    {
        try {
            // A failed read is only logged and prepare() still returns true, so bValue stays null.
            Object[] values = readPreparedAttributes(new AttributeIdentifier[] { attrib }, null);
            bValue = (Time)attributeValueToPropertyValue(attrib, values[0]);
          
        } catch (IOException e)
        {
            log.error("[PIRSetpointThreshold] Could not read PIR configuration attribute " + attrib + " of device " + zbHomeDevice.getUID(), e);
        }

        return true;
    }

    public String[] getPropertyNames()
    {
        // "range" is listed, but getAttributeIdsForProperty() maps only "value" to an attribute.
        return new String[] { "value", "range" };
    }

    public String[] getOperationNames()
    {
        return null;
    }

    protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName)
    {
        return "value".equals(propertyName) ? new AttributeIdentifier[] {attrib} : null;
    }

    protected CommandIdentifier getCommandIdForOperation(String operationName)
    {
        return null;
    }


    /**
     * Every non-null raw number is wrapped as a Time in seconds, for example 30 becomes 30 s; null
     * stays null.
     */
    protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value)
    {
        if (value == null) return null;
        
        if (attributeId.getId() == attributeId.getId()) return new Time((Number) value, SI.SECOND);
        
        return value;
    }

    protected Object propertyValueToAttributeValue(String propertyName, Object value)
    {
        // intValue() drops fractions, so 12.9 s is written as 12.
        if ("value".equals(propertyName)) return new Integer(((Time)value).getValue().intValue()); 

        return value;
    }

    public Map<String, ?> getAttributes()
    {
        return fiAttribs;
    }

    /**
     * The value is converted to seconds before the inclusive bounds test, and that converted value
     * is what gets written. Example: 0 and 65534 pass, while 65535 throws
     * IllegalArgumentException.
     */
    private Time check(Time value) throws IOException
    {
        if (value == null) throw new IllegalArgumentException("Specify non null value!");
        
        Time ret = value.to(SI.SECOND);        
        if (range != null)
        {
            int val = ret.getValue().intValue();
            int min = range.getMin().getValue().intValue();
            int max = range.getMax().getValue().intValue();
            if (val < min || val > max)
                throw new IllegalArgumentException("Value out of range[" + min + ", " + max + "]: " + value);
        }

        return ret;
    }
}
