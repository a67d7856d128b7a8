package com.zalnoren.mbs.services.da.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Bundles commonly used attributes.
 * For the attribute types and values check the {@code Detector Attributes}, {@code Sensor Attributes} 
 * and {@code Setpoint Attributes}. 
 */
@ProviderType
public interface Attributes {
	
	/** Namespace of the (non-interface) attributes. */
	String NAMESPACE = "da.";
	
	/** The attribute for the quantity. */
	String ATTRIBUTE_QUANTITY = NAMESPACE + "quantity";
	
	/** The attribute for the owner equipment/device. */
	String ATTRIBUTE_OPERATES = NAMESPACE + "operates";
	
	/** The attribute for the characteristic of a physical property, such as its maximum possible value or minimum possible value. */
	String ATTRIBUTE_CHARACTERISTIC = NAMESPACE + "characteristic";

	/** The attribute for the owner equipment. */
	String ATTRIBUTE_EQUIPMENT = NAMESPACE + "equipment";
	
	/** The value that indicates the lights. */
	String OPERATES_LIGHTS = "lights";
	/** The value that indicates the barrier. */
	String OPERATES_BARRIER = "barrier";
	/** The value that indicates the fan. */
	String OPERATES_FAN = "fan";
	/** The value that indicates the valve. */
	String OPERATES_VALVE = "valve";
	/** The value that indicates the washer. */
	String OPERATES_WASHER = "washer";
	/** The value that indicates the washer-dryer. */
	String OPERATES_WASHER_DRYER = "washer-dryer";
	/** The value that indicates the coffee-maker. */
	String OPERATES_COFFEE_MAKER = "coffee-maker";
	/** The value that indicates the dishwasher. */
	String OPERATES_DISHWASHER = "dishwasher";
	/** The value that indicates the dryer. */
	String OPERATES_DRYER = "dryer";
	/** The value that indicates the oven. */
	String OPERATES_OVEN = "oven";
	/** The value that indicates the fridge-freezer. */
	String OPERATES_FRIDGE_FREEZER = "fridge-freezer";
	/** The value that indicates the fridge. */
	String OPERATES_FRIDGE = "fridge";
	/** The value that indicates the freezer. */
	String OPERATES_FREEZER = "freezer";
	/** The value that indicates the cleaning robot. */
	String OPERATES_CLEANING_ROBOT = "cleaning-robot";
	/** The value that indicates the hood. */
	String OPERATES_HOOD = "hood";
	/** The value that indicates the hob that controls the temperature of units. */
	String OPERATES_HOB = "hob";
	/** The value that indicates the super mode. */
	String OPERATES_SUPER_MODE = "super-mode";
	/** The value that indicates the rollershade. */
	String OPERATES_ROLLERSHADE = "rollershade";
	/** The value that indicates the drapery. */
	String OPERATES_DRAPERY = "drapery";
	/** The value that indicates the awning. */
	String OPERATES_AWNING = "awning";
	/** The value that indicates the shutter. */
	String OPERATES_SHUTTER = "shutter";
	/** The value that indicates the blind. */
	String OPERATES_BLIND = "blind";
	/** The value that indicates the projector screen. */
	String OPERATES_PROJECTOR_SCREEN = "projector-screen";
	
