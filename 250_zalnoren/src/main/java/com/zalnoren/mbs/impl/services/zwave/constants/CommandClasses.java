/*
 * Holds int identifiers for command classes, a few command codes within some classes, and a static
 * map from class id to a readable name. The map is filled once, when the class is initialized, by
 * the static block. The int constants are compile-time values that callers compare against, while
 * the map only turns an id into text. Several constants share one value across versions, and some
 * ids have a constant but no map entry.
 */
package com.zalnoren.mbs.impl.services.zwave.constants;

import java.util.HashMap;

public class CommandClasses
{
	/**
	 * Values here are unsigned byte values from 0x00 up to 0xF0, so a value held in a Java byte
	 * must be masked, as in (b & 0xFF), before comparing. For example, the byte 0x84 is -124 as a
	 * byte, and -124 does not equal COMMAND_CLASS_WAKE_UP (132).
	 */
	public static final int COMMAND_CLASS_BASIC = 0x20;
		/**
		 * The indented constants are codes within the class above them, and their values overlap
		 * the class-id range. None of 0x01 through 0x0A is a map key, so passing one of them to
		 * commandsClassesMap.get returns null rather than a name.
		 */
		public static final int COMMAND_CLASS_BASIC_BASIC_REPORT = 0x03;
		public static final int COMMAND_CLASS_BASIC_BASIC_GET = 0x02;
		public static final int COMMAND_CLASS_BASIC_BASIC_SET = 0x01;
	public static final int COMMAND_CLASS_WAKE_UP = 0x84;
		public static final int COMMAND_CLASS_WAKE_UP_WAKE_UP_NOTIFICATION = 0x07;
		public static final int COMMAND_CLASS_WAKE_UP_WAKE_UP_INTERVAL_GET = 0x05;
		public static final int COMMAND_CLASS_WAKE_UP_WAKE_UP_INTERVAL_REPORT = 0x06;
		/**
		 * This pair lacks the COMMAND_CLASS_WAKE_UP_ prefix that its neighbours carry, so a search
		 * on that prefix misses them.
		 */
		public static final int WAKE_UP_INTERVAL_CAPABILITIES_GET = 0x09;
		public static final int WAKE_UP_INTERVAL_CAPABILITIES_REPORT = 0x0A;
	public static final int COMMAND_CLASS_VERSION = 0x86;
		
	/**
	 * 0x60 is declared again below as COMMAND_CLASS_MULTI_INSTANCE and
	 * COMMAND_CLASS_MULTI_CHANNEL_V2, and all three compare equal.
	 */
	public static final int COMMAND_CLASS_MULTIINSTANCE = 0x60;
	public static final int COMMAND_CLASS_MANUFACTURER_SPECIFIC = 0x72;
	public static final int COMMAND_CLASS_ASSOCIATION = 0x85;
	
