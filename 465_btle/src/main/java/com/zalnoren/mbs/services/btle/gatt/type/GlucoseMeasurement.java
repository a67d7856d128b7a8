package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * GlucoseMeasurement
 */
public class GlucoseMeasurement {

    public static final int STATUS_DEVICE_BATTERY_LOW                                                       = 1 << 0; // 0x00000001
    public static final int STATUS_SENSOR_MALFUNCTION_OR_FAULTING                                           = 1 << 1; // 0x00000002
    public static final int STATUS_SAMPLE_SIZE_FOR_BLOOD_OR_CONTROL_SOLUTION_INSUFFICIENT                   = 1 << 2; // 0x00000004
    public static final int STATUS_STRIP_INSERTION_ERROR                                                    = 1 << 3; // 0x00000008
    public static final int STATUS_STRIP_TYPE_INCORRECT_FOR_DEVICE                                          = 1 << 4; // 0x00000010
    public static final int STATUS_SENSOR_RESULT_HIGHER_THAN_DEVICE_CAN_PROCESS                             = 1 << 5; // 0x00000020
    public static final int STATUS_SENSOR_RESULT_LOWER_THAN_DEVICE_CAN_PROCESS                              = 1 << 6; // 0x00000040
    public static final int STATUS_SENSOR_TEMPERATURE_TOO_HIGH_FOR_VALID_RESULT                             = 1 << 7; // 0x00000080
    public static final int STATUS_SENSOR_TEMPERATURE_TOO_LOW_FOR_VALID_RESULT                              = 1 << 8; // 0x00000100
    public static final int STATUS_SENSOR_READ_INTERRUPTED_STRIP_PULLED_TOO_SOON                            = 1 << 9; // 0x00000200
    public static final int STATUS_GENERAL_DEVICE_FAULT_OCCURRED_IN_SENSOR                                  = 1 << 10; // 0x00000400
    public static final int STATUS_TIME_FAULT_OCCURRED_IN_SENSOR                                            = 1 << 11; // 0x00000800

    // flags field bits mask
    private static final short TIME_OFFSET                  = 1 << 0; // 0x0001
    private static final short GLUCOSE_CONCENTRATION_DATA   = 1 << 1; // 0x0002
    private static final short GLUCOSE_CONCENTRATION_UNITS  = 1 << 2; // 0x0004
    private static final short SENSOR_STATUS_ANNUNCIATION   = 1 << 3; // 0x0008
    private static final short CONTEXT_INFORMATION_FOLLOWS  = 1 << 4; // 0x0010

    // value formats passed to BtUtils
    private static final int FORMAT_UINT8  = 0x11;
    private static final int FORMAT_UINT16 = 0x12;
    private static final int FORMAT_SINT16 = 0x22;
    private static final int FORMAT_SFLOAT = 0x32;

    // Capillary Whole blood (1)
    private static final byte VALUE_TYPE_CAPILLARY_WHOLE_BLOOD = 0x01;
    public static final Type TYPE_CAPILLARY_WHOLE_BLOOD    = new Type(VALUE_TYPE_CAPILLARY_WHOLE_BLOOD, "Capillary Whole blood");

    // Capillary Plasma (2)
    private static final byte VALUE_TYPE_CAPILLARY_PLASMA = 0x02;
    public static final Type TYPE_CAPILLARY_PLASMA    = new Type(VALUE_TYPE_CAPILLARY_PLASMA, "Capillary Plasma");

    // Venous Whole blood (3)
    private static final byte VALUE_TYPE_VENOUS_WHOLE_BLOOD = 0x03;
    public static final Type TYPE_VENOUS_WHOLE_BLOOD    = new Type(VALUE_TYPE_VENOUS_WHOLE_BLOOD, "Venous Whole blood");

    // Venous Plasma (4)
    private static final byte VALUE_TYPE_VENOUS_PLASMA = 0x04;
    public static final Type TYPE_VENOUS_PLASMA    = new Type(VALUE_TYPE_VENOUS_PLASMA, "Venous Plasma");

    // Arterial Whole blood (5)
    private static final byte VALUE_TYPE_ARTERIAL_WHOLE_BLOOD = 0x05;
    public static final Type TYPE_ARTERIAL_WHOLE_BLOOD    = new Type(VALUE_TYPE_ARTERIAL_WHOLE_BLOOD, "Arterial Whole blood");

    // Arterial Plasma (6)
    private static final byte VALUE_TYPE_ARTERIAL_PLASMA = 0x06;
    public static final Type TYPE_ARTERIAL_PLASMA    = new Type(VALUE_TYPE_ARTERIAL_PLASMA, "Arterial Plasma");

