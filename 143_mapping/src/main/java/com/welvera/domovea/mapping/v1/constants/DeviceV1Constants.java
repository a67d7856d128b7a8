/*
 * Groups V1 device property names and fixed property values as String constants in a class that
 * cannot be instantiated.
 */
package com.welvera.domovea.mapping.v1.constants;

public class DeviceV1Constants
{
    /** Shutter vane constants */
    public static final String PROPERTY_V1_SHUTTER_POSITION_ENABLED = "PositionEnabled";
    public static final String PROPERTY_V1_SHUTTER_POSITION_INCLINAISON_MODE = "PositionInclinationMode";
    public static final String VALUE_V1_SHUTTER_POSITION_INCLINAISON_MODE_NONE = "NONE";
	
    public static final String VALUE_V1_TURBO_DISABLE = "DISABLED";

	/**
	 * Leading text only, unlike the whole values NONE and DISABLED above.
	 */
	public static final String VALUE_V1_SUNTRACKING_PREFIX = "FRONT";
	
	public static final String PROPERTY_V1_SCENE_NUMBER = "SceneID";
	
	public static final String MIXED_THERMOSTAT_TYPE = "MixedThermostat";

	private DeviceV1Constants()
	{
		// Hide!
	}
}