	/**
	 * The map is raw, keyed by boxed Integer with String values. get with an int autoboxes to
	 * Integer and matches, but a Long or Short key of equal value misses, because Integer.equals
	 * needs an Integer. Capacity 150 with load factor 10 is far above the entries put below, so
	 * filling the map never resizes it. The field is public, static and not final, and the map
	 * stays modifiable, so a put from any other code changes the name every caller sees.
	 */
	public static HashMap commandsClassesMap = new HashMap(150, 10);
	static {
	// Static initializers run in textual order, so the field initializer above has already created
	// the map when this block fills it. Entries are put in sequence, and a repeated key keeps the
	// last value put.
	commandsClassesMap.put(new Integer(COMMAND_CLASS_BASIC),"Basic");	
	commandsClassesMap.put(new Integer(COMMAND_CLASS_WAKE_UP),"Wake-up");	
	commandsClassesMap.put(new Integer(COMMAND_CLASS_VERSION),"Version");	
	// 0x60 is put again further down as "multi instance", and HashMap.put replaces the old value.
	// After loading, get(0x60) therefore returns "multi instance", not "Multi-instance".
	commandsClassesMap.put(new Integer(COMMAND_CLASS_MULTIINSTANCE),"Multi-instance");	
	commandsClassesMap.put(new Integer(COMMAND_CLASS_MANUFACTURER_SPECIFIC),"Manufacturer specific");	
	commandsClassesMap.put(new Integer(COMMAND_CLASS_ASSOCIATION),"Association");	
	// From here on, keys are literal hex values rather than the named constants, and the names
	// switch to lower case ("battery" versus "Basic" above). Callers that compare returned names
	// must allow for both styles.
	commandsClassesMap.put(new Integer(0x80),"battery");
	commandsClassesMap.put(new Integer(0x2A), "chimney fan");
	commandsClassesMap.put(new Integer(0x46), "climate control schedule");
	commandsClassesMap.put(new Integer(0x81), "clock");
	commandsClassesMap.put(new Integer(0x70), "configuration");
	commandsClassesMap.put(new Integer(0x21), "controller replication");
	commandsClassesMap.put(new Integer(0x56), "CRC-16 Encapsulation");
	commandsClassesMap.put(new Integer(0x3A), "dcp config");
	commandsClassesMap.put(new Integer(0x3B), "dcp monitor");
	commandsClassesMap.put(new Integer(0x4C), "door lock logging");
	commandsClassesMap.put(new Integer(0x62), "door lock");
	commandsClassesMap.put(new Integer(0x90), "energy production");
	commandsClassesMap.put(new Integer(0x7A), "firmware update md");
	commandsClassesMap.put(new Integer(0x8C), "geographic location");
	commandsClassesMap.put(new Integer(0x7B), "grouping name");
	commandsClassesMap.put(new Integer(0x82), "hail");
	commandsClassesMap.put(new Integer(0x39), "hrv control");
	commandsClassesMap.put(new Integer(0x37), "hrv status");
	commandsClassesMap.put(new Integer(0x87), "indicator");
	commandsClassesMap.put(new Integer(0x9A), "ip configuration");
	commandsClassesMap.put(new Integer(0x89), "language");
	commandsClassesMap.put(new Integer(0x76), "lock");
	commandsClassesMap.put(new Integer(0x91), "manufacturer proprietary");
	// 0xEF and 0xF0 are keys too, so lookups on these values near the top of the range return
	// names rather than null.
	commandsClassesMap.put(new Integer(0xEF), "mark");
	commandsClassesMap.put(new Integer(0x35), "meter pulse");
	commandsClassesMap.put(new Integer(0x3C), "meter tbl config");
	commandsClassesMap.put(new Integer(0x3D), "meter tbl monitor");
	commandsClassesMap.put(new Integer(0x3E), "meter tbl push");
	commandsClassesMap.put(new Integer(0x32), "meter");
	commandsClassesMap.put(new Integer(0x51), "mtp window covering");
	commandsClassesMap.put(new Integer(0x8F), "multi cmd");
	commandsClassesMap.put(new Integer(0x8E), "multi instance association");
	// This repeats key 0x60, and it is the put that survives.
	commandsClassesMap.put(new Integer(0x60), "multi instance");
	// Key 0x00 is present, so get(0) returns "no operation" and not null, even when 0 is only an
	// unset default.
	commandsClassesMap.put(new Integer(0x00), "no operation");
	commandsClassesMap.put(new Integer(0x77), "node naming");
	commandsClassesMap.put(new Integer(0xF0), "non interoperable");
	commandsClassesMap.put(new Integer(0x73), "powerlevel");
	commandsClassesMap.put(new Integer(0x41), "prepayment encapsulation");
	commandsClassesMap.put(new Integer(0x3F), "prepayment");
	commandsClassesMap.put(new Integer(0x88), "proprietary");
	commandsClassesMap.put(new Integer(0x75), "protection");
	commandsClassesMap.put(new Integer(0x48), "rate tbl config");
	commandsClassesMap.put(new Integer(0x49), "rate tbl monitor");
	commandsClassesMap.put(new Integer(0x7C), "remote association activate");
	commandsClassesMap.put(new Integer(0x7D), "remote association");
	commandsClassesMap.put(new Integer(0x2B), "scene activation");
	commandsClassesMap.put(new Integer(0x2C), "scene actuator conf");
	commandsClassesMap.put(new Integer(0x2D), "scene controller conf");
	commandsClassesMap.put(new Integer(0x4E), "schedule entry lock");
	commandsClassesMap.put(new Integer(0x93), "screen attributes");
	commandsClassesMap.put(new Integer(0x92), "screen md");
	commandsClassesMap.put(new Integer(0x24), "security panel mode");
	commandsClassesMap.put(new Integer(0x2F), "security panel zone sensor");
	commandsClassesMap.put(new Integer(0x2E), "security panel zone");
	commandsClassesMap.put(new Integer(0x98), "security");
	commandsClassesMap.put(new Integer(0x9C), "sensor alarm");
	commandsClassesMap.put(new Integer(0x30), "sensor binary");
	commandsClassesMap.put(new Integer(0x9E), "sensor configuration");
	commandsClassesMap.put(new Integer(0x31), "sensor multilevel");
	commandsClassesMap.put(new Integer(0x9D), "silence alarm");
	commandsClassesMap.put(new Integer(0x94), "simple av control");
	commandsClassesMap.put(new Integer(0x27), "switch all");
	commandsClassesMap.put(new Integer(0x25), "switch binary");
	commandsClassesMap.put(new Integer(0x26), "switch multilevel");
	commandsClassesMap.put(new Integer(0x28), "switch toggle binary");
	commandsClassesMap.put(new Integer(0x29), "switch toggle multilevel");
	commandsClassesMap.put(new Integer(0x4A), "tariff config");
	commandsClassesMap.put(new Integer(0x4B), "tariff tbl monitor");
	commandsClassesMap.put(new Integer(0x44), "thermostat fan mode");
	commandsClassesMap.put(new Integer(0x45), "thermostat fan state");
	commandsClassesMap.put(new Integer(0x38), "thermostat heating");
	commandsClassesMap.put(new Integer(0x40), "thermostat mode");
	commandsClassesMap.put(new Integer(0x42), "thermostat operating state");
	commandsClassesMap.put(new Integer(0x47), "thermostat setback");
	commandsClassesMap.put(new Integer(0x43), "thermostat setpoint");
	commandsClassesMap.put(new Integer(0x8B), "time parameters");
	commandsClassesMap.put(new Integer(0x8A), "time");
	commandsClassesMap.put(new Integer(0x63), "user code");
	commandsClassesMap.put(new Integer(0x4F), "zip 6lowpan");
	commandsClassesMap.put(new Integer(0x23), "zip services");
	// 0x71 is put only here. COMMAND_CLASS_ALARM and COMMAND_CLASS_ALARM_V2 below both resolve to
	// "alarm".
	commandsClassesMap.put(new Integer(0x71), "alarm");
	commandsClassesMap.put(new Integer(0x9B), "association configuration");
	commandsClassesMap.put(new Integer(0x5A), "device reset locally");
	commandsClassesMap.put(new Integer(0x5B), "central scene");
	commandsClassesMap.put(new Integer(0x59), "association group info");
	// The last entries return to mixed-case names.
	commandsClassesMap.put(new Integer(0x5E), "Z-Wave Plus");
	commandsClassesMap.put(new Integer(0x66), "Barrier Operator");

		

	
	}

	
    // alarm command class ids versions

