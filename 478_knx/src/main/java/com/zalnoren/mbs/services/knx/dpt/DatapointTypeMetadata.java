/*
 * Builds, during class initialization, a static registry that maps each datapoint type to its
 * value range, unit, description or named values, and answers lookups against it. The private
 * constructors that take a datapoint type register the new instance in the shared MAP as a side
 * effect, so the public constants below mainly exist to run that registration in declaration
 * order. Later entries can depend on earlier ones: the unit-plus-template constructor copies
 * another constant's bounds, and the five-argument constructor reads the bounds of an already
 * registered major-number type. The boolean constructor also registers a second, unnamed
 * four-value variant under the next major number. getMetadata reads MAP, falling back from a full
 * type to its major-number type.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Utility class that encapsulates metadata for one Datapoint Type. */
public final class DatapointTypeMetadata {

	/** map constants for real metadata types */
	public static final Map<DatapointType, DatapointTypeMetadata> MAP = new LinkedHashMap<DatapointType, DatapointTypeMetadata>();

	/** Integer 0 */
	private static final Integer INTEGER_0 = new Integer(0);
	/** Integer -128 */
	private static final Integer INTEGER_128_NEG = new Integer(-128);
	/** Integer 127 */
	private static final Integer INTEGER_127 = new Integer(127);
	/** Integer 255 */
	private static final Integer INTEGER_255 = new Integer(255);
	/** Integer 65535 */
	private static final Integer INTEGER_65535 = new Integer(65535);
	/** Integer -32768 */
	private static final Integer INTEGER_32768_NEG = new Integer(-32768);
	/** Integer 32767 */
	private static final Integer INTEGER_32767 = new Integer(32767);

	/** Long 0 */
	private static final Long LONG_0 = new Long(0);
	/** Long -2147483648 */
	private static final Long LONG_2147483648_NEG = new Long(-2147483648L);
	/** Long 2147483647 */
	private static final Long LONG_2147483647 = new Long(2147483647L);

	/** Double 0 */
	private static final Double DOUBLE_0 = new Double(0.0);
	/** Double 670760 */
	private static final Double DOUBLE_670760 = new Double(670760.0);
	/** Double -670760 */
	private static final Double DOUBLE_670760_NEG = new Double(-670760.0);
	/** Double -3.4028234663852886E38 */
	private static final Double DOUBLE_MIN = new Double(-3.4028234663852886E38);
	/** Double 3.4028234663852886E38 */
	private static final Double DOUBLE_MAX = new Double(3.4028234663852886E38);

