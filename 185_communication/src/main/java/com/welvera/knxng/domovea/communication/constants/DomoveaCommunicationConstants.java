package com.welvera.knxng.domovea.communication.constants;

import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.knxng.device.group.model.ConnectionCodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** 
 * Transparent Addressing message topic constants and structure from both Project to Topic and OSGi event mapping.
 * 
 */
public final class DomoveaCommunicationConstants {

	/**
	 * Only holds constants, so it is never instantiated.
	 */
	private DomoveaCommunicationConstants() {
		// private constructor
	}

	// TXA100 to Domovea topics

	/**
	 * TXA100 common topic prefix part.
	 */
	public static final String TXA100_TOPIC_PREFIX = "com/welvera/txa100/";

	/**
	 * Topic to notify that a group has been added.
	 */
	public static final String TXA100_GROUP_ADDED_TOPIC = TXA100_TOPIC_PREFIX + "group/ADDED";

	/**
	 * Topic to notify that a set of group has been imported.
	 */
	public static final String TXA100_GROUPS_IMPORTED_TOPIC = TXA100_TOPIC_PREFIX + "groups/IMPORTED";

	/**
	 * Topic to notify that a group has been updated.
	 */
	public static final String TXA100_GROUP_UPDATED_TOPIC = TXA100_TOPIC_PREFIX + "group/UPDATED";

	/**
	 * Topic to notify that a group has been removed.
	 */
	public static final String TXA100_GROUP_REMOVED_TOPIC = TXA100_TOPIC_PREFIX + "group/REMOVED";

	/**
	 * Topic to notify that a device has been added to a group.
	 */
	public static final String TXA100_DEVICE_ADDED_TO_GROUP_TOPIC = TXA100_TOPIC_PREFIX + "group/device/ADDED";

	/**
	 * Topic to notify that a device has been removed from a group.
	 */
	public static final String TXA100_DEVICE_REMOVED_FROM_GROUP_TOPIC = TXA100_TOPIC_PREFIX + "group/device/REMOVED";

	/**
	 * Topic to notify that a device has been added.
	 */
	public static final String TXA100_DEVICE_ADDED_TOPIC = TXA100_TOPIC_PREFIX + "device/ADDED";

	/**
	 * Topic to notify that a device has been removed.
	 */
	public static final String TXA100_DEVICE_REMOVED_TOPIC = TXA100_TOPIC_PREFIX + "device/REMOVED";

	/**
	 * Topic to notify that a device has been updated.
	 */
	public static final String TXA100_DEVICE_UPDATED_TOPIC = TXA100_TOPIC_PREFIX + "device/UPDATED";

	/**
	 * OSGi event name group ID (contains the Id of the group).
	 */
	public static final String TXA100_GROUP_ID = "groupId";

	/**
	 * OSGi event name last group ID (contains the Id when the group Id has been modified).
	 */
	public static final String TXA100_ORIGINAL_GROUP_ID = "originalId";

	/**
	 * OSGi event name group name (contains the Name of the group).
	 */
	public static final String TXA100_GROUP_NAME = "groupName";

	/**
	 * OSGi event name group description (contains the Description of the group).
	 */
	public static final String TXA100_GROUP_DESCRIPTION = "groupDescription";

	/**
	 * OSGi event name group parent ID (contains the parent Id of the group).
	 */
	public static final String TXA100_GROUP_PARENT_ID = "groupParentId";

	/**
	 * OSGi event name group device ids (contains the ids of devices in this group).
	 */
	public static final String TXA100_GROUP_DEVICE_IDS = "deviceIds";

	/**
	 * OSGi event name device ID (contains the Id of a device).
	 */
	public static final String TXA100_DEVICE_ID = "deviceId";

	/**
	 * OSGi event name device name (contains the friendly name of the device).
	 */
	public static final String TXA100_DEVICE_NAME = "deviceName";

	/**
	 * OSGi event name device description.
	 */
	public static final String TXA100_DEVICE_DESCRIPTION = "deviceDescription";

	/**
	 * OSGi event basic device type of the device (e.g. shutter, switching ...).
	 */
	public static final String TXA100_DEVICE_BASIC_TYPE = "deviceBasicType";

	/**
	 * OSGi event name device use (e.g. blind, light, switch).
	 */
	public static final String TXA100_DEVICE_USE = "deviceUsage";

	/**
	 * Transparent light ON/OFF group address key.
	 */
	public static final String TXA100_LIGHT_ON_OFF = "lightOnOff";

