/*
 * Maps the on/off switch configuration cluster (7) to two properties: attribute 0x00 becomes the
 * switch Type and attribute 0x10 becomes the switch Action. prepare() reads both once and caches
 * them. getSwitchType() only ever returns that cached value, while getSwitchAction() returns its
 * cached value once and then goes through getProperty. setSwitchAction() writes through
 * setProperty and publishes the value read back, with the two converters translating between enum
 * constants and attribute integers.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.OnOffSwitchConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class OnOffConfigurationDI extends AbstractDeviceClassObjectV3 implements OnOffSwitchConfiguration, com.zalnoren.mbs.services.zigbee.zcl.general.metadata.OnOffSwitchConfiguration
{
    /**
     * Filled only by prepare(); it stays null if the read failed or the attribute was absent.
     */
    private Type   switchType   = null;
    /**
     * One-shot cache, cleared by the first getSwitchAction() or by setSwitchAction().
     */
    private Action switchAction = null;
    
    public OnOffConfigurationDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log)
    {
        super(zbHomeDevice, spiAdminAccess, OnOffSwitchConfiguration.class.getName(), null, 7 /* GENERAL_ONOFF_SWITCH_CONFIGURATION_CLUSTER_ID */, log);
    }

    public String[] getPropertyNames()
    {
        return new String[] { "switchAction", "switchType" };
    }

    public String[] getOperationNames()
    {
        return null;
    }
    
    protected boolean prepare()
    {
        // Because getSwitchAction() clears switchAction, a later prepare() call reads both
        // attributes again.
        if (switchAction == null || switchType == null)
        {
            AttributeIdentifier
                [] persistentIds = getAttributeIdentifiers(0x00 /* SwitchType */),
                   dynamicIds    = getAttributeIdentifiers(0x10 /* SwitchAction */);
            
            try
            {
                // values[0] belongs to the SwitchType id and values[1] to the SwitchAction id; a
                // null entry leaves that field as it was.
                Object[] values = readPreparedAttributes(persistentIds, dynamicIds);
                
                if (values[0] != null) switchType   = (Type)   attributeValueToPropertyValue(persistentIds[0], values[0]);
                if (values[1] != null) switchAction = (Action) attributeValueToPropertyValue(dynamicIds[0],    values[1]);
            
            } catch (IOException e)
            {
                // On failure, super.prepare() is skipped and false is returned.
                log.error("[" + getDeviceClass() + "] Could not read attributes!", e);
                
                return false;
            }
        }
        
        return super.prepare();
    }
    
	/**
	 * No device access; the value comes from prepare() only.
	 */
	public Type getSwitchType() throws IOException
    {
        return switchType;
	}
    
	public Action getSwitchAction() throws IOException
    {
        // The cached action is returned once; the finally block then clears it so later calls read
        // through getProperty.
        if (switchAction != null)
            try
            {
                return switchAction;
            } finally
            {
                switchAction = null;
            }
        
        return (Action) getProperty("switchAction");
	}
	
	public void setSwitchAction(Action switchAction) throws IOException
    {
        // Dropping the cache stops a later getSwitchAction() from returning the value from before
        // the write.
        if (this.switchAction != null) this.switchAction = null;
        
		setProperty("switchAction", switchAction);
		// The property is read back after the write, and that read value is what gets published.
		spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "switchAction", getProperty("switchAction"));
	}

    @Override
    protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName)
    {
        if (propertyName.equals("switchType")) return getAttributeIdentifiers(0x00);
        if (propertyName.equals("switchAction")) return getAttributeIdentifiers(0x10);
        return null;
    }

    @Override
    protected CommandIdentifier getCommandIdForOperation(String operationName)
    {
        return null;
    }

    /**
     * Example: attribute 0x10 with value 1 gives ON_OFF. Numbers outside 0..2, such as 3, fall
     * through and are returned as the raw Integer. The value must be an Integer.
     */
    protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value)
    {
        int iValue = ((Integer)value).intValue();
        if (attributeId.getId() == 0)
            switch (iValue)
            {
                case 0: return Type.TOGGLE;
                case 1: return Type.MOMENTARY;
                case 2: return Type.MULTIFUNCTION;
            }
        else if (attributeId.getId() == 0x10)
            switch (iValue)
            {
                case 0: return Action.OFF_ON;
                case 1: return Action.ON_OFF;
                case 2: return Action.TOGGLE;
            }
        
        return value;
    }

    /**
     * Only switchAction is converted, as the inverse of the mapping above; any other property
     * value passes through unchanged.
     */
    protected Object propertyValueToAttributeValue(String propertyName, Object value)
    {
        if (propertyName.equals("switchAction"))
            switch ((Action)value)
            {
                case OFF_ON: return new Integer(0);
                case ON_OFF: return new Integer(1);
                case TOGGLE: return new Integer(2);
            }
        
        return value;
    }

}
