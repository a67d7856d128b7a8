/*
 * Declares the contract for a multilevel sensor command class on top of ZWaveCommandClass: the
 * class id, its command ids, sensor type ids each followed by the scale ids valid for it, and
 * masks and shifts for packing and unpacking single bytes of GET and REPORT payloads. Callers read
 * one measurement through status(), either with no arguments or for an explicit type and scale
 * pair, which getCachedType and getCachedScale also expose. Callers can also ask which types a
 * device offers and which scales belong to each type. Each of these queries declares IOException
 * and has a cached counterpart beside it that declares none.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marks the interface for OSGi semantic versioning as a type implemented by the providing bundle,
 * so consumers only call it; adding a method here changes what implementers must supply, which the
 * versioning of the package has to reflect.
 */
@ProviderType
public interface CCMultilevelSensor extends ZWaveCommandClass {

	/**
	 * Command ids below are unique only inside this class, and they share numeric values with the
	 * sensor type ids further down (GET 0x04 equals TYPE_POWER), so a value must always be read in
	 * its role, never compared across roles.
	 */
	public final static int COMMAND_CLASS_SENSOR_MULTILEVEL = 0x31;

	/* COMMANDS */

	public final static int GET = 0x04;

	/**
	 * Payload bytes of this reply are the ones the SENSOR_MULTILEVEL_REPORT masks and shifts
	 * further down are named for.
	 */
	public final static int REPORT = 0x05;

	/**
	 * The _V5 suffix groups the commands and masks that deal with discovering supported types and
	 * scales; GET and REPORT carry no suffix.
	 */
	public final static int SUPPORTED_SENSOR_TYPES_GET_V5 = 0x01;

	public final static int SUPPORTED_SENSOR_TYPES_REPORT_V5 = 0x02;

	public final static int SUPPORTED_SCALES_GET_V5 = 0x03;

	/**
	 * 0x04 and 0x05 are already taken by GET and REPORT, so this reply uses 0x06; command ids must
	 * stay distinct within the class or dispatch on the command byte becomes ambiguous.
	 */
	public final static int SUPPORTED_SCALES_REPORT_V5 = 0x06;

	/* TYPES AND SCALES */

	public final static int TYPE_TEMPERATURE = 0x01;

	/**
	 * Scale ids restart at 0x00 for every type, so a scale is meaningful only with its type: 0x01
	 * is Fahrenheit under TYPE_TEMPERATURE but lux under TYPE_LUMINANCE. That is why status(int
	 * type, int scale) takes both values.
	 */
	public final static int TYPE_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_GENERAL_PURPOSE_VALUE = 0x02;

	public final static int TYPE_GENERAL_PURPOSE_VALUE_SCALE_PERCENT = 0x00;

	public final static int TYPE_GENERAL_PURPOSE_VALUE_SCALE_DIMENSIONLESS = 0x01;

	public final static int TYPE_LUMINANCE = 0x03;

	public final static int TYPE_LUMINANCE_SCALE_PERCENT = 0x00;

	public final static int TYPE_LUMINANCE_SCALE_LUX = 0x01;

	public final static int TYPE_POWER = 0x04;

	public final static int TYPE_POWER_SCALE_WATT = 0x00;

	public final static int TYPE_POWER_SCALE_BRITISH_THERMAL_UNIT_PER_HOUR = 0x01;

	public final static int TYPE_RELATIVE_HUMIDITY = 0x05;

	public final static int TYPE_RELATIVE_HUMIDITY_SCALE_PERCENT = 0x00;

	public final static int TYPE_RELATIVE_HUMIDITY_SCALE_GRAMS_PER_CUBIC_METER = 0x01;

	public final static int TYPE_VELOCITY = 0x06;

	public final static int TYPE_VELOCITY_SCALE_METERS_PER_SECOND = 0x00;

	public final static int TYPE_VELOCITY_SCALE_MILES_PER_HOUR = 0x01;

