/*
 * Defines a registry of KNX datapoint types, where each instance carries an id, a name, a
 * description, a major and minor number, a size in bits and the Java class used for its value.
 * Every constructor call adds the new instance to a static map keyed by id, and the static
 * constants, built in declaration order while the class initialises, fill that map before any
 * lookup can run. Lookups turn an id string, a major number, or a major and minor pair into a
 * registered type, falling back from a missing subtype to its major-only base type. Size queries
 * either build and cache a sorted list of all types of one bit width, or return one fixed type per
 * width. Equality and hashing use the id alone, while ordering uses the major number and then the
 * minor number.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Instances are only created through the public constructors, and each one registers itself, so
 * the set of known types is whatever has been constructed so far, including any created by callers
 * at run time. The two registry maps are declared above the constants because static initialisers
 * run in textual order: a constant built before the maps were assigned would reach the
 * constructor's containsKey call with a null map and class initialisation would fail.
 */
public final class DatapointType implements Comparable<DatapointType>
{
    // Datapoint Type Registry ( all datapoint types )
    private static final Map<String, DatapointType> DATAPOINT_TYPES = new LinkedHashMap<String, DatapointType>();

    // Datapoint Type Registry ( by size in bits )
    private static final Map<Integer, List<DatapointType>> DATAPOINT_TYPES_BY_SIZE = new HashMap<Integer, List<DatapointType>>();

    // ********************** DATA POINT TYPES DEFINITIONS **********************
    public static final DatapointType DPT_1 = new DatapointType("DPT-1",
        "1.xxx", "1-bit", 1, -1, 1);
    /**
     * Subtype ids follow the pattern DPST-major-minor, which is exactly the key that
     * getDatapointType(int, int) builds, so this entry is found for (1, 1) and, through the string
     * parser, for "1.001" or "1.1". With major 1 and size 1, decideJavaClass passes the Double and
     * String checks and lands on the size == 1 branch, giving Boolean.
     */
    public static final DatapointType DPT_SWITCH = new DatapointType("DPST-1-1",
        "DPT_Switch", "switch", 1, 1, 1);
    /**
     * Shares size 1 with every other major-1 subtype here, so getDatapointTypesBySize(1) returns
     * DPT_1 first (minor -1) followed by these subtypes in ascending minor order, regardless of
     * the order they were declared.
     */
    public static final DatapointType DPT_BOOL = new DatapointType("DPST-1-2",
        "DPT_Bool", "boolean", 1, 2, 1);
    public static final DatapointType DPT_ENABLE = new DatapointType("DPST-1-3",
        "DPT_Enable", "enable", 1, 3, 1);
    public static final DatapointType DPT_RAMP = new DatapointType("DPST-1-4",
        "DPT_Ramp", "ramp", 1, 4, 1);
    public static final DatapointType DPT_ALARM = new DatapointType("DPST-1-5",
        "DPT_Alarm", "alarm", 1, 5, 1);
    public static final DatapointType DPT_BINARY_VALUE = new DatapointType("DPST-1-6",
        "DPT_BinaryValue", "binary value", 1, 6, 1);
    public static final DatapointType DPT_STEP = new DatapointType("DPST-1-7",
        "DPT_Step", "step", 1, 7, 1);
    public static final DatapointType DPT_UPDOWN = new DatapointType("DPST-1-8",
        "DPT_UpDown", "up/down", 1, 8, 1);
    public static final DatapointType DPT_OPEN_CLOSE = new DatapointType("DPST-1-9",
        "DPT_OpenClose", "open/close", 1, 9, 1);
    /**
     * Minor numbers are compared as ints, not as text, so in the sorted size-1 list this entry
     * with minor 10 comes after minor 9 and before minor 11, even though the id string "DPST-1-10"
     * sorts before "DPST-1-9" in getDatapointTypes.
     */
    public static final DatapointType DPT_START = new DatapointType("DPST-1-10",
        "DPT_Start", "start/stop", 1, 10, 1);
    public static final DatapointType DPT_STATE = new DatapointType("DPST-1-11",
        "DPT_State", "state", 1, 11, 1);
    public static final DatapointType DPT_INVERT = new DatapointType("DPST-1-12",
        "DPT_Invert", "invert", 1, 12, 1);
    public static final DatapointType DPT_DIM_SEND_STYLE = new DatapointType("DPST-1-13",
        "DPT_DimSendStyle", "dim send style", 1, 13, 1);
    public static final DatapointType DPT_INPUT_SOURCE = new DatapointType("DPST-1-14",
        "DPT_InputSource", "input source", 1, 14, 1);
    public static final DatapointType DPT_RESET = new DatapointType("DPST-1-15",
        "DPT_Reset", "reset", 1, 15, 1);
    public static final DatapointType DPT_ACK = new DatapointType("DPST-1-16",
        "DPT_Ack", "acknowledge", 1, 16, 1);
    public static final DatapointType DPT_TRIGGER = new DatapointType("DPST-1-17",
        "DPT_Trigger", "trigger", 1, 17, 1);
    public static final DatapointType DPT_OCCUPANCY = new DatapointType("DPST-1-18",
        "DPT_Occupancy", "occupancy", 1, 18, 1);
    public static final DatapointType DPT_WINDOW_DOOR = new DatapointType("DPST-1-19",
        "DPT_Window_Door", "window/door", 1, 19, 1);
    /**
     * No constant uses minor 20 in major 1, so getDatapointType(1, 20) or the string "1.020"
     * misses the DPST-1-20 key and falls back to the base type DPT_1 instead of returning null.
     */
    public static final DatapointType DPT_LOGICAL_FUNCTION = new DatapointType("DPST-1-21",
        "DPT_LogicalFunction", "logical function", 1, 21, 1);
    public static final DatapointType DPT_SCENE_AB = new DatapointType("DPST-1-22",
        "DPT_Scene_AB", "scene", 1, 22, 1);
    public static final DatapointType DPT_SHUTTER_BLINDS_MODE = new DatapointType("DPST-1-23",
        "DPT_ShutterBlinds_Mode", "shutter/blinds mode", 1, 23, 1);
    /**
     * Minor 100 is the largest minor in major 1, so this entry is the last major-1 element of
     * getDatapointTypesBySize(1); the id "DPST-1-100", however, sorts between "DPST-1-10" and
     * "DPST-1-11" in the TreeMap returned by getDatapointTypes.
     */
    public static final DatapointType DPT_HEAT_COOL = new DatapointType("DPST-1-100",
        "DPT_Heat_Cool", "cooling/heating", 1, 100, 1);

    // Data Point Types with 2 fields ( control and value )
    public static final DatapointType DPT_2 = new DatapointType("DPT-2",
        "2.xxx", "1-bit controlled", 2, -1, 2);
    /**
     * Size 2 with major 2 is neither 1 nor above 8, so decideJavaClass takes its final branch and
     * the value class is Integer rather than Boolean, even though the value is made of two bits.
     */
    public static final DatapointType DPT_SWITCH_CONTROL = new DatapointType("DPST-2-1",
        "DPT_Switch_Control", "switch control", 2, 1, 2);
    public static final DatapointType DPT_BOOL_CONTROL = new DatapointType("DPST-2-2",
        "DPT_Bool_Control", "boolean control", 2, 2, 2);
    public static final DatapointType DPT_ENABLE_CONTROL = new DatapointType("DPST-2-3",
        "DPT_Enable_Control", "enable control", 2, 3, 2);
    public static final DatapointType DPT_RAMP_CONTROL = new DatapointType("DPST-2-4",
        "DPT_Ramp_Control", "ramp control", 2, 4, 2);
    public static final DatapointType DPT_ALARM_CONTROL = new DatapointType("DPST-2-5",
        "DPT_Alarm_Control", "alarm control", 2, 5, 2);
    public static final DatapointType DPT_BINARY_VALUE_CONTROL = new DatapointType("DPST-2-6",
        "DPT_BinaryValue_Control", "binary value control", 2, 6, 2);
    public static final DatapointType DPT_STEP_CONTROL = new DatapointType("DPST-2-7",
        "DPT_Step_Control", "step control", 2, 7, 2);
    /**
     * Minor 8 is resolvable by "2.008", "2.8" or getDatapointType(2, 8); all three build the key
     * DPST-2-8 before any fallback to DPT-2 is tried.
     */
    public static final DatapointType DPT_DIRECTION_1_CONTROL = new DatapointType("DPST-2-8",
        "DPT_Direction1_Control", "direction control 1", 2, 8, 2);
    public static final DatapointType DPT_DIRECTION_2_CONTROL = new DatapointType("DPST-2-9",
        "DPT_Direction2_Control", "direction control 2", 2, 9, 2);
    public static final DatapointType DPT_START_CONTROL = new DatapointType("DPST-2-10",
        "DPT_Start_Control", "start control", 2, 10, 2);
    public static final DatapointType DPT_STATE_CONTROL = new DatapointType("DPST-2-11",
        "DPT_State_Control", "state control", 2, 11, 2);
    public static final DatapointType DPT_INVERT_CONTROL = new DatapointType("DPST-2-12",
        "DPT_Invert_Control", "invert control", 2, 12, 2);

    // Data Point Types with 2 fields
    public static final DatapointType DPT_3 = new DatapointType("DPT-3",
        "3.xxx", "3-bit controlled", 3, -1, 4);
    /**
     * Size 4 gives Integer through the final branch of decideJavaClass; this is also the constant
     * that getDatapointTypeBySize(4) returns, so a caller that only knows a 4-bit width gets
     * dimming control rather than blind control.
     */
    public static final DatapointType DPT_CONTROL_DIMMING = new DatapointType("DPST-3-7",
        "DPT_Control_Dimming", "dimming control", 3, 7, 4);
    /**
     * getDatapointTypesBySize(4) contains exactly the base type DPT_3 and the two subtypes of
     * major 3, since no other constant in this class is declared with size 4; the base type sorts
     * first because its minor is -1.
     */
    public static final DatapointType DPT_CONTROL_BLINDS = new DatapointType("DPST-3-8",
        "DPT_Control_Blinds", "blind control", 3, 8, 4);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_4 = new DatapointType("DPT-4",
        "4.xxx", "character", 4, -1, 8);
    /**
     * Size 8 does not satisfy size > 0x08, so decideJavaClass gives Integer for character types as
     * well; only the string majors 10, 11, 16, 24 and 28 are mapped to String.
     */
    public static final DatapointType DPT_CHAR_ASCII = new DatapointType("DPST-4-1",
        "DPT_Char_ASCII", "character (ASCII)", 4, 1, 8);
    public static final DatapointType DPT_CHAR_8859_1 = new DatapointType("DPST-4-2",
        "DPT_Char_8859_1", "character (ISO 8859-1)", 4, 2, 8);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_5 = new DatapointType("DPT-5",
        "5.xxx", "8-bit unsigned value", 5, -1, 8);
    /**
     * A lookup of "5.001" splits into "5" and "001", parses the minor to 1 and builds DPST-5-1,
     * which is this entry; its value class is Integer because size 8 falls into the final branch.
     */
    public static final DatapointType DPT_SCALING = new DatapointType("DPST-5-1",
        "DPT_Scaling", "percentage (0..100%)", 5, 1, 8);
    public static final DatapointType DPT_ANGLE = new DatapointType("DPST-5-3",
        "DPT_Angle", "angle (degrees)", 5, 3, 8);
    public static final DatapointType DPT_PERCENT_U8 = new DatapointType("DPST-5-4",
        "DPT_Percent_U8", "percentage (0..255%)", 5, 4, 8);
    public static final DatapointType DPT_DECIMAL_FACTOR = new DatapointType("DPST-5-5",
        "DPT_DecimalFactor", "ratio (0..255)", 5, 5, 8);
    public static final DatapointType DPT_TARIFF = new DatapointType("DPST-5-6",
        "DPT_Tariff", "tariff (0..255)", 5, 6, 8);
    /**
     * This is the type getDatapointTypeBySize(8) returns, so any 8-bit width with no further
     * information is treated as an unsigned one-byte counter.
     */
    public static final DatapointType DPT_VALUE_1_UCOUNT = new DatapointType("DPST-5-10",
        "DPT_Value_1_Ucount", "counter pulses (0..255)", 5, 10, 8);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_6 = new DatapointType("DPT-6",
        "6.xxx", "8-bit signed value", 6, -1, 8);
    public static final DatapointType DPT_PERCENT_V8 = new DatapointType("DPST-6-1",
        "DPT_Percent_V8", "percentage (-128..127%)", 6, 1, 8);
    public static final DatapointType DPT_VALUE_1_COUNT = new DatapointType("DPST-6-10",
        "DPT_Value_1_Count", "counter pulses (-128..127)", 6, 10, 8);
    /**
     * Major 6 is a signed format, but decideJavaClass looks only at major numbers 9, 10, 11, 13,
     * 14, 16, 24 and 28 and at the size, so this entry gets Integer just like the unsigned major 5
     * types.
     */
    public static final DatapointType DPT_STATUS_MODE_3 = new DatapointType("DPST-6-20",
        "DPT_Status_Mode3", "status with mode", 6, 20, 8);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_7 = new DatapointType("DPT-7",
        "7.xxx", "2-byte unsigned value", 7, -1, 16);
    /**
     * Size 16 equals 0x10 inside the size > 0x08 block, so the value class is Integer.
     */
    public static final DatapointType DPT_VALUE_2_UCOUNT = new DatapointType("DPST-7-1",
        "DPT_Value_2_Ucount", "pulses", 7, 1, 16);
    public static final DatapointType DPT_TIME_PERIOD_MSEC = new DatapointType("DPST-7-2",
        "DPT_TimePeriodMsec", "time (ms)", 7, 2, 16);
    public static final DatapointType DPT_TIME_PERIOD_10_MSEC = new DatapointType("DPST-7-3",
        "DPT_TimePeriod10Msec", "time (10 ms)", 7, 3, 16);
    public static final DatapointType DPT_TIME_PERIOD_100_MSEC = new DatapointType("DPST-7-4",
        "DPT_TimePeriod100Msec", "time (100 ms)", 7, 4, 16);
    public static final DatapointType DPT_TIME_PERIOD_SEC = new DatapointType("DPST-7-5",
        "DPT_TimePeriodSec", "time (s)", 7, 5, 16);
    public static final DatapointType DPT_TIME_PERIOD_MIN = new DatapointType("DPST-7-6",
        "DPT_TimePeriodMin", "time (min)", 7, 6, 16);
    public static final DatapointType DPT_TIME_PERIOD_HRS = new DatapointType("DPST-7-7",
        "DPT_TimePeriodHrs", "time (h)", 7, 7, 16);
    public static final DatapointType DPT_PROP_DATA_TYPE = new DatapointType("DPST-7-10",
        "DPT_PropDataType", "property data type", 7, 10, 16);
    public static final DatapointType DPT_LENGTH_MM = new DatapointType("DPST-7-11",
        "DPT_Length_mm", "length (mm)", 7, 11, 16);
    public static final DatapointType DPT_UEL_CURRENT_MA = new DatapointType("DPST-7-12",
        "DPT_UElCurrentmA", "current (mA)", 7, 12, 16);
    public static final DatapointType DPT_BRIGHTNESS = new DatapointType("DPST-7-13",
        "DPT_Brightness", "brightness (lux)", 7, 13, 16);

