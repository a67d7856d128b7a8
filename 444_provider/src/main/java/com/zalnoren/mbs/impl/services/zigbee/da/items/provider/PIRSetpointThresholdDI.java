/*
 * Exposes attribute 0x12 of cluster 0x406 as a dimensionless counter Setpoint limited to 1..254.
 * prepare() reads it once and caches it in bValue, and getValue() serves that cache a single time.
 * Later getValue() calls read the "value" property and store its raw number with storeAttribute.
 * setValue() validates with check(), writes, clears the cache and publishes the value read back
 * through getValue().
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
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

public class PIRSetpointThresholdDI extends AbstractDeviceClassObjectV3 implements Setpoint<Dimensionless>
{

    /**
     * Descriptive attributes: quantity class and setpoint type "counter".
     */
    private final Map<String, String>   fiAttribs;
    
    /**
     * Inclusive bounds of 1 to 254, in the unit ONE, shared by getRange() and check().
     */
    private final Range<Dimensionless> range  = new Range((Quantity)new Dimensionless(new Integer(1), SI.ONE), (Quantity)new Dimensionless(new Integer(254), SI.ONE), null, null);
    
    private final AttributeIdentifier attrib;
    
    /**
     * One-shot value from prepare(), consumed by the next getValue().
     */
    private Dimensionless bValue = null;

    public PIRSetpointThresholdDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log)
    {
        super(zbHomeDevice, spi, Setpoint.class.getName(), null, 0x406 /* ZB2_OCC_SENSING_CLUSTER_ID */, log);
    
        attrib = getAttributeIdentifier(0x12);
            
        fiAttribs = new HashMap<String, String>();
        
        fiAttribs.put("da.quantity",  Dimensionless.class.getName());
        fiAttribs.put("da.setpoint.type",  "counter");
    }

    public Range<Dimensionless> getRange() throws IOException
    {
        return range;
    }

    public Dimensionless getValue() throws IOException
    {
        // The finally block resets the cache after the return value is taken, so later calls go
        // through getProperty.
        if (bValue != null)
            try
            {
                return bValue;
            
            } finally
            {
                bValue = null;
            }
        
        // The raw number of the value just read is kept through storeAttribute.
        Dimensionless value = (Dimensionless)getProperty("value");
        storeAttribute(attrib, value.getValue());
        return value;
    }

    public void setValue(Dimensionless value) throws IOException
    {
        // The cache is cleared after writing so the published value comes from a fresh read, not
        // from prepare().
        setProperty("value", check(value));
        bValue = null;
        spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", getValue());
    }

    public boolean prepare()
    {
        try {
            // A failed read is only logged and prepare() still returns true; bValue then stays
            // null.
            Object[] values = readPreparedAttributes(new AttributeIdentifier[] { attrib }, null);
            bValue = (Dimensionless)attributeValueToPropertyValue(attrib, values[0]);
          
        } catch (IOException e)
        {
            log.error("[PIRSetpointThreshold] Could not read PIR configuration attribute " + attrib + " of device " + zbHomeDevice.getUID(), e);
        }

        return true;
    }

    public String[] getPropertyNames()
    {
        // "range" is listed, but getAttributeIdsForProperty() backs only "value" with an
        // attribute.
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
     * Every non-null raw number is wrapped as a Dimensionless in ONE, for example 5 becomes 5;
     * null stays null.
     */
    protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value)
    {
        if (value == null) return null;
        
        if (attributeId.getId() == attributeId.getId()) return new Dimensionless((Number) value, SI.ONE);
        
        return value;
    }

    protected Object propertyValueToAttributeValue(String propertyName, Object value)
    {
        // intValue() truncates, so a value of 3.7 is written as 3.
        if ("value".equals(propertyName)) return new Integer(((Dimensionless)value).getValue().intValue()); 

        return value;
    }

    public Map<String, ?> getAttributes()
    {
        return fiAttribs;
    }

    /**
     * The value is converted to ONE before the inclusive bounds test, and the converted value is
     * what gets written. Example: 1 and 254 pass, while 0 and 255 throw IllegalArgumentException.
     */
    private Dimensionless check(Dimensionless value) throws IOException
    {
        if (value == null) throw new IllegalArgumentException("Specify non null value!");
        
        Dimensionless ret = value.to(SI.ONE);        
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