    // Undetermined Whole blood (7)
    private static final byte VALUE_TYPE_UNDETERMINED_WHOLE_BLOOD = 0x07;
    public static final Type TYPE_UNDETERMINED_WHOLE_BLOOD    = new Type(VALUE_TYPE_UNDETERMINED_WHOLE_BLOOD, "Undetermined Whole blood");

    // Undetermined Plasma (8)
    private static final byte VALUE_TYPE_UNDETERMINED_PLASMA = 0x08;
    public static final Type TYPE_UNDETERMINED_PLASMA    = new Type(VALUE_TYPE_UNDETERMINED_PLASMA, "Undetermined Plasma");

    // Interstitial Fluid (ISF) (9)
    private static final byte VALUE_TYPE_INTERSTITIAL_FLUID = 0x09;
    public static final Type TYPE_INTERSTITIAL_FLUID    = new Type(VALUE_TYPE_INTERSTITIAL_FLUID, "Interstitial Fluid (ISF)");

    // Control Solution (10)
    private static final byte VALUE_TYPE_CONTROL_SOLUTION = 0x0A;
    public static final Type TYPE_CONTROL_SOLUTION    = new Type(VALUE_TYPE_CONTROL_SOLUTION, "Control Solution");

    // Finger (1)
    private static final byte VALUE_LOCATION_FINGER = 0x01;
    public static final Location LOCATION_FINGER    = new Location(VALUE_LOCATION_FINGER, "Finger");

    // Alternate Site Test (AST) (2)
    private static final byte VALUE_LOCATION_ALTERNATE_SITE_TEST = 0x02;
    public static final Location LOCATION_ALTERNATE_SITE_TEST    = new Location(VALUE_LOCATION_ALTERNATE_SITE_TEST, "Alternate Site Test (AST)");

    // Earlobe (3)
    private static final byte VALUE_LOCATION_EARLOBE = 0x03;
    public static final Location LOCATION_EARLOBE    = new Location(VALUE_LOCATION_EARLOBE, "Earlobe");

    // Control solution (4)
    private static final byte VALUE_LOCATION_CONTROL_SOLUTION = 0x04;
    public static final Location LOCATION_CONTROL_SOLUTION    = new Location(VALUE_LOCATION_CONTROL_SOLUTION, "Control solution");

    // Sample Location value not available (15)
    private static final byte VALUE_LOCATION_NOT_AVAILABLE = 0x0F;
    public static final Location LOCATION_NOT_AVAILABLE    = new Location(VALUE_LOCATION_NOT_AVAILABLE, "Sample Location value not available");

    /**
     * Filled once in the static block below and only read afterwards. An instance missing from a
     * put here can never be returned by getType or getLocation.
     */
    private static final Map<Byte, Type> TYPE_INSTANCES = new HashMap<Byte, Type>();
    private static final Map<Byte, Location> LOCATION_INSTANCES = new HashMap<Byte, Location>();

    static {
        // Each code is put under its own constant, so a lookup gives back the same shared instance
        // as the public field.
        TYPE_INSTANCES.put(VALUE_TYPE_CAPILLARY_WHOLE_BLOOD, TYPE_CAPILLARY_WHOLE_BLOOD);
        TYPE_INSTANCES.put(VALUE_TYPE_CAPILLARY_PLASMA, TYPE_CAPILLARY_PLASMA);
        TYPE_INSTANCES.put(VALUE_TYPE_VENOUS_WHOLE_BLOOD, TYPE_VENOUS_WHOLE_BLOOD);
        TYPE_INSTANCES.put(VALUE_TYPE_VENOUS_PLASMA, TYPE_VENOUS_PLASMA);
        TYPE_INSTANCES.put(VALUE_TYPE_ARTERIAL_WHOLE_BLOOD, TYPE_ARTERIAL_WHOLE_BLOOD);
        TYPE_INSTANCES.put(VALUE_TYPE_ARTERIAL_PLASMA, TYPE_ARTERIAL_PLASMA);
        TYPE_INSTANCES.put(VALUE_TYPE_UNDETERMINED_WHOLE_BLOOD, TYPE_UNDETERMINED_WHOLE_BLOOD);
        TYPE_INSTANCES.put(VALUE_TYPE_UNDETERMINED_PLASMA, TYPE_UNDETERMINED_PLASMA);
        TYPE_INSTANCES.put(VALUE_TYPE_INTERSTITIAL_FLUID, TYPE_INTERSTITIAL_FLUID);
        TYPE_INSTANCES.put(VALUE_TYPE_CONTROL_SOLUTION, TYPE_CONTROL_SOLUTION);

        LOCATION_INSTANCES.put(VALUE_LOCATION_FINGER, LOCATION_FINGER);
        LOCATION_INSTANCES.put(VALUE_LOCATION_ALTERNATE_SITE_TEST, LOCATION_ALTERNATE_SITE_TEST);
        LOCATION_INSTANCES.put(VALUE_LOCATION_EARLOBE, LOCATION_EARLOBE);
        LOCATION_INSTANCES.put(VALUE_LOCATION_CONTROL_SOLUTION, LOCATION_CONTROL_SOLUTION);
        LOCATION_INSTANCES.put(VALUE_LOCATION_NOT_AVAILABLE, LOCATION_NOT_AVAILABLE);
    }