	public static final int COMMAND_CLASS_ALARM = 0x71; //V1	
	/**
	 * A version suffix does not change the value: both alarm constants are 0x71, so the int alone
	 * cannot tell the versions apart. Using both as case labels in one switch is a duplicate-label
	 * compile error.
	 */
	public static final int COMMAND_CLASS_ALARM_V2 = 0x71; // V2	
	
	/**
	 * 0x22 has a constant but no map entry, so commandsClassesMap.get returns null for it.
	 */
	public static final int COMMAND_CLASS_APPLICATION_STATUS = 0x22;	
	/**
	 * Shares 0x9B with the "association configuration" map entry, so a lookup with this constant
	 * returns that name.
	 */
	public static final int COMMAND_CLASS_ASSOCIATION_COMMAND_CONFIGURATION = 0x9B;

    // Association command class ids versions

	public static final int COMMAND_CLASS_ASSOCIATION_V2 = 0x85; // V2

		
	/**
	 * The AV ids 0x95, 0x96, 0x97 and 0x99 have no map entry. Only 0x98 in this range is a key, as
	 * "security".
	 */
	public static final int COMMAND_CLASS_AV_CONTENT_DIRECTORY_MD = 0x95;	
	public static final int COMMAND_CLASS_AV_CONTENT_SEARCH_MD = 0x97;	
	public static final int COMMAND_CLASS_AV_RENDERER_STATUS = 0x96;	
	public static final int COMMAND_CLASS_AV_TAGGING_MD = 0x99;	
	/**
	 * Neither 0x36 nor 0x50 is a map key, so a lookup returns null.
	 */
	public static final int COMMAND_CLASS_BASIC_TARIFF_INFO = 0x36;	
	public static final int COMMAND_CLASS_BASIC_WINDOW_COVERING = 0x50;	
	/**
	 * Most constants from here on repeat a literal already used as a map key above. The map uses
	 * its own literals, so changing a value here does not update the map.
	 */
	public static final int COMMAND_CLASS_BATTERY = 0x80;	
	public static final int COMMAND_CLASS_CHIMNEY_FAN = 0x2A;	
	public static final int COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE = 0x46;	
	public static final int COMMAND_CLASS_CLOCK = 0x81;	
	
	
    // Configuration command class ids versions
	public static final int COMMAND_CLASS_CONFIGURATION = 0x70; // V1
	/**
	 * Equals the V1 constant (0x70), and both resolve to "configuration".
	 */
	public static final int COMMAND_CLASS_CONFIGURATION_V2 = 0x70; // V2