    /**
     * Minor 600 is still parsed as a plain int, so "7.600" resolves to this entry; in
     * getDatapointTypesBySize(16) it sorts after every other major-7 subtype because 600 is the
     * largest major-7 minor.
     */
    public static final DatapointType DPT_ABSOLUTE_COLOUR_TEMPERATURE = new DatapointType("DPST-7-600",
        "DPT_Absolute_Colour_Temperature", "absolute colour temperature (K)", 7, 600, 16);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_8 = new DatapointType("DPT-8",
        "8.xxx", "2-byte signed value", 8, -1, 16);
    /**
     * getDatapointTypeBySize(16) returns this constant; with size 16 its value class is Integer.
     */
    public static final DatapointType DPT_VALUE_2_COUNT = new DatapointType("DPST-8-1",
        "DPT_Value_2_Count", "pulses difference", 8, 1, 16);
    public static final DatapointType DPT_DELTA_TIME_MSEC = new DatapointType("DPST-8-2",
        "DPT_DeltaTimeMsec", "time lag (ms)", 8, 2, 16);
    public static final DatapointType DPT_DELTA_TIME_10_MSEC = new DatapointType("DPST-8-3",
        "DPT_DeltaTime10Msec", "time lag(10 ms)", 8, 3, 16);
    public static final DatapointType DPT_DELTA_TIME_100_MSEC = new DatapointType("DPST-8-4",
        "DPT_DeltaTime100Msec", "time lag (100 ms)", 8, 4, 16);
    public static final DatapointType DPT_DELTA_TIME_SEC = new DatapointType("DPST-8-5",
        "DPT_DeltaTimeSec", "time lag (s)", 8, 5, 16);
    public static final DatapointType DPT_DELTA_TIME_MIN = new DatapointType("DPST-8-6",
        "DPT_DeltaTimeMin", "time lag (min)", 8, 6, 16);
    public static final DatapointType DPT_DELTA_TIME_HRS = new DatapointType("DPST-8-7",
        "DPT_DeltaTimeHrs", "time lag (h)", 8, 7, 16);
    public static final DatapointType DPT_PERCENT_V16 = new DatapointType("DPST-8-10",
        "DPT_Percent_V16", "percentage difference (%)", 8, 10, 16);
    public static final DatapointType DPT_ROTATION_ANGLE = new DatapointType("DPST-8-11",
        "DPT_Rotation_Angle", "rotation angle (\u00B0)", 8, 11, 16);

    // Data Point Types with single field ( both control and value )
    public static final DatapointType DPT_9 = new DatapointType("DPT-9",
        "9.xxx", "2-byte float value", 9, -1, 16);
    /**
     * Major 9 is checked first in decideJavaClass and returns Double before any size test, so the
     * 16-bit size plays no part in choosing the class.
     */
    public static final DatapointType DPT_VALUE_TEMP = new DatapointType("DPST-9-1",
        "DPT_Value_Temp", "temperature (\u00B0C)", 9, 1, 16);
    public static final DatapointType DPT_VALUE_TEMPD = new DatapointType("DPST-9-2",
        "DPT_Value_Tempd", "temperature difference (K)", 9, 2, 16);
    public static final DatapointType DPT_VALUE_TEMPA = new DatapointType("DPST-9-3",
        "DPT_Value_Tempa", "kelvin/hour (K/h)", 9, 3, 16);
    public static final DatapointType DPT_VALUE_LUX = new DatapointType("DPST-9-4",
        "DPT_Value_Lux", "lux (Lux)", 9, 4, 16);
    public static final DatapointType DPT_VALUE_WSP = new DatapointType("DPST-9-5",
        "DPT_Value_Wsp", "speed (m/s)", 9, 5, 16);
    public static final DatapointType DPT_VALUE_PRES = new DatapointType("DPST-9-6",
        "DPT_Value_Pres", "pressure (Pa)", 9, 6, 16);
    public static final DatapointType DPT_VALUE_HUMIDITY = new DatapointType("DPST-9-7",
        "DPT_Value_Humidity", "humidity (%)", 9, 7, 16);
    public static final DatapointType DPT_VALUE_AIR_QUALITY = new DatapointType("DPST-9-8",
        "DPT_Value_AirQuality", "parts/million (ppm)", 9, 8, 16);
    public static final DatapointType DPT_VALUE_AIR_FLOW = new DatapointType("DPST-9-9",
        "DPT_Value_AirFlow", "air flow (m\u00B3/h)", 9, 9, 16);
    public static final DatapointType DPT_VALUE_TIME_1 = new DatapointType("DPST-9-10",
        "DPT_Value_Time1", "time (s)", 9, 10, 16);
    public static final DatapointType DPT_VALUE_TIME_2 = new DatapointType("DPST-9-11",
        "DPT_Value_Time2", "time (ms)", 9, 11, 16);
    public static final DatapointType DPT_VALUE_VOLT = new DatapointType("DPST-9-20",
        "DPT_Value_Volt", "voltage (mV)", 9, 20, 16);
    public static final DatapointType DPT_VALUE_CURR = new DatapointType("DPST-9-21",
        "DPT_Value_Curr", "current (mA)", 9, 21, 16);
    public static final DatapointType DPT_POWER_DENSITY = new DatapointType("DPST-9-22",
        "DPT_PowerDensity", "power denisity (W/m\u00B2)", 9, 22, 16);
    /**
     * Like every major-9 entry, the class is Double; getDatapointType(9, 23) and "9.023" both
     * reach this entry.
     */
    public static final DatapointType DPT_KELVIN_PER_PERCENT = new DatapointType("DPST-9-23",
        "DPT_KelvinPerPercent", "kelvin/percent (K/%)", 9, 23, 16);
    public static final DatapointType DPT_POWER = new DatapointType("DPST-9-24",
        "DPT_Power", "power (kW)", 9, 24, 16);
    public static final DatapointType DPT_VALUE_VOLUME_FLOW = new DatapointType("DPST-9-25",
        "DPT_Value_Volume_Flow", "volume flow (l/h)", 9, 25, 16);
    public static final DatapointType DPT_RAIN_AMOUNT = new DatapointType("DPST-9-26",
        "DPT_Rain_Amount", "rain amount (l/m\u00B2)", 9, 26, 16);
    public static final DatapointType DPT_VALUE_TEMP_F = new DatapointType("DPST-9-27",
        "DPT_Value_Temp_F", "temperature (\u00B0F)", 9, 27, 16);
    public static final DatapointType DPT_VALUE_WSP_KMH = new DatapointType("DPST-9-28",
        "DPT_Value_Wsp_kmh", "wind speed (km/h)", 9, 28, 16);

    // Data Point Types with single field ( time )
    public static final DatapointType DPT_10 = new DatapointType("DPT-10",
        "10.xxx", "time", 10, -1, 24);
    /**
     * Major 10 is in the string list, so decideJavaClass returns String before looking at the
     * 24-bit size, which would otherwise have given Integer.
     */
    public static final DatapointType DPT_TIME_OF_DAY = new DatapointType("DPST-10-1",
        "DPT_TimeOfDay", "time of day", 10, 1, 24);

    // Data Point Types with single field ( date )
    public static final DatapointType DPT_11 = new DatapointType("DPT-11",
        "11.xxx", "date", 11, -1, 24);
    /**
     * Major 11 maps to String; this constant is also what getDatapointTypeBySize(24) returns, even
     * though several Integer-valued 24-bit types exist.
     */
    public static final DatapointType DPT_DATE = new DatapointType("DPST-11-1",
        "DPT_Date", "date", 11, 1, 24);

    // Data Point Types with single field
    public static final DatapointType DPT_12 = new DatapointType("DPT-12",
        "12.xxx", "4-byte unsigned value", 12, -1, 32);
    /**
     * Size 32 is 0x20, and since major 12 is not 13 the ternary chooses Long, which has room for
     * the full unsigned 32-bit range.
     */
    public static final DatapointType DPT_VALUE_4_UCOUNT = new DatapointType("DPST-12-1",
        "DPT_Value_4_Ucount", "counter pulses (unsigned)", 12, 1, 32);

    // Data Point Types with single field
    public static final DatapointType DPT_13 = new DatapointType("DPT-13",
        "13.xxx", "4-byte signed value", 13, -1, 32);
    /**
     * Major 13 is the one case where a 32-bit size gives Integer instead of Long;
     * getDatapointTypeBySize(32) returns this constant.
     */
    public static final DatapointType DPT_VALUE_4_COUNT = new DatapointType("DPST-13-1",
        "DPT_Value_4_Count", "counter pulses (signed)", 13, 1, 32);
    public static final DatapointType DPT_FLOW_RATE_M3_H = new DatapointType("DPST-13-2",
        "DPT_FlowRate_m3/h", "flow rate (m\u00B3/h)", 13, 2, 32);
    public static final DatapointType DPT_ACTIVE_ENERGY = new DatapointType("DPST-13-10",
        "DPT_ActiveEnergy", "active energy (Wh)", 13, 10, 32);
    public static final DatapointType DPT_APPARANT_ENERGY = new DatapointType("DPST-13-11",
        "DPT_ApparantEnergy", "apparant energy (VAh)", 13, 11, 32);
    public static final DatapointType DPT_REACTIVE_ENERGY = new DatapointType("DPST-13-12",
        "DPT_ReactiveEnergy", "reactive energy (VARh)", 13, 12, 32);
    public static final DatapointType DPT_ACTIVE_ENERGY_KWH = new DatapointType("DPST-13-13",
        "DPT_ActiveEnergy_kWh", "active energy (kWh)", 13, 13, 32);
    public static final DatapointType DPT_APPARANT_ENERGY_KVAH = new DatapointType("DPST-13-14",
        "DPT_ApparantEnergy_kVAh", "apparant energy (kVAh)", 13, 14, 32);
    public static final DatapointType DPT_REACTIVE_ENERGY_KVARH = new DatapointType("DPST-13-15",
        "DPT_ReactiveEnergy_kVARh", "reactive energy (kVARh)", 13, 15, 32);
    /**
     * The minor is 100, so "13.100" resolves here; its value class is Integer, as for the other
     * major-13 entries.
     */
    public static final DatapointType DPT_LONG_DELTA_TIME_SEC = new DatapointType("DPST-13-100",
        "DPT_LongDeltaTimeSec", "time lag (s)", 13, 100, 32);