	public final static int TYPE_DIRECTION = 0x07;

	public final static int TYPE_DIRECTION_SCALE_DEGREES = 0x00;

	public final static int TYPE_ATMOSPHERIC_PRESSURE = 0x08;

	public final static int TYPE_ATMOSPHERIC_PRESSURE_SCALE_KPA = 0x00;

	public final static int TYPE_ATMOSPHERIC_PRESSURE_SCALE_INCHES_OF_MERCURY = 0x01;

	public final static int TYPE_BAROMETRIC_PRESSURE = 0x09;

	public final static int TYPE_BAROMETRIC_PRESSURE_SCALE_KPA = 0x00;

	public final static int TYPE_BAROMETRIC_PRESSURE_SCALE_INCHES_OF_MERCURY = 0x01;

	public final static int TYPE_SOLAR_RADIATION = 0x0a;

	public final static int TYPE_SOLAR_RADIATION_SCALE_WATT_PER_SQUARE_METER = 0x00;

	public final static int TYPE_DEW_POINT = 0x0b;

	public final static int TYPE_DEW_POINT_SCALE_CELSIUS = 0x00;

	public final static int TYPE_DEW_POINT_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_RAIN_RATE = 0x0c;

	public final static int TYPE_RAIN_RATE_MILLIMETERS_PER_HOUR = 0x00;

	public final static int TYPE_RAIN_RATE_INCHES_PER_HOUR = 0x01;

	public final static int TYPE_TIDE_LEVEL = 0x0d;

	public final static int TYPE_TIDE_LEVEL_SCALE_METER = 0x00;

	public final static int TYPE_TIDE_LEVEL_SCALE_FEET = 0x01;

	public final static int TYPE_WEIGHT = 0x0e;

	public final static int TYPE_WEIGHT_SCALE_KG = 0x00;

	public final static int TYPE_WEIGHT_SCALE_POUNDS = 0x01;

	public final static int TYPE_VOLTAGE = 0x0f;

	public final static int TYPE_VOLTAGE_SCALE_VOLTS = 0x00;

	public final static int TYPE_VOLTAGE_SCALE_MILLI_VOLTS = 0x01;

	public final static int TYPE_CURRENT = 0x10;

	public final static int TYPE_CURRENT_SCALE_AMPERES = 0x00;

	public final static int TYPE_CURRENT_SCALE_MILLI_AMPERES = 0x01;

	public final static int TYPE_CO2_LEVEL = 0x11;

	public final static int TYPE_CO2_LEVEL_SCALE_PARTS_PER_MILLION = 0x00;

	public final static int TYPE_AIR_FLOW = 0x12;

	public final static int TYPE_AIR_FLOW_SCALE_CUBIC_METERS_PER_HOUR = 0x00;

	public final static int TYPE_AIR_FLOW_SCALE_CUBIC_FEET_PER_MINUTE = 0x01;

	public final static int TYPE_TANK_CAPACITY = 0x13;

	public final static int TYPE_TANK_CAPACITY_SCALE_LITER = 0x00;

	public final static int TYPE_TANK_CAPACITY_SCALE_CUBIC_METER = 0x01;

	/**
	 * One of the types with three scales, ids 0x00 to 0x02; every scale id in this list fits the
	 * two-bit scale field selected by mask 0x18.
	 */
	public final static int TYPE_TANK_CAPACITY_SCALE_GALLONS = 0x02;

	public final static int TYPE_DISTANCE = 0x14;

	public final static int TYPE_DISTANCE_SCALE_METER = 0x00;

	public final static int TYPE_DISTANCE_SCALE_CENTIMETER = 0x01;

	public final static int TYPE_DISTANCE_SCALE_FEET = 0x02;

	public final static int TYPE_ANGLE_POSITION = 0x15;

	public final static int TYPE_ANGLE_POSITION_SCALE_PERCENT = 0x00;