	public static final int COMMAND_CLASS_CONTROLLER_REPLICATION = 0x21;	
	public static final int COMMAND_CLASS_CRC_16_ENCAP = 0x56;	
	public static final int COMMAND_CLASS_DCP_CONFIG = 0x3A;	
	public static final int COMMAND_CLASS_DCP_MONITOR = 0x3B;	
	public static final int COMMAND_CLASS_DOOR_LOCK_LOGGING = 0x4C;	
	public static final int COMMAND_CLASS_DOOR_LOCK = 0x62;	
	public static final int COMMAND_CLASS_ENERGY_PRODUCTION = 0x90;	
	
    // firmware update MD class ids versions
	public static final int COMMAND_CLASS_FIRMWARE_UPDATE_MD = 0x7A; // V1
	/**
	 * Equals the V1 constant (0x7A).
	 */
	public static final int COMMAND_CLASS_FIRMWARE_UPDATE_MD_V2 = 0x7A; // V2

	public static final int COMMAND_CLASS_GEOGRAPHIC_LOCATION = 0x8C;	
	public static final int COMMAND_CLASS_GROUPING_NAME = 0x7B;	
	public static final int COMMAND_CLASS_HAIL = 0x82;	
	public static final int COMMAND_CLASS_HRV_CONTROL = 0x39;	
	public static final int COMMAND_CLASS_HRV_STATUS = 0x37;	
	public static final int COMMAND_CLASS_INDICATOR = 0x87;	
	public static final int COMMAND_CLASS_IP_CONFIGURATION = 0x9A;	
	public static final int COMMAND_CLASS_LANGUAGE = 0x89;	
	public static final int COMMAND_CLASS_LOCK = 0x76;	
	public static final int COMMAND_CLASS_MANUFACTURER_PROPRIETARY = 0x91;	
	public static final int COMMAND_CLASS_MARK = 0xEF;	
	public static final int COMMAND_CLASS_METER_PULSE = 0x35;	
	public static final int COMMAND_CLASS_METER_TBL_CONFIG = 0x3C;	
	public static final int COMMAND_CLASS_METER_TBL_MONITOR = 0x3D;	
	public static final int COMMAND_CLASS_METER_TBL_PUSH = 0x3E;	
	
    // meter command class ids versions
	public static final int COMMAND_CLASS_METER = 0x32; // V1
	/**
	 * Meter V1, V2 and V3 are all 0x32.
	 */
	public static final int COMMAND_CLASS_METER_V2 = 0x32; // V2
	public static final int COMMAND_CLASS_METER_V3 = 0x32; // V3

	public static final int COMMAND_CLASS_MTP_WINDOW_COVERING = 0x51;	
	
    // Multi Channel Association command class ids versions
	public static final int COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION_V2 = 0x8E; // V2

	
	/**
	 * Same value as COMMAND_CLASS_MULTI_INSTANCE and COMMAND_CLASS_MULTIINSTANCE, so
	 * get(COMMAND_CLASS_MULTI_CHANNEL_V2) returns "multi instance".
	 */
	public static final int COMMAND_CLASS_MULTI_CHANNEL_V2 = 0x60; // Multi Channel Endpoint command class V2