    // Data Point Types with single field
    public static final DatapointType DPT_14 = new DatapointType("DPT-14",
        "14.xxx", "4-byte float value", 14, -1, 32);
    /**
     * Minor 0 is a real subtype here: "14.000" is not all x characters, so "000" is parsed to 0
     * and the key DPST-14-0 is built. Major 14 gives Double.
     */
    public static final DatapointType DPT_VALUE_ACCELERATION = new DatapointType("DPST-14-0",
        "DPT_Value_Acceleration", "acceleration (m/s\u00B2)", 14, 0, 32);
    public static final DatapointType DPT_VALUE_ACCELERATION_ANGULAR = new DatapointType("DPST-14-1",
        "DPT_Value_Acceleration_Angular", "angular acceleration (rad/s\u00B2)", 14, 1, 32);
    public static final DatapointType DPT_VALUE_ACTIVATION_ENERGY = new DatapointType("DPST-14-2",
        "DPT_Value_Activation_Energy", "activation energy (J/mol)", 14, 2, 32);
    public static final DatapointType DPT_VALUE_ACTIVITY = new DatapointType("DPST-14-3",
        "DPT_Value_Activity", "radioactive activity (1/s)", 14, 3, 32);
    public static final DatapointType DPT_VALUE_MOL = new DatapointType("DPST-14-4",
        "DPT_Value_Mol", "amount of substance (mol)", 14, 4, 32);
    public static final DatapointType DPT_VALUE_AMPLITUDE = new DatapointType("DPST-14-5",
        "DPT_Value_Amplitude", "amplitude", 14, 5, 32);
    public static final DatapointType DPT_VALUE_ANGLE_RAD = new DatapointType("DPST-14-6",
        "DPT_Value_AngleRad", "angle (radiant)", 14, 6, 32);
    public static final DatapointType DPT_VALUE_ANGLE_DEG = new DatapointType("DPST-14-7",
        "DPT_Value_AngleDeg", "angle (degree)", 14, 7, 32);
    public static final DatapointType DPT_VALUE_ANGULAR_MOMENTUM = new DatapointType("DPST-14-8",
        "DPT_Value_Angular_Momentum", "angular momentum (Js)", 14, 8, 32);
    public static final DatapointType DPT_VALUE_ANGULAR_VELOCITY = new DatapointType("DPST-14-9",
        "DPT_Value_Angular_Velocity", "angular velocity (rad/s)", 14, 9, 32);
    public static final DatapointType DPT_VALUE_AREA = new DatapointType("DPST-14-10",
        "DPT_Value_Area", "area (m*m)", 14, 10, 32);
    public static final DatapointType DPT_VALUE_CAPACITANCE = new DatapointType("DPST-14-11",
        "DPT_Value_Capacitance", "capacitance (F)", 14, 11, 32);
    public static final DatapointType DPT_VALUE_CHARGE_DENSITY_SURFACE = new DatapointType("DPST-14-12",
        "DPT_Value_Charge_DensitySurface", "flux density (C/m\u00B2)", 14, 12, 32);
    public static final DatapointType DPT_VALUE_CHARGE_DENSITY_VOLUME = new DatapointType("DPST-14-13",
        "DPT_Value_Charge_DensityVolume", "charge density (C/m\u00B3)", 14, 13, 32);
    public static final DatapointType DPT_VALUE_COMPRESSIBILITY = new DatapointType("DPST-14-14",
        "DPT_Value_Compressibility", "compressibility (m\u00B2/N)", 14, 14, 32);
    public static final DatapointType DPT_VALUE_CONDUCTANCE = new DatapointType("DPST-14-15",
        "DPT_Value_Conductance", "conductance (S)", 14, 15, 32);
    public static final DatapointType DPT_VALUE_ELECTRICAL_CONDUCTIVITY = new DatapointType("DPST-14-16",
        "DPT_Value_Electrical_Conductivity", "conductivity  (S/m)", 14, 16, 32);
    public static final DatapointType DPT_VALUE_DENSITY = new DatapointType("DPST-14-17",
        "DPT_Value_Density", "density (kg/m\u00B3)", 14, 17, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_CHARGE = new DatapointType("DPST-14-18",
        "DPT_Value_Electric_Charge", "electric charge (C)", 14, 18, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_CURRENT = new DatapointType("DPST-14-19",
        "DPT_Value_Electric_Current", "electric current (A)", 14, 19, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_CURRENT_DENSITY = new DatapointType("DPST-14-20",
        "DPT_Value_Electric_CurrentDensity", "electric current density (A/m\u00B2)", 14, 20, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_DIPOLE_MOMENT = new DatapointType("DPST-14-21",
        "DPT_Value_Electric_DipoleMoment", "electric dipole moment (Cm)", 14, 21, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_DISPLACEMENT = new DatapointType("DPST-14-22",
        "DPT_Value_Electric_Displacement", "electric displacement (C/m\u00B2)", 14, 22, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_FIELD_STRENGTH = new DatapointType("DPST-14-23",
        "DPT_Value_Electric_FieldStrength", "electric field strength (V/m)", 14, 23, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_FLUX = new DatapointType("DPST-14-24",
        "DPT_Value_Electric_Flux", "electric flux (C)", 14, 24, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_FLUX_DENSITY = new DatapointType("DPST-14-25",
        "DPT_Value_Electric_FluxDensity", "electric flux density (C/m\u00B2)", 14, 25, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_POLARIZATION = new DatapointType("DPST-14-26",
        "DPT_Value_Electric_Polarization", "electric polarization (C/m\u00B2)", 14, 26, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_POTENTIAL = new DatapointType("DPST-14-27",
        "DPT_Value_Electric_Potential", "electric potential (V)", 14, 27, 32);
    public static final DatapointType DPT_VALUE_ELECTRIC_POTENTIAL_DIFFERENCE = new DatapointType("DPST-14-28",
        "DPT_Value_Electric_PotentialDifference", "electric potential difference (V)", 14, 28, 32);
    public static final DatapointType DPT_VALUE_ELECTROMAGNETIC_MOMENT = new DatapointType("DPST-14-29",
        "DPT_Value_ElectromagneticMoment", "electromagnetic moment (Am\u00B2)", 14, 29, 32);
    public static final DatapointType DPT_VALUE_ELECTROMOTIVE_FORCE = new DatapointType("DPST-14-30",
        "DPT_Value_Electromotive_Force", "electromotive force (V)", 14, 30, 32);
    public static final DatapointType DPT_VALUE_ENERGY = new DatapointType("DPST-14-31",
        "DPT_Value_Energy", "energy (J)", 14, 31, 32);
    public static final DatapointType DPT_VALUE_FORCE = new DatapointType("DPST-14-32",
        "DPT_Value_Force", "force (N)", 14, 32, 32);
    public static final DatapointType DPT_VALUE_FREQUENCY = new DatapointType("DPST-14-33",
        "DPT_Value_Frequency", "frequency (Hz)", 14, 33, 32);
    public static final DatapointType DPT_VALUE_ANGULAR_FREQUENCY = new DatapointType("DPST-14-34",
        "DPT_Value_Angular_Frequency", "angular frequency (rad/s)", 14, 34, 32);
    public static final DatapointType DPT_VALUE_HEAT_CAPACITY = new DatapointType("DPST-14-35",
        "DPT_Value_Heat_Capacity", "heat capacity (J/K)", 14, 35, 32);
    public static final DatapointType DPT_VALUE_HEAT_FLOW_RATE = new DatapointType("DPST-14-36",
        "DPT_Value_Heat_FlowRate", "heat flow rate (W)", 14, 36, 32);
    /**
     * Major 14 again gives Double; getDatapointType(14, 37) resolves here through the DPST-14-37
     * key.
     */
    public static final DatapointType DPT_VALUE_HEAT_QUANTITY = new DatapointType("DPST-14-37",
        "DPT_Value_Heat_Quantity", "heat quantity", 14, 37, 32);
    public static final DatapointType DPT_VALUE_IMPEDANCE = new DatapointType("DPST-14-38",
        "DPT_Value_Impedance", "impedance (\u03A9)", 14, 38, 32);
    public static final DatapointType DPT_VALUE_LENGTH = new DatapointType("DPST-14-39",
        "DPT_Value_Length", "length (m)", 14, 39, 32);
    public static final DatapointType DPT_VALUE_LIGHT_QUANTITY = new DatapointType("DPST-14-40",
        "DPT_Value_Light_Quantity", "light quantity (J)", 14, 40, 32);
    public static final DatapointType DPT_VALUE_LUMINANCE = new DatapointType("DPST-14-41",
        "DPT_Value_Luminance", "luminance (cd/m\u00B2)", 14, 41, 32);
    public static final DatapointType DPT_VALUE_LUMINOUS_FLUX = new DatapointType("DPST-14-42",
        "DPT_Value_Luminous_Flux", "luminous flux (lm)", 14, 42, 32);
    public static final DatapointType DPT_VALUE_LUMINOUS_INTENSITY = new DatapointType("DPST-14-43",
        "DPT_Value_Luminous_Intensity", "luminous intensity (cd)", 14, 43, 32);
    public static final DatapointType DPT_VALUE_MAGNETIC_FIELD_STRENGTH = new DatapointType("DPST-14-44",
        "DPT_Value_Magnetic_FieldStrength", "magnetic field strength (A/m)", 14, 44, 32);
    public static final DatapointType DPT_VALUE_MAGNETIC_FLUX = new DatapointType("DPST-14-45",
        "DPT_Value_Magnetic_Flux", "magnetic flux (Wb)", 14, 45, 32);
    public static final DatapointType DPT_VALUE_MAGNETIC_FLUX_DENSITY = new DatapointType("DPST-14-46",
        "DPT_Value_Magnetic_FluxDensity", "magnetic flux density (T)", 14, 46, 32);
    public static final DatapointType DPT_VALUE_MAGNETIC_MOMENT = new DatapointType("DPST-14-47",
        "DPT_Value_Magnetic_Moment", "magnetic moment (Am\u00B2)", 14, 47, 32);
    public static final DatapointType DPT_VALUE_MAGNETIC_POLARIZATION = new DatapointType("DPST-14-48",
        "DPT_Value_Magnetic_Polarization", "magnetic polarization (T)", 14, 48, 32);
    public static final DatapointType DPT_VALUE_MAGNETIZATION = new DatapointType("DPST-14-49",
        "DPT_Value_Magnetization", "magnetization (A/m)", 14, 49, 32);
    public static final DatapointType DPT_VALUE_MAGNETOMOTIVE_FORCE = new DatapointType("DPST-14-50",
        "DPT_Value_MagnetomotiveForce", "magnetomotive force (A)", 14, 50, 32);
    public static final DatapointType DPT_VALUE_MASS = new DatapointType("DPST-14-51",
        "DPT_Value_Mass", "mass (kg)", 14, 51, 32);
    public static final DatapointType DPT_VALUE_MASS_FLUX = new DatapointType("DPST-14-52",
        "DPT_Value_MassFlux", "mass flux (kg/s)", 14, 52, 32);
    public static final DatapointType DPT_VALUE_MOMENTUM = new DatapointType("DPST-14-53",
        "DPT_Value_Momentum", "momentum (N/s)", 14, 53, 32);
    public static final DatapointType DPT_VALUE_PHASE_ANGLE_RAD = new DatapointType("DPST-14-54",
        "DPT_Value_Phase_AngleRad", "phase angle (rad)", 14, 54, 32);
    public static final DatapointType DPT_VALUE_PHASE_ANGLE_DEG = new DatapointType("DPST-14-55",
        "DPT_Value_Phase_AngleDeg", "phase angle (\u00B0)", 14, 55, 32);
    public static final DatapointType DPT_VALUE_POWER = new DatapointType("DPST-14-56",
        "DPT_Value_Power", "power (W)", 14, 56, 32);
    public static final DatapointType DPT_VALUE_POWER_FACTOR = new DatapointType("DPST-14-57",
        "DPT_Value_Power_Factor", "power factor (cos \u03A6)", 14, 57, 32);
    public static final DatapointType DPT_VALUE_PRESSURE = new DatapointType("DPST-14-58",
        "DPT_Value_Pressure", "pressure (Pa)", 14, 58, 32);
    public static final DatapointType DPT_VALUE_REACTANCE = new DatapointType("DPST-14-59",
        "DPT_Value_Reactance", "reactance (\u03A9)", 14, 59, 32);
    public static final DatapointType DPT_VALUE_RESISTANCE = new DatapointType("DPST-14-60",
        "DPT_Value_Resistance", "resistance (\u03A9)", 14, 60, 32);
    public static final DatapointType DPT_VALUE_RESISTIVITY = new DatapointType("DPST-14-61",
        "DPT_Value_Resistivity", "resistivity (\u03A9m)", 14, 61, 32);
    public static final DatapointType DPT_VALUE_SELF_INDUCTANCE = new DatapointType("DPST-14-62",
        "DPT_Value_SelfInductance", "self inductance (H)", 14, 62, 32);
    public static final DatapointType DPT_VALUE_SOLID_ANGLE = new DatapointType("DPST-14-63",
        "DPT_Value_SolidAngle", "solid angle (sr)", 14, 63, 32);
    public static final DatapointType DPT_VALUE_SOUND_INTENSITY = new DatapointType("DPST-14-64",
        "DPT_Value_Sound_Intensity", "sound intensity (W/m\u00B2)", 14, 64, 32);
    public static final DatapointType DPT_VALUE_SPEED = new DatapointType("DPST-14-65",
        "DPT_Value_Speed", "speed (m/s)", 14, 65, 32);
    public static final DatapointType DPT_VALUE_STRESS = new DatapointType("DPST-14-66",
        "DPT_Value_Stress", "stress (Pa)", 14, 66, 32);
    public static final DatapointType DPT_VALUE_SURFACE_TENSION = new DatapointType("DPST-14-67",
        "DPT_Value_Surface_Tension", "surface tension (N/m)", 14, 67, 32);
    public static final DatapointType DPT_VALUE_COMMON_TEMPERATURE = new DatapointType("DPST-14-68",
        "DPT_Value_Common_Temperature", "temperature (\u00B0C)", 14, 68, 32);
    public static final DatapointType DPT_VALUE_ABSOLUTE_TEMPERATURE = new DatapointType("DPST-14-69",
        "DPT_Value_Absolute_Temperature", "temperature absolute (K)", 14, 69, 32);
    public static final DatapointType DPT_VALUE_TEMPERATURE_DIFFERENCE = new DatapointType("DPST-14-70",
        "DPT_Value_TemperatureDifference", "temperature difference (K)", 14, 70, 32);
    public static final DatapointType DPT_VALUE_THERMAL_CAPACITY = new DatapointType("DPST-14-71",
        "DPT_Value_Thermal_Capacity", "thermal capacity (J/K)", 14, 71, 32);
    public static final DatapointType DPT_VALUE_THERMAL_CONDUCTIVITY = new DatapointType("DPST-14-72",
        "DPT_Value_Thermal_Conductivity", "thermal conductivity (W/mK)", 14, 72, 32);
    public static final DatapointType DPT_VALUE_THERMOELECTRIC_POWER = new DatapointType("DPST-14-73",
        "DPT_Value_ThermoelectricPower", "thermoelectric power (V/K)", 14, 73, 32);
    public static final DatapointType DPT_VALUE_TIME = new DatapointType("DPST-14-74",
        "DPT_Value_Time", "time (s)", 14, 74, 32);
    public static final DatapointType DPT_VALUE_TORQUE = new DatapointType("DPST-14-75",
        "DPT_Value_Torque", "torque (Nm)", 14, 75, 32);
    public static final DatapointType DPT_VALUE_VOLUME = new DatapointType("DPST-14-76",
        "DPT_Value_Volume", "volume (m\u00B3)", 14, 76, 32);
    public static final DatapointType DPT_VALUE_VOLUME_FLUX = new DatapointType("DPST-14-77",
        "DPT_Value_Volume_Flux", "volume flux (m\u00B3/s)", 14, 77, 32);
    public static final DatapointType DPT_VALUE_WEIGHT = new DatapointType("DPST-14-78",
        "DPT_Value_Weight", "weight (N)", 14, 78, 32);
    /**
     * Last subtype of major 14; minors from 0 to 79 are declared without gaps, so any minor from 0
     * to 79 finds an exact entry and other minors fall back to DPT_14.
     */
    public static final DatapointType DPT_VALUE_WORK = new DatapointType("DPST-14-79",
        "DPT_Value_Work", "work (J)", 14, 79, 32);

    // Data Point Types with single field
    public static final DatapointType DPT_15 = new DatapointType("DPT-15",
        "15.xxx", "entrance access", 15, -1, 32);
    /**
     * Major 15 with 32 bits is not 13, so the value class is Long; the constant name is used as it
     * stands.
     */
    public static final DatapointType PT_ACCESS_DATA = new DatapointType("DPST-15-0",
        "DPT_Access_Data", "entrance access", 15, 0, 32);

    // Data Point Types with single field
    public static final DatapointType DPT_16 = new DatapointType("DPT-16",
        "16.xxx", "character string", 16, -1, 14 * Byte.SIZE);
    /**
     * The size is 14 * Byte.SIZE = 112 bits, but major 16 is in the string list, so
     * decideJavaClass returns String and never reaches the size checks where 112 would have led to
     * byte[].
     */
    public static final DatapointType DPT_STRING_ASCII = new DatapointType("DPST-16-0",
        "DPT_String_ASCII", "Character String (ASCII)", 16, 0, 14 * Byte.SIZE);
    /**
     * getDatapointTypeBySize(0x70) returns this constant, since 0x70 is 112, the same 14 * 8 bit
     * size declared here.
     */
    public static final DatapointType DPT_STRING_8859_1 = new DatapointType("DPST-16-1",
        "DPT_String_8859_1", "Character String (ISO 8859-1)", 16, 1, 14 * Byte.SIZE);

    // Data Point Types with single field
    public static final DatapointType DPT_17 = new DatapointType("DPT-17",
        "17.xxx", "scene number", 17, -1, 8);
    /**
     * Size 8 gives Integer; getDatapointTypesBySize(8) includes this entry among the many 8-bit
     * types, sorted by major 17 after majors 4, 5 and 6.
     */
    public static final DatapointType DPT_SCENE_NUMBER = new DatapointType("DPST-17-1",
        "DPT_SceneNumber", "scene number", 17, 1, 8);

    // Data Point Types with single field
    public static final DatapointType DPT_18 = new DatapointType("DPT-18",
        "18.xxx", "scene control", 18, -1, 8);
    public static final DatapointType DPT_SCENE_CONTROL = new DatapointType("DPST-18-1",
        "DPT_SceneControl", "scene control", 18, 1, 8);

    // Data Point Types with single field
    public static final DatapointType DPT_19 = new DatapointType("DPT-19",
        "19.xxx", "Date Time", 19, -1, 8 * Byte.SIZE);
    /**
     * The size is 8 * Byte.SIZE = 64, which is 0x40, so the value class is Long;
     * getDatapointTypeBySize(0x40) returns this constant.
     */
    public static final DatapointType DPT_DATE_TIME = new DatapointType("DPST-19-1",
        "DPT_DateTime", "date time", 19, 1, 8 * Byte.SIZE);

    // Data Point Types with single field ( 8-bit values representing
    // enumerated options ).
    public static final DatapointType DPT_20 = new DatapointType("DPT-20",
        "20.xxx", "1-byte", 20, -1, 8);
    /**
     * Every major-20 entry is 8 bits, so each gets Integer from the final branch of
     * decideJavaClass.
     */
    public static final DatapointType DPT_SCLO_MODE = new DatapointType("DPST-20-1",
        "DPT_SCLOMode", "SCLO mode", 20, 1, 8);
    public static final DatapointType DPT_BUILDING_MODE = new DatapointType("DPST-20-2",
        "DPT_BuildingMode", "building mode", 20, 2, 8);
    public static final DatapointType DPT_OCC_MODE = new DatapointType("DPST-20-3",
        "DPT_OccMode", "occupied", 20, 3, 8);
    public static final DatapointType DPT_PRIORITY = new DatapointType("DPST-20-4",
        "DPT_Priority", "priority", 20, 4, 8);
    public static final DatapointType DPT_LIGHT_APPLICATION_MODE = new DatapointType("DPST-20-5",
        "DPT_LightApplicationMode", "light application mode", 20, 5, 8);
    public static final DatapointType DPT_APPLICATION_AREA = new DatapointType("DPST-20-6",
        "DPT_ApplicationArea", "light application area", 20, 6, 8);
    public static final DatapointType DPT_ALARM_CLASS_TYPE = new DatapointType("DPST-20-7",
        "DPT_AlarmClassType", "alarm class", 20, 7, 8);
    public static final DatapointType DPT_PSU_MODE = new DatapointType("DPST-20-8",
        "DPT_PSUMode", "PSU mode", 20, 8, 8);
    public static final DatapointType DPT_ERROR_CLASS_SYSTEM = new DatapointType("DPST-20-11",
        "DPT_ErrorClass_System", "system error class", 20, 11, 8);
    public static final DatapointType DPT_ERROR_CLASS_HVAC = new DatapointType("DPST-20-12",
        "DPT_ErrorClass_HVAC", "HVAC error class", 20, 12, 8);
    public static final DatapointType DPT_TIME_DELAY = new DatapointType("DPST-20-13",
        "DPT_Time_Delay", "time delay", 20, 13, 8);
    public static final DatapointType DPT_BEAUFORT_WIND_FORCE_SCALE = new DatapointType("DPST-20-14",
        "DPT_Beaufort_Wind_Force_Scale", "wind force scale (0..12)", 20, 14, 8);
    public static final DatapointType DPT_SENSOR_SELECT = new DatapointType("DPST-20-17",
        "DPT_SensorSelect", "sensor mode", 20, 17, 8);
    public static final DatapointType DPT_ACTUATOR_CONNECT_TYPE = new DatapointType("DPST-20-20",
        "DPT_ActuatorConnectType", "actuator connect type", 20, 20, 8);
    public static final DatapointType DPT_FUEL_TYPE = new DatapointType("DPST-20-100",
        "DPT_FuelType", "fuel type", 20, 100, 8);
    public static final DatapointType DPT_BURNER_TYPE = new DatapointType("DPST-20-101",
        "DPT_BurnerType", "burner type", 20, 101, 8);
    public static final DatapointType DPT_HVAC_MODE = new DatapointType("DPST-20-102",
        "DPT_HVACMode", "HVAC mode", 20, 102, 8);
    public static final DatapointType DPT_DHW_MODE = new DatapointType("DPST-20-103",
        "DPT_DHWMode", "DHW mode", 20, 103, 8);
    public static final DatapointType DPT_LOAD_PRIORITY = new DatapointType("DPST-20-104",
        "DPT_LoadPriority", "load priority", 20, 104, 8);
    public static final DatapointType DPT_HVAC_CONTR_MODE = new DatapointType("DPST-20-105",
        "DPT_HVACContrMode", "HVAC control mode", 20, 105, 8);
    public static final DatapointType DPT_HVAC_EMERG_MODE = new DatapointType("DPST-20-106",
        "DPT_HVACEmergMode", "HVAC emergency mode", 20, 106, 8);
    public static final DatapointType DPT_CHANGEOVER_MODE = new DatapointType("DPST-20-107",
        "DPT_ChangeoverMode", "changeover mode", 20, 107, 8);
    public static final DatapointType DPT_VALVE_MODE = new DatapointType("DPST-20-108",
        "DPT_ValveMode", "valve mode", 20, 108, 8);
    public static final DatapointType DPT_DAMPER_MODE = new DatapointType("DPST-20-109",
        "DPT_DamperMode", "damper mode", 20, 109, 8);
    public static final DatapointType DPT_HEATER_MODE = new DatapointType("DPST-20-110",
        "DPT_HeaterMode", "heater mode", 20, 110, 8);
    public static final DatapointType DPT_FAN_MODE = new DatapointType("DPST-20-111",
        "DPT_FanMode", "fan mode", 20, 111, 8);
    public static final DatapointType DPT_MASTER_SLAVE_MODE = new DatapointType("DPST-20-112",
        "DPT_MasterSlaveMode", "master/slave mode", 20, 112, 8);
    public static final DatapointType DPT_STATUS_ROOM_SETP = new DatapointType("DPST-20-113",
        "DPT_StatusRoomSetp", "status room setpoint", 20, 113, 8);
    public static final DatapointType DPT_METERING_DEVICE_TYPE = new DatapointType("DPST-20-114",
        "DPT_Metering_DeviceType", "metering device type", 20, 114, 8);
    public static final DatapointType DPT_ADA_TYPE = new DatapointType("DPST-20-120",
        "DPT_ADAType", "ADA type", 20, 120, 8);
    public static final DatapointType DPT_BACKUP_MODE = new DatapointType("DPST-20-121",
        "DPT_BackupMode", "backup mode", 20, 121, 8);
    public static final DatapointType DPT_START_SYNCHRONIZATION = new DatapointType("DPST-20-122",
        "DPT_StartSynchronization", "start syncronization type", 20, 122, 8);
    public static final DatapointType DPT_BEHAVIOUR_LOCK_UNLOCK = new DatapointType("DPST-20-600",
        "DPT_Behaviour_Lock_Unlock", "behavior lock/unlock", 20, 600, 8);
    public static final DatapointType DPT_BEHAVIOUR_BUS_POWER_UP_DOWN = new DatapointType("DPST-20-601",
        "DPT_Behaviour_Bus_Power_Up_Down", "behavior bus power up/down", 20, 601, 8);
    public static final DatapointType DPT_DALI_FADE_TIME = new DatapointType("DPST-20-602",
        "DPT_DALI_Fade_Time", "dali fade time", 20, 602, 8);
    public static final DatapointType DPT_BLINKING_MODE = new DatapointType("DPST-20-603",
        "DPT_BlinkingMode", "blink mode", 20, 603, 8);
    public static final DatapointType DPT_LIGHT_CONTROL_MODE = new DatapointType("DPST-20-604",
        "DPT_LightControlMode", "light control mode", 20, 604, 8);
    public static final DatapointType DPT_SWITCH_PB_MODEL = new DatapointType("DPST-20-605",
        "DPT_SwitchPBModel", "PB switch mode", 20, 605, 8);
    public static final DatapointType DPT_PB_ACTION = new DatapointType("DPST-20-606",
        "DPT_PBAction", "PB action mode", 20, 606, 8);
    public static final DatapointType DPT_DIMM_PB_MODEL = new DatapointType("DPST-20-607",
        "DPT_DimmPBModel", "PB dimm mode", 20, 607, 8);
    public static final DatapointType DPT_SWITCH_ON_MODE = new DatapointType("DPST-20-608",
        "DPT_SwitchOnMode", "switch on mode", 20, 608, 8);
    public static final DatapointType DPT_LOAD_TYPE_SET = new DatapointType("DPST-20-609",
        "DPT_LoadTypeSet", "load type", 20, 609, 8);
    public static final DatapointType DPT_LOAD_TYPE_DETECTED = new DatapointType("DPST-20-610",
        "DPT_LoadTypeDetected", "load type detection", 20, 610, 8);
    public static final DatapointType DPT_CONVERTER_TEST_CONTROL = new DatapointType("DPST-20-611",
        "DPT_Converter_Test_Control", "converter test control", 20, 611, 8);
    public static final DatapointType DPT_SAB_EXCEPT_BEHAVIOUR = new DatapointType("DPST-20-801",
        "DPT_SABExcept-Behaviour", "SAB except behavior", 20, 801, 8);
    public static final DatapointType DPT_SAB_BEHAVIOUR_LOCK_UNLOCK = new DatapointType("DPST-20-802",
        "DPT_SABBehaviour_Lock_Unlock", "SAB behavior on lock/unlock", 20, 802, 8);
    public static final DatapointType DPT_SSSB_MODE = new DatapointType("DPST-20-803",
        "DPT_SSSBMode", "SSSB mode", 20, 803, 8);
    public static final DatapointType DPT_BLINDS_CONTROL_MODE = new DatapointType("DPST-20-804",
        "DPT_BlindsControlMode", "blinds control mode", 20, 804, 8);
    /**
     * Minor 1000 is parsed as an int, so "20.1000" resolves here; in the sorted size-8 list the
     * major-20 entries run from minor 1 up to 1003 in numeric order.
     */
    public static final DatapointType DPT_COMM_MODE = new DatapointType("DPST-20-1000",
        "DPT_CommMode", "communication mode", 20, 1000, 8);
    public static final DatapointType DPT_ADD_INFO_TYPES = new DatapointType("DPST-20-1001",
        "DPT_AddInfoTypes", "additional information type", 20, 1001, 8);
    public static final DatapointType DPT_RF_MODE_SELECT = new DatapointType("DPST-20-1002",
        "DPT_RF_ModeSelect", "RF mode selection", 20, 1002, 8);
    public static final DatapointType DPT_RF_FILTER_SELECT = new DatapointType("DPST-20-1003",
        "DPT_RF_FilterSelect", "RF filter mode selection", 20, 1003, 8);

    // Data Point Types with single field ( 8-bit sets of 1-bit values )
    public static final DatapointType DPT_21 = new DatapointType("DPT-21",
        "21.xxx", "8-bit set", 21, -1, 8);
    /**
     * Shares id prefix and size with the other 8-bit sets, but lookups need the exact major and
     * minor, so "21.001" gives this entry and "26.001" gives DPT_SCENE_INFO.
     */
    public static final DatapointType DPT_STATUS_GEN = new DatapointType("DPST-21-1",
        "DPT_StatusGen", "general status", 21, 1, 8);
    public static final DatapointType DPT_DEVICE_CONTROL = new DatapointType("DPST-21-2",
        "DPT_Device_Control", "device control", 21, 2, 8);
    public static final DatapointType DPT_FORCE_SIGN = new DatapointType("DPST-21-100",
        "DPT_ForceSign", "forcing signal", 21, 100, 8);
    public static final DatapointType DPT_FORCE_SIGN_COOL = new DatapointType("DPST-21-101",
        "DPT_ForceSignCool", "forcing signal cool", 21, 101, 8);
    public static final DatapointType DPT_STATUS_RHC = new DatapointType("DPST-21-102",
        "DPT_StatusRHC", "room heating controller status", 21, 102, 8);
    public static final DatapointType DPT_STATUS_SDHWC = new DatapointType("DPST-21-103",
        "DPT_StatusSDHWC", "solar DHW controller status", 21, 103, 8);
    public static final DatapointType DPT_FUEL_TYPE_SET = new DatapointType("DPST-21-104",
        "DPT_FuelTypeSet", "fuel type set", 21, 104, 8);
    public static final DatapointType DPT_STATUS_RCC = new DatapointType("DPST-21-105",
        "DPT_StatusRCC", "room cooling controller status", 21, 105, 8);
    public static final DatapointType DPT_STATUS_AHU = new DatapointType("DPST-21-106",
        "DPT_StatusAHU", "ventilation controller status", 21, 106, 8);
    public static final DatapointType DPT_LIGHT_ACTUATOR_ERROR_INFO = new DatapointType("DPST-21-601",
        "DPT_LightActuatorErrorInfo", "lighting actuator error information", 21, 601, 8);
    public static final DatapointType DPT_RF_MODE_INFO = new DatapointType("DPST-21-1000",
        "DPT_RF_ModeInfo", "RF communication mode info", 21, 1000, 8);
    public static final DatapointType DPT_RF_FILTER_INFO = new DatapointType("DPST-21-1001",
        "DPT_RF_FilterInfo", "cEMI server supported RF filtering modes", 21, 1001, 8);
    public static final DatapointType DPT_CHANNEL_ACTIVATION_8 = new DatapointType("DPST-21-1010",
        "DPT_Channel_Activation_8", "channel activation for 8 channels", 21, 1010, 8);

    // Data Point Types with single field ( 16-bit sets of 1-bit values )
    public static final DatapointType DPT_22 = new DatapointType("DPT-22",
        "22.xxx", "16-bit set", 22, -1, 16);
    /**
     * Declared before DPST-22-100, so it precedes that entry in the registry's insertion order;
     * getDatapointTypesBySize(16) re-sorts by minor, placing minor 100 before 101.
     */
    public static final DatapointType DPT_STATUS_RHCC = new DatapointType("DPST-22-101",
        "DPT_StatusRHCC", "RHCC status", 22, 101, 16);
    public static final DatapointType DPT_STATUS_DHWC = new DatapointType("DPST-22-100",
        "DPT_StatusDHWC", "DHW controller status", 22, 100, 16);
    public static final DatapointType DPT_MEDIA = new DatapointType("DPST-22-1000",
        "DPT_Media", "media", 22, 1000, 16);
    public static final DatapointType DPT_CHANNEL_ACTIVATION_16 = new DatapointType("DPST-22-1010",
        "DPT_Channel_Activation_16", "channel activation for 16 channels", 22, 1010, 16);

    // Data Point Types with single field ( 2-bit values )
    public static final DatapointType DPT_23 = new DatapointType("DPT-23",
        "23.xxx", "2-bit set", 23, -1, 2);
    /**
     * Size 2 gives Integer; getDatapointTypesBySize(2) holds both the major-2 family and these
     * major-23 entries, with all of major 2 first because majors are compared before minors.
     */
    public static final DatapointType DPT_ON_OFF_ACTION = new DatapointType("DPST-23-1",
        "DPT_OnOffAction", "on/off action", 23, 1, 2);
    public static final DatapointType DPT_ALARM_REACTION = new DatapointType("DPST-23-2",
        "DPT_Alarm_Reaction", "alarm reaction", 23, 2, 2);
    public static final DatapointType DPT_UP_DOWN_ACTION = new DatapointType("DPST-23-3",
        "DPT_UpDown_Action", "up/down action", 23, 3, 2);
    public static final DatapointType DPT_HVAC_PB_ACTION = new DatapointType("DPST-23-102",
        "DPT_HVAC_PB_Action", "HVAC push button action", 23, 102, 2);

    // Data Point Types with single field ( variable length field )
    public static final DatapointType DPT_24 = new DatapointType("DPT-24",
        "24.xxx", "string", 24, -1, 0);
    /**
     * Size 0 marks this as variable length; major 24 maps to String, and getDatapointTypeBySize(0)
     * returns this constant.
     */
    public static final DatapointType DPT_VARSTRING_8859_1 = new DatapointType("DPST-24-1",
        "DPT_VarString_8859_1", "DPT_VarString_8859_1", 24, 1, 0);

    // Data Point Types with single field ( 8-bit sets of two 4-bit values )
    public static final DatapointType DPT_25 = new DatapointType("DPT-25",
        "25.xxx", "2-nibble set", 25, -1, 8);
    public static final DatapointType DPT_DOUBLE_NIBBLE = new DatapointType("DPST-25-1000",
        "DPT_DoubleNibble", "busy/nak repetitions", 25, 1000, 8);

    // Data Point Types with single field ( 8-bit sets )
    public static final DatapointType DPT_26 = new DatapointType("DPT-26",
        "26.xxx", "8-bit set", 26, -1, 8);
    public static final DatapointType DPT_SCENE_INFO = new DatapointType("DPST-26-1",
        "DPT_SceneInfo", "scene information", 26, 1, 8);

    // Data Point Types with single field ( 32-bit sets )
    public static final DatapointType DPT_27 = new DatapointType("DPT-27",
        "27.xxx", "32-bit set", 27, -1, 32);
    public static final DatapointType DPT_COMBINED_INFO_ON_OFF = new DatapointType("DPST-27-1",
        "DPT_CombinedInfoOnOff", "bit-combined info on/off", 27, 1, 32);

    // Data Point Types with single field ( variable length field )
    public static final DatapointType DPT_28 = new DatapointType("DPT-28",
        "28.xxx", "Unicode UTF-8 String A[n]", 28, -1, 0);
    /**
     * Size 0 with major 28 gives String; getDatapointTypesBySize(0) returns the base and subtype
     * of majors 24 and 28 sorted as 24 before 28.
     */
    public static final DatapointType DPT_UTF_8 = new DatapointType("DPST-28-1",
        "DPT_UTF-8", "Unicode UTF-8 String A[n]", 28, 1, 0);

    // Data Point Type with a single field
    public static final DatapointType DPT_29 = new DatapointType("DPT-29",
        "29.xxx", "electrical energy", 29, -1, Long.SIZE);
    /**
     * Long.SIZE is 64, so the size check selects Long for this 8-byte energy value.
     */
    public static final DatapointType DPT_ACTIVE_ENERGY_V64 = new DatapointType("DPST-29-10",
        "DPT_ActiveEnergy_V64", "active energy (Wh)", 29, 10, Long.SIZE);
    public static final DatapointType DPT_APPARANT_ENERGY_V64 = new DatapointType("DPST-29-11",
        "DPT_ApparantEnergy_V64", "apparant energy (VAh)", 29, 11, Long.SIZE);
    public static final DatapointType DPT_REACTIVE_ENERGY_V64 = new DatapointType("DPST-29-12",
        "DPT_ReactiveEnergy_V64", "reactive energy (VARh)", 29, 12, Long.SIZE);

    // Data Point Types with single field ( 24 times channel activation )
    public static final DatapointType DPT_30 = new DatapointType("DPT-30",
        "30.xxx", "24 times channel activation", 30, -1, 24);
    /**
     * The 24-bit size is 0x18, giving Integer.
     */
    public static final DatapointType DPT_CHANNEL_ACTIVATION_24 = new DatapointType("DPST-30-1010",
        "DPT_Channel_Activation_24", "activation state 0..23", 30, 1010, 24);

    // Data Point Types with single field ( 3 bit )
    public static final DatapointType DPT_31 = new DatapointType("DPT-31",
        "31.xxx", "3 bit", 31, -1, 3);
    /**
     * Size 3 goes to the final branch and gives Integer; getDatapointTypeBySize(3) returns this
     * constant.
     */
    public static final DatapointType DPT_PB_ACTION_HVAC_EXTENDED = new DatapointType("DPST-31-101",
        "DPT_PB_Action_HVAC_Extended", "DPT_PB_Action_HVAC_Extended", 31, 101, 3);

    // ********************* COMMON COMMUNICATION DATA POINT TYPES *********************

    // DPTs of the value field
    public static final DatapointType DPT_200 = new DatapointType("DPT-200",
        "200.xxx", "Boolean with Status/Command", 200, -1, 2 * Byte.SIZE);
    /**
     * 2 * Byte.SIZE is 16, so the value class is Integer.
     */
    public static final DatapointType DPT_HEAT_COOL_Z = new DatapointType("DPST-200-100",
        "DPT_Heat/Cool_Z", "DPT_Heat/Cool_Z", 200, 100, 2 * Byte.SIZE);
    public static final DatapointType DPT_BINARY_VALUE_Z = new DatapointType("DPST-200-101",
        "DPT_BinaryValue_Z", "DPT_BinaryValue_Z", 200, 101, 2 * Byte.SIZE);

    // DPT with Enums
    public static final DatapointType DPT_201 = new DatapointType("DPT-201",
        "201.xxx", "8-Bit Enum with Status/Command", 201, -1, 2 * Byte.SIZE);
    /**
     * Major 201 is in none of the special lists, so like all types above 200 the class comes only
     * from the size: 16 bits gives Integer.
     */
    public static final DatapointType DPT_HVAC_MODE_Z = new DatapointType("DPST-201-100",
        "DPT_HVACMode_Z", "DPT_HVACMode_Z", 201, 100, 2 * Byte.SIZE);
    public static final DatapointType DPT_DHW_MODE_Z = new DatapointType("DPST-201-102",
        "DPT_DHWMode_Z", "DPT_DHWMode_Z", 201, 102, 2 * Byte.SIZE);
    public static final DatapointType DPT_HVAC_CONTR_MODE_Z = new DatapointType("DPST-201-104",
        "DPT_HVACContrMode_Z", "DPT_HVACContrMode_Z", 201, 104, 2 * Byte.SIZE);
    public static final DatapointType DPT_ENABLE_HEAT_COOL_STAGE_Z = new DatapointType("DPST-201-105",
        "DPT_EnableH/Cstage_Z", "DPT_EnableH/Cstage_Z", 201, 105, 2 * Byte.SIZE);
    public static final DatapointType DPT_BUILDING_MODE_Z = new DatapointType("DPST-201-107",
        "DPT_BuildingMode_Z", "DPT_BuildingMode_Z", 201, 107, 2 * Byte.SIZE);
    public static final DatapointType DPT_OCC_MODE_Z = new DatapointType("DPST-201-108",
        "DPT_OccMode_Z", "DPT_OccMode_Z", 201, 108, 2 * Byte.SIZE);
    public static final DatapointType DPT_HVAC_EMERG_MODE_Z = new DatapointType("DPST-201-109",
        "DPT_HVACEmergMode_Z", "DPT_HVACEmergMode_Z", 201, 109, 2 * Byte.SIZE);

    // DPTs with 16-Bit Unsigned Value Data Formats
    public static final DatapointType DPT_202 = new DatapointType("DPT-202",
        "202.xxx", "Unsigned Relative Value", 202, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_REL_VALUE_Z = new DatapointType("DPST-202-1",
        "DPT_RelValue_Z", "DPT_RelValue_Z", 202, 1, 2 * Byte.SIZE);
    public static final DatapointType DPT_UCOUNT_VALUE_8_Z = new DatapointType("DPST-202-2",
        "DPT_UCountValue8_Z", "DPT_UCountValue8_Z", 202, 2, 2 * Byte.SIZE);

    // DPTs with 24-Bit Values
    public static final DatapointType DPT_203 = new DatapointType("DPT-203",
        "203.xxx", "Time Period..._Z", 203, -1, 3 * Byte.SIZE);
    /**
     * 3 * Byte.SIZE is 24, which is 0x18, so the value class is Integer.
     */
    public static final DatapointType DPT_TIME_PERIOD_MSEC_Z = new DatapointType("DPST-203-2",
        "DPT_TimePeriodMsec_Z", "DPT_TimePeriodMsec_Z", 203, 2, 3 * Byte.SIZE);
    public static final DatapointType DPT_TIME_PERIOD_10_MSEC_Z = new DatapointType("DPST-203-3",
        "DPT_TimePeriod10Msec_Z", "DPT_TimePeriod10Msec_Z", 203, 3, 3 * Byte.SIZE);
    public static final DatapointType DPT_TIME_PERIOD_100_MSEC_Z = new DatapointType("DPST-203-4",
        "DPT_TimePeriod100Msec_Z", "DPT_TimePeriod100Msec_Z", 203, 4, 3 * Byte.SIZE);
    public static final DatapointType DPT_TIME_PERIOD_SEC_Z = new DatapointType("DPST-203-5",
        "DPT_TimePeriodSec_Z", "DPT_TimePeriodSec_Z", 203, 5, 3 * Byte.SIZE);
    public static final DatapointType DPT_TIME_PERIOD_MIN_Z = new DatapointType("DPST-203-6",
        "DPT_TimePeriodMin_Z", "DPT_TimePeriodMin_Z", 203, 6, 3 * Byte.SIZE);
    public static final DatapointType DPT_TIME_PERIOD_HRS_Z = new DatapointType("DPST-203-7",
        "DPT_TimePeriodHrs_Z", "DPT_TimePeriodHrs_Z", 203, 7, 3 * Byte.SIZE);
    public static final DatapointType DPT_FLOW_RATE_LITER_H_Z = new DatapointType("DPST-203-11",
        "DPT_UFlowRateLiter/h_Z", "DPT_UFlowRateLiter/h_Z", 203, 11, 3 * Byte.SIZE);
    public static final DatapointType DPT_UCOUNT_VALUE_16_Z = new DatapointType("DPST-203-12",
        "DPT_UCountValue16_Z", "DPT_UCountValue16_Z", 203, 12, 3 * Byte.SIZE);
    public static final DatapointType DPT_ELECTRIC_CURRENT_Z = new DatapointType("DPST-203-13",
        "DPT_UElCurrent\u03bcA_Z", "DPT_UElCurrent\u03bcA_Z", 203, 13, 3 * Byte.SIZE);
    public static final DatapointType DPT_POWER_KW_Z = new DatapointType("DPST-203-14",
        "DPT_PowerKW_Z", "DPT_PowerKW_Z", 203, 14, 3 * Byte.SIZE);
    public static final DatapointType DPT_ATM_PRESSURE_ABS_Z = new DatapointType("DPST-203-15",
        "DPT_AtmPressureAbs_Z", "DPT_AtmPressureAbs_Z", 203, 15, 3 * Byte.SIZE);
    public static final DatapointType DPT_PERCENT_U16_Z = new DatapointType("DPST-203-17",
        "DPT_PercentU16_Z", "DPT_PercentU16_Z", 203, 17, 3 * Byte.SIZE);
    public static final DatapointType DPT_HVAC_AIR_QUAL_Z = new DatapointType("DPST-203-100",
        "DPT_HVACAirQual_Z", "DPT_HVACAirQual_Z", 203, 100, 3 * Byte.SIZE);
    public static final DatapointType DPT_WIND_SPEED_Z = new DatapointType("DPST-203-101",
        "DPT_WindSpeed_Z", "DPT_WindSpeed_Z", 203, 101, 3 * Byte.SIZE);
    public static final DatapointType DPT_SUN_INTENSITY_Z = new DatapointType("DPST-203-102",
        "DPT_SunIntensity_Z", "DPT_SunIntensity_Z", 203, 102, 3 * Byte.SIZE);
    public static final DatapointType DPT_HVAC_AIR_FLOW_ABS_Z = new DatapointType("DPST-203-104",
        "DPT_HVACAirFlowAbs_Z", "DPT_HVACAirFlowAbs_Z", 203, 104, 3 * Byte.SIZE);

    // DPTs with 16-Bit Signed Value Data Formats
    public static final DatapointType DPT_204 = new DatapointType("DPT-204",
        "204.xxx", "Signed Relative Value", 204, -1, 2 * Byte.SIZE);
    /**
     * Size 16 with major 204 gives Integer; "204.1" and "204.001" both reach this entry.
     */
    public static final DatapointType DPT_REL_SIGNED_VALUE_Z = new DatapointType("DPST-204-1",
        "DPT_RelSignedValue_Z", "DPT_RelSignedValue_Z", 204, 1, 2 * Byte.SIZE);

    // DPTs with 24-Bit DeltaTime Data Formats
    public static final DatapointType DPT_205 = new DatapointType("DPT-205",
        "205.xxx", "DeltaTime...Z", 205, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_MSEC_Z = new DatapointType("DPST-205-2",
        "DPT_DeltaTimeMsec_Z", "DPT_DeltaTimeMsec_Z", 205, 2, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_10_MSEC_Z = new DatapointType("DPST-205-3",
        "DPT_DeltaTime10Msec_Z", "DPT_DeltaTime10Msec_Z", 205, 3, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_100_MSEC_Z = new DatapointType("DPST-205-4",
        "DPT_DeltaTime100Msec_Z", "DPT_DeltaTime100Msec_Z", 205, 4, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_SEC_Z = new DatapointType("DPST-205-5",
        "DPT_DeltaTimeSec_Z", "DPT_DeltaTimeSec_Z", 205, 5, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_MIN_Z = new DatapointType("DPST-205-6",
        "DPT_DeltaTimeMin_Z", "DPT_DeltaTimeMin_Z", 205, 6, 3 * Byte.SIZE);
    public static final DatapointType DPT_DELTA_TIME_HRS_Z = new DatapointType("DPST-205-7",
        "DPT_DeltaTimeHrs_Z", "DPT_DeltaTimeHrs_Z", 205, 7, 3 * Byte.SIZE);
    public static final DatapointType DPT_PERCENT_V16_Z = new DatapointType("DPST-205-17",
        "DPT_Percent_V16_Z", "DPT_Percent_V16_Z", 205, 17, 3 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_HVAC_ABS_Z = new DatapointType("DPST-205-100",
        "DPT_TempHVACAbs_Z", "DPT_TempHVACAbs_Z", 205, 100, 3 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_HVAC_REL_Z = new DatapointType("DPST-205-101",
        "DPT_TempHVACRel_Z", "DPT_TempHVACRel_Z", 205, 101, 3 * Byte.SIZE);
    public static final DatapointType DPT_HVAC_AIR_FLOW_REL_Z = new DatapointType("DPST-205-102",
        "DPT_HVACAirFlowRel_Z", "DPT_HVACAirFlowRel_Z", 205, 102, 3 * Byte.SIZE);

    // DPTs with 24-Bit DeltaTime Data Formats and 8-Bit Values
    public static final DatapointType DPT_206 = new DatapointType("DPT-206",
        "206.xxx", "16-bit unsigned value & 8-bit enum", 206, -1, 3 * Byte.SIZE);
    /**
     * 24 bits gives Integer even though the value combines two fields; decideJavaClass does not
     * look at structure, only at the size.
     */
    public static final DatapointType DPT_HVAC_MODE_NEXT = new DatapointType("DPST-206-100",
        "DPT_HVACModeNext", "time delay & HVAC mode", 206, 100, 3 * Byte.SIZE);
    public static final DatapointType DPT_DHW_MODE_NEXT = new DatapointType("DPST-206-102",
        "DPT_DHWModeNext", "time delay & DHW mode", 206, 102, 3 * Byte.SIZE);
    public static final DatapointType DPT_OCC_MODE_NEXT = new DatapointType("DPST-206-104",
        "DPT_OccModeNext", "time delay & occupancy mode", 206, 104, 3 * Byte.SIZE);
    public static final DatapointType DPT_BUILDING_MODE_NEXT = new DatapointType("DPST-206-105",
        "DPT_BuildingModeNext", "time delay & building mode", 206, 105, 3 * Byte.SIZE);

    // DPTs with 8-Bit unsigned value and 8-Bit Sets
    public static final DatapointType DPT_207 = new DatapointType("DPT-207",
        "207.xxx", "8-Bit Unsigned Value & 8-Bit Set", 207, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_BUC = new DatapointType("DPST-207-100",
        "DPT_StatusBUC", "DPT_StatusBUC", 207, 100, 2 * Byte.SIZE);
    public static final DatapointType DPT_LOCK_SIGN = new DatapointType("DPST-207-101",
        "DPT_LockSign", "DPT_LockSign", 207, 101, 2 * Byte.SIZE);
    public static final DatapointType DPT_VALUE_DEM_BOC = new DatapointType("DPST-207-102",
        "DPT_ValueDemBOC", "DPT_ValueDemBOC", 207, 102, 2 * Byte.SIZE);
    public static final DatapointType DPT_ACT_POS_DEM_ABS = new DatapointType("DPST-207-104",
        "DPT_ActPosDemAbs", "DPT_ActPosDemAbs", 207, 104, 2 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_ACT = new DatapointType("DPST-207-105",
        "DPT_StatusAct", "DPT_StatusAct", 207, 105, 2 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_LIGHTING_ACTUATOR = new DatapointType("DPST-207-600",
        "DPT_StatusLightingActuator", "DPT_StatusLightingActuator", 207, 600, 2 * Byte.SIZE);

    // DPTs with 16-Bit signed value and 8-Bit Sets
    public static final DatapointType DPT_209 = new DatapointType("DPT-209",
        "209.xxx", "16-Bit Signed Value & 8-Bit Set", 209, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_HPM = new DatapointType("DPST-209-100",
        "DPT_StatusHPM", "DPT_StatusHPM", 209, 100, 3 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_ROOM_DEM_ABS = new DatapointType("DPST-209-101",
        "DPT_TempRoomDemAbs", "DPT_TempRoomDemAbs", 209, 101, 3 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_CPM = new DatapointType("DPST-209-102",
        "DPT_StatusCPM", "DPT_StatusCPM", 209, 102, 3 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_WTC = new DatapointType("DPST-209-103",
        "DPT_StatusWTC", "DPT_StatusWTC", 209, 103, 3 * Byte.SIZE);

    // DPTs with 16-Bit signed value and 16-Bit Sets
    public static final DatapointType DPT_210 = new DatapointType("DPT-210",
        "210.xxx", "16-Bit Signed Value & 16-Bit Set", 210, -1, 4 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_FLOW_WATER_DEM_ABS = new DatapointType("DPST-210-100",
        "DPT_TempFlowWaterDemAbs", "DPT_TempFlowWaterDemAbs", 210, 100, 4 * Byte.SIZE);

    // DPTs with 8-Bit unsigned value and 8-Bit Enum
    public static final DatapointType DPT_211 = new DatapointType("DPT-211",
        "211.xxx", "8-Bit Unsigned Value & 8-Bit Enum", 211, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_ENERGY_DEM_WATER = new DatapointType("DPST-211-100",
        "DPT_EnergyDemWater", "DPT_EnergyDemWater", 211, 100, 3 * Byte.SIZE);

    // DPTs with 3x 16-Bit signed value
    public static final DatapointType DPT_212 = new DatapointType("DPT-212",
        "212.xxx", "3x 16-Bit Signed Value", 212, -1, 6 * Byte.SIZE);
    /**
     * 6 * Byte.SIZE is 48, which is 0x30, so the value class is Long.
     */
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_SHIFT_3 = new DatapointType("DPST-212-100",
        "DPT_TempRoomSetpSetShift[3]", "DPT_TempRoomSetpSetShift[3]", 212, 100, 6 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_3 = new DatapointType("DPST-212-101",
        "DPT_TempRoomSetpSet[3]", "DPT_TempRoomSetpSet[3]", 212, 101, 6 * Byte.SIZE);

    // DPTs with 4x 16-Bit signed value
    public static final DatapointType DPT_213 = new DatapointType("DPT-213",
        "213.xxx", "4x 16-Bit Signed Value", 213, -1, 8 * Byte.SIZE);
    /**
     * 8 * Byte.SIZE is 64, which is 0x40, so the value class is Long.
     */
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_4 = new DatapointType("DPST-213-100",
        "DPT_TempRoomSetpSet[4]", "DPT_TempRoomSetpSet[4]", 213, 100, 8 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_DHW_SETP_SET_4 = new DatapointType("DPST-213-101",
        "DPT_TempDHWSetpSet[4]", "DPT_TempDHWSetpSet[4]", 213, 101, 8 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_SHIFT_4 = new DatapointType("DPST-213-102",
        "DPT_TempRoomSetpSetShift[4]", "DPT_TempRoomSetpSetShift[4]", 213, 102, 8 * Byte.SIZE);

    //  DPTs with 16-Bit signed & 8-Bit unsigned value & 8-bit set
    public static final DatapointType DPT_214 = new DatapointType("DPT-214",
        "214.xxx", "16-Bit Signed & 8-Bit Unsigned Value & 8-Bit Set", 214, -1, 4 * Byte.SIZE);
    public static final DatapointType DPT_POWER_FLOW_WATER_DEM_HPM = new DatapointType("DPST-214-100",
        "DPT_PowerFlowWaterDemHPM", "DPT_PowerFlowWaterDemHPM", 214, 100, 4 * Byte.SIZE);
    public static final DatapointType DPT_POWER_FLOW_WATER_DEM_CPM = new DatapointType("DPST-214-101",
        "DPT_PowerFlowWaterDemCPM", "DPT_PowerFlowWaterDemCPM", 214, 101, 4 * Byte.SIZE);

    // DPTs with 5 octets V16 U8 B16
    public static final DatapointType DPT_215 = new DatapointType("DPT-215",
        "215.xxx", "5 octets V16 U8 B16", 215, -1, 5 * Byte.SIZE);
    /**
     * 5 * Byte.SIZE is 40, which is 0x28, so the value class is Long; getDatapointTypeBySize(0x28)
     * returns this constant.
     */
    public static final DatapointType DPT_STATUS_BOC = new DatapointType("DPST-215-100",
        "DPT_StatusBOC", "DPT_StatusBOC", 215, 100, 5 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_CC = new DatapointType("DPST-215-101",
        "DPT_StatusCC", "DPT_StatusCC", 215, 101, 5 * Byte.SIZE);

    // DPTs with 5 octets U16 U8 N8 B8
    public static final DatapointType DPT_216 = new DatapointType("DPT-216",
        "216.xxx", "5 octets U16 U8 N8 B8", 216, -1, 5 * Byte.SIZE);
    public static final DatapointType DPT_SPEC_HEAT_PROD = new DatapointType("DPST-216-100",
        "DPT_SpecHeatProd", "DPT_SpecHeatProd", 216, 100, 5 * Byte.SIZE);

    //  DPT with version actual information
    public static final DatapointType DPT_217 = new DatapointType("DPT-217",
        "217.xxx", "datapoint type version", 217, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_VERSION = new DatapointType("DPST-217-1",
        "DPT_Version", "DPT version", 217, 1, 2 * Byte.SIZE);

    // DPTs with 5 octets V32 Z8
    public static final DatapointType DPT_218 = new DatapointType("DPT-218",
        "218.xxx", "5 octets V32 Z8", 218, -1, 5 * Byte.SIZE);
    public static final DatapointType DPT_VOLUME_LITER_Z = new DatapointType("DPST-218-1",
        "DPT_VolumeLiter_Z", "DPT_VolumeLiter_Z", 218, 1, 5 * Byte.SIZE);
    public static final DatapointType DPT_FLOW_RATE_M3_H_Z = new DatapointType("DPST-218-2",
        "DPT_FlowRate_m3/h_Z", "DPT_FlowRate_m3/h_Z", 218, 2, 5 * Byte.SIZE);

    // DPT for alarm info
    public static final DatapointType DPT_219 = new DatapointType("DPT-219",
        "219.xxx", "alarm info", 219, -1, 6 * Byte.SIZE);
    /**
     * getDatapointTypeBySize(0x30) returns this constant, whose 48-bit size gives Long.
     */
    public static final DatapointType DPT_ALARM_INFO = new DatapointType("DPST-219-1",
        "DPT_AlarmInfo", "alarm info", 219, 1, 6 * Byte.SIZE);

    //  DPTs with 16-bit unsigned and signed value
    public static final DatapointType DPT_220 = new DatapointType("DPT-220",
        "220.xxx", "16-Bit Unsigned Value & 16-Bit Signed Value", 220, -1, 4 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_HVAC_ABS_NEXT = new DatapointType("DPST-220-100",
        "DPT_TempHVACAbsNext", "DPT_TempHVACAbsNext", 220, 100, 4 * Byte.SIZE);

    // DPTs with serial number
    public static final DatapointType DPT_221 = new DatapointType("DPT-221",
        "221.xxx", "DPT_SerNum", 221, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_SER_NUM = new DatapointType("DPST-221-1",
        "DPT_SerNum", "DPT_SerNum", 221, 1, 6 * Byte.SIZE);

    // DPTs with 3x 2-octet float value
    public static final DatapointType DPT_222 = new DatapointType("DPT-222",
        "222.xxx", "3x 2-byte float value", 222, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_F16 = new DatapointType("DPST-222-100",
        "DPT_TempRoomSetpSetF16[3]", "room temperature setpoint", 222, 100, 6 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_ROOM_SETP_SET_SHIFT_F16 = new DatapointType("DPST-222-101",
        "DPT_TempRoomSetpSetShiftF16[3]", "room temperature setpoint shift", 222, 101, 6 * Byte.SIZE);

    // DPT with 3 octets V8 N8 N8
    public static final DatapointType DPT_223 = new DatapointType("DPT-223",
        "223.xxx", "3 octets V8 N8 N8", 223, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_ENERGY_DEM_AIR = new DatapointType("DPST-223-100",
        "DPT_EnergyDemAir", "DPT_EnergyDemAir", 223, 100, 3 * Byte.SIZE);

    // DPTs with 6 octet V16 V16 N8 N8
    public static final DatapointType DPT_224 = new DatapointType("DPT-224",
        "224.xxx", "6 octet V16 V16 N8 N8", 224, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_TEMP_SUPPLY_AIR_SETP_SET = new DatapointType("DPST-224-100",
        "DPT_TempSupplyAirSetpSet", "DPT_TempSupply AirSetpSet", 224, 100, 6 * Byte.SIZE);

    //  DPT with Scaling Speed
    public static final DatapointType DPT_225 = new DatapointType("DPT-225",
        "225.xxx", "Scaling Speed", 225, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_SCALING_SPEED = new DatapointType("DPST-225-1",
        "DPT_ScalingSpeed", "scaling speed", 225, 1, 3 * Byte.SIZE);
    public static final DatapointType DPT_SCALING_STEP_TIME = new DatapointType("DPST-225-2",
        "DPT_Scaling_Step_Time", "scaling step time", 225, 2, 3 * Byte.SIZE);
    public static final DatapointType DPT_TARIFF_NEXT = new DatapointType("DPST-225-3",
        "DPT_TariffNext", "DPT_TariffNext", 225, 3, 3 * Byte.SIZE);

    // DPT with Metering Information, Meter..., analog, byte encoding
    public static final DatapointType DPT_229 = new DatapointType("DPT-229",
        "229.xxx", "4-1-1 byte combined information", 229, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_METERING_VALUE = new DatapointType("DPST-229-1",
        "DPT_MeteringValue", "metering value (value,encoding,cmd)", 229, 1, 6 * Byte.SIZE);

    // DPT with MBus Address
    public static final DatapointType DPT_230 = new DatapointType("DPT-230",
        "230.xxx", "MBus address", 230, -1, 8 * Byte.SIZE);
    /**
     * 64 bits gives Long; shares that size with DPT_19, DPT_29, DPT_213 and DPT_230 types, and
     * getDatapointTypesBySize(64) orders them by major.
     */
    public static final DatapointType DPT_MBUS_ADDRESS = new DatapointType("DPST-230-1000",
        "DPT_MBus_Address", "MBus address", 230, 1000, 8 * Byte.SIZE);

    // DPT with locale
    public static final DatapointType DPT_231 = new DatapointType("DPT-231",
        "231.xxx", "4 octets A8 A8 A8 A8", 231, -1, 4 * Byte.SIZE);
    public static final DatapointType DPT_LOCALE_ASCII = new DatapointType("DPST-231-1",
        "DPT_Locale_ASCII", "DPT_Locale_ASCII", 231, 1, 4 * Byte.SIZE);

    // DPT with R, G, B LED components
    public static final DatapointType DPT_232 = new DatapointType("DPT-232",
        "232.xxx", "3-byte colour RGB", 232, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_COLOUR_RGB = new DatapointType("DPST-232-600",
        "DPT_Colour_RGB", "RGB value 3x(0..255)", 232, 600, 3 * Byte.SIZE);

    //  DPT with language code ISO 639-1
    public static final DatapointType DPT_234 = new DatapointType("DPT-234",
        "234.xxx", "language code ISO 639-1", 234, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_LANGUAGE_CODE_ALPHA2_ASCII = new DatapointType("DPST-234-1",
        "DPT_LanguageCodeAlpha2_ASCII", "language code (ASCII)", 234, 1, 2 * Byte.SIZE);
    public static final DatapointType DPT_REGION_CODE_ALPHA2_ASCII = new DatapointType("DPST-234-2",
        "DPT_RegionCodeAlpha2_ASCII", "region code (ASCII)", 234, 2, 2 * Byte.SIZE);

    // DPT with electrical energy
    public static final DatapointType DPT_235 = new DatapointType("DPT-235",
        "235.xxx", "Signed value with classification and validity", 235, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_TARIFF_ACTIVE_ENERGY = new DatapointType("DPST-235-1",
        "DPT_Tariff_ActiveEnergy", "electrical energy with tariff", 235, 1, 6 * Byte.SIZE);

    // DPT with Prioritised Control
    public static final DatapointType DPT_236 = new DatapointType("DPT-236",
        "236.xxx", "DPT_Prioritised_Mode_Control", 236, -1, Byte.SIZE);
    /**
     * Byte.SIZE is 8, which is not above 0x08, so the value class is Integer.
     */
    public static final DatapointType DPT_PRIORITISED_MODE_CONTROL = new DatapointType("DPST-236-1",
        "DPT_Prioritised_Mode_Control",
        "DPT_Prioritised_Mode_Control", 236, 1, Byte.SIZE);

    //  DPT with configuration/diagnostics
    public static final DatapointType DPT_237 = new DatapointType("DPT-237",
        "237.xxx", "configuration/ diagnostics", 237, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_DALI_CONTROL_GEAR_DIAGNOSTIC = new DatapointType("DPST-237-600",
        "DPT_DALI_Control_Gear_Diagnostic", "diagnostic value", 237, 600, 2 * Byte.SIZE);

    //  DPT with configuration/diagnostics
    public static final DatapointType DPT_238 = new DatapointType("DPT-238",
        "238.xxx", "configuration/ diagnostics", 238, -1, Byte.SIZE);
    public static final DatapointType DPT_SCENE_CONFIG = new DatapointType("DPST-238-1",
        "DPT_SceneConfig", "scene config", 238, 1, Byte.SIZE);
    public static final DatapointType DPT_DALI_DIAGNOSTICS = new DatapointType("DPST-238-600",
        "DPT_DALI_Diagnostics", "diagnostic value", 238, 600, Byte.SIZE);

    // DPT with 2 octets with flagged scaling U8
    public static final DatapointType DPT_239 = new DatapointType("DPT-239",
        "239.xxx", "2 octets U8 r7 B1", 239, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_FLAGGED_SCALING = new DatapointType("DPST-239-1",
        "DPT_FlaggedScaling", "DPT_FlaggedScaling", 239, 1, 2 * Byte.SIZE);

    // DPTs of positions
    public static final DatapointType DPT_240 = new DatapointType("DPT-240",
        "240.xxx", "positions", 240, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_COMBINED_POSITION = new DatapointType("DPST-240-800",
        "DPT_CombinedPosition", "combined position", 240, 800, 3 * Byte.SIZE);

    // DPTs of status
    public static final DatapointType DPT_241 = new DatapointType("DPT-241",
        "241.xxx", "status", 241, -1, 4 * Byte.SIZE);
    public static final DatapointType DPT_STATUS_SAB = new DatapointType("DPST-241-800",
        "DPT_StatusSAB", "status sunblind & shutter actuator", 241, 800, 4 * Byte.SIZE);

    // DPT with Converter Status
    public static final DatapointType DPT_244 = new DatapointType("DPT-244",
        "244.xxx", "Converter Status", 244, -1, 2 * Byte.SIZE);
    public static final DatapointType DPT_CONVERTER_STATUS = new DatapointType("DPST-244-600",
        "DPT_Converter_Status", "DALI converter status", 244, 600, 2 * Byte.SIZE);

    // DPT with converter test result
    public static final DatapointType DPT_245 = new DatapointType("DPT-245",
        "245.xxx", "Converter test result", 245, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_CONVERTER_TEST_RESULT = new DatapointType("DPST-245-600",
        "DPT_Converter_Test_Result", "DALI converter test result", 245, 600, 6 * Byte.SIZE);

    // DPT with brightness colour temperature transition
    public static final DatapointType DPT_249 = new DatapointType("DPT-249",
        "249.xxx", "brightness colour temperature transition", 249, -1, 6 * Byte.SIZE);
    public static final DatapointType DPT_BRIGHTNESS_COLOUR_TEMPERATURE_TRANSITION = new DatapointType("DPST-249-600",
        "DPT_Brightness_Colour_Temperature_Transition", "brightness colour temperature transition", 249, 600,
        6 * Byte.SIZE);

    // DPT with brightness colour temperature control
    public static final DatapointType DPT_250 = new DatapointType("DPT-250",
        "250.xxx", "status", 250, -1, 3 * Byte.SIZE);
    public static final DatapointType DPT_BRIGHTNESS_COLOUR_TEMPERATURE_CONTROL = new DatapointType("DPST-250-600",
        "DPT_Brightness_Colour_Temperature_Control", "brightness colour temperature control", 250, 600,
        3 * Byte.SIZE);

    // DPT with RGBW colour
    public static final DatapointType DPT_251 = new DatapointType("DPT-251",
        "251.xxx", "Colour RGBW", 251, -1, 6 * Byte.SIZE);
    /**
     * Last constant in the file and so the last entry in the registry's insertion order; 48 bits
     * gives Long.
     */
    public static final DatapointType DPT_COLOUR_RGBW = new DatapointType("DPST-251-600",
        "DPT_Colour_RGBW", "RGB value 4x(0..255)", 251, 600, 6 * Byte.SIZE);

    // ********************** DATA POINT TYPES DEFINITIONS FINISHED**********************

    private String id;
    /**
     * Human-readable name; toString puts it in front of the id.
     */
    private String name;
    /**
     * Free description text, returned by getDescription.
     */
    private String text;
    /**
     * Major number; lookups by number build the keys DPT-major and DPST-major-minor from it, and
     * compareTo sorts on it first.
     */
    private int major;
    /**
     * Minor number; every base type in this class uses -1, which sorts it ahead of its subtypes in
     * compareTo.
     */
    private int minor;
    /**
     * Size in bits; 0 is used for the variable-length types of majors 24 and 28.
     */
    private int size;
    /**
     * Set exactly once in the constructor, either from the caller or from decideJavaClass, and
     * every branch there assigns a class, so it is never null after construction.
     */
    private Class<?> javaClass;


    /**
     * @param id - datapoint type id
     * @param name - datapoint name
     * @param text - datapoint type description
     * @param major - datapoint major number
     * @param minor - datapoint minor number
     * @param size - datapoint size in bits
     */
    public DatapointType(String id, String name, String text, int major, int minor, int size)
    {
        // Passing null makes the main constructor derive the value class from major and size
        // through decideJavaClass.
        this(id, name, text, major, minor, size, null);
    }


    /**
     * @param id - datapoint type id
     * @param name - datapoint name
     * @param text - datapoint type description
     * @param major - datapoint major number
     * @param minor - datapoint minor number
     * @param size - datapoint size in bits
     * @param javaClass - java class of the value, or null to derive it from major number and size
     */
    public DatapointType(String id, String name, String text, int major, int minor, int size, Class<?> javaClass)
    {
        // The duplicate check runs before any field is set. For a caller this throws
        // IllegalArgumentException and leaves the registry as it was; for one of the static
        // constants it would abort class initialisation, so every id in the list above must stay
        // unique.
        if (DATAPOINT_TYPES.containsKey(id))
        {
            // Duplicate KNX Datapoint Type ID
            throw new IllegalArgumentException("Duplicate Datapoint Type Id: " + id);
        }

        // decideJavaClass reads its arguments rather than these fields, so this assignment order
        // is not required by that call.
        this.id = id;
        this.name = name;
        this.text = text;
        this.major = major;
        this.minor = minor;
        this.size = size;

        // An explicit class always wins over derivation; for example, passing byte[].class for a
        // major-9 type skips the Double rule entirely.
        if (javaClass == null)
        {
            // Derives the class from the major and size arguments; decideJavaClass always assigns
            // this.javaClass before returning.
            decideJavaClass(major, size);
        }
        else
        {
            // Stores the caller's class as given, without checking it against the size or major.
            this.javaClass = javaClass;
        }
        // Registration is the last step, so the duplicate exception above leaves nothing
        // half-registered. Put replaces nothing here because containsKey was checked first; the
        // registry keeps this instance reachable for as long as the class is loaded.
        DATAPOINT_TYPES.put(id, this);
    }


    /**
     * Derives the java class of the value from the major number and size.
     * @param major datapoint major number
     * @param size datapoint size in bits
     */
    private void decideJavaClass(int major, int size)
    {
        // DPTs 9.xxx and 14.xxx should represent float point values
        if (major == 9 || major == 14)
        {
            // Major numbers come before sizes: majors 9 and 14 map to Double whether they are 16
            // or 32 bits wide.
            this.javaClass = Double.class;
            return;
        }

        // 10, 11, 16, 24 and 28 as string
        if (major == 10 || major == 11 || major == 16 || major == 24 || major == 28)
        {
            // These five majors map to String, which covers both fixed sizes such as 24 and 112
            // bits and the variable-length size 0.
            this.javaClass = String.class;
            return;
        }

        // Normal DPTs
        if (size == 1)
        {
            // Only reached when the major is not in the two lists above, so a 1-bit type gives
            // Boolean.
            this.javaClass = Boolean.class;
        }
        else if (size > 0x08)
        {
            // On 16 bit or 24bit values will keep value of Integer
            if (size == 0x10 || size == 0x18)
            {
                // 0x10 is 16 and 0x18 is 24; both fit in an int, so Integer is used.
                this.javaClass = Integer.class;
            }
            else if (size == 0x20 || size == 0x28 || size == 0x30 || size == 0x38 || size == 0x40)
            {
                // On 32, 40, 48, 56, 64 bit values will keep value of Long ( Integer for DPT 13 )
                this.javaClass = (major == 13) ? Integer.class : Long.class;
            }
            else
            {
                // byte array by default for other sizes
                this.javaClass = byte[].class;
            }
        }
        else
        {
            // Covers sizes 0, 2 to 8 and any negative size for majors not handled above, so for
            // example major 31 with size 3 and major 20 with size 8 both give Integer.
            this.javaClass = Integer.class;
        }
    }


    /**
     * Returns the string identifier of this Datapoint Type.
     * @return datapoint type id
     */
    public String getId()
    {
        // The id is the registry key and the only field used by equals and hashCode.
        return this.id;
    }


    /**
     * @return type name
     */
    public String getName()
    {
        // Returns the name field unchanged.
        return this.name;
    }


    /**
     * @return description of the datapoint type
     */
    public String getDescription()
    {
        // Returns the description text passed to the constructor.
        return this.text;
    }


    /**
     * @return the datapoint names major number
     */
    public int getMajorNumber()
    {
        // The major part of the id, as an int.
        return this.major;
    }


    /**
     * @return the datapoint names minor number
     */
    public int getMinorNumber()
    {
        // Returns -1 for the major-only base types declared in this class.
        return this.minor;
    }


    /**
     * @return the datapoint size in number of bits
     */
    public int getSizeInBits()
    {
        // A size of 0 means variable length for the types declared here.
        return this.size;
    }


    /**
     * @return the java class
     */
    public Class<?> getJavaClass()
    {
        // Never null, because the constructor either stores a non-null class or calls
        // decideJavaClass, which assigns one on every path.
        return this.javaClass;
    }


    /**
     * @return string description of the datapoint type
     */
    @Override
    public String toString()
    {
        // Produces the name followed by the id in parentheses, for example "DPT_Switch(DPST-1-1)"
        // or "1.xxx(DPT-1)".
        return name + '(' + id + ')';
    }


    /**
     * @param id - string representation of the datapoint
     * @return DatapointType for a given id string
     */
    public static DatapointType getDatapointType(String id)
    {
        // An exact id match is tried first, so full ids such as "DPT-9" or "DPST-9-1" are returned
        // directly without any parsing.
        DatapointType result = DATAPOINT_TYPES.get(id);
        // Parsing only starts when the id is not a registered key; a match above skips all of it.
        if (result == null)
        {
            // A null id passes the map lookup as a missing key and then throws
            // NullPointerException at this indexOf call.
            int dot = id.indexOf('.');
            // Without a dot the whole string is treated as a major number.
            if (dot == -1)
            {
                try
                {
                    // For "9" this gives the DPT-9 base type, and for "252" it gives null because
                    // no base type with that number exists; a non-numeric string like "abc" throws
                    // NumberFormatException, which is swallowed so the method returns null.
                    return getDatapointType(Integer.parseInt(id));
                }
                catch (NumberFormatException nfe) {} // ignore NumberFormatException
            }
            else
            {
                // Splits at the first dot only: "9.001" becomes "9" and "001", while "9.0.1" gives
                // the minor "0.1", which later fails to parse and yields null.
                String strMajor = id.substring(0, dot);
                String strMinor = id.substring(dot + 1);

                // Starts as true so that an empty minor, as in "9.", counts as all x and resolves
                // to the base type DPT-9.
                boolean isXXX = true;

                int length = strMinor.length();
                // Checks every character of the minor; a single non-x character such as in "9.x1"
                // switches to parsing, which then fails and returns null.
                for (int i = 0; i < length; i++)
                {
                    // Both lower-case and upper-case x are accepted, so "9.xxx", "9.XXX" and
                    // "9.xX" all resolve to DPT-9.
                    if ((strMinor.charAt(i) != 'x') && (strMinor.charAt(i) != 'X'))
                    {
                        isXXX = false;
                        break;
                    }
                }

                try
                {
                    // An all-x minor asks only for the base type; otherwise the two-argument
                    // lookup runs, so "9.001" gives DPST-9-1, "9.999" falls back to DPT-9 and
                    // "99.1" gives null because neither key exists.
                    return isXXX ? getDatapointType(Integer.parseInt(strMajor)) :
                            getDatapointType(Integer.parseInt(strMajor), Integer.parseInt(strMinor));
                }
                catch (NumberFormatException nfe) {} // ignore NumberFormatException
            }
        }
        // Still null at this point whenever parsing failed or no key matched; no exception escapes
        // for a non-null id.
        return result;
    }


    /**
     * Returns the Datapoint Type with the given major number, and minor number x.
     * @param major datapoint type major
     * @return DatapointType
     */
    public static DatapointType getDatapointType(int major)
    {
        // Builds the base-type key, so 9 gives "DPT-9"; base types are the only entries with that
        // prefix, and a missing major returns null.
        return DATAPOINT_TYPES.get("DPT-" + major);
    }


    /**
     * Returns the Datapoint Type with the given major number, and minor number,
     * or the Datapoint Type of the major number if there is none.
     * @param major datapoint type major
     * @param minor datapoint type minor
     * @return DatapointType
     */
    public static DatapointType getDatapointType(int major, int minor)
    {
        // Builds the subtype key, for example (5, 1) gives "DPST-5-1"; string concatenation of a
        // negative minor gives keys like "DPST-5--1", which none of the constants use.
        DatapointType result = DATAPOINT_TYPES.get("DPST-" + major + '-' + minor);
        // On a miss it falls back to the base type, so (5, 2) returns DPT_5 and a major with no
        // base type at all returns null.
        return (result != null) ? result : getDatapointType(major);
    }


    /**
     * Returns the list of DatapointType's with the given size in bits.
     * @param size bit size of the datapoint
     * @return sorted list of DatapointTypes, or null if there are none
     */
    public static List<DatapointType> getDatapointTypesBySize(int size)
    {
        // The boxed size is the cache key; one list is computed per distinct size and reused
        // afterwards.
        Integer sizeInBits = new Integer(size);
        // A cached entry means the registry scan already ran for this size, so types constructed
        // after that first call are not added to it.
        List<DatapointType> list = DATAPOINT_TYPES_BY_SIZE.get(sizeInBits);
        if (list == null)
        {
            list = new ArrayList<DatapointType>();
            // Scans the registry in insertion order, which is declaration order for the constants,
            // before sorting.
            for (DatapointType dpt : DATAPOINT_TYPES.values())
            {
                if (dpt.size == size)
                {
                    list.add(dpt);
                }
            }
            // Sorts with compareTo, so major comes first, then minor; for size 4 this gives DPT_3,
            // then DPT_CONTROL_DIMMING, then DPT_CONTROL_BLINDS. Collections.sort is stable, so
            // entries that compare equal keep their registration order.
            Collections.sort(list);
            // The cache stores an unmodifiable view, so lists returned from later calls for the
            // same size reject changes.
            DATAPOINT_TYPES_BY_SIZE.put(sizeInBits, Collections.unmodifiableList(list));
        }
        // An empty match is cached too, but is returned as null, so for a size like 5 callers get
        // null on every call rather than an empty list.
        return list.isEmpty() ? null : list;
    }


    /**
     * Returns the most common DatapointTypes given the size in bits.
     * @param size bit size of the datapoint
     * @return DatapointType
     */
    public static DatapointType getDatapointTypeBySize(int size)
    {
        // Returns one fixed representative type per bit width, independent of the registry and of
        // getDatapointTypesBySize.
        switch (size) {
            // Width 1 maps to the switch subtype rather than the 1-bit base type.
            case 0x01:
                return DPT_SWITCH;
            case 0x02:
                return DPT_SWITCH_CONTROL;
            // Width 3 is only declared by major 31, so its single subtype is returned.
            case 0x03:
                return DPT_PB_ACTION_HVAC_EXTENDED;
            case 0x04:
                return DPT_CONTROL_DIMMING;
            // Width 8 is shared by many majors; the unsigned counter of major 5 is the one chosen.
            case 0x08:
                return DPT_VALUE_1_UCOUNT;
            // 0x10 is 16 bits, and the signed two-byte counter of major 8 is chosen over the
            // unsigned one of major 7.
            case 0x10:
                return DPT_VALUE_2_COUNT;
            // 0x18 is 24 bits; the date type is chosen, so its value class is String even though
            // most 24-bit types here are Integer-valued.
            case 0x18:
                return DPT_DATE;
            case 0x20:
                return DPT_VALUE_4_COUNT;
            // 0x28 is 40 bits and maps to a 5-octet type of major 215.
            case 0x28:
                return DPT_STATUS_BOC;
            // 0x30 is 48 bits and maps to the alarm info type of major 219.
            case 0x30:
                return DPT_ALARM_INFO;
            case 0x40:
                return DPT_DATE_TIME;
            // 0x70 is 112 bits, the 14-byte size declared for major 16 strings.
            case 0x70:
                return DPT_STRING_8859_1;
            // Size 0 is the variable-length marker and maps to the major-24 string type.
            case 0x00:
                return DPT_VARSTRING_8859_1;
            // Widths without a case, such as 0x38 or 5, return null.
            default:
                return null;
        }
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(DatapointType dpt)
    {
        // Ordering looks only at the major and minor numbers, never at the id, so two types with
        // equal numbers but different ids compare as 0 even though equals treats them as
        // different.
        if (this.major == dpt.major)
        {
            // Compares minors without subtraction, so no int overflow can occur; for example DPT_3
            // (3, -1) against DPT_CONTROL_DIMMING (3, 7) returns -1.
            return (this.minor < dpt.minor) ? -1 : ((this.minor == dpt.minor) ? 0 : 1);
        }
        else
        {
            // Different majors decide the order outright, so every major-2 type sorts before every
            // major-23 type whatever their minors are.
            return (this.major < dpt.major) ? -1 : 1;
        }
    }


    /**
     * Returns a copy of all registered DatapointTypes, sorted by id.
     * @return map with all datapoints
     */
    public static Map<String, DatapointType> getDatapointTypes()
    {
        // Returns a new TreeMap holding the same DatapointType references, so changes to the map
        // do not touch the registry. The order is by id string, so all "DPST-" ids come before all
        // "DPT-" ids (S sorts before T) and "DPST-1-10" comes before "DPST-1-9".
        return new TreeMap<String, DatapointType>(DATAPOINT_TYPES);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // 0x1F is 31, the usual multiplier for combining hash codes.
        final int prime = 0x1F;
        int result = 1;
        // Only the id contributes, matching equals; a null id gives 31 * 1 + 0 = 31, and otherwise
        // the result is 31 plus the id's own hash code.
        result = (prime * result) + ((this.id == null) ? 0 : this.id.hashCode());
        return result;
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Identical references are equal without any field checks.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same runtime class; the class is final, so this amounts to requiring
        // another DatapointType.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        DatapointType other = (DatapointType) obj;
        // Two null ids count as equal; a null id never equals a non-null one.
        if (this.id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        }
        else if (!this.id.equals(other.id))
        {
            return false;
        }
        // Reached only when both ids are null or equal as strings.
        return true;
    }
}