	public final static int TYPE_ANGLE_POSITION_SCALE_DEGREES_NORTH_POLE_RELATIVE = 0x01;

	public final static int TYPE_ANGLE_POSITION_SCALE_DEGREES_SOUTH_POLE_RELATIVE = 0x02;

	public final static int TYPE_ROTATION = 0x16;

	public final static int TYPE_ROTATION_SCALE_REVOLUTIONS_PER_MINUTE = 0x00;

	public final static int TYPE_ROTATION_SCALE_HERTZ = 0x01;

	public final static int TYPE_WATER_TEMPERATURE = 0x17;

	public final static int TYPE_WATER_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_WATER_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_SOIL_TEMPERATURE = 0x18;

	public final static int TYPE_SOIL_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_SOIL_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_SEISMIC_INTENSITY = 0x19;

	public final static int TYPE_SEISMIC_INTENSITY_SCALE_MERCALLI = 0x00;

	public final static int TYPE_SEISMIC_INTENSITY_SCALE_EU_MACROSEISMIC = 0x01;

	public final static int TYPE_SEISMIC_INTENSITY_SCALE_LIEDU = 0x02;

	/**
	 * 0x03 is the largest scale id declared here and the highest value two bits hold: (0x03 << 3)
	 * & 0x18 = 0x18. A fifth scale for any type would be cut off by the scale masks below.
	 */
	public final static int TYPE_SEISMIC_INTENSITY_SCALE_SHINDO = 0x03;

	public final static int TYPE_SEISMIC_MAGNITUDE = 0x1a;

	public final static int TYPE_SEISMIC_MAGNITUDE_SCALE_LOCAL = 0x00;

	public final static int TYPE_SEISMIC_MAGNITUDE_SCALE_MOMENT = 0x01;

	public final static int TYPE_SEISMIC_MAGNITUDE_SCALE_SURFACE_WAVE = 0x02;

	public final static int TYPE_SEISMIC_MAGNITUDE_SCALE_BODY_WAVE = 0x03;

	public final static int TYPE_ULTRAVIOLET = 0x1b;

	public final static int TYPE_ULTRAVIOLET_SCALE_UV_INDEX = 0x00;

	public final static int TYPE_ELECTRICAL_RESISTIVITY = 0x1c;

	public final static int TYPE_ELECTRICAL_RESISTIVITY_SCALE_OHM_METER = 0x00;

	public final static int TYPE_ELECTRICAL_CONDUCTIVITY = 0x1d;

	public final static int TYPE_ELECTRICAL_CONDUCTIVITY_SCALE_SIEMENS_PER_METER = 0x00;

	public final static int TYPE_LOUDNESS = 0x1e;

	public final static int TYPE_LOUDNESS_SCALE_DECIBELS = 0x00;

	public final static int TYPE_LOUDNESS_SCALE_A_WEIGHTED_DECIBLES = 0x01;

	public final static int TYPE_MOISTURE = 0x1f;

	public final static int TYPE_MOISTURE_SCALE_PERCENT = 0x00;

	public final static int TYPE_MOISTURE_SCALE_VOLUME_WATER_CONTENT = 0x01;

	public final static int TYPE_MOISTURE_SCALE_IMPEDANCE = 0x02;

	public final static int TYPE_MOISTURE_SCALE_WATER_ACTIVITY = 0x03;

	public final static int TYPE_FREQUENCY = 0x20;

	public final static int TYPE_FREQUENCY_SCALE_HERTZ = 0x00;

	public final static int TYPE_FREQUENCY_SCALE_KILOHERTZ = 0x01;

	public final static int TYPE_TIME = 0x21;

	public final static int TYPE_TIME_SCALE_SECOND = 0x00;

	public final static int TYPE_TARGET_TEMPERATURE = 0x22;

	public final static int TYPE_TARGET_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_TARGET_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_PARTICULATE_MATTER_2_5 = 0x23;