	public static final int COMMAND_CLASS_MULTI_CMD = 0x8F;	
	/**
	 * 0x8E is also COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION_V2, and both look up "multi instance
	 * association".
	 */
	public static final int COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION = 0x8E;	
	public static final int COMMAND_CLASS_MULTI_INSTANCE = 0x60;	
	/**
	 * The ids 0x33, 0x52, 0x4D and 0x34 have no map entry, so their lookups return null.
	 */
	public static final int COMMAND_CLASS_NETWORK_MANAGEMENT_INFO = 0x33;	
	public static final int COMMAND_CLASS_NETWORK_MANAGEMENT_LIST = 0x52;	
	public static final int COMMAND_CLASS_NETWORK_MANAGEMENT_NODE = 0x4D;	
	public static final int COMMAND_CLASS_NETWORK_MANAGEMENT_PRI_CTRL = 0x34;	
	/**
	 * The same 0 that maps to "no operation" above.
	 */
	public static final int COMMAND_CLASS_NO_OPERATION = 0x00;	
	public static final int COMMAND_CLASS_NODE_NAMING = 0x77;	
	public static final int COMMAND_CLASS_NON_INTEROPERABLE = 0xF0;	
	public static final int COMMAND_CLASS_POWERLEVEL = 0x73;	
	public static final int COMMAND_CLASS_PREPAYMENT_ENCAPSULATION = 0x41;	
	public static final int COMMAND_CLASS_PREPAYMENT = 0x3F;	
	public static final int COMMAND_CLASS_PROPRIETARY = 0x88;	
	
    // protection command class ids versions
	public static final int COMMAND_CLASS_PROTECTION = 0x75; // V1
	/**
	 * Equals the V1 constant (0x75).
	 */
	public static final int COMMAND_CLASS_PROTECTION_V2 = 0x75; // V2

	public static final int COMMAND_CLASS_RATE_TBL_CONFIG = 0x48;	
	public static final int COMMAND_CLASS_RATE_TBL_MONITOR = 0x49;	
	public static final int COMMAND_CLASS_REMOTE_ASSOCIATION_ACTIVATE = 0x7C;	
	public static final int COMMAND_CLASS_REMOTE_ASSOCIATION = 0x7D;	
	public static final int COMMAND_CLASS_SCENE_ACTIVATION = 0x2B;	
	public static final int COMMAND_CLASS_SCENE_ACTUATOR_CONF = 0x2C;	
	public static final int COMMAND_CLASS_SCENE_CONTROLLER_CONF = 0x2D;	
	
    // Schedule entry lock command class ids versions
	public static final int COMMAND_CLASS_SCHEDULE_ENTRY_LOCK = 0x4E; // V1
	/**
	 * Equals the V1 constant (0x4E).
	 */
	public static final int COMMAND_CLASS_SCHEDULE_ENTRY_LOCK_V2 = 0x4E; // V2

	
    // screen attributes command class ids versions
	public static final int COMMAND_CLASS_SCREEN_ATTRIBUTES = 0x93; // V1
	/**
	 * Equals the V1 constant (0x93).
	 */
	public static final int COMMAND_CLASS_SCREEN_ATTRIBUTES_V2 = 0x93; // V2

	
    // screen MD command class ids versions
	public static final int COMMAND_CLASS_SCREEN_MD = 0x92; // V1
	/**
	 * Equals the V1 constant (0x92).
	 */
	public static final int COMMAND_CLASS_SCREEN_MD_V2 = 0x92; // V2

	public static final int COMMAND_CLASS_SECURITY_PANEL_MODE = 0x24;	
	public static final int COMMAND_CLASS_SECURITY_PANEL_ZONE_SENSOR = 0x2F;	
	public static final int COMMAND_CLASS_SECURITY_PANEL_ZONE = 0x2E;	
	public static final int COMMAND_CLASS_SECURITY = 0x98;	
	

	/**
	 * 0x59, 0x5E and 0x66 are map keys, resolving to "association group info", "Z-Wave Plus" and
	 * "Barrier Operator".
	 */
	public static final int COMMAND_CLASS_ASSOCIATION_GROUP_INFO = 0x59;	

	public static final int COMMAND_CLASS_ZWAVE_PLUS = 0x5E;


