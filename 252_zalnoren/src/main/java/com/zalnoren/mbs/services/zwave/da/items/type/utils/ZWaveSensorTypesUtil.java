/*
 * Builds, once when the class is initialised, a fixed two-level lookup table from numeric sensor
 * type IDs (1 to 86) to numeric scale IDs (from 0 upward) to ScaleInfo descriptors. Each
 * descriptor is built from a unit constant and three optional strings. getQuantityToScaleInfosMap
 * resolves a type and an array of scale IDs against that table and groups the found descriptors by
 * their quantity class. getCharacteristicToScaleInfosMap takes one such TreeMap group and regroups
 * it by each descriptor's characteristic string, so the first method's output values can be fed
 * straight into the second. The only shared state is the static table; the static initializer
 * fills it before either method can run, and neither method writes to it.
 */
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.NonSI;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.SeismicScale;
import com.zalnoren.mbs.services.units.system.USCustomary;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class that provides access to Scales and some auxiliary
 * functions for Quantities applied to it.
 */
@LogSource
public final class ZWaveSensorTypesUtil {

    /** The utility's logger. */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSensorTypesUtil.class);

    /** map providing information for measured by Sensor quantity type (by its type ID) valid Scales.
     *  For each type all the valid scales descriptions are assigned single map. All maps from all
     *  types are then assigned to single type-level map */
    public static Map<Integer, Map<Integer, ScaleInfo>> typeToScaleInfos = new HashMap<Integer, Map<Integer, ScaleInfo>>();

    static {
        // now populate scales info maps
        HashMap<Integer, ScaleInfo> scaleToInfo = new HashMap<Integer, ScaleInfo>();

        // Type 1 maps scale 0 to a Celsius descriptor and scale 1 to a Fahrenheit one. The inner
        // key is the scale ID that getQuantityToScaleInfosMap looks up for each element of its
        // scales array.
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "air", "temperature", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "air", "temperature", null));
        // After this put, typeToScaleInfos.get(1).get(0) returns the Celsius entry. Each type ID
        // from 1 to 86 receives exactly one put in this block, so no later registration overwrites
        // an earlier one.
        typeToScaleInfos.put(1, scaleToInfo);

        // A fresh HashMap is created before every type. Reusing the previous instance would make
        // several type IDs share one inner map, and later puts would then change the scales
        // already registered for earlier types.
        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 2 passes null for all three descriptive arguments and tells its scales apart only
        // by unit: percent for scale 0, the dimensionless ONE for scale 1.
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, null, null));
        scaleToInfo.put(1, new ScaleInfo(SI.ONE, null, null, null));
        typeToScaleInfos.put(2, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Both scales of type 3 share the third argument, but only scale 0 sets the fourth.
        // Descriptors of one type can therefore differ in more than their unit.
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, "luminance", "relative"));
        scaleToInfo.put(1, new ScaleInfo(SI.LUX, null, "luminance", null));
        typeToScaleInfos.put(3, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // The power type pairs an SI unit with an Imperial one, the same SI-first, Imperial-second
        // ordering used by most two-scale types here.
        scaleToInfo.put(0, new ScaleInfo(SI.WATT, null, "power", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.BRITISH_THERMAL_UNIT_PER_HOUR, null, "power", null));
        typeToScaleInfos.put(4, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Humidity keeps one unit per scale and marks the two scales with different fourth
        // arguments ("relative" and "absolute").
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, "air", "humidity", "relative"));
        scaleToInfo.put(1, new ScaleInfo(SI.GRAM_PER_CUBIC_METRE, "air", "humidity", "absolute"));
        typeToScaleInfos.put(5, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.METRE_PER_SECOND, null, "velocity", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.MILES_PER_HOUR, null, "velocity", null));
        typeToScaleInfos.put(6, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 7 lists only scale 0. Any other scale ID passed for this type finds no entry, and
        // getQuantityToScaleInfosMap then throws.
        scaleToInfo.put(0, new ScaleInfo(SI.ANGLE_DEGREE, null, null, null));
        typeToScaleInfos.put(7, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // SI.KILO is applied to SI.PASCAL instead of naming a separate constant. MILLI, CENTI,
        // DECI and MICRO are applied the same way further down.
        scaleToInfo.put(0,
            new ScaleInfo(SI.KILO(SI.PASCAL), "air", "pressure", "atmospheric"));
        scaleToInfo.put(1,
            new ScaleInfo(USCustomary.INCH_OF_MERCURY, "air", "pressure", "atmospheric"));
        typeToScaleInfos.put(8, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 9 repeats the units of type 8 and differs only in the second and fourth arguments.
        // Where units match, only the type key tells the two rows apart.
        scaleToInfo.put(0, new ScaleInfo(SI.KILO(SI.PASCAL), null, "pressure", "barometric"));
        scaleToInfo.put(1, new ScaleInfo(USCustomary.INCH_OF_MERCURY, null, "pressure", "barometric"));
        typeToScaleInfos.put(9, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.WATT_PER_SQUARE_METRE, null, "radiation", "solar"));
        typeToScaleInfos.put(10, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "air", "dew-point", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "air", "dew-point", null));
        typeToScaleInfos.put(11, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MILLIMETRE_PER_HOUR, "rain", "rate", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.INCH_PER_HOUR, "rain", "rate", null));
        typeToScaleInfos.put(12, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.METRE, "tide", "level", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.FOOT, "tide", "level", null));
        typeToScaleInfos.put(13, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILOGRAM, null, "weight", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.POUND, null, "weight", null));
        typeToScaleInfos.put(14, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.VOLT, null, "electric-potential", null));
        // Scale 1 of type 15 is SI.MILLI(SI.VOLT), so the two scales of this type differ only in
        // the prefix applied to the same base unit; type 16 does the same with amperes.
        scaleToInfo.put(1, new ScaleInfo(SI.MILLI(SI.VOLT), null, "electric-potential", null));
        typeToScaleInfos.put(15, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.AMPERE, null, "electric-current", null));
        scaleToInfo.put(1, new ScaleInfo(SI.MILLI(SI.AMPERE), null, "electric-current", null));
        typeToScaleInfos.put(16, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Single-scale types such as this one accept only scale ID 0.
        scaleToInfo.put(0, new ScaleInfo(SI.PARTS_PER_MILLION, null, "carbon-dioxide", null));
        typeToScaleInfos.put(17, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.CUBIC_METRE_PER_HOUR, "air", "flow", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.CUBIC_FOOT_PER_HOUR, "air", "flow", null));
        typeToScaleInfos.put(18, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 19 has three scales (0 to 2). In every type of this table, scale numbering starts
        // at 0 and has no gaps.
        scaleToInfo.put(0, new ScaleInfo(SI.LITRE, "tank", "capacity", null));
        scaleToInfo.put(1, new ScaleInfo(SI.CUBIC_METRE, "tank", "capacity", null));
        scaleToInfo.put(2, new ScaleInfo(Imperial.GALLON, "tank", "capacity", null));
        typeToScaleInfos.put(19, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.METRE, null, "distance", null));
        scaleToInfo.put(1, new ScaleInfo(SI.CENTI(SI.METRE), null, "distance", null));
        scaleToInfo.put(2, new ScaleInfo(Imperial.FOOT, null, "distance", null));
        typeToScaleInfos.put(20, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, "angle-position", "relative"));
        scaleToInfo.put(1, new ScaleInfo(SI.ANGLE_DEGREE, null, "angle-position", null));
        // Scales 1 and 2 of type 21 are built from identical arguments. Each still gets its own
        // entry in any grouped TreeMap, because the key there is the scale ID, not the descriptor.
        scaleToInfo.put(2, new ScaleInfo(SI.ANGLE_DEGREE, null, "angle-position", null));
        typeToScaleInfos.put(21, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.REVOLUTIONS_PER_MINUTE, null, "rotation", null));
        // Type 22 pairs revolutions per minute with hertz; both units are SI constants, unlike the
        // SI-and-Imperial pairs elsewhere.
        scaleToInfo.put(1, new ScaleInfo(SI.HERTZ, null, "rotation", null));
        typeToScaleInfos.put(22, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "water", "temperature", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "water", "temperature", null));
        typeToScaleInfos.put(23, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "soil", "temperature", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "soil", "temperature", null));
        typeToScaleInfos.put(24, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Types 25 and 26 take all their units from SeismicScale and pass null for all three
        // descriptive arguments, as do types 2, 7, 32 and 33.
        scaleToInfo.put(0, new ScaleInfo(SeismicScale.IMM, null, null, null));
        scaleToInfo.put(1, new ScaleInfo(SeismicScale.IEMS_98, null, null, null));
        scaleToInfo.put(2, new ScaleInfo(SeismicScale.LIEDU, null, null, null));
        scaleToInfo.put(3, new ScaleInfo(SeismicScale.IJMA, null, null, null));
        typeToScaleInfos.put(25, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SeismicScale.LOCAL_MAGNITUDE, null, null, null));
        scaleToInfo.put(1, new ScaleInfo(SeismicScale.MOMENT_MAGNITUDE, null, null, null));
        scaleToInfo.put(2, new ScaleInfo(SeismicScale.SURFACE_WAVE_MAGNITUDE, null, null, null));
        scaleToInfo.put(3, new ScaleInfo(SeismicScale.BODY_WAVE_MAGNITUDE, null, null, null));
        typeToScaleInfos.put(26, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(NonSI.ULTRAVIOLET_INDEX, null, "uv-index", null));
        typeToScaleInfos.put(27, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.OHM_METRE, null, "electric-resistivity", null));
        typeToScaleInfos.put(28, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.SIEMENS_PER_METRE, null, "electric-conductivity", null));
        typeToScaleInfos.put(29, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 30 sets only the second argument; the third and fourth stay null for both decibel
        // scales.
        scaleToInfo.put(0, new ScaleInfo(SI.DECI(SI.BEL), "sound", null, null));
        scaleToInfo.put(1, new ScaleInfo(SI.A_WEIGHTED_DECIBEL, "sound", null, null));
        typeToScaleInfos.put(30, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, "moisture", "relative"));
        scaleToInfo.put(1, new ScaleInfo(NonSI.VOLUMETRIC_WATER_CONTENT, null, "moisture", "volumetric"));
        // Type 31 gives each of its four scales a distinct fourth argument, and the unit changes
        // with it: percent, a NonSI constant, kilo-ohm, and another NonSI constant.
        scaleToInfo.put(2, new ScaleInfo(SI.KILO(SI.OHM), null, "moisture", "impedance"));
        scaleToInfo.put(3, new ScaleInfo(NonSI.WATER_ACTIVITY, null, "moisture", "water-activity"));
        typeToScaleInfos.put(31, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.HERTZ, null, null, null));
        scaleToInfo.put(1, new ScaleInfo(SI.KILO(SI.HERTZ), null, null, null));
        typeToScaleInfos.put(32, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 33 holds one scale with a plain SI time unit and no descriptive strings.
        scaleToInfo.put(0, new ScaleInfo(SI.SECOND, null, null, null));
        typeToScaleInfos.put(33, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 34 leaves the second argument null and uses "target" as the fourth, unlike the air,
        // water and soil temperature types.
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, null, "temperature", "target"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, null, "temperature", "target"));
        typeToScaleInfos.put(34, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, null, "particulate-matter-2.5", null));
        scaleToInfo.put(1, new ScaleInfo(NonSI.PARTICULATE_MATTER_2_5, null, "particulate-matter-2.5", null));
        typeToScaleInfos.put(35, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, null, "formaldehyde", null));
        typeToScaleInfos.put(36, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.BECQUEREL_PER_CUBIC_METRE, "air", "radon", null));
        scaleToInfo.put(1, new ScaleInfo(SI.PICOCURIE_PER_LITRE, "air", "radon", null));
        typeToScaleInfos.put(37, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, "air", "methane", null));
        typeToScaleInfos.put(38, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, "air", "volatile-organic-compounds", null));
        scaleToInfo.put(1, new ScaleInfo(SI.PARTS_PER_MILLION, "air", "volatile-organic-compounds", null));
        typeToScaleInfos.put(39, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, "air", "carbon-monoxide", null));
        scaleToInfo.put(1, new ScaleInfo(SI.PARTS_PER_MILLION, "air", "carbon-monoxide", null));
        typeToScaleInfos.put(40, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, "soil", "humidity", "relative"));
        typeToScaleInfos.put(41, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PH, "soil", "acidity", null));
        typeToScaleInfos.put(42, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, "soil", "salinity", null));
        typeToScaleInfos.put(43, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.BEATS_PER_MINUTE, "heart", "rate", null));
        typeToScaleInfos.put(44, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // The two scales of type 45 share the same unit and are distinguished only by their fourth
        // argument.
        scaleToInfo.put(0, new ScaleInfo(SI.MILLIMETRE_OF_MERCURY, "blood", "pressure", "systolic"));
        scaleToInfo.put(1, new ScaleInfo(SI.MILLIMETRE_OF_MERCURY, "blood", "pressure", "diastolic"));
        typeToScaleInfos.put(45, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILOGRAM, "muscle", "mass", null));
        typeToScaleInfos.put(46, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILOGRAM, "fat", "mass", null));
        typeToScaleInfos.put(47, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILOGRAM, "bone", "mass", null));
        typeToScaleInfos.put(48, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILOGRAM, "water", "mass", "body"));
        typeToScaleInfos.put(49, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 50 sets all of the third and fourth arguments but leaves the second null.
        scaleToInfo.put(0, new ScaleInfo(SI.JOULE, null, "basal-metabolic-rate", "metabolic-rate"));
        typeToScaleInfos.put(50, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(NonSI.BODY_MASS_INDEX, null, "body-mass-index", null));
        typeToScaleInfos.put(51, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Types 52 to 54 share one unit and third argument, and differ only in the fourth argument
        // naming the axis.
        scaleToInfo.put(0, new ScaleInfo(SI.METRE_PER_SECOND_SQUARED, null, "acceleration", "x-axis"));
        typeToScaleInfos.put(52, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.METRE_PER_SECOND_SQUARED, null, "acceleration", "y-axis"));
        typeToScaleInfos.put(53, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.METRE_PER_SECOND_SQUARED, null, "acceleration", "z-axis"));
        typeToScaleInfos.put(54, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, "smoke", "density", "relative"));
        typeToScaleInfos.put(55, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.LITRE_PER_HOUR, "water", "flow", null));
        typeToScaleInfos.put(56, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILO(SI.PASCAL), "water", "pressure", null));
        typeToScaleInfos.put(57, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, "signal-strength", "relative"));
        // Type 58 mixes a relative percent scale with an absolute decibel-milliwatt scale under
        // the same third argument.
        scaleToInfo.put(1, new ScaleInfo(SI.DECIBEL_MILLIWATT, null, "signal-strength", null));
        typeToScaleInfos.put(58, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MOLE_PER_CUBIC_METRE, "air", "particulate-matter-10", null));
        scaleToInfo.put(1, new ScaleInfo(NonSI.PARTICULATE_MATTER_10, "air", "particulate-matter-10", null));
        typeToScaleInfos.put(59, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // The unit argument is null for this entry, as it is for type 66; the descriptive
        // arguments are still set.
        scaleToInfo.put(0, new ScaleInfo(null, null, "frequency", "respiratory"));
        typeToScaleInfos.put(60, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PERCENT, null, null, "relative"));
        typeToScaleInfos.put(61, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "water", "temperature", "boiler"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "water", "temperature", "boiler"));
        typeToScaleInfos.put(62, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "water", "temperature", "domestic"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "water", "temperature", "domestic"));
        typeToScaleInfos.put(63, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "outside", "temperature", "atmospheric"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "outside", "temperature", "atmospheric"));
        typeToScaleInfos.put(64, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "exhaust", "temperature", null));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "exhaust", "temperature", null));
        typeToScaleInfos.put(65, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(null, "water", "chlorine", null));
        typeToScaleInfos.put(66, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.PH, "water", "acidity", null));
        typeToScaleInfos.put(67, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MILLI(SI.VOLT), "water", null, null));
        typeToScaleInfos.put(68, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 69 uses the dimensionless SI.ONE with all three descriptive arguments set.
        scaleToInfo.put(0, new ScaleInfo(SI.ONE, "heart", "rate", "body"));
        typeToScaleInfos.put(69, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.ANGLE_DEGREE, null, "angle-position", null));
        typeToScaleInfos.put(70, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.NEWTON, "inside", "pressure", null));
        typeToScaleInfos.put(71, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "air", "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "air", "temperature", "hvac"));
        typeToScaleInfos.put(72, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Types 72 and 73 are built from identical arguments, as are 74 and 75, and 76, 77 and 80.
        // Only the outer type key separates them.
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "air", "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "air", "temperature", "hvac"));
        typeToScaleInfos.put(73, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "inside", "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "inside", "temperature", "hvac"));
        typeToScaleInfos.put(74, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, "inside", "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, "inside", "temperature", "hvac"));
        typeToScaleInfos.put(75, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, null, "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, null, "temperature", "hvac"));
        typeToScaleInfos.put(76, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, null, "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, null, "temperature", "hvac"));
        typeToScaleInfos.put(77, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // Type 78 pairs kilopascal with pound-force per square inch, and type 79 below uses the
        // same two units.
        scaleToInfo.put(0, new ScaleInfo(SI.KILO(SI.PASCAL), "gas", "pressure", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.POUND_FORCE_PER_SQUARE_INCH, "gas", "pressure", "hvac"));
        typeToScaleInfos.put(78, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.KILO(SI.PASCAL), "gas", "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.POUND_FORCE_PER_SQUARE_INCH, "gas", "temperature", "hvac"));
        typeToScaleInfos.put(79, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS, null, "temperature", "hvac"));
        scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT, null, "temperature", "hvac"));
        typeToScaleInfos.put(80, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        // SI.MICRO is applied here to a compound unit, whereas the other prefixed units in the
        // table wrap base units. Types 81 to 86 all repeat this same descriptor.
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        typeToScaleInfos.put(81, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        typeToScaleInfos.put(82, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        typeToScaleInfos.put(83, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        typeToScaleInfos.put(84, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        typeToScaleInfos.put(85, scaleToInfo);

        scaleToInfo = new HashMap<Integer, ScaleInfo>();
        scaleToInfo.put(0, new ScaleInfo(SI.MICRO(SI.GRAM_PER_CUBIC_METRE), "gas", "density", "atmospheric"));
        // This is the last registration, so the table ends at type 86. A lookup for type 0 or any
        // ID above 86 returns null.
        typeToScaleInfos.put(86, scaleToInfo);
    }

    //--------------------------------------------------------
    // Utils implementations
    //--------------------------------------------------------

    /**
     * Wrapper function that builds from {@link ZWaveSensorTypesUtil#typeToScaleInfos}
     * the map in form {@code <Class<? extends Quantity> quantity, Map<ScaleID, ScaleInfo>>}
     * on type-level. The returned structure provides direct access to all supported
     * scales by Quantity for given type
     * 
     * Note that this function works on top of {@link ZWaveSensorTypesUtil#typeToScaleInfos}
     * so the typeToScaleInfos must be populated before calling it
     * 
     * @param type the type whose supported scales descriptions
     * will be returned
     * 
     * @param scales int[] containing the scale IDs.
     * 
     * @return Map of the specified type supported scales IDs, organized by Quantity
     */
    public static final Map<Class<? extends Quantity>, TreeMap<Integer, ScaleInfo>> getQuantityToScaleInfosMap(int type, int[] scales) {
        // The result is keyed by the quantity class each descriptor reports. HashMap gives no
        // order across quantities, but every value is a TreeMap, so scale IDs within one quantity
        // iterate in ascending order.
        Map<Class<? extends Quantity>, TreeMap<Integer, ScaleInfo>> quantityToSuppScales = new HashMap<Class<? extends Quantity>, TreeMap<Integer, ScaleInfo>>();
        // These three locals are overwritten on every iteration. Apart from quantityToSuppScales,
        // no state is carried from one scale ID to the next.
        TreeMap<Integer, ScaleInfo> scaleInfoMap = null;
        ScaleInfo si = null;
        Class<? extends Quantity> cl = null;
        
        // An empty scales array skips the loop and returns an empty map. A null array throws
        // NullPointerException when its length is read.
        for (int i = 0; i < scales.length; i++) {
            // Two chained lookups: the outer get needs the type to be registered, and the inner
            // get needs the scale ID to be listed under it. An unknown type throws
            // NullPointerException on this line. An unknown scale ID yields a null descriptor that
            // throws on the next line. Callers must therefore pass only IDs present in the static
            // table.
            si = typeToScaleInfos.get(Integer.valueOf(type)).get(Integer.valueOf(scales[i]));
            // The descriptor's quantity field is the grouping key. Scales of one type whose
            // descriptors report the same class end up in the same inner TreeMap.
            cl = si.quantity;
            scaleInfoMap = quantityToSuppScales.get(cl);
            
            // On the first scale seen for this quantity, the TreeMap is created and registered
            // before it is filled. Later scales with the same quantity then find it through the
            // get above.
            if (scaleInfoMap == null) {
                scaleInfoMap = new TreeMap<Integer, ScaleInfo>();
                quantityToSuppScales.put(cl, scaleInfoMap);
            }
            // Example with type 19 and scales {2, 0}: both lookups succeed (gallon, then litre).
            // If both descriptors report the same quantity class, one TreeMap receives 2 then 0
            // and iterates as 0, 2. If the classes differ, each gets a one-entry TreeMap. A scale
            // ID repeated in the array just rewrites its own entry with the same descriptor.
            scaleInfoMap.put(Integer.valueOf(scales[i]), si);
        }            
        
        // The map is freshly built per call, but its ScaleInfo values are the same object
        // references stored in typeToScaleInfos.
        return quantityToSuppScales;
    }
        
    /**
     * Build from {@code Map<Integer, ScaleInfo>} characteristic to scales maps.
     * The returned structure provides access to all given scales by Characteristic.
     * 
     * @param scaleInfos for which the Characteristic to scales will be build
     * 
     * @return Map {@code <String characteristicDesription, Map<Integer, ScaleInfo>>}
     * containing map of scale IDs grouped by characteristic
     */
    public static final Map<String, TreeMap<Integer, ScaleInfo>> getCharacteristicToScaleInfosMap(TreeMap<Integer, ScaleInfo> scaleInfos) {
        // The grouping key is each descriptor's daCharacteristic string. HashMap accepts a null
        // key, so descriptors without a characteristic are gathered together under null.
        Map<String, TreeMap<Integer, ScaleInfo>> characteristicToScales = new HashMap<String, TreeMap<Integer, ScaleInfo>>();
        TreeMap<Integer, ScaleInfo> scaleInfoMap = null;
        ScaleInfo si = null;
        int i = 0;
        
        // Iterating the input TreeMap's key set visits scale IDs in ascending order. The order
        // inside each output group comes from its own TreeMap regardless.
        for (Iterator<Integer> keys = scaleInfos.keySet().iterator(); keys.hasNext();) {
            // Each key is unboxed here and re-boxed on the next line to fetch its value. A null
            // input map has already thrown at keySet; a null ScaleInfo value throws when its
            // characteristic is read below.
            i = keys.next().intValue();
            si = scaleInfos.get(Integer.valueOf(i));
            scaleInfoMap = characteristicToScales.get(si.daCharacteristic);
        
            // This is the same create-on-first-sight pattern as in getQuantityToScaleInfosMap: the
            // new TreeMap is registered before adding, so the next scale with this characteristic
            // adds to it.
            if (scaleInfoMap == null) {
                scaleInfoMap = new TreeMap<Integer, ScaleInfo>();
                characteristicToScales.put(si.daCharacteristic, scaleInfoMap);
            }
            // Example with input {0→A, 1→B, 2→C}, where A and C share characteristic X and B has
            // Y: the result is {X→{0→A, 2→C}, Y→{1→B}}. Scale IDs keep their original numbers and
            // are not renumbered per group.
            scaleInfoMap.put(Integer.valueOf(i), si);
        }
        // Empty input yields an empty map. The input map is only read, never modified, and each
        // scale ID lands in exactly one group.
        return characteristicToScales;
    }
}
