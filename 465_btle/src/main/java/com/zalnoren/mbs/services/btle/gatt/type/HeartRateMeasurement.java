package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines a Heart Rate Measurement object that encapsulates the
 * underlying data as specified in the Heart Rate Measurement governing file.
 */
public class HeartRateMeasurement {
    /**
     * Flag bits are tested against the first field parsed, which this class reads from the first
     * byte of the array; the other fields are read walking forwards from there.
     */
    private static final short HEART_RATE_VALUE_FORMAT = 1;
    private static final short SC_STATUS_DETECTED_MASK = 2;
    private static final short SC_STATUS_SUPPORTED_MASK = 4;
    private static final short ENERGY_EXPENDED_STATUS = 8;
    private static final short RR_INTERVAL = 16;

    private static final byte VALUE_NOT_SUPPORTED = 0;
    /** Indicating that Sensor Contact feature is not supported in the current connection. */
    public static final SensorContact SENSOR_CONTACT_NOT_SUPPORTED =
            new SensorContact(VALUE_NOT_SUPPORTED, "Sensor Contact feature is not supported in the current connection");

    private static final byte VALUE_SUPPORTED_NO_CONTACT = 2;
    /** Indicating that Sensor Contact feature is supported, but contact is not detected. */
    public static final SensorContact SENSOR_CONTACT_SUPPORTED_NO_CONTACT =
            new SensorContact(VALUE_SUPPORTED_NO_CONTACT, "Sensor Contact feature is supported, but contact is not detected");

    private static final byte VALUE_SUPPORTED_CONTACT = 3;
    /** Indicating that Sensor Contact feature is supported and contact is detected. */
    public static final SensorContact SENSOR_CONTACT_SUPPORTED_CONTACT =
            new SensorContact(VALUE_SUPPORTED_CONTACT, "Sensor Contact feature is supported and contact is detected");

    private final short flags;
    private final int measurementValue;
    private final SensorContact contactStatus;
    private final byte[] data;

    private int energy;
    private int[] rrIntervals;

    /**
     * Creates HeartRateMeasurement object according passed value
     * @param data data as received in the BluetoothGattCharacteristic onCharacteristicChanged() callback
     *  according BTLE specification
     * @throws IllegalArgumentException if the provided data are insufficient
     */
    public HeartRateMeasurement(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Insufficient data: null");
        }
        int dataLen = data.length;
        // Parsing runs from index 0 towards the end of the array, so the flags must be the first
        // byte and every later field lies at a higher index.
        int offset = 0; // points to the first byte
        if (dataLen < 1) {
            throw new IllegalArgumentException("Insufficient data: " + dataLen);
        }

        // value formats: 17 = uint8, 18 = uint16
        flags = (short) BtUtils.characteristicGetIntValue(data, 17, offset);
        boolean uint16Value = (flags & HEART_RATE_VALUE_FORMAT) != 0;

