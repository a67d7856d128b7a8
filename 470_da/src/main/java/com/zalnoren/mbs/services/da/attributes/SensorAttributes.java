package com.zalnoren.mbs.services.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Bundles commonly used sensor attributes.
 */
@ProviderType
public interface SensorAttributes {
	
	/** Namespace of the (non-interface) sensor attributes. */
	String NAMESPACE = Attributes.NAMESPACE + "sensor.";

	/** The attribute for the medium in which the measurement is made. */
	String ATTRIBUTE_MEDIUM = NAMESPACE + "medium";
	
	/** The attribute for the type of physical property being measured. */
	String ATTRIBUTE_TYPE = NAMESPACE + "type";

	/** The value that indicates the air. */
	String MEDIUM_AIR = "air";
	/** The value that indicates the water. */
	String MEDIUM_WATER = "water";
	/** The value that indicates the soil. */
	String MEDIUM_SOIL = "soil";
	/** The value that indicates the blood. */
	String MEDIUM_BLOOD = "blood";
	/** The value that indicates the tilt. */
	String MEDIUM_TILT = "tilt";
	/** The value that indicates the tank. */
	String MEDIUM_TANK = "tank";
	/** The value that indicates the tide. */
	String MEDIUM_TIDE = "tide";
	/** The value that indicates the electricity. */
	String MEDIUM_ELECTRICITY = "electricity";
	/** The value that indicates the gas. */
	String MEDIUM_GAS = "gas";
	/** The value that indicates the progress. */
	String MEDIUM_PROGRESS = "progress";
	/** The value that indicates the bone. */
	String MEDIUM_BONE = "bone";
	/** The value that indicates the exhaust. */
	String MEDIUM_EXHAUST = "exhaust";
	/** The value that indicates the fat. */
	String MEDIUM_FAT = "fat";
	/** The value that indicates the heart. */
	String MEDIUM_HEART = "heart";
	/** The value that indicates the muscle. */
	String MEDIUM_MUSCLE = "muscle";
	/** The value that indicates the outside. */
	String MEDIUM_OUTSIDE = "outside";
	/** The value that indicates the inside. */
	String MEDIUM_INSIDE = "inside";
	/** The value that indicates the rain. */
	String MEDIUM_RAIN = "rain";
	/** The value that indicates the smoke. */
	String MEDIUM_SMOKE = "smoke";
	/** The value that indicates the sound. */
	String MEDIUM_SOUND = "sound";
	/** The value that indicates the battery. */
	String MEDIUM_BATTERY = "battery";

	/** The value that indicates the acceleration. */
	String TYPE_ACCELERATION = "acceleration";
	/** The value that indicates the acidity. */
	String TYPE_ACIDITY = "acidity";
	/** The value that indicates the angle position. */
	String TYPE_ANGLE_POSITION = "angle-position";
	/** The value that indicates the basal-metabolic-rate. */
	String TYPE_BASAL_METABOLIC_RATE = "basal-metabolic-rate";
	/** The value that indicates the body-mass-index. */
	String TYPE_BODY_MASS_INDEX = "body-mass-index";
	/** The value that indicates the capacity. */
	String TYPE_CAPACITY = "capacity";
	/** The value that indicates the carbon-monoxide. */
	String TYPE_CARBON_MONOXIDE = "carbon-monoxide";
	/** The value that indicates the carbon-dioxide. */
	String TYPE_CARBON_DIOXIDE = "carbon-dioxide";
	/** The value that indicates the chlorine. */
	String TYPE_CHLORINE = "chlorine";
	/** The value that indicates the density. */
	String TYPE_DENSITY = "density";
	/** The value that indicates the dew-point. */
	String TYPE_DEW_POINT = "dew-point";
	/** The value that indicates the distance. */
	String TYPE_DISTANCE = "distance";
	/** The value that indicates the electric-conductivity. */
	String TYPE_ELECTRIC_CONDUCTIVITY = "electric-conductivity";
	/** The value that indicates the electric-current. */
	String TYPE_ELECTRIC_CURRENT = "electric-current";
	/** The value that indicates the electric-potential. */
	String TYPE_ELECTRIC_POTENTIAL = "electric-potential";
	/** The value that indicates the electric-resistivity. */
	String TYPE_ELECTRIC_RESISTIVITY = "electric-resistivity";
	/** The value that indicates the electric-power. */
	String TYPE_ELECTRIC_POWER = "electric-power";
	/** The value that indicates the flow. */
	String TYPE_FLOW = "flow";
	/** The value that indicates the formaldehyde. */
	String TYPE_FORMALDEHYDE = "formaldehyde";
	/** The value that indicates the frequency. */
	String TYPE_FREQUENCY = "frequency";
	/** The value that indicates the humidity. */
	String TYPE_HUMIDITY = "humidity";
	/** The value that indicates the level. */
	String TYPE_LEVEL = "level";
	/** The value that indicates the luminance. */
	String TYPE_LUMINANCE = "luminance";
	/** The value that indicates the mass. */
	String TYPE_MASS = "mass";
	/** The value that indicates the methane. */
	String TYPE_METHANE = "methane";
	/** The value that indicates the moisture. */
	String TYPE_MOISTURE = "moisture";
	/** The value that indicates the particulate-matter-10. */
	String TYPE_PARTICULATE_MATTER_10 = "particulate-matter-10";
	/** The value that indicates the particulate-matter-2.5. */
	String TYPE_PARTICULATE_MATTER_2_5 = "particulate-matter-2.5";
	/** The value that indicates the power. */
	String TYPE_POWER = "power";
	/** The value that indicates the pressure. */
	String TYPE_PRESSURE = "pressure";
	/** The value that indicates the radiation. */
	String TYPE_RADIATION = "radiation";
	/** The value that indicates the radon. */
	String TYPE_RADON = "radon";
	/** The value that indicates the rate. */
	String TYPE_RATE = "rate";
	/** The value that indicates the rotation. */
	String TYPE_ROTATION = "rotation";
	/** The value that indicates the salinity. */
	String TYPE_SALINITY = "salinity";
	/** The value that indicates the signal-strength. */
	String TYPE_SIGNAL_STRENGTH = "signal-strength";
	/** The value that indicates the temperature. */
	String TYPE_TEMPERATURE = "temperature";
	/** The value that indicates the uv-index. */
	String TYPE_UV_INDEX = "uv-index";
	/** The value that indicates the velocity. */
	String TYPE_VELOCITY = "velocity";
	/** The value that indicates the volatile-organic-compounds. */
	String TYPE_VOLATILE_ORGANIC_COMPOUNDS = "volatile-organic-compounds";
	/** The value that indicates the weight. */
	String TYPE_WEIGHT = "weight";
	/** The value that indicates the heating index. */
	String TYPE_HEATING = "heating";
	/** The value that indicates the cooling index. */
	String TYPE_COOLING = "cooling";
	/** The value that indicates the time of a measurement event. */
	String TYPE_TIME = "time";
}