	public static final int COMMAND_CLASS_BARRIER_OPERATOR = 0x66;

	public static final int COMMAND_CLASS_SENSOR_ALARM = 0x9C;	
	public static final int COMMAND_CLASS_SENSOR_BINARY = 0x30;	
	public static final int COMMAND_CLASS_SENSOR_CONFIGURATION = 0x9E;	
	
    // sensor multilevel command class ids versions
	public static final int COMMAND_CLASS_SENSOR_MULTILEVEL = 0x31; // V1
	/**
	 * Multilevel sensor V1, V2 and V3 are all 0x31.
	 */
	public static final int COMMAND_CLASS_SENSOR_MULTILEVEL_V2 = 0x31; // V2
	public static final int COMMAND_CLASS_SENSOR_MULTILEVEL_V3 = 0x31; // V3

	public static final int COMMAND_CLASS_SILENCE_ALARM = 0x9D;	
	public static final int COMMAND_CLASS_SIMPLE_AV_CONTROL = 0x94;	
	public static final int COMMAND_CLASS_SWITCH_ALL = 0x27;	
	public static final int COMMAND_CLASS_SWITCH_BINARY = 0x25;	
	
    // switch multilevel command class ids versions
	public static final int COMMAND_CLASS_SWITCH_MULTILEVEL = 0x26; // V1
	/**
	 * Multilevel switch V1, V2 and V3 are all 0x26.
	 */
	public static final int COMMAND_CLASS_SWITCH_MULTILEVEL_V2 = 0x26; // V2
	public static final int COMMAND_CLASS_SWITCH_MULTILEVEL_V3 = 0x26; // V3

	public static final int COMMAND_CLASS_SWITCH_TOGGLE_BINARY = 0x28;	
	public static final int COMMAND_CLASS_SWITCH_TOGGLE_MULTILEVEL = 0x29;	
	public static final int COMMAND_CLASS_TARIFF_CONFIG = 0x4A;	
	public static final int COMMAND_CLASS_TARIFF_TBL_MONITOR = 0x4B;	
	public static final int COMMAND_CLASS_THERMOSTAT_FAN_MODE = 0x44;	
	public static final int COMMAND_CLASS_THERMOSTAT_FAN_STATE = 0x45;	
	public static final int COMMAND_CLASS_THERMOSTAT_HEATING = 0x38;	
	
    // thermostat mode command class ids versions
	public static final int COMMAND_CLASS_THERMOSTAT_MODE = 0x40; // V1
	/**
	 * Equals the V1 constant (0x40).
	 */
	public static final int COMMAND_CLASS_THERMOSTAT_MODE_V2 = 0x40; // V2

	public static final int COMMAND_CLASS_THERMOSTAT_OPERATING_STATE = 0x42;	
	public static final int COMMAND_CLASS_THERMOSTAT_SETBACK = 0x47;	
	
    // thermostat setpoint command class ids versions
	public static final int COMMAND_CLASS_THERMOSTAT_SETPOINT = 0x43; // V1
	/**
	 * Equals the V1 constant (0x43).
	 */
	public static final int COMMAND_CLASS_THERMOSTAT_SETPOINT_V2 = 0x43; // V2

	public static final int COMMAND_CLASS_TIME_PARAMETERS = 0x8B;	
	
    // time command class ids versions
	public static final int COMMAND_CLASS_TIME = 0x8A; // V1
	/**
	 * Equals the V1 constant (0x8A).
	 */
	public static final int COMMAND_CLASS_TIME_V2 = 0x8A; // V2

	public static final int COMMAND_CLASS_USER_CODE = 0x63;	
	
    // wake up command class ids versions
	public static final int COMMAND_CLASS_WAKE_UP_V2 = 0x84; // V2

	/**
	 * Both zip ids (0x4F and 0x23) are map keys.
	 */
	public static final int COMMAND_CLASS_ZIP_6LOWPAN = 0x4F;	
	public static final int COMMAND_CLASS_ZIP_SERVICES = 0x23;


	/**
	 * 0x5A and 0x5B are map keys, resolving to "device reset locally" and "central scene".
	 */
	public static final int COMMAND_CLASS_DEVICE_RESET_LOCALLY = 0x5A;

	public static final int COMMAND_CLASS_CENTRAL_SCENE = 0x5B;

}