	public final static int TYPE_PARTICULATE_MATTER_2_5_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_PARTICULATE_MATTER_2_5_SCALE_MICROGRAM_PER_CUBIC_METER = 0x01;

	public final static int TYPE_CH2O_LEVEL = 0x24;

	public final static int TYPE_CH2O_LEVEL_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_RADON_CONCENTRATION = 0x25;

	public final static int TYPE_RADON_CONCENTRATION_SCALE_BECQUEREL_PER_CUBIC_METER = 0x00;

	public final static int TYPE_RADON_CONCENTRATION_SCALE_PICOCURIES_PER_LITER = 0x01;

	public final static int TYPE_CH4_DENSITY = 0x26;

	public final static int TYPE_CH4_DENSITY_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_VOLATILE_ORGANIC_COMPOUND = 0x27;

	public final static int TYPE_VOLATILE_ORGANIC_COMPOUND_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_VOLATILE_ORGANIC_COMPOUND_PARTS_PER_MILLION = 0x01;

	public final static int TYPE_CO_LEVEL = 0x28;

	public final static int TYPE_CO_LEVEL_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_CO_LEVEL_SCALE_PARTS_PER_MILLION = 0x01;

	public final static int TYPE_SOIL_HUMIDITY = 0x29;

	public final static int TYPE_SOIL_HUMIDITY_SCALE_PERCENT = 0x00;

	public final static int TYPE_SOIL_REACTIVITY = 0x2a;

	public final static int TYPE_SOIL_REACTIVITY_SCALE_ACIDITY_PH = 0x00;

	public final static int TYPE_SOIL_SALINITY = 0x2b;

	public final static int TYPE_SOIL_SALINITY_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_HEART_RATE = 0x2c;

	public final static int TYPE_HEART_RATE_SCALE_BEATS_PER_MINUTE = 0x00;

	public final static int TYPE_BLOOD_PRESSURE = 0x2d;

	public final static int TYPE_BLOOD_PRESSURE_SCALE_SYSTOLIC_MM_HG = 0x00;

	/**
	 * Systolic and diastolic are two scales of one type, and status(type, scale) returns a single
	 * Measure, so reading both takes two calls with different scale ids.
	 */
	public final static int TYPE_BLOOD_PRESSURE_SCALE_DIASTOLIC_MM_HG = 0x01;

	public final static int TYPE_MUSCLE_MASS = 0x2e;

	public final static int TYPE_MUSCLE_MASS_SCALE_KG = 0x00;

	public final static int TYPE_FAT_MASS = 0x2f;

	public final static int TYPE_FAT_MASS_SCALE_KG = 0x00;

	public final static int TYPE_BONE_MASS = 0x30;

	public final static int TYPE_BONE_MASS_SCALE_KG = 0x00;

	public final static int TYPE_TOTAL_BODY_WATER = 0x31;

	public final static int TYPE_TOTAL_BODY_WATER_SCALE_KG = 0x00;

	public final static int TYPE_BASIC_METABOLIC_RATE = 0x32;

	public final static int TYPE_BASIC_METABOLIC_RATE_SCALE_JOULE = 0x00;

	public final static int TYPE_BODY_MASS_INDEX = 0x33;

	public final static int TYPE_BODY_MASS_INDEX_SCALE_BMI_INDEX = 0x00;

	public final static int TYPE_ACCELERATION_X_AXIS = 0x34;

	public final static int TYPE_ACCELERATION_X_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0x00;

	public final static int TYPE_ACCELERATION_Y_AXIS = 0x35;

	public final static int TYPE_ACCELERATION_Y_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0x00;

	public final static int TYPE_ACCELERATION_Z_AXIS = 0x36;

	public final static int TYPE_ACCELERATION_Z_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0x00;

	public final static int TYPE_SMOKE_DENSITY = 0x37;

	public final static int TYPE_SMOKE_DENSITY_SCALE_PERCENT = 0x00;

