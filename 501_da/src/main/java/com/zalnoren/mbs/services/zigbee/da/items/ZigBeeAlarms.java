package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Purposed for a ZigBee specific device class which represents
 * part of the ZigBee Alarms cluster.
 * <br>Before resetting an alarm or all alarms, it must be known what
 *  alarms are pending. The id of the pending alarms is received as property
 *  values of this item. 
 * 
 */
@Item
@Name("ZigBee Alarms")
@Description("Purposed for a ZigBee specific device class which represents "
        + "part of the ZigBee Alarms cluster.")
@Version("1.0.0")
@ProviderType
public interface ZigBeeAlarms extends FunctionalItem {

    /**
     * The property associated with raised alarms. 
     * This property cannot be read directly as the values depend on the events from the device. 
     * However a message handler can be added and will receive a {@link ZigBeeAlarm} 
     * object whenever the device raises an alarm event.
     */
    @Property(type = ZigBeeAlarm.class, access = "E")
   @Description("Represents alarm event.")
    public static final String PROPERTY_ALARM = "alarm";

    /**
     * The operation used to reset an alarm.
     * Return value from the {@link #PROPERTY_ALARM property} should be used to determine
     * what parameters need to be passed to this operation. 
     */
    public static final String OPERATION_RESET_ALARM = "resetAlarm";
    
    /**
     * The operation used to reset all alarms.
     */
    public static final String OPERATION_RESET_ALL_ALARMS = "resetAllAlarms";
    
    /**
     * Resets a specific alarm
     * @param alarmCode Code of the alarm to reset
     * @param clusterId The cluster id of the alarm to reset. 
     * @throws IOException on communication failure
     */
    @Operation
    @Description("Resets a specific alarm")
    public void resetAlarm(@Description("Code of the alarm to reset.")int alarmCode,
                           @Description("The cluster id of the alarm to reset.")int clusterId) throws IOException;   
        
    /**
     * Resets all alarms
     * @throws IOException on communication failure
     */
    @Operation
    @Description("Resets all alarms")
    public void resetAllAlarms() throws IOException;
}