	/**
	 * Transparent shutter Up/Down group address key.
	 */
	public static final String TXA100_SHUTTER_UP_DOWN = "shutterUpDown";

	/**
	 * Transparent shutter Step/Stop group address key.
	 */
	public static final String TXA100_SHUTTER_STEP_STOP = "shutterStepStop";

	/**
	 * Transparent Thermostat Set Mode group address key.
	 */
	public static final String TXA100_THERMOSTAT_SET_MODE = "thermostatSetMode";

	/**
	 * Time in minutes to be sent in the ON order.
	 */
	public static final String TXA100_TIMER_DURATION = "timerDuration";



	// Domovea to TXA100 topics

	/**
	 * Domovea common topic prefix part.
	 */
	public static final String DOMOVEA_TOPIC_PREFIX = "com/welvera/domovea/";

	/**
	 * Domovea group related topic prefix.
	 */
	public static final String DOMOVEA_GROUP_TOPIC_PREFIX = DOMOVEA_TOPIC_PREFIX + "group/";

	/**
	 * Topic to notify that a group has been added.
	 */
	public static final String DOMOVEA_GROUP_ADDED_TOPIC = DOMOVEA_GROUP_TOPIC_PREFIX + "ADDED";

	/**
	 * Topic to notify that a group has been updated.
	 */
	public static final String DOMOVEA_GROUP_UPDATED_TOPIC = DOMOVEA_GROUP_TOPIC_PREFIX + "UPDATED";

	/**
	 * Topic to notify that a group has been removed.
	 */
	public static final String DOMOVEA_GROUP_REMOVED_TOPIC = DOMOVEA_GROUP_TOPIC_PREFIX + "REMOVED";

	/**
	 * Topic to notify that a device has been added to a group.
	 */
	public static final String DOMOVEA_DEVICE_ADDED_TO_GROUP_TOPIC = DOMOVEA_TOPIC_PREFIX + "group/device/ADDED";

	/**
	 * Topic to notify that a device has been removed from a group.
	 */
	public static final String DOMOVEA_DEVICE_REMOVED_FROM_GROUP_TOPIC = DOMOVEA_TOPIC_PREFIX + "group/device/REMOVED";

	/**
	 * Topic to notify that a device has been commanded from a group.
	 */
	public static final String DOMOVEA_DEVICE_COMMANDED_TOPIC = DOMOVEA_TOPIC_PREFIX + "group/device/COMMANDED";

	/**
	 * Domovea device related topic prefix.
	 */
	public static final String DOMOVEA_DEVICE_TOPIC_PREFIX = DOMOVEA_TOPIC_PREFIX + "device/";

	/**
	 * Topic to notify that a device has been updated.
	 */
	public static final String DOMOVEA_DEVICE_UPDATED_TOPIC = DOMOVEA_DEVICE_TOPIC_PREFIX + "UPDATED";

	/**
	 * Topic to notify that a device has been removed.
	 */
	public static final String DOMOVEA_DEVICE_REMOVED_TOPIC = DOMOVEA_DEVICE_TOPIC_PREFIX + "REMOVED";

	/**
	 * Topic to notify that a device has been added.
	 */
	public static final String DOMOVEA_DEVICE_ADDED_TOPIC = DOMOVEA_DEVICE_TOPIC_PREFIX + "ADDED";

	/**
	 * OSGi event name group ID (contains the Id of the group).
	 */
	public static final String DOMOVEA_GROUP_ID = "groupId";

	/**
	 * OSGi event name last group ID (contains the Id when the group Id has been modified).
	 */
	public static final String DOMOVEA_ORIGINAL_GROUP_ID = "originalId";

	/**
	 * OSGi event name group name (contains the Name of the group).
	 */
	public static final String DOMOVEA_GROUP_NAME = "groupName";

	/**
	 * OSGi event name group description (contains the Description of the group).
	 */
	public static final String DOMOVEA_GROUP_DESCRIPTION = "groupDescription";

	/**
	 * OSGi event name group parent ID (contains the parent Id of the group).
	 */
	public static final String DOMOVEA_GROUP_PARENT_ID = "groupParentId";

	/**
	 * OSGi event name device ID (contains the Id of the device).
	 */
	public static final String DOMOVEA_DEVICE_ID = "deviceId";

	/**
	 * OSGi event name device name (contains the name of the device).
	 */
	public static final String DOMOVEA_DEVICE_NAME = "deviceName";

	/**
	 * OSGi event name device description (contains the Description of the device).
	 */
	public static final String DOMOVEA_DEVICE_DESCRIPTION = "deviceDescription";