	public final static int TYPE_WATER_FLOW = 0x38;

	public final static int TYPE_WATER_FLOW_SCALE_LITER_PER_HOUR = 0x00;

	public final static int TYPE_WATER_PRESSURE = 0x39;

	public final static int TYPE_WATER_PRESSURE_SCALE_KPA = 0x00;

	public final static int TYPE_RF_SINGAL_STRENGTH = 0x3a;

	public final static int TYPE_RF_SINGAL_STRENGTH_SCALE_RSSI_PERCENT = 0x00;

	public final static int TYPE_RF_SINGAL_STRENGTH_SCALE_DBM = 0x01;

	public final static int TYPE_PARTICULATE_MATTER_10 = 0x3b;

	public final static int TYPE_PARTICULATE_MATTER_10_SCALE_MOLE_PER_CUBIC_METER = 0x00;

	public final static int TYPE_PARTICULATE_MATTER_10_SCALE_MICRO_GRAM_PER_CUBIC_METER = 0x01;

	public final static int TYPE_RESPIRATORY_RATE = 0x3c;

	public final static int TYPE_RESPIRATORY_RATE_SCALE_BREATHS_PER_MINUTE = 0x00;

	public final static int TYPE_RELATIVE_MODULATION_LEVEL = 0x3d;

	public final static int TYPE_RELATIVE_MODULATION_LEVEL_SCALE_PERCENT = 0x00;

	public final static int TYPE_BOILER_WATER_TEMPERATURE = 0x3e;

	public final static int TYPE_BOILER_WATER_TEMPERATURE_SCALE_CELCIUS = 0x00;

	public final static int TYPE_BOILER_WATER_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_DOMESTIC_HOT_WATER_TEMPERATURE = 0x3f;

	public final static int TYPE_DOMESTIC_HOT_WATER_TEMPERATURE_SCALE_CELCIUS = 0x00;

	public final static int TYPE_DOMESTIC_HOT_WATER_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_OUTSIDE_TEMPERATURE = 0x40;

	public final static int TYPE_OUTSIDE_TEMPERATURE_SCALE_CELCIUS = 0x00;

	public final static int TYPE_OUTSIDE_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_EXHAUST_TEMPERATURE = 0x41;

	public final static int TYPE_EXHAUST_TEMPERATURE_SCALE_CELCIUS = 0x00;

	public final static int TYPE_EXHAUST_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_WATER_CHLORINE_LEVEL = 0x42;

	public final static int TYPE_WATER_CHLORINE_LEVEL_SCALE_MILLI_GRAM_PER_LITER = 0x00;

	public final static int TYPE_WATER_ACIDITY = 0x43;

	public final static int TYPE_WATER_ACIDITY_SCALE_PH = 0x00;

	public final static int TYPE_WATER_OXIDATION_REDUCTION_POTENTIAL = 0x44;

	public final static int TYPE_WATER_OXIDATION_REDUCTION_POTENTIAL_SCALE_MILLI_VOLT = 0x00;

	public final static int TYPE_HEART_RATE_LF_HF_RATIO = 0x45;

	public final static int TYPE_HEART_RATE_LF_HF_RATIO_SCALE_UNITLESS = 0x00;

	public final static int TYPE_MOTION_DIRECTION = 0x46;

	public final static int TYPE_MOTION_DIRECTION_SCALE_DEGREES = 0x00;

	public final static int TYPE_APPLIED_FORCE_ON_THE_SENSOR = 0x47;

	public final static int TYPE_APPLIED_FORCE_ON_THE_SENSOR_SCALE_NEWTON = 0x00;

	public final static int TYPE_RETURN_AIR_TEMPERATURE = 0x48;

	public final static int TYPE_RETURN_AIR_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_RETURN_AIR_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_SUPPLY_AIR_TEMPERATURE = 0x49;

