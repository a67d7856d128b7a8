/*
 * String keys, adapter names, equipment and operation values, and manager identifiers for the IoT
 * adapters and the KNX bridge manager, held as static constants in a class that cannot be
 * instantiated. IOT_ADAPTER_NAMES gathers the three adapter name constants into one read-only
 * list, in the order written. Any add, remove or set on that list throws
 * UnsupportedOperationException.
 */
package com.welvera.domovea.devices.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IotConstants {

	/**
	 * Private, so the class only holds constants and is never instantiated.
	 */
	private IotConstants() {
	}
	
	/**
	 * The *_DA_EQUIPMENT_* and *_DA_OPERATES_* constants below are named after these two keys.
	 */
	public static final String ATTRIBUTE_DA_EQUIPMENT_KEY = "da.equipment" ;
	public static final String ATTRIBUTE_DA_OPERATES_KEY = "da.operates" ;
	public static final String ATTRIBUTE_ADDRESS_KEY = "address" ;
	public static final String ATTRIBUTE_GROUP_UID_KEY = "group.uid" ;

	// Philips Hue	
	public static final String PHILIPS_HUE_ADAPTER_NAME = "PhilipsHue" ;
	public static final String PHILIPS_HUE_ATTRIBUTE_BRIDGE_IP_ADDRESS_KEY = "bridge.address.ip" ;
	public static final String PHILIPS_HUE_ATTRIBUTE_BRIDGE_MAC_ADDRESS_KEY = "bridge.address.mac" ;

	public static final String PHILIPS_HUE_DA_EQUIPMENT_LIGHT = "light" ;
	public static final String PHILIPS_HUE_DA_OPERATES_LIGHTS_SINGLE = "lights.single" ;
	public static final String PHILIPS_HUE_DA_OPERATES_LIGHTS_GROUP = "lights.group" ;

	public static final String PHILIPS_HUE_DA_EQUIPMENT_BRIDGE = "bridge" ;

	// Sonos
	public static final String SONOS_ADAPTER_NAME = "Sonos" ;

	// Netatmo
	public static final String NETATMO_ADAPTER_NAME = "Netatmo" ;
	/**
	 * Manager UIDs follow the form fim:device:iot:<adapter>:manager, and the other adapters and
	 * the KNX bridge below use the same form.
	 */
	public static final String NETATMO_DEVICE_MANAGER_UID = "fim:device:iot:netatmo:manager" ;
	public static final String NETATMO_DA_EQUIPMENT_STATION = "station" ;
	public static final String NETATMO_DA_EQUIPMENT_NETATMO = "netatmo" ;
	public static final String NETATMO_DA_EQUIPMENT_STATION_INDOOR = "indoor" ;
	public static final String NETATMO_DA_EQUIPMENT_STATION_OUTDOOR = "outdoor" ;

	// Sonos
	public static final String SONOS_DEVICE_MANAGER_UID = "fim:device:iot:sonos:manager" ;
	public static final String SONOS_DA_EQUIPMENT_MUSIC = "music" ;
	public static final String SONOS_DA_OPERATES_MUSIC_SINGLE = "music.single" ;
	public static final String SONOS_DA_OPERATES_MUSIC_GROUP = "music.group" ;

	// Philips Hue
	public static final String PHILIPS_HUE_DEVICE_MANAGER_UID = "fim:device:iot:philipshue:manager" ;
	/**
	 * Uses the da:item: prefix rather than the manager form, and its second part matches the
	 * adapter name constant.
	 */
	public static final String PHILIPS_HUE_BRIDGE_MANAGEMENT_UID = "da:item:PhilipsHue:Controller:BridgeManagement" ;

	// Liste de tous les noms d'adapter gérés
	public static final List<String> IOT_ADAPTER_NAMES = Collections.unmodifiableList(
			Arrays.asList(PHILIPS_HUE_ADAPTER_NAME, SONOS_ADAPTER_NAME, NETATMO_ADAPTER_NAME )) ;
		
	// Classes d'equipement
	public static final String DEVICE_TYPE_LIGHT = "LIGHT" ;
	public static final String DEVICE_TYPE_WEATHER_STATION = "WEATHER_STATION" ;
	public static final String DEVICE_TYPE_AUDIO = "AUDIO" ;

	// Autres
	public static final String KNX_BRIDGE_MANAGER_UID = "fim:device:iot:knxbridge:manager" ;
	public static final String KNX_BRIDGE_MANAGER_NAME = "KNX Bridge Manager" ;
	public static final String KNX_BRIDGE_MANAGER_OPERATION_KEY = "operation" ;
	public static final String KNX_BRIDGE_MANAGER_PROPERTY_KEY = "property" ;
}