	/**
	 * OSGi event flag value (stores if the device is commanded or not via the group).
	 */
	public static final String DOMOVEA_IS_COMMANDED = "isCommanded";

	/**
	 * OSGi event name timer duration (stores the timer duration in minutes for activating the group).
	 */
	public static final String DOMOVEA_TIMER_DURATION = "timerDuration";

	/** 
	 * Timer duration as defined in Domovea. 
	 */
	private static final String TXA100_TIMER_DURATION_CATALOG_NAME = "catalog.parameter.Timerduration";
	
	/**
	 * Parameter name mapping between TXA100 domain and Domovea device domain.
	 */
	public static final Map<String, String> PARAMETER_NAMES_MAPPING = new HashMap<>();
	
	/**
	 * Group address keys mapping between centralized/decentralized address.
	 */
	public static final Map<String, String> GROUP_ADDRESS_KEYS_MAPPING;
	
	/**
	 * Domovea device keys mapping between Domovea Device and Txa100.
	 */
	public static final Map<String, String> DEVICE_PROPERTIES_MAPPING;
	
	static { 
		// This map holds both directions at once, so one lookup translates a name either way. The
		// catalog name gives the TXA100 timer key, and the TXA100 key gives the catalog name back.
		// Any new pair needs both entries, and no name may appear on both sides for different
		// partners, or one direction would overwrite the other.
		PARAMETER_NAMES_MAPPING.put(TXA100_TIMER_DURATION_CATALOG_NAME, TXA100_TIMER_DURATION);
		// Reverse entry of the pair above, so a TXA100 timer duration key can be turned back into
		// its catalog parameter name.
		PARAMETER_NAMES_MAPPING.put(TXA100_TIMER_DURATION, TXA100_TIMER_DURATION_CATALOG_NAME);
		
		// Keys are the string form of a single-code ConnectionCodes, so a lookup only hits when
		// the caller builds its key the same way, through ConnectionCodes.toString() of a
		// one-element list. Values are the transparent group address key names.
		GROUP_ADDRESS_KEYS_MAPPING = new HashMap<>();
		// Connection code 1 maps to the light on/off key. Only four codes are mapped; any other
		// code finds nothing in this map.
		GROUP_ADDRESS_KEYS_MAPPING.put(getTxa100GroupAddressKey(1), TXA100_LIGHT_ON_OFF);
		GROUP_ADDRESS_KEYS_MAPPING.put(getTxa100GroupAddressKey(11), TXA100_SHUTTER_UP_DOWN);
		GROUP_ADDRESS_KEYS_MAPPING.put(getTxa100GroupAddressKey(12), TXA100_SHUTTER_STEP_STOP);
		GROUP_ADDRESS_KEYS_MAPPING.put(getTxa100GroupAddressKey(31), TXA100_THERMOSTAT_SET_MODE);
		
		// Keys are Domovea device property names and values are TXA100 event property names. Only
		// basic type and use differ between the two sides: "deviceUse" on the Domovea side becomes
		// "deviceUsage" here. The other three pairs map a name to the same string.
		DEVICE_PROPERTIES_MAPPING = new HashMap<>();
		DEVICE_PROPERTIES_MAPPING.put(DOMOVEA_DEVICE_ID, TXA100_DEVICE_ID);
		DEVICE_PROPERTIES_MAPPING.put(DOMOVEA_DEVICE_NAME, TXA100_DEVICE_NAME);
		DEVICE_PROPERTIES_MAPPING.put(DOMOVEA_DEVICE_DESCRIPTION, TXA100_DEVICE_DESCRIPTION);
		// Written as literals because no Domovea constant exists for these two keys; they must
		// stay in step with whatever the Domovea side puts in its events.
		DEVICE_PROPERTIES_MAPPING.put("deviceBasicType", TXA100_DEVICE_BASIC_TYPE);
		DEVICE_PROPERTIES_MAPPING.put("deviceUse", TXA100_DEVICE_USE);
		
	}
 
	/**
	 * Builds the map key for a single connection code. For example, passing 11 gives the string
	 * form of a ConnectionCodes holding only code 11, which is the key for the shutter up/down
	 * address. Any change to how ConnectionCodes renders itself changes every key in
	 * GROUP_ADDRESS_KEYS_MAPPING.
	 */
	private static String getTxa100GroupAddressKey(int connectionCode) { 
		return new ConnectionCodes(Arrays.asList(new ConnectionCode(connectionCode))).toString();
	}
}