    private final short flags;
    private final int sequenceNumber;
    private final DateTime baseTime;
    /**
     * Stays 0 when the time offset flag is clear, so 0 does not show whether the field was
     * present.
     */
    private short timeOffset;
    /**
     * Stays 0 and type and location stay null when the concentration flag is clear.
     */
    private float glucoseConcentration;
    private final String glucoseConcentrationUnit;
    private Type type;
    private Location sampleLocation;
    /**
     * Stays 0 when the annunciation flag is clear. Otherwise it holds STATUS_ bits.
     */
    private int sensorStatusAnnunciation;
    private final boolean contextPresent;
    private final byte[] data;

    /**
     * Parses the fields from the start of the array forwards: flags in the first byte, then each
     * later field just after the one read before it. A 10-byte array with no optional flags has
     * flags at 0, sequence number at 1 and 2, and base time at 3 to 9.
     */
    public GlucoseMeasurement(byte[] data) {
        // Flags

        if (data == null) {
            throw new IllegalArgumentException("Insufficient data: null");
        }
        int dataLength = data.length;

        // Offset tracks the start of the field being read. Each step checks that the field's width
        // fits before the end of the array and throws otherwise, so a short array fails with a
        // message naming the missing field.
        int offset = 0;
        if (offset + 1 > dataLength) {
            throw new IllegalArgumentException("Insufficient data: " + dataLength);
        }

        // Only the low byte of the flags is read, so every flag mask used here must fit in bits 0
        // to 7.
        flags = (short)BtUtils.characteristicGetIntValue(data, FORMAT_UINT8, offset);
        offset += 1;

        // Sequence Number
        if (offset + 2 > dataLength) {
            throw new IllegalArgumentException("Insufficient data: " + dataLength + " for sequence number");
        }

        sequenceNumber = BtUtils.characteristicGetIntValue(data, FORMAT_UINT16, offset);
        offset += 2;

        // Base Time
        if (offset + 7 > dataLength) {
            throw new IllegalArgumentException("Insufficient data: " + dataLength + " for baseTime");
        }

        // The base time is passed on as its own 7-byte copy, so DateTime sees only those bytes.
        byte[] arr = new byte[7];
        System.arraycopy(data, offset, arr, 0, 7);
        baseTime = new DateTime(arr);
        offset += 7;

        // Optional fields are read only when their flag bit is set. Their order of checks fixes
        // where each one sits, so reordering these blocks changes the layout being parsed.
        if ((flags & TIME_OFFSET) != 0) {
            if (offset + 2 > dataLength) {
                throw new IllegalArgumentException("Insufficient data: " + dataLength + " for TIME_OFFSET");
            }

            timeOffset = (short)BtUtils.characteristicGetIntValue(data, FORMAT_SINT16, offset);
            offset += 2;
        }

        if ((flags & GLUCOSE_CONCENTRATION_DATA) != 0) {
            if (offset + 2 > dataLength) {
                throw new IllegalArgumentException("Insufficient data: " + dataLength + " for glucose concentration");
            }

            glucoseConcentration = BtUtils.characteristicGetFloatValue(data, FORMAT_SFLOAT, offset);
            offset += 2;

            // The type and location byte is read only together with the concentration, under the
            // same flag.
            if (offset + 1 > dataLength) {
                throw new IllegalArgumentException("Insufficient data: " + dataLength + " for type and sample location");
            }

            // Low nibble is the type code, high nibble the location code. For 0x12 that gives type
            // 2 and location 1. A code with no entry in the lookup maps leaves the field null.
            short value = (short)BtUtils.characteristicGetIntValue(data, FORMAT_UINT8, offset);
            type = GlucoseMeasurement.getType((byte)(value & 0x000F));
            sampleLocation = GlucoseMeasurement.getLocation((byte)((value & 0x00F0) >> 4));
            offset += 1;
        }

        // The units bit is applied even when no concentration was read; then the concentration
        // stays 0.
        boolean molLUnit = (flags & GLUCOSE_CONCENTRATION_UNITS) != 0;
        glucoseConcentrationUnit = molLUnit ? "mol/L" : "kg/L";

        if ((flags & SENSOR_STATUS_ANNUNCIATION) != 0) {
            if (offset + 2 > dataLength) {
                throw new IllegalArgumentException("Insufficient data: " + dataLength + " for SENSOR_STATUS_ANNUNCIATION");
            }

            sensorStatusAnnunciation = BtUtils.characteristicGetIntValue(data, FORMAT_UINT16, offset);
        }

        // Only records the flag. No bytes are consumed for context information.
        contextPresent = (flags & CONTEXT_INFORMATION_FOLLOWS) != 0;

        // Keeps the caller's array by reference, not a copy.
        this.data = data;
    } // GlucoseMeasurement

