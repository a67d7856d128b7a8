/*
 * Holds shared compile-time constants for the V1-to-V2 mapping: size limits, default label keys,
 * temporary property names and device type strings. Every temporary property name is built by
 * prefixing TEMP_PROPERTY_PREFIX to a suffix, so all of them start with "TAG_". Each field is
 * static final and initialised by a constant expression, so the compiler inlines the values into
 * classes that use them. Changing a value therefore requires recompiling those classes.
 */
package com.welvera.domovea.mapping.v1.constants;

public class MappingConstants
{

    /**
     * Limits named for RGB presets, global heating zones, alarm zones and fronts; the matching
     * per-item key prefixes below are RGB_PRESET_, GMS_ZONE_, ALARM_ZONE_ and SHADING_FRONT_NAME_.
     */
    public static final int MAX_RGB_PRESETS = 6;
    public static final int MAX_GLOBAL_HEATING_ZONES = 9;
    public static final int MAX_ALARM_ZONES = 8;
    public static final int MAX_FRONTS = 4;
    
    /**
     * Base of every TEMP_PROPERTY_* name below; changing it renames all of them, for example
     * TEMP_PROPERTY_SUN_TRACKING is this value followed by SUN_TRACKING.
     */
    public static final String TEMP_PROPERTY_PREFIX = "TAG_";

    /** Default intrusion central settings. */
    public final static String DEFAULT_INTRUSIONCENTRAL_ZONENAME_PREFIX = "SERVER.DEVICES.INTRUSIONCENTRAL.ZONE";
    
    /** Default weather automatism settings. */
    public final static String DEFAULT_WEATHERAUTOMATISM_FRONTNAME_PREFIX = "SERVER.DEVICES.WEATHERAUTOMATISM.FRONT";
    
    /** Default global heating control settings. */
    public final static String DEFAULT_GLOBALHEATINGCONTROL_ZONENAME_PREFIX = "SERVER.DEVICES.GLOBALHEATINGCONTROL.ZONE";

    /** Default generic device pulse settings. */
    public final static String DEFAULT_GENERICPULSE_CUSTOMLABEL = "SERVER.DEVICES.GENERICDEVICEPULSE.CUSTOMLABEL";

    /** Default generic device dead man settings. */
    public final static String DEFAULT_GENERICDEADMAN_CUSTOMLABELON = "SERVER.DEVICES.GENERICDEVICEDEADMAN.CUSTOMLABELON";
    /**
     * Shares the stem SERVER.DEVICES.GENERICDEVICEDEADMAN. with the ON label above and differs
     * only in the final CUSTOMLABELOFF segment.
     */
    public final static String DEFAULT_GENERICDEADMAN_CUSTOMLABELOFF = "SERVER.DEVICES.GENERICDEVICEDEADMAN.CUSTOMLABELOFF";

    /** Default generic device on/off settings. */
    public final static String DEFAULT_GENERICONOFF_CUSTOMLABELON = "SERVER.DEVICES.GENERICDEVICEONOFF.CUSTOMLABELON";
    /**
     * Same ON/OFF pairing as the dead man labels, under the stem
     * SERVER.DEVICES.GENERICDEVICEONOFF.
     */
    public final static String DEFAULT_GENERICONOFF_CUSTOMLABELOFF = "SERVER.DEVICES.GENERICDEVICEONOFF.CUSTOMLABELOFF";

    /** l'attribut personnalisée pour RgbPreset */
    public final static String TEMP_PROPERTY_RGB_PRESET_PREFIX = TEMP_PROPERTY_PREFIX + "RGB_PRESET_";

    /** l'attribut personnalisée pour GlobalHeatingZone */
    public final static String TEMP_PROPERTY_GHZ_IS_ACTIVE_PREFIX = TEMP_PROPERTY_PREFIX + "GMS_ZONE_STATE_";
    /**
     * Evaluates to TAG_GMS_ZONE_NAME_; both heating zone prefixes use the GMS_ZONE_ stem although
     * the field names say GHZ.
     */
    public final static String TEMP_PROPERTY_GHZ_NAME_PREFIX = TEMP_PROPERTY_PREFIX + "GMS_ZONE_NAME_";

