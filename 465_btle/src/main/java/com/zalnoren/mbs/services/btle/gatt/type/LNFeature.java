package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * Defines LN Feature object that encapsulates the
 * underlying data as specified in the LN Feature governing file.
 */
public class LNFeature {
    /**
     * Bit masks for testing getValue; bit 0x1_0000 and higher need the long type.
     */
    public static final long INSTANTANEOUSE_SPEED = 0x0001;
    public static final long TOTAL_DISTANCE = 0x0002;
    public static final long LOCATION = 0x0004;
    public static final long ELEVATION = 0x0008;
    public static final long HEADING = 0x0010;
    public static final long ROLLING_TIME = 0x0020;
    public static final long UTC_TIME = 0x0040;
    public static final long REMAINING_DISTANCE = 0x0080;
    public static final long REMAINING_VERTICAL_DISTANCE = 0x0100;
    public static final long ESTIMATED_TIME_OF_ARRIVAL = 0x0200;
    public static final long NUMBER_OF_BEACONS_IN_SOLUTION = 0x0400;
    public static final long NUMBER_OF_BEACONS_IN_VIEW = 0x0800;
    public static final long TIME_TO_FIRST_FIX = 0x1000;
    public static final long ESTIMATED_HORIZONTAL_POSITION_ERROR = 0x2000;
    public static final long ESTIMATED_VERTICAL_POSITION_ERROR = 0x4000;
    public static final long HORIZONTAL_DILUTION_OF_PRECISION = 0x8000;
    public static final long VERTICAL_DILUTION_OF_PRECISION = 0x1_0000;
    public static final long LOCATION_AND_SPEED_CHARACTERISTIC_CONTENT_MASKING = 0x2_0000;
    public static final long FIX_RATE_SETTING = 0x4_0000;
    public static final long ELEVATION_SETTING = 0x8_0000;
    public static final long POSITION_STATUS = 0x10_0000;

    private final long value;
    private final byte[] data;

    /**
     * Creates LNFeature object according passed value
     * @param data data as received in the BluetoothGattCharacteristic onCharacteristicChanged() callback
     *  according BTLE specification
     * @throws IllegalArgumentException if the provided data are insufficient
     */
    public LNFeature(byte[] data) {
        // 20 = uint32 value format
        value = BtUtils.characteristicGetIntValue(data, 20, 0) & 0xFFFFFFFFL;
        this.data = data;
    }

    /**
     * Returns value of this LNFeature.
     * @return
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns the bytes data of this object
     * @return
     */
    public byte[] getBytesData() {
        return data;
    }

    /**
     * Gets the information of this LNFeature
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("[LNFeature] value: ").append(value);
        return sb.toString();
    }
}
