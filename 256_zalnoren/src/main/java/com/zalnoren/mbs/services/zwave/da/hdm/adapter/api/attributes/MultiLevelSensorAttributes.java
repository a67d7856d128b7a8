package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Attributes for the Z-Wave Multilevel Sensor Command Class used by the service component
 * interfaces of a Z-Wave&reg; service component, i.e. SensorGroup.
 */
@ProviderType
public interface MultiLevelSensorAttributes {
	
	/**
	 * This prefix is used to avoid conflict with the names of other attributes. 
	 */
	String NAMESPACE = "zwave.sensor.multilevel.";
	
	/**
	 * The type of the measured physical unit.
	 */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";

	/**
	 * The type of value.
	 */
	int TYPE_TEMPERATURE = 1;

	/**
	 * The scale of value {@link #TYPE_TEMPERATURE} (celsius).
	 */
	int TYPE_TEMPERATURE_SCALE_CELSIUS = 0;

	/**
	 * The scale of value {@link #TYPE_TEMPERATURE} (fahrenheit).
	 */
	int TYPE_TEMPERATURE_SCALE_FAHRENHEIT = 1;

	/**
	 * The type of value.
	 */
	int TYPE_GENERAL_PURPOSE_VALUE = 2;

	/**
	 * The scale of value {@link #TYPE_GENERAL_PURPOSE_VALUE}.
	 */
	int TYPE_GENERAL_PURPOSE_VALUE_SCALE_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_GENERAL_PURPOSE_VALUE}.
	 */
	int TYPE_GENERAL_PURPOSE_VALUE_SCALE_DIMENSIONLESS = 1;

	/**
	 * The type of the value.
	 */
	int TYPE_LUMINANCE = 3;

	/**
	 * The scale of value {@link #TYPE_LUMINANCE}.
	 */
	int TYPE_LUMINANCE_SCALE_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_LUMINANCE}.
	 */
	int TYPE_LUMINANCE_SCALE_LUX = 1;

	/**
	 * The type of value.
	 */
	int TYPE_POWER = 4;

	/**
	 * The scale of value {@link #TYPE_POWER}.
	 */
	int TYPE_POWER_SCALE_WATT = 0;

	/**
	 * The scale of value {@link #TYPE_POWER}.
	 */
	int TYPE_POWER_SCALE_BRITISH_THERMAL_UNIT_PER_HOUR = 1;

	/**
	 * The type of value.
	 */
	int TYPE_RELATIVE_HUMIDITY = 5;

	/**
	 * The scale of value {@link #TYPE_RELATIVE_HUMIDITY}.
	 */
	int TYPE_RELATIVE_HUMIDITY_SCALE_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_RELATIVE_HUMIDITY}.
	 */
	int TYPE_RELATIVE_HUMIDITY_SCALE_GRAMS_PER_CUBIC_METER = 1;

	/**
	 * The type of value.
	 */
	int TYPE_VELOCITY = 6;

	/**
	 * The scale of value {@link #TYPE_VELOCITY}.
	 */
	int TYPE_VELOCITY_SCALE_METERS_PER_SECOND = 0;

	/**
	 * The scale of value {@link #TYPE_VELOCITY}.
	 */
	int TYPE_VELOCITY_SCALE_MILES_PER_HOUR = 1;

	/**
	 * The type of value.
	 */
	int TYPE_DIRECTION = 7;

	/**
	 * The scale of value {@link #TYPE_DIRECTION}.
	 */
	int TYPE_DIRECTION_SCALE_DEGREES = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ATMOSPHERIC_PRESSURE = 8;

	/**
	 * The scale of value {@link #TYPE_ATMOSPHERIC_PRESSURE}.
	 */
	int TYPE_ATMOSPHERIC_PRESSURE_SCALE_KPA = 0;

	/**
	 * The scale of value {@link #TYPE_ATMOSPHERIC_PRESSURE}.
	 */
	int TYPE_ATMOSPHERIC_PRESSURE_SCALE_INCHES_OF_MERCURY = 1;

	/**
	 * The type of value.
	 */
	int TYPE_BAROMETRIC_PRESSURE = 9;

	/**
	 * The scale of value {@link #TYPE_BAROMETRIC_PRESSURE}.
	 */
	int TYPE_BAROMETRIC_PRESSURE_SCALE_KPA = 0;

	/**
	 * The scale of value {@link #TYPE_BAROMETRIC_PRESSURE}.
	 */
	int TYPE_BAROMETRIC_PRESSURE_SCALE_INCHES_OF_MERCURY = 1;

	/**
	 * The type of value.
	 */
	int TYPE_SOLAR_RADIATION = 10;

	/**
	 * The scale of value {@link #TYPE_SOLAR_RADIATION}.
	 */
	int TYPE_SOLAR_RADIATION_SCALE_WATT_PER_SQUARE_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_DEW_POINT = 11;

	/**
	 * The scale of value {@link #TYPE_DEW_POINT}.
	 */
	int TYPE_DEW_POINT_SCALE_CELSIUS = 0;

	/**
	 * The scale of value {@link #TYPE_DEW_POINT}.
	 */
	int TYPE_DEW_POINT_SCALE_FAHRENHEIT = 1;

	/**
	 * The type of value.
	 */
	int TYPE_RAIN_RATE = 12;

	/**
	 * The scale of value {@link #TYPE_RAIN_RATE}.
	 */
	int TYPE_RAIN_RATE_MILLIMETERS_PER_HOUR = 0;

	/**
	 * The scale of value {@link #TYPE_RAIN_RATE}.
	 */
	int TYPE_RAIN_RATE_INCHES_PER_HOUR = 1;

	/**
	 * The type of value.
	 */
	int TYPE_TIDE_LEVEL = 13;

	/**
	 * The scale of value {@link #TYPE_TIDE_LEVEL}.
	 */
	int TYPE_TIDE_LEVEL_SCALE_METER = 0;

	/**
	 * The scale of value {@link #TYPE_TIDE_LEVEL}.
	 */
	int TYPE_TIDE_LEVEL_SCALE_FEET = 1;

	/**
	 * The type of value.
	 */
	int TYPE_WEIGHT = 14;

	/**
	 * The scale of value {@link #TYPE_WEIGHT}.
	 */
	int TYPE_WEIGHT_SCALE_KG = 0;

	/**
	 * The scale of value {@link #TYPE_WEIGHT}.
	 */
	int TYPE_WEIGHT_SCALE_POUNDS = 1;

	/**
	 * The type of value.
	 */
	int TYPE_VOLTAGE = 15;

	/**
	 * The scale of value {@link #TYPE_VOLTAGE}.
	 */
	int TYPE_VOLTAGE_SCALE_VOLTS = 0;

	/**
	 * The scale of value {@link #TYPE_VOLTAGE}.
	 */
	int TYPE_VOLTAGE_SCALE_MILLI_VOLTS = 1;

	/**
	 * The type of value.
	 */
	int TYPE_CURRENT = 16;

	/**
	 * The scale of value {@link #TYPE_CURRENT}.
	 */
	int TYPE_CURRENT_SCALE_AMPERES = 0;

	/**
	 * The scale of value {@link #TYPE_CURRENT}.
	 */
	int TYPE_CURRENT_SCALE_MILLI_AMPERES = 1;

	/**
	 * The type of value.
	 */
	int TYPE_CO2_LEVEL = 17;

	/**
	 * The scale of value {@link #TYPE_CO2_LEVEL}.
	 */
	int TYPE_CO2_LEVEL_SCALE_PARTS_PER_MILLION = 0;

	/**
	 * The type of value.
	 */
	int TYPE_AIR_FLOW = 18;

	/**
	 * The scale of value {@link #TYPE_AIR_FLOW}.
	 */
	int TYPE_AIR_FLOW_SCALE_CUBIC_METERS_PER_HOUR = 0;

	/**
	 * The scale of value {@link #TYPE_AIR_FLOW}.
	 */
	int TYPE_AIR_FLOW_SCALE_CUBIC_FEET_PER_MINUTE = 1;

	/**
	 * The type of value.
	 */
	int TYPE_TANK_CAPACITY = 19;

	/**
	 * The scale of value {@link #TYPE_TANK_CAPACITY}.
	 */
	int TYPE_TANK_CAPACITY_SCALE_LITER = 0;

	/**
	 * The scale of value {@link #TYPE_TANK_CAPACITY}.
	 */
	int TYPE_TANK_CAPACITY_SCALE_CUBIC_METER = 1;

	/**
	 * The scale of value {@link #TYPE_TANK_CAPACITY}.
	 */
	int TYPE_TANK_CAPACITY_SCALE_GALLONS = 2;

	/**
	 * The type of value.
	 */
	int TYPE_DISTANCE = 20;

	/**
	 * The scale of value {@link #TYPE_DISTANCE}.
	 */
	int TYPE_DISTANCE_SCALE_METER = 0;

	/**
	 * The scale of value {@link #TYPE_DISTANCE}.
	 */
	int TYPE_DISTANCE_SCALE_CENTIMETER = 1;

	/**
	 * The scale of value {@link #TYPE_DISTANCE}.
	 */
	int TYPE_DISTANCE_SCALE_FEET = 2;

	/**
	 * The type of value.
	 */
	int TYPE_ANGLE_POSITION = 21;

	/**
	 * The scale of value {@link #TYPE_ANGLE_POSITION}.
	 */
	int TYPE_ANGLE_POSITION_SCALE_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_ANGLE_POSITION}.
	 */
	int TYPE_ANGLE_POSITION_SCALE_DEGREES_NORTH_POLE_RELATIVE = 1;

	/**
	 * The scale of value {@link #TYPE_ANGLE_POSITION}.
	 */
	int TYPE_ANGLE_POSITION_SCALE_DEGREES_SOUTH_POLE_RELATIVE = 2;

	/**
	 * The type of value.
	 */
	int TYPE_ROTATION = 22;

	/**
	 * The scale of value {@link #TYPE_ROTATION}.
	 */
	int TYPE_ROTATION_SCALE_REVOLUTIONS_PER_MINUTE = 0;

	/**
	 * The scale of value {@link #TYPE_ROTATION}.
	 */
	int TYPE_ROTATION_SCALE_HERTZ = 1;

	/**
	 * The type of value.
	 */
	int TYPE_WATER_TEMPERATURE = 23;

	/**
	 * The scale of value {@link #TYPE_WATER_TEMPERATURE}.
	 */
	int TYPE_WATER_TEMPERATURE_SCALE_CELSIUS = 0;

	/**
	 * The scale of value {@link #TYPE_WATER_TEMPERATURE}.
	 */
	int TYPE_WATER_TEMPERATURE_SCALE_FAHRENHEIT = 1;

	/**
	 * The type of value.
	 */
	int TYPE_SOIL_TEMPERATURE = 24;

	/**
	 * The scale of value {@link #TYPE_SOIL_TEMPERATURE}.
	 */
	int TYPE_SOIL_TEMPERATURE_SCALE_CELSIUS = 0;

	/**
	 * The scale of value {@link #TYPE_SOIL_TEMPERATURE}.
	 */
	int TYPE_SOIL_TEMPERATURE_SCALE_FAHRENHEIT = 1;

	/**
	 * The type of value.
	 */
	int TYPE_SEISMIC_INTENSITY = 25;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_INTENSITY}.
	 */
	int TYPE_SEISMIC_INTENSITY_SCALE_MERCALLI = 0;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_INTENSITY}.
	 */
	int TYPE_SEISMIC_INTENSITY_SCALE_EU_MACROSEISMIC = 1;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_INTENSITY}.
	 */
	int TYPE_SEISMIC_INTENSITY_SCALE_LIEDU = 2;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_INTENSITY}.
	 */
	int TYPE_SEISMIC_INTENSITY_SCALE_SHINDO = 3;

	/**
	 * The type of value.
	 */
	int TYPE_SEISMIC_MAGNITUDE = 26;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_MAGNITUDE}.
	 */
	int TYPE_SEISMIC_MAGNITUDE_SCALE_LOCAL = 0;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_MAGNITUDE}.
	 */
	int TYPE_SEISMIC_MAGNITUDE_SCALE_MOMENT = 1;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_MAGNITUDE}.
	 */
	int TYPE_SEISMIC_MAGNITUDE_SCALE_SURFACE_WAVE = 2;

	/**
	 * The scale of value {@link #TYPE_SEISMIC_MAGNITUDE}.
	 */
	int TYPE_SEISMIC_MAGNITUDE_SCALE_BODY_WAVE = 3;

	/**
	 * The type of value.
	 */
	int TYPE_ULTRAVIOLET = 27;

	/**
	 * The scale of value {@link #TYPE_ULTRAVIOLET}.
	 */
	int TYPE_ULTRAVIOLET_SCALE_UV_INDEX = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ELECTRICAL_RESISTIVITY = 28;

	/**
	 * The scale of value {@link #TYPE_ELECTRICAL_RESISTIVITY}.
	 */
	int TYPE_ELECTRICAL_RESISTIVITY_SCALE_OHM_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ELECTRICAL_CONDUCTIVITY = 29;

	/**
	 * The scale of value {@link #TYPE_ELECTRICAL_CONDUCTIVITY}.
	 */
	int TYPE_ELECTRICAL_CONDUCTIVITY_SCALE_SIEMENS_PER_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_LOUDNESS = 30;

	/**
	 * The scale of value {@link #TYPE_LOUDNESS}.
	 */
	int TYPE_LOUDNESS_SCALE_DECIBELS = 0;

	/**
	 * The scale of value {@link #TYPE_LOUDNESS}.
	 */
	int TYPE_LOUDNESS_SCALE_A_WEIGHTED_DECIBLES = 1;

	/**
	 * The type of value.
	 */
	int TYPE_MOISTURE = 31;

	/**
	 * The scale of value {@link #TYPE_MOISTURE}.
	 */
	int TYPE_MOISTURE_SCALE_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_MOISTURE}.
	 */
	int TYPE_MOISTURE_SCALE_VOLUME_WATER_CONTENT = 1;

	/**
	 * The scale of value {@link #TYPE_MOISTURE}.
	 */
	int TYPE_MOISTURE_SCALE_IMPEDANCE = 2;

	/**
	 * The scale of value {@link #TYPE_MOISTURE}.
	 */
	int TYPE_MOISTURE_SCALE_WATER_ACTIVITY = 3;

	/**
	 * The type of value.
	 */
	int TYPE_FREQUENCY = 32;

	/**
	 * The scale of value {@link #TYPE_FREQUENCY}.
	 */
	int TYPE_FREQUENCY_SCALE_HERTZ = 0;

	/**
	 * The scale of value {@link #TYPE_FREQUENCY}.
	 */
	int TYPE_FREQUENCY_SCALE_KILOHERTZ = 1;

	/**
	 * The type of value.
	 */
	int TYPE_TIME = 33;

	/**
	 * The scale of value {@link #TYPE_TIME}.
	 */
	int TYPE_TIME_SCALE_SECOND = 0;

	/**
	 * The type of value.
	 */
	int TYPE_TARGET_TEMPERATURE = 34;

	/**
	 * The scale of value {@link #TYPE_TARGET_TEMPERATURE}.
	 */
	int TYPE_TARGET_TEMPERATURE_SCALE_CELSIUS = 0;

	/**
	 * The scale of value {@link #TYPE_TARGET_TEMPERATURE}.
	 */
	int TYPE_TARGET_TEMPERATURE_SCALE_FAHRENHEIT = 1;

	/**
	 * The type of value.
	 */
	int TYPE_PARTICULATE_MATTER_2_5 = 35;

	/**
	 * The scale of value {@link #TYPE_PARTICULATE_MATTER_2_5}.
	 */
	int TYPE_PARTICULATE_MATTER_2_5_SCALE_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The scale of value {@link #TYPE_PARTICULATE_MATTER_2_5}.
	 */
	int TYPE_PARTICULATE_MATTER_2_5_SCALE_MICROGRAM_PER_CUBIC_METER = 1;

	/**
	 * The type of value.
	 */
	int TYPE_CH2O_LEVEL = 36;

	/**
	 * The scale of value {@link #TYPE_CH2O_LEVEL}.
	 */
	int TYPE_CH2O_LEVEL_SCALE_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_RADON_CONCENTRATION = 37;

	/**
	 * The scale of value {@link #TYPE_RADON_CONCENTRATION}.
	 */
	int TYPE_RADON_CONCENTRATION_SCALE_BECQUEREL_PER_CUBIC_METER = 0;

	/**
	 * The scale of value {@link #TYPE_RADON_CONCENTRATION}.
	 */
	int TYPE_RADON_CONCENTRATION_SCALE_PICOCURIES_PER_LITER = 1;

	/**
	 * The type of value.
	 */
	int TYPE_CH4_DENSITY = 38;

	/**
	 * The scale of value {@link #TYPE_CH4_DENSITY}.
	 */
	int TYPE_CH4_DENSITY_SCALE_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_VOLATILE_ORGANIC_COMPOUND = 39;

	/**
	 * The scale of value {@link #TYPE_VOLATILE_ORGANIC_COMPOUND}.
	 */
	int TYPE_VOLATILE_ORGANIC_COMPOUND_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_CO_LEVEL = 40;

	/**
	 * The scale of value {@link #TYPE_CO_LEVEL}.
	 */
	int TYPE_CO_LEVEL_SCALE_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_SOIL_HUMIDITY = 41;

	/**
	 * The scale of value {@link #TYPE_SOIL_HUMIDITY}.
	 */
	int TYPE_SOIL_HUMIDITY_SCALE_PERCENT = 0;

	/**
	 * The type of value.
	 */
	int TYPE_SOIL_REACTIVITY = 42;

	/**
	 * The scale of value {@link #TYPE_SOIL_REACTIVITY}.
	 */
	int TYPE_SOIL_REACTIVITY_SCALE_ACIDITY_PH = 0;

	/**
	 * The type of value.
	 */
	int TYPE_SOIL_SALINITY = 43;

	/**
	 * The scale of value {@link #TYPE_SOIL_SALINITY}.
	 */
	int TYPE_SOIL_SALINITY_SCALE_MOLE_PER_CUBIC_METER = 0;

	/**
	 * The type of value.
	 */
	int TYPE_HEART_RATE = 44;

	/**
	 * The scale of value {@link #TYPE_HEART_RATE}.
	 */
	int TYPE_HEART_RATE_SCALE_BEATS_PER_MINUTE = 0;

	/**
	 * The type of value.
	 */
	int TYPE_BLOOD_PRESSURE = 45;

	/**
	 * The scale of value {@link #TYPE_BLOOD_PRESSURE}.
	 */
	int TYPE_BLOOD_PRESSURE_SCALE_SYSTOLIC_MM_HG = 0;

	/**
	 * The scale of value {@link #TYPE_BLOOD_PRESSURE}.
	 */
	int TYPE_BLOOD_PRESSURE_SCALE_DIASTOLIC_MM_HG = 1;

	/**
	 * The type of value.
	 */
	int TYPE_MUSCLE_MASS = 46;

	/**
	 * The scale of value {@link #TYPE_MUSCLE_MASS}.
	 */
	int TYPE_MUSCLE_MASS_SCALE_KG = 0;

	/**
	 * The type of value.
	 */
	int TYPE_FAT_MASS = 47;

	/**
	 * The scale of value {@link #TYPE_FAT_MASS}.
	 */
	int TYPE_FAT_MASS_SCALE_KG = 0;

	/**
	 * The type of value.
	 */
	int TYPE_BONE_MASS = 48;

	/**
	 * The scale of value {@link #TYPE_BONE_MASS}.
	 */
	int TYPE_BONE_MASS_SCALE_KG = 0;

	/**
	 * The type of value.
	 */
	int TYPE_TOTAL_BODY_WATER = 49;

	/**
	 * The scale of value {@link #TYPE_TOTAL_BODY_WATER}.
	 */
	int TYPE_TOTAL_BODY_WATER_SCALE_KG = 0;

	/**
	 * The type of value.
	 */
	int TYPE_BASIC_METABOLIC_RATE = 50;

	/**
	 * The scale of value {@link #TYPE_BASIC_METABOLIC_RATE}.
	 */
	int TYPE_BASIC_METABOLIC_RATE_SCALE_JOULE = 0;

	/**
	 * The type of value.
	 */
	int TYPE_BODY_MASS_INDEX = 51;

	/**
	 * The scale of value {@link #TYPE_BODY_MASS_INDEX}.
	 */
	int TYPE_BODY_MASS_INDEX_SCALE_BMI_INDEX = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ACCELERATION_X_AXIS = 52;

	/**
	 * The scale of value {@link #TYPE_ACCELERATION_X_AXIS}.
	 */
	int TYPE_ACCELERATION_X_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ACCELERATION_Y_AXIS = 53;

	/**
	 * The scale of value {@link #TYPE_ACCELERATION_Y_AXIS}.
	 */
	int TYPE_ACCELERATION_Y_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0;

	/**
	 * The type of value.
	 */
	int TYPE_ACCELERATION_Z_AXIS = 54;

	/**
	 * The scale of value {@link #TYPE_ACCELERATION_Z_AXIS}.
	 */
	int TYPE_ACCELERATION_Z_AXIS_SCALE_METERS_PER_SQUARE_SECOND = 0;

	/**
	 * The type of value.
	 */
	int TYPE_SMOKE_DENSITY = 55;

	/**
	 * The scale of value {@link #TYPE_SMOKE_DENSITY}.
	 */
	int TYPE_SMOKE_DENSITY_SCALE_PERCENT = 0;

	/**
	 * The type of value.
	 */
	int TYPE_WATER_FLOW = 56;

	/**
	 * The scale of value {@link #TYPE_WATER_FLOW}.
	 */
	int TYPE_WATER_FLOW_SCALE_LITER_PER_HOUR = 0;

	/**
	 * The type of value.
	 */
	int TYPE_WATER_PRESSURE = 57;

	/**
	 * The scale of value {@link #TYPE_WATER_PRESSURE}.
	 */
	int TYPE_WATER_PRESSURE_SCALE_KPA = 0;

	/**
	 * The type of value.
	 */
	int TYPE_RF_SINGAL_STRENGTH = 58;

	/**
	 * The scale of value {@link #TYPE_RF_SINGAL_STRENGTH}.
	 */
	int TYPE_RF_SINGAL_STRENGTH_SCALE_RSSI_PERCENT = 0;

	/**
	 * The scale of value {@link #TYPE_RF_SINGAL_STRENGTH}.
	 */
	int TYPE_RF_SINGAL_STRENGTH_SCALE_DBM = 1;
}
