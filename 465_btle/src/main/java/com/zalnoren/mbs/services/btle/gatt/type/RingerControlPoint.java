package com.zalnoren.mbs.services.btle.gatt.type;

/**
 * Class that contains constants for the Ringer Control Point characteristic.
 */
public final class RingerControlPoint {
    
    /**
     * The instances are fixed constants with a private constructor, so callers compare them by
     * reference; the class has no lookup from a value.
     */
    private static final short VALUE_SILENT_MODE = 0x01;
    
    public static final RingerControlPoint SILENT_MODE = new RingerControlPoint( 
                                        VALUE_SILENT_MODE, "Silent Mode" );

    private static final short VALUE_MUTE_ONCE = 0x02;
    
    public static final RingerControlPoint MUTE_ONCE = new RingerControlPoint( 
                                        VALUE_MUTE_ONCE, "Mute Once" );

    private static final short VALUE_CANCEL_SILENT_MODE = 0x03;
    
    public static final RingerControlPoint CANCEL_SILENT_MODE = new RingerControlPoint( 
                                        VALUE_CANCEL_SILENT_MODE, "Cancel Silent Mode" );

    /** The value of the group. */
    private final short value;
    
    /** short information */
    private final String info;
    
    /**
     * Constructor and only way to create objects of this class. 
     * @param value the value of the group. Must be unique for the group.
     * @param info the information. It is not expected to be unique.
     */
    private RingerControlPoint( short value, String info ) {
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
     * @return the information of the group.
     */
    public String getInformation() {
        return this.info;
    }
    
}
