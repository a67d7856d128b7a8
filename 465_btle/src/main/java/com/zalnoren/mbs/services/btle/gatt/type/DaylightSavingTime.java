package com.zalnoren.mbs.services.btle.gatt.type;

import java.util.HashMap;
import java.util.Map;

/**
 * DaylightSavingTime
 */
public final class DaylightSavingTime {
    // Unknown (255 (0xFF))
    private static final short VALUE_UNKNOWN = 0x00FF;
    /**
     * UNKNOWN uses code 255, so a caller must check for it separately from the other codes. A code
     * with no entry at all makes the lookup return null instead.
     */
    public static final DaylightSavingTime UNKNOWN    = new DaylightSavingTime(VALUE_UNKNOWN, "DST is not known");

    // Standard Time (0 (0x00))
    private static final short VALUE_STANDARD_TIME = 0x0000;
    public static final DaylightSavingTime STANDARD_TIME    = new DaylightSavingTime(VALUE_STANDARD_TIME, "Standard Time");

    // Half An Hour Daylight Time (+0.5h) (2 (0x02))
    private static final short VALUE_HALF_HOUR_DAYLIGHT_TIME = 0x0002;
    public static final DaylightSavingTime HALF_HOUR_DAYLIGHT_TIME    = new DaylightSavingTime(VALUE_HALF_HOUR_DAYLIGHT_TIME, "Half An Hour Daylight Time (+0.5h)");

    // Daylight Time (+1h) (4 (0x04))
    private static final short VALUE_DAYLIGHT_TIME = 0x0004;
    public static final DaylightSavingTime DAYLIGHT_TIME    = new DaylightSavingTime(VALUE_DAYLIGHT_TIME, "Daylight Time (+1h)");

    // Double Daylight Time (+2h) (8 (0x08))
    private static final short VALUE_DOUBLE_DAYLIGHT_TIME = 0x0008;
    public static final DaylightSavingTime DOUBLE_DAYLIGHT_TIME    = new DaylightSavingTime(VALUE_DOUBLE_DAYLIGHT_TIME, "Double Daylight Time (+2h)");

    /**
     * Built once in the static block and only read afterwards. All five instances are put under
     * their own codes.
     */
    private static final Map<Short, DaylightSavingTime> INSTANCES = new HashMap<Short, DaylightSavingTime>();

    static {
        INSTANCES.put(VALUE_UNKNOWN, UNKNOWN);
        INSTANCES.put(VALUE_STANDARD_TIME, STANDARD_TIME);
        INSTANCES.put(VALUE_HALF_HOUR_DAYLIGHT_TIME, HALF_HOUR_DAYLIGHT_TIME);
        INSTANCES.put(VALUE_DAYLIGHT_TIME, DAYLIGHT_TIME);
        INSTANCES.put(VALUE_DOUBLE_DAYLIGHT_TIME, DOUBLE_DAYLIGHT_TIME);
    }

    private final short value;
    private final String info;

    /**
     * Private, so the five constants are the only instances and comparing them with == is enough.
     */
    private DaylightSavingTime(short value, String info) {
        this.value = value;
        this.info = info;
    } // DaylightSavingTime

    /**
     * Returns DaylightSavingTime instance assigned to the specified value or null if this value is unknown.
     */
    public static DaylightSavingTime getDaylightSavingTime(short value) {
        // Boxes the short to look up the map. Codes such as 1 or 3 give null, not UNKNOWN.
        return INSTANCES.get(value);
    } // getDaylightSavingTime

    /**
     * @return The value of this DaylightSavingTime.
     */
    public short getValue() {
        return value;
    } // getValue

    /**
     * @return A human readable information for this DaylightSavingTime.
     */
    public String getInformation() {
        return info;
    } // getInformation
}