        // A 16-bit heart rate takes two bytes after the flags and an 8-bit one takes one; the
        // bounds check that follows must come before the read.
        offset += 1;
        if (offset + ((uint16Value) ? 2 : 1) > dataLen) {
            throw new IllegalArgumentException("Insufficient data: " + dataLen + " for HEART_RATE_VALUE_FORMAT");
        }
        measurementValue = BtUtils.characteristicGetIntValue(data,
                (uint16Value) ? 18 : 17, offset);
        offset += (uint16Value) ? 2 : 1;
        boolean scStatusSupported = (flags & SC_STATUS_SUPPORTED_MASK) != 0;
        boolean scStatusDetected = (flags & SC_STATUS_DETECTED_MASK) != 0;
        // The contact state is known only when the supported bit is set; the detected bit is
        // ignored otherwise.
        contactStatus = (scStatusSupported) ?
                (scStatusDetected) ? SENSOR_CONTACT_SUPPORTED_CONTACT : SENSOR_CONTACT_SUPPORTED_NO_CONTACT
                : SENSOR_CONTACT_NOT_SUPPORTED;
        boolean existsEnergy = (flags & ENERGY_EXPENDED_STATUS) != 0;
        if (existsEnergy) {
            // Energy Expended is a uint16 just after the heart rate value; without this flag bit,
            // energy stays 0.
            if (offset + 2 > dataLen) {
                throw new IllegalArgumentException("Insufficient data: " + dataLen + " for ENERGY_EXPENDED_STATUS");
            }
            energy = BtUtils.characteristicGetIntValue(data, 18, offset);
            offset += 2;
        }
        boolean existsRRInterval = (flags & RR_INTERVAL) != 0;
        if (existsRRInterval) {
            // Every byte left from the current offset on is taken as RR intervals of two bytes each,
            // so an odd count is rejected. For example, with 7 bytes, the flags at index 0 and a
            // uint8 rate at index 1 leave 5 bytes, which is odd and throws.
            if ((dataLen - offset) % 2 != 0) {
                throw new IllegalArgumentException("Insufficient data: " + dataLen + " for RR_INTERVAL");
            }
            // For example, 4 remaining bytes give two intervals, read from offset and offset + 2.
            // If the flag is set and no bytes remain, the array is empty; if the flag is clear,
            // rrIntervals stays null.
            int size = (dataLen - offset) / 2;
            rrIntervals = new int[size];
            for (int i = 0; i < size; i ++) {
                rrIntervals[i] = BtUtils.characteristicGetIntValue(data, 18, offset + i * 2);
            }
        }
        // The caller's array is kept by reference, and getBytesData returns that same array.
        this.data = data;
    }

    /**
     * Defines sensor contact status.
     */
    public static final class SensorContact {
        private final byte value;
        private final String info;

        SensorContact(byte value, String info) {
            this.value = value;
            this.info = info;
        }

        /**
         * Returns sensor contact value.
         * @return
         */
        public byte getValue() {
            return value;
        }

        /**
         * Returns sensor contact information.
         * @return
         */
        public String getInformation() {
            return info;
        }
    }

    /**
     * Lookup from a raw contact value to the shared constants; any value not listed, including 1,
     * maps to null.
     */
    private static final Map<Byte, SensorContact> INSTANCES;
    static {
        INSTANCES = new HashMap<Byte, SensorContact>();
        INSTANCES.put(VALUE_NOT_SUPPORTED, SENSOR_CONTACT_NOT_SUPPORTED);
        INSTANCES.put(VALUE_SUPPORTED_NO_CONTACT, SENSOR_CONTACT_SUPPORTED_NO_CONTACT);
        INSTANCES.put(VALUE_SUPPORTED_CONTACT, SENSOR_CONTACT_SUPPORTED_CONTACT);
    }

    /**
     * Returns sensor contact instance by given value
     * @param value
     * @return SensorContact instance or null in case that the value is absent as specified in the corresponding XML
     */
    public static SensorContact getSensorContact(byte value) {
        return INSTANCES.get(value);
    }

    /**
     * Returns heart rate measurement value.
     * @return
     */
    public int getHeartRateMeasurementValue() {
        return measurementValue;
    }

    /**
     * Returns sensor contact status.
     * @return
     */
    public SensorContact getSensorContactStatus() {
        return contactStatus;
    }

    /**
     * Returns Energy Expended value.
     * @return
     */
    public int getEnergyExpended() {
        return energy;
    }

    /**
     * Returns array of parsed RR-Intervals.
     * @return
     */
    public int[] getRRIntervals() {
        return rrIntervals;
    }

    /**
     * Returns the bytes data of this object
     * @return
     */
    public byte[] getBytesData() {
        return data;
    }

    /**
     * Gets the information of this HeartRateMeasurement
     * @return
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(150);
        // contactStatus is always set in the constructor, so it cannot be null here.
        sb.append("[HeartRateMeasurement] flags: ").append(flags).
            append(", measurementValue: ").append(measurementValue).
            append(", contactStatus value: ").append(contactStatus.value).
            append(" info: ").append(contactStatus.info).
            append(", energy: ").append(energy).
            append(", rrInterval: ").append(Arrays.toString(rrIntervals));
        return sb.toString();
    }
}
