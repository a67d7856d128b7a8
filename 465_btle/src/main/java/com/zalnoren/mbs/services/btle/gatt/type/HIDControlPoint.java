package com.zalnoren.mbs.services.btle.gatt.type;

/**
 * This type is used to write the control point value.
 */
public final class HIDControlPoint {

    /** The HID Control Point Enumeration value for Suspend. */
    private static final short VALUE_SUSPEND = (short) 0x00;

    /** The HID Control Point Enumeration for Suspend. */
    public static final HIDControlPoint SUSPEND =
        new HIDControlPoint(VALUE_SUSPEND, "Suspend");

    /** The HID Control Point Enumeration value for Exit Suspend. */
    private static final short VALUE_EXIT_SUSPEND = (short) 0x01;

    /** The HID Control Point Enumeration for Exit Suspend. */
    public static final HIDControlPoint EXIT_SUSPEND =
        new HIDControlPoint(VALUE_EXIT_SUSPEND, "Exit Suspend");

    /**
     * Give the HID Control Point value.
     * @return the Control Point value
     */
    public short getValue() {
        // Only SUSPEND (0) and EXIT_SUSPEND (1) exist, because the constructor is private and
        // there is no lookup from a raw value.
        return value;
    }

    /**
     * Give the information for the HID Control Point type.
     * @return the HID Control Point type description
     */
    public String getInformation() {
        return this.info;
    }

    /**
     * Constructor.
     * @param value
     * @param info
     */
    private HIDControlPoint(short value, String info) {
        // No byte encoding is kept; callers encode getValue themselves.
        this.value = value;
        this.info = info;
    }

    /** Characteristic value. */
    private final short value;

    /** A description of the information represented by the value. */
    private final String info;

}