	/**
	 * MAP and the number constants sit above this line because static initializers run in textual
	 * order, and every constructor call below puts into MAP. A duplicate type anywhere in this
	 * list throws IllegalArgumentException during class initialization, which surfaces as an
	 * ExceptionInInitializerError and leaves the whole class unusable.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_1 = new DatapointTypeMetadata(DatapointType.DPT_1, "False", "True"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_SWITCH = new DatapointTypeMetadata(DatapointType.DPT_SWITCH, "Off", "On"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_BOOL = new DatapointTypeMetadata(DatapointType.DPT_BOOL, "False", "True"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_ENABLE = new DatapointTypeMetadata(DatapointType.DPT_ENABLE, "Disable", "Enable"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_RAMP = new DatapointTypeMetadata(DatapointType.DPT_RAMP, "No ramp", "Ramp"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_ALARM = new DatapointTypeMetadata(DatapointType.DPT_ALARM, "No alarm", "Alarm"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_BINARY_VALUE = new DatapointTypeMetadata(DatapointType.DPT_BINARY_VALUE, "Low", "High"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_STEP = new DatapointTypeMetadata(DatapointType.DPT_STEP, "Decrease", "Increase"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The first string always maps to "false" and the second to "true", whatever their wording;
	 * here "Up" is the false label and "Down" the true one, so swapping the two arguments flips
	 * the stored meaning.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_UPDOWN = new DatapointTypeMetadata(DatapointType.DPT_UPDOWN, "Up", "Down"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_OPEN_CLOSE = new DatapointTypeMetadata(DatapointType.DPT_OPEN_CLOSE, "Open", "Close"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_START = new DatapointTypeMetadata(DatapointType.DPT_START, "Stop", "Start"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_STATE = new DatapointTypeMetadata(DatapointType.DPT_STATE, "Inactive", "Active"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_INVERT = new DatapointTypeMetadata(DatapointType.DPT_INVERT, "Not inverted", "Inverted"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_DIM_SEND_STYLE = new DatapointTypeMetadata(DatapointType.DPT_DIM_SEND_STYLE, "Start/stop", "Cyclically"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_INPUT_SOURCE = new DatapointTypeMetadata(DatapointType.DPT_INPUT_SOURCE, "Fixed", "Calculated"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_RESET = new DatapointTypeMetadata(DatapointType.DPT_RESET, "no action(dummy)", "reset command(trigger)"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_ACK = new DatapointTypeMetadata(DatapointType.DPT_ACK, "no action(dummy)", "acknowledge command(trigger)"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Both labels are equal, so the second put replaces the first and the map ends up with a
	 * single entry, "trigger" mapped to "true"; the generated control-bit variant, if created,
	 * likewise holds two keys instead of four.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_TRIGGER = new DatapointTypeMetadata(DatapointType.DPT_TRIGGER, "trigger", "trigger"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_OCCUPANCY = new DatapointTypeMetadata(DatapointType.DPT_OCCUPANCY, "no occupied", "occupied"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_WINDOW_DOOR = new DatapointTypeMetadata(DatapointType.DPT_WINDOW_DOOR, "closed", "open"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_LOGICAL_FUNCTION = new DatapointTypeMetadata(DatapointType.DPT_LOGICAL_FUNCTION, "logical function OR", "logical function AND"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_SCENE_AB = new DatapointTypeMetadata(DatapointType.DPT_SCENE_AB, "scene A", "scene B"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_SHUTTER_BLINDS_MODE = new DatapointTypeMetadata(DatapointType.DPT_SHUTTER_BLINDS_MODE, "only move Up/Down mode (shutter)", "move Up/Down + StepStop mode (blind)"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final DatapointTypeMetadata DPT_METADATA_HEAT_COOL = new DatapointTypeMetadata(DatapointType.DPT_HEAT_COOL, "cooling", "heating"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * From here on, entries carry a numeric range instead of named values, so getEnumValues
	 * returns null for them; a null unit argument means getUnit returns null.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_3 = new DatapointTypeMetadata(DatapointType.DPT_3, INTEGER_0, new Integer(15), null);
	/**
	 * Serves as range template for the unit-only entries below that pass it, which copy its 0 and
	 * 255 bounds at construction time; each such entry has to be declared after it, as the
	 * template constructor reads its bounds immediately.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_5 = new DatapointTypeMetadata(DatapointType.DPT_5, INTEGER_0, INTEGER_255, null);
	public static final DatapointTypeMetadata DPT_METADATA_SCALING = new DatapointTypeMetadata(DatapointType.DPT_SCALING, INTEGER_0, new Integer(100), "%"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_ANGLE = new DatapointTypeMetadata(DatapointType.DPT_ANGLE, INTEGER_0, new Integer(360), "\u00B0"); //$NON-NLS-1$
	/**
	 * Built through the template constructor, so it ends up with the range 0 to 255 taken from
	 * DPT_METADATA_5 and its own unit "%"; the template's null unit is not carried over.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_PERCENT_U8 = new DatapointTypeMetadata(DatapointType.DPT_PERCENT_U8, "%", DPT_METADATA_5); //$NON-NLS-1$
	/**
	 * Uses the four-argument constructor, so both bounds stay null; unlike the five-argument
	 * constructor, this one never falls back to the major-number type's range.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_DECIMAL_FACTOR = new DatapointTypeMetadata(DatapointType.DPT_DECIMAL_FACTOR, null, null, "ratio");
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_1_UCOUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_1_UCOUNT, "counter pulse", DPT_METADATA_5); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_TARIFF = new DatapointTypeMetadata(DatapointType.DPT_TARIFF, INTEGER_0, INTEGER_255, null);
	/**
	 * Signed one-byte range -128 to 127, used as template by the two entries that follow.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_6 = new DatapointTypeMetadata(DatapointType.DPT_6, INTEGER_128_NEG, INTEGER_127, null);
	public static final DatapointTypeMetadata DPT_METADATA_PERCENT_V8 = new DatapointTypeMetadata(DatapointType.DPT_PERCENT_V8, "%", DPT_METADATA_6); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_1_COUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_1_COUNT, "counter pulse", DPT_METADATA_6); //$NON-NLS-1$
	/**
	 * Range 0 to 65535 shared through the template constructor by the unsigned two-byte entries
	 * down to DPT_METADATA_UEL_CURRENT_MA, except the two scaled time-period entries that pass
	 * their own bounds.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_7 = new DatapointTypeMetadata(DatapointType.DPT_7, INTEGER_0, INTEGER_65535, null);
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_2_UCOUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_2_UCOUNT, "pulse", DPT_METADATA_7); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_TIME_PERIOD_MSEC = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_MSEC, "ms", DPT_METADATA_7); //$NON-NLS-1$
	/**
	 * Bounds are given directly and scaled rather than copied: 655350 is 65535 times 10, and the
	 * next entry's 6553500 is 65535 times 100, both still stored as Integer.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_TIME_PERIOD_10_MSEC = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_10_MSEC, INTEGER_0, new Integer(655350), "ms"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_TIME_PERIOD_100_MSEC = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_100_MSEC, INTEGER_0, new Integer(6553500), "ms"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_TIME_PERIOD_SEC = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_SEC, "s", DPT_METADATA_7); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_TIME_PERIOD_MIN = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_MIN, "min", DPT_METADATA_7); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_TIME_PERIOD_HRS = new DatapointTypeMetadata(DatapointType.DPT_TIME_PERIOD_HRS, "h", DPT_METADATA_7); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_UEL_CURRENT_MA = new DatapointTypeMetadata(DatapointType.DPT_UEL_CURRENT_MA, "mA", DPT_METADATA_7); //$NON-NLS-1$
	/**
	 * Signed two-byte range -32768 to 32767, copied by the template-constructor entries below it.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_8 = new DatapointTypeMetadata(DatapointType.DPT_8, INTEGER_32768_NEG, INTEGER_32767, null);
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_2_COUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_2_COUNT, "pulses", DPT_METADATA_8); //$NON-NLS-1$
	/**
	 * Bounds are the DPT_METADATA_8 range divided by 100: -32768 / 100 = -327.68 and 32767 / 100 =
	 * 327.67, stored as Double instead of Integer, so getMinValue returns a Double here.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_PERCENT_V16 = new DatapointTypeMetadata(DatapointType.DPT_PERCENT_V16, new Double(-327.68), new Double(327.67), "%");
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_MSEC = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_MSEC, "ms", DPT_METADATA_8); //$NON-NLS-1$
	/**
	 * Scaled by 10 from the signed two-byte range: -32768 times 10 = -327680 and 32767 times 10 =
	 * 327670; the next entry scales the same range by 100 to -3276800 and 3276700.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_10_MSEC = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_10_MSEC, new Integer(-327680), new Integer(327670), "ms"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_100_MSEC = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_100_MSEC, new Integer(-3276800), new Integer(3276700), "ms"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_SEC = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_SEC, "s", DPT_METADATA_8); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_MIN = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_MIN, "min", DPT_METADATA_8); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DELTA_TIME_HRS = new DatapointTypeMetadata(DatapointType.DPT_DELTA_TIME_HRS, "h", DPT_METADATA_8);
	public static final DatapointTypeMetadata DPT_METADATA_ROTATION_ANGLE = new DatapointTypeMetadata(DatapointType.DPT_ROTATION_ANGLE, "\u00B0", DPT_METADATA_8); //$NON-NLS-1$
	/**
	 * Double range template for the entries below that pass DPT_METADATA_9; entries needing a
	 * different lower bound, such as the temperature, lux and pressure ones, pass both bounds
	 * directly instead.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_9 = new DatapointTypeMetadata(DatapointType.DPT_9, DOUBLE_670760_NEG, DOUBLE_670760, null);
	/**
	 * Keeps the DPT_METADATA_9 upper bound but replaces the lower bound with -273.0, which is why
	 * it goes through the four-argument constructor rather than the template one.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TEMP = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TEMP, new Double(-273.0), DOUBLE_670760, "\u2103"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TEMPD = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TEMPD, "\u212A", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TEMPA = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TEMPA, "\u212A/h", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LUX, DOUBLE_0, DOUBLE_670760, "lx"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_WSP = new DatapointTypeMetadata(DatapointType.DPT_VALUE_WSP, DOUBLE_0, DOUBLE_670760, "m/s"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_PRES = new DatapointTypeMetadata(DatapointType.DPT_VALUE_PRES, DOUBLE_0, DOUBLE_670760, "Pa"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_HUMIDITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_HUMIDITY, DOUBLE_0, DOUBLE_670760, "%"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_AIR_QUALITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_AIR_QUALITY, DOUBLE_0, DOUBLE_670760, "ppm"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TIME_1 = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TIME_1, "s", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TIME_2 = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TIME_2, "ms", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_VOLT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_VOLT, "mV", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_CURR = new DatapointTypeMetadata(DatapointType.DPT_VALUE_CURR, "mA", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_POWER_DENSITY = new DatapointTypeMetadata(DatapointType.DPT_POWER_DENSITY, "W/m\u00B2", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_KELVIN_PER_PERCENT = new DatapointTypeMetadata(DatapointType.DPT_KELVIN_PER_PERCENT, "\u212A", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_POWER = new DatapointTypeMetadata(DatapointType.DPT_POWER, "kW", DPT_METADATA_9); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_VOLUME_FLOW = new DatapointTypeMetadata(DatapointType.DPT_VALUE_VOLUME_FLOW, "l/h", DPT_METADATA_9); //$NON-NLS-1$
	/**
	 * This entry and the next two use 670760.96 as upper bound rather than the DOUBLE_670760
	 * constant used above, so their maximum is 0.96 higher than that of the DPT_METADATA_9 group.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_RAIN_AMOUNT = new DatapointTypeMetadata(DatapointType.DPT_RAIN_AMOUNT, new Double(-671088.64), new Double(670760.96), "l/m\u00B2"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TEMP_F = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TEMP_F, new Double(-459.6), new Double(670760.96), "\u2109"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_WSP_KM = new DatapointTypeMetadata(DatapointType.DPT_VALUE_WSP_KMH, DOUBLE_0, new Double(670760.96), "km/h"); //$NON-NLS-1$
	/**
	 * Upper bound 4294967295 is 2^32 - 1, which exceeds Integer.MAX_VALUE and therefore is held in
	 * a Long; entries copying this template also return Long bounds.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_12 = new DatapointTypeMetadata(DatapointType.DPT_12, LONG_0, new Long(4294967295L), null);
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_4_UCOUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_4_UCOUNT, "pulse", DPT_METADATA_12); //$NON-NLS-1$
	/**
	 * Bounds equal Integer.MIN_VALUE and Integer.MAX_VALUE but are stored as Long, so this entry
	 * and every template user below return Long from getMinValue and getMaxValue, not Integer.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_13 = new DatapointTypeMetadata(DatapointType.DPT_13, LONG_2147483648_NEG, LONG_2147483647, null);
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_4_COUNT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_4_COUNT, "pulse", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_FLOW_RATE_M3_H = new DatapointTypeMetadata(DatapointType.DPT_FLOW_RATE_M3_H, "m\u00B3/h", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_ACTIVE_ENERGY = new DatapointTypeMetadata(DatapointType.DPT_ACTIVE_ENERGY, "Wh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_APPARANT_ENERGY = new DatapointTypeMetadata(DatapointType.DPT_APPARANT_ENERGY, "VAh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_REACTIVE_ENERGY = new DatapointTypeMetadata(DatapointType.DPT_REACTIVE_ENERGY, "varh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_ACTIVE_ENERGY_KWH = new DatapointTypeMetadata(DatapointType.DPT_ACTIVE_ENERGY_KWH, "kWh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_APPARANT_ENERGY_KVAH = new DatapointTypeMetadata(DatapointType.DPT_APPARANT_ENERGY_KVAH, "kVAh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_REACTIVE_ENERGY_KVARH = new DatapointTypeMetadata(DatapointType.DPT_REACTIVE_ENERGY_KVARH, "kvarh", DPT_METADATA_13); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_LONG_DELTA_TIME_SEC = new DatapointTypeMetadata(DatapointType.DPT_LONG_DELTA_TIME_SEC, "s", DPT_METADATA_13); //$NON-NLS-1$
	/**
	 * Range is plus and minus 3.4028234663852886E38, the largest finite float value widened to
	 * double. The entries below that pass null bounds look up their major-number type in MAP while
	 * being built, so they only get a range if that type's entry was registered earlier in this
	 * list.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_14 = new DatapointTypeMetadata(DatapointType.DPT_14, DOUBLE_MIN, DOUBLE_MAX, null);
	/**
	 * Five-argument constructor with null bounds: if this type has a minor number, the range is
	 * copied from its registered major-number type; otherwise both bounds stay null. The last
	 * argument becomes the description.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ACCELERATION = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ACCELERATION, null, null, "m/s\u00B2", "Represents acceleration"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ACCELERATION_ANGULAR = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ACCELERATION_ANGULAR, null, null, "rad/s\u00B2", "Represents acceleration (angular)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUEA_CTIVATION_ENERGYR = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ACTIVATION_ENERGY, null, null, "J/mol", "Represents activation energy"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ACTIVITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ACTIVITY, null, null, "Bq", "Represents activity (radioactive)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MOL = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MOL, null, null, "mol", "Represents amount of substance"); //$NON-NLS-1$
	/**
	 * Unit is null here, so getUnit returns null, while the range inheritance still happens
	 * exactly as for the neighbouring entries.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_AMPLITUDE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_AMPLITUDE, null, null, null, "Represents amplitude - unit as appropriate"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ANGLE_RAD = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ANGLE_RAD, null, null, "rad", "Represents angle (radiant)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ANGLE_DEG = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ANGLE_DEG, null, null, "\u00B0", "Represents angle (degree)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ANGULAR_MOMENTUM = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ANGULAR_MOMENTUM, null, null, "Js", "Represents angular momentum"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ANGULAR_VELOCITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ANGULAR_VELOCITY, null, null, "rad/s", "Represents angular velocity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_AREA = new DatapointTypeMetadata(DatapointType.DPT_VALUE_AREA, null, null, "m\u00B2", "Represents area"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_CAPACITANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_CAPACITANCE, null, null, "F", "Represents capacitance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_CHARGE_DENSITY_SURFACE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_CHARGE_DENSITY_SURFACE, null, null, "C/m\u00B2", "Represents charge density (surface)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_CHARGE_DENSITY_VOLUME = new DatapointTypeMetadata(DatapointType.DPT_VALUE_CHARGE_DENSITY_VOLUME, null, null, "C/m\u00B3", "Represents charge density (volume)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_COMPRESSIBILITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_COMPRESSIBILITY, null, null, "m\u00B2/N", "Represents compressibility"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_CONDUCTANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_CONDUCTANCE, null, null, "S", "Represents conductance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRICAL_CONDUCTIVITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRICAL_CONDUCTIVITY, null, null, "S/m", "Represents conductivity (electrical)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_DENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_DENSITY, null, null, "kg/m\u00B3", "Represents density"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_CHARGE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_CHARGE, null, null, "C", "Represents electric charge"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_CURRENT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_CURRENT, null, null, "A", "Represents electric current"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_CURRENT_DENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_CURRENT_DENSITY, null, null, "A/m\u00B2", "Represents electric current density"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_DIPOLE_MOMENT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_DIPOLE_MOMENT, null, null, "Cm", "Represents electric dipole moment"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_DISPLACEMENT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_DISPLACEMENT, null, null, "C/m\u00B2", "Represents electric displacement"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_FIELD_STRENGTH = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_FIELD_STRENGTH, null, null, "V/m", "Represents electric field strength"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_FLUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_FLUX, null, null, "C", "Represents electric flux"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_FLUX_DENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_FLUX_DENSITY, null, null, "C/m\u00B2", "Represents electric flux density"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_POLARIZATION = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_POLARIZATION, null, null, "C/m\u00B2", "Represents electric polarization"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_POTENTIAL = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_POTENTIAL, null, null, "V", "Represents electric potential"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTRIC_POTENTIAL_DIFFERENCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTRIC_POTENTIAL_DIFFERENCE, null, null, "V", "Represents electric potential difference"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTROMAGNETIC_MOMENT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTROMAGNETIC_MOMENT, null, null, "Am\u00B2", "Represents electromagnetic moment"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ELECTROMOTIVE_FORCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ELECTROMOTIVE_FORCE, null, null, "V", "Represents electromotive force"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ENERGY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ENERGY, null, null, "J", "Represents energy"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_FORCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_FORCE, null, null, "N", "Represents force"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_FREQUENCY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_FREQUENCY, null, null, "Hz", "Represents frequency"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ANGULAR_FREQUENCY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ANGULAR_FREQUENCY, null, null, "rad/s", "Represents frequency (angular - pulsatance)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_HEAT_CAPACITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_HEAT_CAPACITY, null, null, "J/\u212A", "Represents heat capacity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_HEAT_FLOW_RATE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_HEAT_FLOW_RATE, null, null, "W", "Represents heat flow rate"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_HEAT_QUANTITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_HEAT_QUANTITY, null, null, "J", "Represents heat (quantity)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_IMPEDANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_IMPEDANCE, null, null, "\u2126", "Represents impedance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LENGTH = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LENGTH, null, null, "m", "Represents length"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LIGHT_QUANTITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LIGHT_QUANTITY, null, null, "J", "Represents light (quantity)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LUMINANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LUMINANCE, null, null, "cd/m\u00B2", "Represents luminance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LUMINOUS_FLUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LUMINOUS_FLUX, null, null, "lm", "Represents luminous flux"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_LUMINOUS_INTENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_LUMINOUS_INTENSITY, null, null, "cd", "Represents luminous intensity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIC_FIELD_STRENGTH = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIC_FIELD_STRENGTH, null, null, "A/m", "Represents magnetic field strength"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIC_FLUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIC_FLUX, null, null, "Wb", "Represents magnetic flux"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIC_FLUX_DENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIC_FLUX_DENSITY, null, null, "T", "Represents magnetic flux density"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIC_MOMENT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIC_MOMENT, null, null, "Am\u00B2", "Represents magnetic moment"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIC_POLARIZATION = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIC_POLARIZATION, null, null, "T", "Represents magnetic polarization"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETIZATION = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETIZATION, null, null, "A/m", "Represents magnetization"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MAGNETOMOTIVE_FORCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MAGNETOMOTIVE_FORCE, null, null, "A", "Represents magneto motive force"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MASS = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MASS, null, null, "kg", "Represents mass"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MASS_FLUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MASS_FLUX, null, null, "kg/s", "Represents mass flux"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_MOMENTUM = new DatapointTypeMetadata(DatapointType.DPT_VALUE_MOMENTUM, null, null, "N/s", "Represents momentum"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_PHASE_ANGLE_RAD = new DatapointTypeMetadata(DatapointType.DPT_VALUE_PHASE_ANGLE_RAD, null, null, "rad", "Represents phase angle (radiant)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_PHASE_ANGLE_DEG = new DatapointTypeMetadata(DatapointType.DPT_VALUE_PHASE_ANGLE_DEG, null, null, "\u00B0", "Represents phase angle (degrees)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_POWER = new DatapointTypeMetadata(DatapointType.DPT_VALUE_POWER, null, null, "W", "Represents power"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_POWER_FACTOR = new DatapointTypeMetadata(DatapointType.DPT_VALUE_POWER_FACTOR, null, null, "cos \u03A6", "Represents power factor"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_PRESSURE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_PRESSURE, null, null, "Pa", "Represents pressure"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_REACTANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_REACTANCE, null, null, "\u2126", "Represents reactance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_RESISTANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_RESISTANCE, null, null, "\u2126", "Represents resistance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_RESISTIVITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_RESISTIVITY, null, null, "\u2126m", "Represents resistivity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_SELF_INDUCTANCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_SELF_INDUCTANCE, null, null, "H", "Represents self inductance"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_SOLID_ANGLE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_SOLID_ANGLE, null, null, "sr", "Represents solid angle"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_SOUND_INTENSITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_SOUND_INTENSITY, null, null, "W/m\u00B2", "Represents sound intensity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_SPEED = new DatapointTypeMetadata(DatapointType.DPT_VALUE_SPEED, null, null, "m/s", "Represents speed"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_STRESS = new DatapointTypeMetadata(DatapointType.DPT_VALUE_STRESS, null, null, "Pa", "Represents stress"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_SURFACE_TENSION = new DatapointTypeMetadata(DatapointType.DPT_VALUE_SURFACE_TENSION, null, null, "N/m", "Represents surface tension"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_COMMON_TEMPERATURE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_COMMON_TEMPERATURE, null, null, "\u2103", "Represents temperature (common)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_ABSOLUTE_TEMPERATURE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_ABSOLUTE_TEMPERATURE, null, null, "\u212A", "Represents temperature (absolute)"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TEMPERATURE_DIFFERENCE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TEMPERATURE_DIFFERENCE, null, null, "\u212A", "Represents temperature difference"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_THERMAL_CAPACITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_THERMAL_CAPACITY, null, null, "J/\u212A", "Represents thermal capacity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_THERMAL_CONDUCTIVITY = new DatapointTypeMetadata(DatapointType.DPT_VALUE_THERMAL_CONDUCTIVITY, null, null, "W/(m \u212A)", "Represents thermal conductivity"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_THERMOELECTRIC_POWER = new DatapointTypeMetadata(DatapointType.DPT_VALUE_THERMOELECTRIC_POWER, null, null, "V/\u212A", "Represents thermoelectic power"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TIME = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TIME, null, null, "s", "Represents time"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_TORQUE = new DatapointTypeMetadata(DatapointType.DPT_VALUE_TORQUE, null, null, "N m", "Represents torque"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_VOLUME = new DatapointTypeMetadata(DatapointType.DPT_VALUE_VOLUME, null, null, "m\u00B3", "Represents volume"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_VOLUME_FLUX = new DatapointTypeMetadata(DatapointType.DPT_VALUE_VOLUME_FLUX, null, null, "m\u00B3/s", "Represents volume flux"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_VALUE_WEIGHT = new DatapointTypeMetadata(DatapointType.DPT_VALUE_WEIGHT, null, null, "N", "Represents weight"); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_VALUE_WORK = new DatapointTypeMetadata(DatapointType.DPT_VALUE_WORK, null, null, "J", "Represents work"); //$NON-NLS-1$
	/**
	 * Range 0 to 63 with no unit, built with the four-argument constructor, so no description is
	 * stored.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_SCENE_NUMBER = new DatapointTypeMetadata(DatapointType.DPT_SCENE_NUMBER, INTEGER_0, new Integer(63), null);
	/**
	 * Named-value entries take alternating label and code strings: here "autonomous" maps to "0",
	 * "slave" to "1" and "master" to "2". Labels are the map keys, so two equal labels in one
	 * array would keep only the last code.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_SCLO_MODE = new DatapointTypeMetadata(DatapointType.DPT_SCLO_MODE, "SCLO Mode", new String[]{"autonomous", "0", "slave", "1", "master", "2"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_BUILDING_MODE = new DatapointTypeMetadata(DatapointType.DPT_BUILDING_MODE, "Building Mode", new String[]{"Building in use", "0", "Building not uses", "1", "Building protection", "2"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_OCC_MODE = new DatapointTypeMetadata(DatapointType.DPT_OCC_MODE, "Occupancy Mode", new String[]{"occupied", "0", "standby", "1", "no occupied", "2"}); //$NON-NLS-1$
	/**
	 * Four pairs give an initial Hashtable capacity of 8 / 2 = 4; the second argument becomes the
	 * description, not a unit.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_PRIORITY = new DatapointTypeMetadata(DatapointType.DPT_PRIORITY, "Priority", new String[]{"High", "0", "Medium", "1", "Low", "2", "void", "3"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_ALARM_CLASS_TYPE = new DatapointTypeMetadata(DatapointType.DPT_ALARM_CLASS_TYPE, "Alarm Class Type",
		new String[]{"reserved (not used)", "0", "simple alarm", "1", "basic alarm", "2", "extended alarm", "3"}); //$NON-NLS-1$
	/**
	 * Nineteen pairs mapping labels to codes "0" through "18"; the array length must stay even,
	 * since the constructor reads element i + 1 for every even index i.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_ERROR_CLASS_SYSTEM = new DatapointTypeMetadata(DatapointType.DPT_ERROR_CLASS_SYSTEM, "Error Class System",
		new String[]{"no fault", "0",
		"general device fault", "1",
		"communication fault", "2",
		"configuration fault", "3",
		"hardware fault", "4",
		"software fault", "5",
		"insufficient non volatile memory", "6",
		"insufficient volatile memory", "7",
		"memory allocation command with size 0 received", "8",
		"CRC error", "9",
		"watchdog reset detected", "10",
		"invalid opcode detected", "11",
		"general protection fault", "12",
		"maximal table length exceeded", "13",
		"undefined load command", "14",
		"Group address Table is not sorted", "15",
		"invalid collection number (TSAP)", "16",
		"invalid Group Object number (ASAP)", "17",
		"Group Object Type exceeds", "18"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_ERROR_CLASS_HVAC = new DatapointTypeMetadata(DatapointType.DPT_ERROR_CLASS_HVAC, "Alarm Class HVAC",
		new String[]{"no fault", "0", "sensor fault", "1", "process fault/controller fault", "2", "actuator fault", "3", "other fault", "4"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_BEAUFORT_WIND_FORCE_SCALE = new DatapointTypeMetadata(DatapointType.DPT_BEAUFORT_WIND_FORCE_SCALE,
		"Wind Force Scale",
		new String[]{"calm (no wind)", "0", "light air", "1", "light breeze", "2", "gentle breeze", "3", "moderate breeze", "4", "fresh breeze", "5", "strong breeze", "6",
			"near gale/moderate gale", "7", "moderate  gale", "8", "strong gale", "9", "whole gale/storm", "10", "violent storm", "11", "hurricane", "12"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_HVAC_MODE = new DatapointTypeMetadata(DatapointType.DPT_HVAC_MODE, "HVAC Mode", new String[]{"Auto", "0", "Comfort", "1", "Standby", "2", "Economy", "3", "Building Protection", "4"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DHW_MODE = new DatapointTypeMetadata(DatapointType.DPT_DHW_MODE, "DHW Mode", new String[]{"Auto", "0", "Legio Protect", "1", "Normal", "2", "Reduced", "3", "Off/FrostProtect", "4"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_LOAD_PRIORITY = new DatapointTypeMetadata(DatapointType.DPT_LOAD_PRIORITY, "Load Priority", new String[]{"None", "0", "Shift load priority", "1", "Absolute load priority", "2"}); //$NON-NLS-1$
	/**
	 * Codes run from "0" to "17" and then jump to "20"; codes are stored exactly as written, so
	 * the map holds no labels for 18 or 19.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_HVAC_CONTR_MODE = new DatapointTypeMetadata(DatapointType.DPT_HVAC_CONTR_MODE, "HVAC Control Mode",
		new String[]{"Auto", "0", "Heat", "1", "Morning Warmup", "2", "Cool", "3", "Night Purge", "4", "Precool", "5", "Off", "6", "Test", "7", "Emergency Heat", "8", "Fan only", "9",
			"Free Cool", "10", "Ice", "11", "Maximum Heating Mode", "12", "Economic Heat/Cool Mode", "13", "Dehumidification", "14", "Calibration Mode", "15", "Emergency Cool Mode", "16",
			"Emergency Stream Mode", "17", "No Dem", "20"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_HVAC_EMERG_MODE = new DatapointTypeMetadata(DatapointType.DPT_HVAC_EMERG_MODE, "HVAC Emergency Mode",
		new String[]{"Normal", "0", "EmergPressure", "1", "EmergDepressure", "2", "EmergPurge", "3", "EmergShutdown", "4", "EmergFire", "5"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_CHANGEOVER_MODE = new DatapointTypeMetadata(DatapointType.DPT_CHANGEOVER_MODE, "Changeover Mode", new String[]{"Auto", "0", "Cooling Only", "1", "Heating Only", "2"}); //$NON-NLS-1$
	/**
	 * This array and the next two start at code "1" rather than "0", so none of these three maps
	 * contains a label whose code is "0".
	 */
	public static final DatapointTypeMetadata DPT_METADATA_VALVE_MODE = new DatapointTypeMetadata(DatapointType.DPT_VALVE_MODE, "Valve Mode",
		new String[]{"Heating stage A for normal heating", "1", "Heating stage B for heating with two stages (A +B)", "2", "Cool stage A for normal cooling", "3", "Cool stage B for cooling with two stages (A + B)", "4", "Heat/Cool for changeover applications", "5"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_DAMPER_MODE = new DatapointTypeMetadata(DatapointType.DPT_DAMPER_MODE, "Damper Mode",
		new String[]{"Fresh air", "1", "Supply Air", "2", "Extract Air 3", "3", "Extract Air 4", "4"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_HEATER_MODE = new DatapointTypeMetadata(DatapointType.DPT_HEATER_MODE, "Heater Mode",
		new String[]{"Heat Stage A On/Off", "1", "Heat Stage A Proportional", "2", "Heat Stage B Proportional", "3"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_FAN_MODE = new DatapointTypeMetadata(DatapointType.DPT_FAN_MODE, "Fan Mode", new String[]{"not running", "0", "permanently running", "1", "running in interval", "2"});
	/**
	 * Uses the same labels as DPT_METADATA_SCLO_MODE but with "master" as "1" and "slave" as "2",
	 * the reverse of that entry, so the two maps are not interchangeable.
	 */
	public static final DatapointTypeMetadata DPT_METADATA_MASTER_SLAVE_MODE = new DatapointTypeMetadata(DatapointType.DPT_MASTER_SLAVE_MODE, "Master Slave Mode",
		new String[]{"autonomous", "0", "master", "1", "slave", "2"}); //$NON-NLS-1$
	public static final DatapointTypeMetadata DPT_METADATA_STATUS_ROOM_SETP = new DatapointTypeMetadata(DatapointType.DPT_STATUS_ROOM_SETP, "Status Room Setpoint",
		new String[]{"normal setpoint", "0", "alternative setpoint", "1", "building protection setpoint", "2"}); //$NON-NLS-1$

	/** minimal value represented by this DPT */
	private Number minValue;
	/** maximal value represented by this DPT */
	private Number maxValue;
	/** unit of measure for this DPT */
	private String unit;
	/** enumerated values for this DPT */
	private Map<String, String> enumValues;
	/** DPT description. */
	private String description;

	/**
	 * Constructor for datapoint types with defined sub-type range.
	 *
	 * @param datapointType the datapoint type
	 * @param unit unit for measurement
	 * @param metadata the metadata for range
	 */
	private DatapointTypeMetadata(final DatapointType datapointType, final String unit, final DatapointTypeMetadata metadata) {
		// Copies the bounds of an already built instance and delegates to the four-argument
		// constructor, which performs the duplicate check and registration; the template's unit,
		// description and enum values are not carried over. A null metadata argument fails here
		// with a NullPointerException before anything is registered.
		this(datapointType, metadata.getMinValue(), metadata.getMaxValue(), unit);
	}

	/**
	 * Constructor for datapoint type with defined sub-type range.
	 *
	 * @param datapointType the datapoint type
	 * @param minValue the minimal value
	 * @param maxValue the maximal value
	 * @param unit unit for measurement
	 */
	private DatapointTypeMetadata(final DatapointType datapointType, final Number minValue, final Number maxValue, final String unit) {
		// The duplicate check runs before any field is set or MAP is touched, so a rejected type
		// leaves the registry unchanged.
		if (MAP.containsKey(datapointType)) {
			throw new IllegalArgumentException("Duplicate Datapoint Type Metadata: " + datapointType); //$NON-NLS-1$
		}

		// Bounds are stored as given, null included; minValue is not compared against maxValue,
		// and enumValues and description remain null for entries built this way.
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.unit = unit;

		// Registration comes last, after every field is set, so an instance is complete by the
		// time it becomes visible through MAP.
		MAP.put(datapointType, this);
	}

	/**
	 * Constructor for datapoint type with defined description and sub-type range. If no range is given, the range of
	 * the main type is used.
	 *
	 * @param datapointType the datapoint type
	 * @param minValue the minimal value
	 * @param maxValue the maximal value
	 * @param unit unit for measurement
	 * @param description the description
	 */
	private DatapointTypeMetadata(final DatapointType datapointType, Number minValue, Number maxValue, final String unit, final String description) {
		// Rejects a type already present in MAP, including one registered earlier as the generated
		// control-bit variant of a boolean type.
		if (MAP.containsKey(datapointType)) {
			throw new IllegalArgumentException("Duplicate Datapoint Type Metadata: " + datapointType); //$NON-NLS-1$
		}

		// Inheritance is all or nothing: it happens only when both bounds are null and the type
		// has a minor number, since minor -1 marks a major-number-only type. One given bound with
		// one null bound is stored unchanged.
		if (minValue == null && maxValue == null && datapointType.getMinorNumber() != -1) {
			// getDatapointType may return null for the major number; getMetadata then returns null
			// too, so tmp stays null and no exception is raised.
			final DatapointTypeMetadata tmp = getMetadata(DatapointType.getDatapointType(datapointType.getMajorNumber()));
			// A major type with no registered entry, or one declared later in this class, leaves
			// both bounds null instead of throwing, so the result depends on declaration order.
			if (tmp != null) {
				minValue = tmp.getMinValue();
				maxValue = tmp.getMaxValue();
			}
		}

		// minValue and maxValue are the parameters, possibly replaced by the inherited bounds
		// above, which is why those two parameters are not declared final.
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.unit = unit;
		this.description = description;

		// As in the other registering constructors, the put is the final step after every field,
		// description included, is set.
		MAP.put(datapointType, this);
	}

	/**
	 * Constructor for the generated variants with control bit.
	 */
	private DatapointTypeMetadata() {
	}

	/**
	 * Constructor for boolean datapoint types.
	 *
	 * @param datapointType the datapoint type
	 * @param falseString the string representing false value
	 * @param trueString the string representing true value
	 */
	private DatapointTypeMetadata(final DatapointType datapointType, final String falseString, final String trueString) {
		// Throws only for the base type; the generated control-bit variant below is put without
		// this check and replaces any entry already stored under its key.
		if (MAP.containsKey(datapointType)) {
			throw new IllegalArgumentException("Duplicate Datapoint Type Metadata: " + datapointType); //$NON-NLS-1$
		}

		// Capacity 2 with load factor 1.0 holds both entries without a rehash. Labels are keys and
		// "false" or "true" are values, so finding the label for a boolean means scanning the map
		// by value.
		this.enumValues = new Hashtable<String, String>(2, 1.0f);
		this.enumValues.put(falseString, "false"); //$NON-NLS-1$
		this.enumValues.put(trueString, "true"); //$NON-NLS-1$

		// The base entry is registered before its variant, so in MAP's insertion order each
		// generated variant directly follows its base type.
		MAP.put(datapointType, this);

		// types up to DPT_INVERT also get a variant with control bit under the next major number
		final int minor = datapointType.getMinorNumber();
		// Only minor numbers are compared, the major number is ignored, and a minor of -1 also
		// passes. Example: a type with major 1 and minor 1 built with "Off" and "On" yields a
		// variant registered under major 2, minor 1.
		if (minor <= DatapointType.DPT_INVERT.getMinorNumber()) {
			// The no-argument constructor leaves range, unit and description null and registers
			// nothing; no constant field refers to this variant, so it is reachable only through
			// MAP or getMetadata.
			final DatapointTypeMetadata metadata = new DatapointTypeMetadata();

			metadata.enumValues = new Hashtable<String, String>(4, 1.0f);
			// The codes combine control flag and value: "0" and "1" without control, "2" and "3"
			// with it, false before true in each pair. For "Off" and "On" the keys run from "No
			// Control. Off" mapped to "0" up to "Control. On" mapped to "3".
			metadata.enumValues.put("No Control. " + falseString, "0"); //$NON-NLS-1$ //$NON-NLS-2$
			metadata.enumValues.put("No Control. " + trueString, "1"); //$NON-NLS-1$ //$NON-NLS-2$
			metadata.enumValues.put("Control. " + falseString, "2"); //$NON-NLS-1$ //$NON-NLS-2$
			metadata.enumValues.put("Control. " + trueString, "3"); //$NON-NLS-1$ //$NON-NLS-2$

			// same minor number, next major number
			final DatapointType datapointFake = DatapointType.getDatapointType(datapointType.getMajorNumber() + 1, minor);
			// This put skips the duplicate check, so it overwrites any entry already stored for
			// the computed type, and a later registering constructor for that type would throw. If
			// getDatapointType returned null, the variant would be stored under a null key, which
			// LinkedHashMap accepts.
			MAP.put(datapointFake, metadata);
		}
	}

	/**
	 * Constructor for named values.
	 *
	 * @param datapointType the datapoint type
	 * @param description the description
	 * @param keyValues the enumerated values
	 */
	private DatapointTypeMetadata(final DatapointType datapointType, final String description, final String[] keyValues) {
		// Same duplicate rule as the other registering constructors, checked before the array is
		// read.
		if (MAP.containsKey(datapointType)) {
			throw new IllegalArgumentException("Duplicate Datapoint Type Metadata: " + datapointType); //$NON-NLS-1$
		}

		this.description = description;

		// Initial capacity is the number of pairs, for example 6 strings give 3, with load factor
		// 1.0 so all pairs fit without rehashing. Hashtable rejects null keys and values, so a
		// null string in the array throws NullPointerException during static initialization.
		this.enumValues = new Hashtable<String, String>(keyValues.length / 2, 1.0f);
		// Steps by two: even indices hold labels and odd indices hold codes; an odd-length array
		// throws ArrayIndexOutOfBoundsException when reading the code for its last label.
		for (int i = 0; i < keyValues.length; i += 2) {
			// A repeated label overwrites its earlier code. Hashtable does not keep insertion
			// order, so iterating getEnumValues may list labels in a different order than the
			// array.
			this.enumValues.put(keyValues[i], keyValues[i + 1]);
		}

		// Registered only after the whole array has been read, so a malformed array leaves no
		// partial entry in MAP.
		MAP.put(datapointType, this);
	}

	/**
	 * Minimal valid value for the corresponding datapoint type.
	 *
	 * @return the minimal valid value, or null if not applicable
	 */
	public Number getMinValue() {
		// The boxed type depends on the entry: Integer, Long or Double as passed, copied from a
		// template or inherited; null for boolean, named-value, generated variant and unbounded
		// entries.
		return minValue;
	}

	/**
	 * Maximal valid value for the corresponding datapoint type.
	 *
	 * @return the maximal valid value, or null if not applicable
	 */
	public Number getMaxValue() {
		// Mirrors getMinValue; entries from the five-argument constructor have both bounds given,
		// both inherited or both null, while four-argument entries can hold any combination,
		// including only one null.
		return maxValue;
	}

	/**
	 * Unit for measurement represented by the corresponding datapoint type.
	 *
	 * @return the unit, or null if not applicable
	 */
	public String getUnit() {
		// Set only by the range constructors; boolean, named-value and generated variant entries
		// always return null here.
		return unit;
	}

	/**
	 * Returns mapping from named values to representing strings.
	 *
	 * @return the mapping, or null if no named values supported
	 */
	public Map<String, String> getEnumValues() {
		// Returns the stored map itself, not a copy, so changes made through it are seen by every
		// later caller. Boolean entries hold two pairs valued "false" and "true", generated
		// variants up to four valued "0" to "3", named-value entries one pair per distinct label,
		// and range entries return null.
		return enumValues;
	}

	/**
	 * Returns the DPT description.
	 *
	 * @return the description, or null
	 */
	public String getDescription() {
		// Set only by the five-argument and named-value constructors; for named-value entries it
		// holds a title such as "HVAC Mode", for the five-argument ones a sentence naming the
		// quantity.
		return description;
	}

	/**
	 * Returns datapoint type metadata for the specified datapoint type. If metadata for datapoint type with minor number
	 * is not available, tries to get such for DPT with major number only. If no metadata found for given DPTs, null is
	 * returned.
	 *
	 * @param datapointType the datapoint type.
	 * @return the datapoint type metadata, or null if not found.
	 */
	public static DatapointTypeMetadata getMetadata(DatapointType datapointType) {
		DatapointTypeMetadata result = null;
		// A null argument returns null without touching MAP, which the five-argument constructor
		// relies on when the major-number type cannot be resolved.
		if (datapointType != null) {
			// Exact match first, so a registered subtype or generated variant always wins over its
			// major-number type.
			result = MAP.get(datapointType);

			// Falls back only when the exact lookup misses and the type has a minor number; for a
			// major-only type (minor -1) a miss ends here with null. The fallback returns the
			// major entry whole, so bounds, unit, description and enum values all come from it.
			if (result == null && datapointType.getMinorNumber() != -1) {
				// Reuses the parameter for the major-number type; getDatapointType may return null
				// for a major number it does not know, which the following check handles.
				datapointType = DatapointType.getDatapointType(datapointType.getMajorNumber());
				if (datapointType != null) {
					result = MAP.get(datapointType);
				}
			}
		}
		// null means neither the type nor its major-number type is registered; the five-argument
		// constructor calls this during static initialization, so at that time the answer depends
		// on which constants have been built so far.
		return result;
	}
}
