package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template for the Home Automation profile IDs. <br>
 *  The HA profile is designed to cater for the automatic control of
 *  everyday devices in the home, such as light bulbs, switches, blinds and so on. 
 *  For more information, refer to the HA Profile specification from the Zigbee Standard.
 */
@ProviderType
public interface HomeAutomation {

	/**
	 * Profile ID of the Home Automation (HA) profile - 0x0104
	 */
	int ID = 0x0104;

	// ZigBee Device Device ID
	/**
	 *  On/Off Switch Device  - 0x0000
	 */
	int ON_OFF_SWITCH = 0x0000;

	/**
	 *  Level Control Switch Device - 0x0001
	 */
	int LEVEL_CONTROL_SWITCH = 0x0001;

	/**
	 * On/Off Output Device - 0x0002
	 */
	int ON_OFF_OUTPUT = 0x0002;

	/**
	 * Level Controllable Output Device - 0x0003
	 */
	int LEVEL_CONTROLLABLE_OUTPUT = 0x0003;

	/**
	 *   Scene Selector Device - 0x0004
	 */
	int SCENE_SELECTOR = 0x0004;

	/**
	 *   Configuration Tool Device - 0x0005
	 */
	int CONFIGURATION_TOOL = 0x0005;

	/**
	 *    Remote Control Device - 0x0006
	 */
	int REMOTE_CONTROL = 0x0006;

	/**
	 *   Combined Interface Device - 0x0007
	 */
	int COMBINED_INTERFACE = 0x0007;

	/**
	 * Range Extender Device - 0x0008
	 */
	int RANGE_EXTENDER = 0x0008;

	/**
	 *    Mains Power Outlet Device - 0x0009
	 */
	int MAINS_POWER_OUTLET = 0x0009;

	/**
	 * Door Lock Device - 0x000a
	 */
	int DOOR_LOCK_DEVICE = 0x000a;

	/**
	 *  Door Lock Controller Device - 0x000b	
	 */
	int DOOR_LOCK_CONTROLLER = 0x000b;

	/**
	 *  Simple Sensor Device - 0x000c
	 */
	int SIMPLE_SENSOR = 0x000c;

	/**
	 * Consumption Awareness Device - 0x000d
	 */
	int CONSUMPTION_AWARENESS_DEVICE = 0x000d;

	/**
	 * Home Gateway Device  - 0x0050
	 */
	int HOME_GATEWAY = 0x0050;

	/**
	 * Smart plug Device - 0x0051
	 */
	int SMART_PLUG = 0x0051;

	/**
	 *  White Goods Device - 0x0052
	 */
	int WHITE_GOODS = 0x0052;

	/**
	 * Meter Interface Device - 0x0053
	 */
	int METER_INTERFACE = 0x0053;

	/**
	 *  On/Off Light Device  - 0x0100
	 */
	int ON_OFF_LIGHT = 0x0100;

	/**
	 *    Dimmable Light Device  - 0x0101
	 */
	int DIMMABLE_LIGHT = 0x0101;

	/**
	 *   Color Dimmable Light Device - 0x0102
	 */
	int COLOR_DIMMABLE_LIGHT = 0x0102;

	/**
	 *   On/Off Light Switch Device - 0x0103
	 */
	int ON_OFF_LIGHT_SWITCH = 0x0103;

	/**
	 *   Dimmer Switch Device - 0x0104
	 */
	int DIMMER_SWITCH = 0x0104;

	/**
	 *  Color Dimmer Switch Device - 0x0105
	 */
	int COLOR_DIMMER_SWITCH = 0x0105;

	/**
	 *  Light Sensor Device  - 0x0106
	 */
	int LIGHT_SENSOR = 0x0106;

	/**
	 *  Occupancy Sensor Device - 0x0107
	 */
	int OCCUPANCY_SENSOR = 0x0107;

	/**
	 * Shade Device	- 0x0200
	 */
	int SHADE = 0x0200;

	/**
	 * Shade Controller Device - 0x0201			 
	 */
	int SHADE_CONTROLLER = 0x0201;

	/**
	 *   Window Covering Device - 0x0202		 
	 */
	int WINDOW_COVERING_DEVICE = 0x0202;

	/**
	 *   	 Window Covering Controller Device - 0x0203
	 */
	int WINDOW_COVERING_CONTROLLER = 0x0203;

	/**
	 * Heating/Cooling Unit Device - 0x0300
	 */
	int HEATING_COOLING_UNIT = 0x0300;

	/**
	 *   Thermostat Device - 0x0301
	 */
	int THERMOSTAT_DEVICE = 0x0301;

	/**
	 * Temperature Sensor Device - 0x0302
	 */
	int TEMPERATURE_SENSOR = 0x0302;

	/**
	 * Pump Device - 0x0303
	 */
	int PUMP = 0x0303;

	/**
	 *   Pump Controller Device - 0x0304		 
	 */
	int PUMP_CONTROLLER = 0x0304;

	/**
	 * Pressure Sensor Device - 0x0305				
	 */
	int PRESSURE_SENSOR = 0x0305;

	/**
	 *   Flow Sensor Device - 0x0306		 
	 */
	int FLOW_SENSOR = 0x0306;

	/**
	 *     Mini-split AC Device - 0x0307				
	 */
	int MINI_SPLIT_AC = 0x0307;

	/**
	 *  IAS Control and Indicating Equipment Device - 0x0400
	 */
	int IAS_CIE_DEVICE = 0x0400;

	/**
	 *  IAS Ancillary Control Equipment Device - 0x0401				 
	 */
	int IAS_ACE_DEVICE = 0x0401;

	/**
	 *  IAS Zone Device - 0x0402				 
	 */
	int IAS_ZONE_DEVICE = 0x0402;

	/**
	 *   IAS Warning Device - 0x0403
	 */
	int IAS_WARNING_DEVICE = 0x0403;

}