	/** The value that indicates the production. */
	String CHARACTERISTIC_PRODUCTION = "production";
	/** The value that indicates the consumption. */
	String CHARACTERISTIC_CONSUMPTION = "consumption";
	/** The value that indicates the remaining e.g. predicted. */
	String CHARACTERISTIC_REMAINING = "remaining";
	/** The value that indicates the atmospheric. */
	String CHARACTERISTIC_ATMOSPHERIC = "atmospheric";
	/** The value that indicates the barometric. */
	String CHARACTERISTIC_BAROMETRIC = "barometric";
	/** The value that indicates the body. */
	String CHARACTERISTIC_BODY = "body";
	/** The value that indicates the boiler. */
	String CHARACTERISTIC_BOILER = "boiler";
	/** The value that indicates the diastolic. */
	String CHARACTERISTIC_DIASTOLIC = "diastolic";
	/** The value that indicates the impedance. */
	String CHARACTERISTIC_IMPEDANCE = "impedance";
	/** The value that indicates the metabolic-rate. */
	String CHARACTERISTIC_METABOLIC_RATE = "metabolic-rate";
	/** The value that indicates the relative. */
	String CHARACTERISTIC_RELATIVE = "relative";
	/** The value that indicates the respiratory. */
	String CHARACTERISTIC_RESPIRATORY = "respiratory";
	/** The value that indicates the solar. */
	String CHARACTERISTIC_SOLAR = "solar";
	/** The value that indicates the systolic. */
	String CHARACTERISTIC_SYSTOLIC = "systolic";
	/** The value that indicates the target. */
	String CHARACTERISTIC_TARGET = "target";
	/** The value that indicates the volumetric. */
	String CHARACTERISTIC_VOLUMETRIC = "volumetric";
	/** The value that indicates the x-axis or the axis determined according to the standard being used. */
	String CHARACTERISTIC_X_AXIS = "x-axis";
	/** The value that indicates the y-axis or the axis determined according to the standard being used. */
	String CHARACTERISTIC_Y_AXIS = "y-axis";
	/** The value that indicates the Z-axis or the axis determined according to the standard being used. */
	String CHARACTERISTIC_Z_AXIS = "z-axis";
	/** The value that indicates that there are three axis. */
	String CHARACTERISTIC_3_AXIS = "3-axis";
	/** The value that indicates the water-activity. */
	String CHARACTERISTIC_WATER_ACTIVITY = "water-activity";
	/** The value that indicates the domestic. */
	String CHARACTERISTIC_DOMESTIC = "domestic";
	/** The value that indicates the energy-save. */
	@Deprecated
	String CHARACTERISTIC_ENERY_SAVE = "energy-save";
	/** The value that indicates the energy-save. */
	String CHARACTERISTIC_ENERGY_SAVE = "energy-save";
	/** The value that indicates the away. */
	String CHARACTERISTIC_AWAY = "away";
	/** The value that indicates the elapsed. */
	String CHARACTERISTIC_ELAPSED = "elapsed";
	/** The value that indicates the internal. */
	String CHARACTERISTIC_INTERNAL = "internal";
	/** The value that indicates the gauge. */
	String CHARACTERISTIC_GAUGE = "gauge";
	/** The value that indicates the absolute. */
	String CHARACTERISTIC_ABSOLUTE = "absolute";
	
	/** The value that indicates the detection. */
	String CHARACTERISTIC_DETECTION = "detection";
	/** The value that indicates the clear-detection. */
	String CHARACTERISTIC_CLEAR_DETECTION = "clear-detection";
	/** The value that indicates the exterior. */
	String CHARACTERISTIC_EXTERIOR = "exterior";
	/** The value that indicates the interior. */
	String CHARACTERISTIC_INTERIOR = "interior";
	/** The value that indicates the tilt. */
	String CHARACTERISTIC_TILT = "tilt";
	/** The value that indicates the lift. */
	String CHARACTERISTIC_LIFT = "lift";
	
	/** The value that indicates the total value for given period of time. */
	String CHARACTERISTIC_TOTAL = "total";
	/** The value that indicates the minimum value for given period of time. */
	String CHARACTERISTIC_MIN_VALUE = "min-value";
	/** The value that indicates the maximum value for given period of time. */
	String CHARACTERISTIC_MAX_VALUE = "max-value";
	/** The value that indicates the average value for given period of time. */
	String CHARACTERISTIC_AVERAGE_VALUE = "average-value";
	/** The value that indicates the standard deviation. */
	String CHARACTERISTIC_STANDARD_DEVIATION = "standard-deviation";
	/** The value that indicates the number of above-threshold events. */
	String CHARACTERISTIC_ABOVE_THRESHOLD = "above-threshold";
	/** The value that indicates the number of below-threshold events. */
	String CHARACTERISTIC_BELOW_THRESHOLD = "below-threshold";

	/** The value that indicates the heating, ventilation and air conditioning system. */
	String EQUIPMENT_HVAC = "hvac";
	/** The value that indicates the valve. */
	String EQUIPMENT_VALVE = "valve";
	/** The value that indicates the lights. */
	String EQUIPMENT_LIGHTS = "lights";
	/** The value that indicates the door. */
	String EQUIPMENT_DOOR = "door";
	/** The value that indicates the fridge. */
	String EQUIPMENT_FRIDGE = "fridge";
	/** The value that indicates the freezer. */
	String EQUIPMENT_FREEZER = "freezer";
	/** The value that indicates the fridge-freezer. */
	String EQUIPMENT_FRIDGE_FREEZER = "fridge-freezer";

}