    /** l'attribut personnalisée pour UtcAlarmZoneV2 */
    public final static String TEMP_PROPERTY_ALARM_ZONE_NAME_PREFIX = TEMP_PROPERTY_PREFIX + "ALARM_ZONE_NAME_";
    /**
     * Evaluates to TAG_ALARM_ZONE_ENABLE_ and pairs with TAG_ALARM_ZONE_NAME_ above.
     */
    public final static String TEMP_PROPERTY_ALARM_ZONE_ENABLE_PREFIX = TEMP_PROPERTY_PREFIX + "ALARM_ZONE_ENABLE_";
    
    /** l'attribut personnalisée pour ShutterVane */
    public final static String TEMP_PROPERTY_SHADING_FRONT_NAME_PREFIX = TEMP_PROPERTY_PREFIX + "SHADING_FRONT_NAME_";
    /**
     * Evaluates to TAG_SUN_TRACKING, a complete name with no trailing underscore, unlike the
     * _PREFIX fields above.
     */
    public final static String TEMP_PROPERTY_SUN_TRACKING = TEMP_PROPERTY_PREFIX + "SUN_TRACKING";

    /** l'attribut personnalisée pour DatapointMapping */
    public final static String TEMP_PROPERTY_COMMAND_EXCLUSION = TEMP_PROPERTY_PREFIX + "COMMAND_EXCLUSION";
    
	/** Thermostat operation mode formatter. */
	public static final String TEMP_PROPERTY_OPERATING_MODE_FORMAT = TEMP_PROPERTY_PREFIX + "HVAC_OPERATING_MODE_FORMAT";	
	
	public static final String KNX_ADAPTER = "KNX";
    
    /** enum DeviceType. */      
    public final static String DEVICE_TYPE_ELECTRICITY = "ELECTRICITY";
    /**
     * Most DEVICE_TYPE_* values equal the field name without DEVICE_TYPE_; the exceptions are the
     * generic DEADMAN and ONOFF fields, whose values are GENERIC_DEVICE_DEAD_MAN and
     * GENERIC_DEVICE_ON_OFF.
     */
    public final static String DEVICE_TYPE_GLOBAL_HEATING_CONTROL = "GLOBAL_HEATING_CONTROL";
    public final static String DEVICE_TYPE_GAS = "GAS";
    
    /** Device of type GENERIC_DEVICE. */ 
    public final static String DEVICE_TYPE_GENERIC_DEVICE = "GENERIC_DEVICE";
    
    /** DeviceV2Type for GENERIC_DEVICE_PULSE. */
    public final static String DEVICE_TYPE_GENERIC_DEVICE_PULSE = "GENERIC_DEVICE_PULSE";
    
    /** DeviceV2Type for GENERIC_DEVICE_DEAD_MAN. */
    public final static String DEVICE_TYPE_GENERIC_DEVICE_DEADMAN = "GENERIC_DEVICE_DEAD_MAN";
    
    /** DeviceV2Type for GENERIC_DEVICE_ON_OFF. */
    public final static String DEVICE_TYPE_GENERIC_DEVICE_ONOFF = "GENERIC_DEVICE_ON_OFF";
    
    public final static String DEVICE_TYPE_INTRUSION_CENTRAL = "INTRUSION_CENTRAL";
    public final static String DEVICE_TYPE_KNX_SCENE = "KNX_SCENE";
    public final static String DEVICE_TYPE_PRIORITY = "PRIORITY";
    public final static String DEVICE_TYPE_LIGHT = "LIGHT";
    public final static String DEVICE_TYPE_SHUTTER_BLINDS = "SHUTTER_BLINDS";
    public final static String DEVICE_TYPE_STRIKE = "STRIKE";
    public final static String DEVICE_TYPE_SWITCHED_SOCKET = "SWITCHED_SOCKET";
    public final static String DEVICE_TYPE_THERMOSTAT = "THERMOSTAT";
    public final static String DEVICE_TYPE_VENTILATION = "VENTILATION";
    public final static String DEVICE_TYPE_WATER = "WATER";
    public final static String DEVICE_TYPE_WEATHER_AUTOMATISM = "WEATHER_AUTOMATISM";
	
    /**
     * Private constructor prevents instances; the class only groups constants.
     */
    private MappingConstants()
    { 
    	// Hide!
    }
    
}
