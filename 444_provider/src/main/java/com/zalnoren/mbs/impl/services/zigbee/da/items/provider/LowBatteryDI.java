/*
 * Exposes a battery-low detector for cluster 1. It decides "low" in one of two ways: by comparing
 * the voltage attribute 0x20 against the stored minimum threshold 0x36, or, when no threshold is
 * stored, by checking that the alarm state attribute 0x3e is non-zero. prepare() chooses the mode,
 * sets bit 0 of the alarm mask 0x35 and caches a first reading in bLowBattery. isDetected()
 * returns that cached reading once and then reads the device on each call. handleNotification()
 * updates lowBattery from alarm commands or attribute reports and publishes it as the "detected"
 * property.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LowBatteryDI extends AbstractDeviceClassObjectV3 implements Detector
{

    /**
     * A reportable change of one unit, applied to every default reporting configuration below.
     */
    private final static Integer REPORTABLE_CHANGE = new Integer(1);
    
    /**
     * Fixed descriptive attributes: what is detected and the cluster id, which matches the cluster
     * array passed to super.
     */
    private final Map<String, String> fiAttribs;

    /**
     * One-shot result from prepare(); the next isDetected() returns it and resets it to null.
     */
    private Boolean bLowBattery = null;
    /**
     * Last known state, set by live reads and by notifications; it is the value published for
     * "detected".
     */
    private boolean lowBattery = false;
    
    /**
     * Mode flags chosen in prepare(); the threshold mode wins, and batteryVoltageMinThreshold
     * stays -1 until a stored 0x36 value is found.
     */
    private boolean hasBatteryAlarmState = false;
    private boolean hasBatteryThreshold = false;
    private int     batteryVoltageMinThreshold = -1;

    public LowBatteryDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi,
    Log log)
    {
        super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(), Detector.class.getName(), null, new int[]{1}, 1, log);
        fiAttribs = new HashMap<String, String>();
        
        fiAttribs.put("da.detector.detects", "battery-low");
        fiAttribs.put("zigbee.cluster.identifier", Integer.toString(1));
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.da.items.Detector#isDetected()
     */
    public boolean isDetected() throws IOException
    {
        // The finally block runs after the return value is taken, so the prepare() reading is
        // served exactly once and later calls go to the device.
        if (bLowBattery != null)
            try
            {
                return bLowBattery.booleanValue();
            } finally
            {
                bLowBattery = null;
            }

        // With neither mode set, the last notified value (initially false) is returned unchanged.
        if (hasBatteryThreshold)
        {
            // primitive() turns a null reading into -1, so a missing voltage counts as low for any
            // threshold of 0 or more. Example: threshold 25 and voltage 24 gives true.
            lowBattery = primitive(readAttribute(getAttributeIdentifier(0x20 /* Battery Voltage */))) < batteryVoltageMinThreshold;
        } else if (hasBatteryAlarmState)
        {    
            // A null state becomes -1, so it counts as not low.
            lowBattery = primitive(readAttribute(getAttributeIdentifier(0x3e /* BatteryAlarmState */))) > 0;
        }
        
        return lowBattery;
    }

    public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl,
    int transactionId, Object[] parameters)
    {
        boolean handled = false;
   
        // Command 0 on cluster 9 with a second parameter of 1 only ever sets lowBattery to true;
        // it never clears it.
        if (0 == command.getIdentifier() &&
            9 == cluster.getIdentifier() &&
            1 == primitive(parameters[1]))
        {
            handled = true; lowBattery = true;
        
        } else
        if (!FrameControlImpl.isClusterSpecificFrame(frameControl) &&
            command.getIdentifier() == 0x0a /* Report Attributes */)
        {
            // parameters[0] is the record list; in each record, [0] is the attribute id and [2] is
            // the value.
            Object[] list = (Object[])parameters[0];
       
            // List of records
            for (int i = 0; i < list.length && !handled; ++i)
            {
                Object[] record = (Object[])list[i];
                AttributeIdentifier aid = getAttributeIdentifier(((Integer)record[0]).intValue());

                // Battery Alarm State, Battery Alarm Mask
                if (aid.getId() == 0x3e || aid.getId() == 0x35)
                {
                    handled = true;
                    // Both the alarm state and the mask count as low for any value above zero; a
                    // null value (-1) counts as not low.
                    lowBattery = (primitive(record[2]) > 0);
                }
                
                // Battery voltage
                else if (aid.getId() == 0x20)
                {
                    handled = true;
                    // Without a stored threshold the limit is -1, so any non-negative voltage
                    // report yields false.
                    lowBattery = (primitive(record[2]) < batteryVoltageMinThreshold);
                }
            }
        }
   
        // Only recognised notifications publish "detected"; everything else is passed to the
        // superclass.
        if (handled) spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "detected", lowBattery ? Boolean.TRUE : Boolean.FALSE);
        else
            super.handleNotification(cluster, command, frameControl, transactionId, parameters);
    }

    public String[] getPropertyNames()
    {
        return new String[]
        {
            "detected"
        };
    }

    public String[] getOperationNames()
    {
        return null;
    }

    /**
     * The attribute behind "detected" follows the mode chosen in prepare(); with no mode, or for
     * another property, null is returned.
     */
    protected AttributeIdentifier[] getAttributeIdsForProperty(String property)
    {
        if ("detected".equals(property))
        {
            if (hasBatteryThreshold)        return getAttributeIdentifiers(0x20);
            else if (hasBatteryAlarmState)  return getAttributeIdentifiers(0x3e);
        }

        return null;
    }

    protected CommandIdentifier getCommandIdForOperation(String operation)
    {
        return null;
    }


    /**
     * The order matters: the threshold is checked first so that the alarm-state step can be
     * skipped when a threshold exists. The method returns true even when reads or writes fail.
     */
    protected boolean prepare()
    {
        // check if has threshold
        Integer iValue = (Integer)readStoredAttribute(getAttributeIdentifier(0x36 /* BatteryMinThreshold */) );
        if (iValue != null)
        {
            hasBatteryThreshold = true;
            batteryVoltageMinThreshold = iValue.intValue();

            // A failed read is only logged; bLowBattery stays null, so isDetected() reads the
            // device instead.
            try
            {
                Object attribute = readAttribute(getAttributeIdentifier(0x20 /* Battery Voltage */));
                if (attribute != null)
                    bLowBattery = (((Integer)attribute).intValue() < batteryVoltageMinThreshold) ? Boolean.TRUE : Boolean.FALSE;
            
            } catch (IOException ex)
            {
                log.warning("[LowBatteryDI] Unable to read Battery Voltage attribute of Power Configuration cluster!", ex);
            }
        }
        
        // battery alarm mask
        Integer mask = (Integer)readStoredAttribute(getAttributeIdentifier(0x35 /* Battery Alarm Mask */));
        // Only bit 0 is forced on. For example, a mask of 6 is written as 7, while any odd mask is
        // left alone.
        if (mask != null && ((mask.intValue() & 1) != 1))
        {
            try
            {
                writeAttribute(getAttributeIdentifier(0x35 /* BatteryAlarmMask */),  new Integer(mask.intValue() | 1));
            
            } catch (IOException ex)
            {
                log.warning("[LowBatteryDI] Unable to write Battery Alarm Mask attribute of Power Configuration cluster!", ex);
            }
        }
        
        // battery alarm state
        iValue = (Integer)readStoredAttribute(getAttributeIdentifier(0x3e /* BatteryAlarmState */));
        // Skipped in threshold mode, so the voltage-based bLowBattery is not overwritten.
        if (iValue != null && !hasBatteryThreshold)
        {
            hasBatteryAlarmState = true;

            try
            {
                Object attribute = readAttribute(getAttributeIdentifier(0x3e /* Battery Alarm State */));
                if (attribute != null)
                    bLowBattery = (((Integer)attribute).intValue() > 0) ? Boolean.TRUE : Boolean.FALSE;
            
            } catch (IOException ex)
            {
                log.warning("[LowBatteryDI] Unable to read Battery Alarm State attribute of Power Configuration cluster!", ex);
            }
        }
    
        return true;
    }

    protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier aid)
    {
        // Takes the superclass configuration and replaces only its reportable change.
        AttributeReportingConfiguration r = super.getDefaultReportingConfiguration(aid);
        r.setReportableChange(REPORTABLE_CHANGE);
        return r;
    }
    
    private static int primitive(Object iValue)
    {
        // Maps null to -1, which the callers above treat as "not low" for the state checks and as
        // "low" for the voltage check.
        return (iValue == null) ? -1 : ((Number)iValue).intValue();
    }

    public Map<String, ?> getAttributes()
    {
        // Returns the internal map itself, not a copy.
        return fiAttribs;
    }
}