	public final static int TYPE_SUPPLY_AIR_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_SUPPLY_AIR_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_CONDENSER_COIL_TEMPERATURE = 0x4a;

	public final static int TYPE_CONDENSER_COIL_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_CONDENSER_COIL_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_EVAPORATOR_COIL_TEMPERATURE = 0x4b;

	public final static int TYPE_EVAPORATOR_COIL_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_EVAPORATOR_COIL_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_LIQUID_LINE_TEMPERATURE = 0x4c;

	public final static int TYPE_LIQUID_LINE_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_LIQUID_LINE_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_DISCHARGE_LINE_TEMPERATURE = 0x4d;

	public final static int TYPE_DISCHARGE_LINE_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_DISCHARGE_LINE_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_SUCTION_INPUT_PUMP_COMPRESSOR_PRESSURE = 0x4e;

	public final static int TYPE_SUCTION_INPUT_PUMP_COMPRESSOR_PRESSURE_SCALE_KPA = 0x00;

	public final static int TYPE_SUCTION_INPUT_PUMP_COMPRESSOR_PRESSURE_SCALE_PSI = 0x01;

	public final static int TYPE_DISCHARGE_OUTPUT_PUMP_COMPRESSOR_PRESSURE = 0x4f;

	public final static int TYPE_DISCHARGE_OUTPUT_PUMP_COMPRESSOR_PRESSURE_SCALE_KPA = 0x00;

	public final static int TYPE_DISCHARGE_OUTPUT_PUMP_COMPRESSOR_PRESSURE_SCALE_PSI = 0x01;

	public final static int TYPE_DEFROST_TEMPERATURE = 0x50;

	public final static int TYPE_DEFROST_TEMPERATURE_SCALE_CELSIUS = 0x00;

	public final static int TYPE_DEFROST_TEMPERATURE_SCALE_FAHRENHEIT = 0x01;

	public final static int TYPE_OZONE = 0x51;

	public final static int TYPE_OZONE_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	public final static int TYPE_SULFUR_DIOXIDE = 0x52;

	public final static int TYPE_SULFUR_DIOXIDE_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	public final static int TYPE_NITROGEN_DIOXIDE = 0x53;

	public final static int TYPE_NITROGEN_DIOXIDE_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	public final static int TYPE_AMMONIA = 0x54;

	public final static int TYPE_AMMONIA_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	public final static int TYPE_LEAD = 0x55;

	public final static int TYPE_LEAD_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	public final static int TYPE_PARTICULATE_MATTER_1 = 0x56;

	/**
	 * Highest type id declared; the type ids above run without gaps from 0x01 to 0x56, so a type
	 * byte outside that range has no matching constant here.
	 */
	public final static int TYPE_PARTICULATE_MATTER_1_SCALE_MICROGRAM_PER_CUBIC_METER = 0x00;

	/* MASKS AND SHIFTS */

	// commands/status report constants

	public final static int SENSOR_MULTILEVEL_REPORT_SIZE_MASK = 0x07;

	/**
	 * One report byte holds three fields: size in bits 0 to 2, scale in bits 3 and 4, precision in
	 * bits 5 to 7. The masks do not overlap and together cover all eight bits (0x07 | 0x18 | 0xe0
	 * = 0xff). For byte 0x2A, size is 0x2A & 0x07 = 2.
	 */
	public final static int SENSOR_MULTILEVEL_REPORT_SCALE_MASK = 0x18;

	/**
	 * Shift applied after masking, never before: for 0x2A, (0x2A & 0x18) >> 3 = 0x08 >> 3 = 1, the
	 * scale id. Shifting first would pull precision bits into the scale field.
	 */
	public final static int SENSOR_MULTILEVEL_REPORT_SCALE_SHIFT = 3;

	/**
	 * Three high bits, so precision ranges from 0 to 7.
	 */
	public final static int SENSOR_MULTILEVEL_REPORT_PRECISION_MASK = 0xe0;

