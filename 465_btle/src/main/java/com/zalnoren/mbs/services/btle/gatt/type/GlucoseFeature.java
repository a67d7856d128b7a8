/*
 * Wraps a raw characteristic payload: the constructor decodes its first two bytes into an unsigned
 * 16-bit bit field and keeps the original array, and callers test the bit constants against
 * getValue() to see which detections the device reports.
 */
package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * GlucoseFeature
 */
public class GlucoseFeature {

    /**
     * Each constant masks one bit of the decoded value, tested as (value & MASK) != 0; a value of
     * 0x0101 sets LOW_BATTERY_DETECTION_DURING_MEASUREMENT (bit 0) and GENERAL_DEVICE_FAULT (bit
     * 8).
     */
    public static final int LOW_BATTERY_DETECTION_DURING_MEASUREMENT      = 1 << 0; // 0x00000001
    public static final int SENSOR_MALFUNCTION_DETECTION                  = 1 << 1; // 0x00000002
    public static final int SENSOR_SAMPLE_SIZE                            = 1 << 2; // 0x00000004
    public static final int SENSOR_STRIP_INSERTION_ERROR_DETECTION        = 1 << 3; // 0x00000008
    public static final int SENSOR_STRIP_TYPE_ERROR_DETECTION             = 1 << 4; // 0x00000010
    public static final int SENSOR_RESULT_HIGH_LOW_DETECTION              = 1 << 5; // 0x00000020
    public static final int SENSOR_TEMPERATURE_HIGH_LOW_DETECTION         = 1 << 6; // 0x00000040
    public static final int SENSOR_READ_INTERRUPT_DETECTION               = 1 << 7; // 0x00000080
    public static final int GENERAL_DEVICE_FAULT                          = 1 << 8; // 0x00000100
    public static final int TIME_FAULT                                    = 1 << 9; // 0x00000200
    public static final int MULTIPLE_BOND                                 = 1 << 10; // 0x00000400

    // value format: unsigned 16-bit integer
    private static final int FORMAT_UINT16 = 0x12;

    private final int value;
    private final byte[] data;

    public GlucoseFeature(byte[] data) {
        // Reads two bytes from offset 0 as unsigned 16-bit, so the value lies in 0..65535 and
        // bytes past the second are ignored.
        this.value = BtUtils.characteristicGetIntValue(data, FORMAT_UINT16, 0);
        // Stores the caller's array reference, so getBytesData returns that same array.
        this.data = data;
    } // GlucoseFeature

    /**
     * @return The value of this GlucoseFeature.
     */
    public int getValue() {
        return value;
    } // getValue

    /**
     * @return The bytes data of this GlucoseFeature.
     */
    public byte[] getBytesData() {
        return data;
    } // getBytesData

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("[GlucoseFeature]")
            .append(" value: ").append(value);
        return sb.toString();
    } // toString
}
