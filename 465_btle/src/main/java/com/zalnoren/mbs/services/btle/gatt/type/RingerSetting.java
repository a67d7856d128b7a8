package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is representation of the value of the Ringer Setting 
 * characteristic of the BLE SDK.
 * 
 *  <p>Contains values for Ringer Setting.
 */
public  final class RingerSetting {

    /**
     * getRingerSetting gives null for any value other than 0 or 1.
     */
    private static final short VALUE_SILENT = 0x00;
    
    public static final RingerSetting RINGER_SILENT = new RingerSetting( 
                                                            VALUE_SILENT, "Ringer Silent" );

    private static final short VALUE_NORMAL = 0x01;
    
    public static final RingerSetting RINGER_NORMAL = new RingerSetting( 
                                                            VALUE_NORMAL, "Ringer Normal" );

    /** Holds the group of available instances regarding the status. */
    private static final Map<Short, RingerSetting> INSTANCES = new HashMap<Short, RingerSetting>();
    
    static {
        INSTANCES.put( new Short( VALUE_SILENT ), RINGER_SILENT );
        INSTANCES.put( new Short( VALUE_NORMAL ), RINGER_NORMAL );
    }
    
    /**
     * Looks up the Ringer Setting with the given value.
     * @param value the value of the setting
     * @return the found instance or null if no such value was defined.
     */
    public static RingerSetting getRingerSetting( short value ) {
        return INSTANCES.get( new Short( value ) );
    }

    /** The value of the group. */
    private final short value;
    
    /** short information */
    private final String info;
    
    /**
     * Constructor and only way to create objects of this class. 
     * @param value the value of the group. Must be unique for the group.
     * @param info the information. It is not expected to be unique.
     */
    private RingerSetting( short value, String info ) {
        this.value = value;
        this.info = info;
    }

    /**
     * Getter.
     * @return the value of the group.
     */
    public short getValue() {
        return this.value;
    }

    /**
     * Getter.
     * Will be not unique for the group.
     * @return the information of the group.
     */
    public String getInformation() {
        return this.info;
    }
    
    /** String representation. */
    public String toString() {
        StringBuilder sb = new StringBuilder( 50 );
        sb.append( "[RingerSetting]" ).append( " value: " ).append( this.value )
            .append( " info: " ).append( this.info );
        return sb.toString();
    }
}