	/**
	 * For 0x2A, (0x2A & 0xe0) >> 5 = 0x20 >> 5 = 1; the shift equals the position of the mask's
	 * lowest set bit, which keeps the result in the range 0 to 7.
	 */
	public final static int SENSOR_MULTILEVEL_REPORT_PRECISION_SHIFT = 5;

	// command SCALE_REPORT constants

	public final static int SCALE_REPORT_SCALE_BIT_MASK_MASK_V5 = 0x0f;

	/**
	 * Splits a scale report byte into a low four-bit mask field and a high four-bit reserved
	 * field. For 0x35, the low field is 0x35 & 0x0f = 0x05, bits 0 and 2 set, and the reserved
	 * field is (0x35 & 0xf0) >> 4 = 3.
	 */
	public final static int SCALE_REPORT_RESERVED_MASK_V5 = 0xf0;

	/**
	 * Matches the lowest set bit of the 0xf0 mask, so the reserved value comes out in the range 0
	 * to 15.
	 */
	public final static int SCALE_REPORT_RESERVED_SHIFT_V5 = 4;

	// command GET constants

	public final static int GET_RESERVED1_MASK_V5 = 0x07;

	/**
	 * Same bit position as the report scale field, so the scale packs into a GET byte exactly as
	 * it unpacks from a report: scale 1 gives (1 << 3) & 0x18 = 0x08. Masking after the shift
	 * keeps an out-of-range scale from spilling into the reserved bits.
	 */
	public final static int GET_SCALE_MASK_V5 = 0x18;

	/**
	 * Equal to SENSOR_MULTILEVEL_REPORT_SCALE_SHIFT; the two must stay equal for a scale read from
	 * a report to be sent back unchanged in a GET.
	 */
	public final static int GET_SCALE_SHIFT_V5 = 3;

	/**
	 * Together with GET_RESERVED1_MASK_V5 and GET_SCALE_MASK_V5 this covers the whole byte (0x07 |
	 * 0x18 | 0xe0 = 0xff), leaving the scale as the only field with a value defined here.
	 */
	public final static int GET_RESERVED2_MASK_V5 = 0xe0;

	/**
	 * Matches the lowest set bit of 0xe0, the same position as the report precision field.
	 */
	public final static int GET_RESERVED2_SHIFT_V5 = 5;

	/* INTERFACE METHODS */

	/**
	 * Get the sensor multilevel report cached type
	 * 
	 * @return
	 */
	int getCachedType();

	/**
	 * Get the sensor multilevel report cached scale
	 * 
	 * @return
	 */
	int getCachedScale();

	/**
	 * Performs a MULTILEVEL_SENSOR_GET command and returns the received value
	 * 
	 * @return
	 * @throws IOException
	 */
	Measure status() throws IOException;

	/**
	 * Performs a MULTILEVEL_SENSOR_GET command and returns the received value
	 * 
	 * @param type
	 * @param scale
	 * @return
	 * @throws IOException
	 */
	Measure status(int type, int scale) throws IOException;

	/**
	 * SUPPORTED_SENSOR get command
	 * 
	 * @return
	 * @throws IOException
	 */
	byte[] getSupportedSensorTypes() throws IOException;

	/**
	 * SUPPORTED_SENSOR getCachedReport command
	 * 
	 * @return
	 */
	byte[] getCachedSupportedSensorTypes();

	/**
	 * Gets supported scales for the sensor with 'type'
	 * 
	 * @param type
	 *            the type of the sensor
	 * @return
	 * @throws IOException
	 */
	byte getSupportedScales(int type) throws IOException;

	/**
	 * Gets supported scales from the cache
	 * 
	 * @return
	 */
	byte[] getCachedSupportedScales();

	/**
	 * Gets supported scales for the sensor with 'type' from the cache
	 * 
	 * @return
	 */
	byte getCachedSupportedScales(int type);

}