    /**
     * One shared instance per known code is created here. The constructor is package-private, so
     * other instances can come only from this package.
     */
    public static final class Type {
        private final byte value;
        private final String info;

        Type(byte value, String info) {
            this.value = value;
            this.info = info;
        }

        public byte getValue() {
            return value;
        } // getValue

        public String getInformation() {
            return info;
        } // getInformation
    } // Type

    /**
     * One shared instance per known code, as with Type. Code 15 stands for a location that is not
     * available, not for an unknown code.
     */
    public static final class Location {
        private final byte value;
        private final String info;

        Location(byte value, String info) {
            this.value = value;
            this.info = info;
        }

        public byte getValue() {
            return value;
        } // getValue

        public String getInformation() {
            return info;
        } // getInformation
    } // Location

    /**
     * Returns Type instance assigned to the specified value or
     * null if this value is unknown.
     *
     * @param value The value of the returned Type.
     * @return The Type with the specified value.
     */
    public static Type getType(byte value) {
        // Null for any code not put in the static block, including 0 and 11 to 15.
        return TYPE_INSTANCES.get(value);
    } // getType

    /**
     * Returns Location instance assigned to the specified value or
     * null if this value is unknown.
     *
     * @param value The value of the returned Location.
     * @return The Location with the specified value.
     */
    public static Location getLocation(byte value) {
        // Null for 0 and for codes 5 to 14.
        return LOCATION_INSTANCES.get(value);
    } // getLocation

    /**
     * @return The value of the sequenceNumber field.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    } // getSequenceNumber

    /**
     * @return The value of the baseTime field.
     */
    public DateTime getBaseTime() {
        return baseTime;
    } // getBaseTime

    /**
     * @return The value of the timeOffset field.
     */
    public short getTimeOffset() {
        return timeOffset;
    } // getTimeOffset

    /**
     * @return The value of the glucoseConcentration field.
     */
    public float getGlucoseConcentration() {
        return glucoseConcentration;
    } // getGlucoseConcentration

    /**
     * @return The value of the glucoseConcentrationUnit field.
     */
    public String getGlucoseConcentrationUnit() {
        return glucoseConcentrationUnit;
    } // getGlucoseConcentrationUnit

    /**
     * @return The value of the type field.
     */
    public Type getType() {
        return type;
    } // getType

    /**
     * @return The value of the sampleLocation field.
     */
    public Location getSampleLocation() {
        return sampleLocation;
    } // getSampleLocation

    /**
     * @return The value of the sensorStatusAnnunciation field.
     */
    public int getSensorStatusAnnunciation() {
        return sensorStatusAnnunciation;
    } // getSensorStatusAnnunciation

    /**
     * @return Returns contextPresent;
     */
    public boolean isContextPresent() {
        return contextPresent;
    } // isContextPresent

    /**
     * @return The bytes data of this GlucoseMeasurement.
     */
    public byte[] getBytesData() {
        return data;
    } // getBytesData

    @Override
    public String toString() {
        // Type and location are printed by their numeric code, or as empty when null.
        StringBuilder sb = new StringBuilder(200);
        sb.append("[GlucoseMeasurement]")
            .append(" flags: ").append(flags)
            .append(", sequenceNumber: ").append(sequenceNumber)
            .append(", baseTime: ").append(baseTime)
            .append(", timeOffset: ").append(timeOffset)
            .append(", glucoseConcentration: ").append(glucoseConcentration)
            .append(", glucoseConcentrationUnit: ").append(glucoseConcentrationUnit)
            .append(", type: ").append(type == null ? "" : Byte.toString(type.getValue()))
            .append(", sampleLocation: ").append(sampleLocation == null ? "" : Byte.toString(sampleLocation.getValue()))
            .append(", sensorStatusAnnunciation: ").append(sensorStatusAnnunciation)
            .append(", contextPresent: ").append(contextPresent);
        return sb.toString();
    } // toString
}
