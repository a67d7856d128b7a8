/*
 * Builds OSGi Event objects for home devices being added, re-added or removed, for device class
 * objects being added or removed, and for property changes. Each public factory sizes an
 * EventProperties map from the device's additional-property count plus a fixed base, fills it
 * through createProperties or from a caller-supplied map, adds event-specific keys, and passes
 * topic, a numeric code and the map to the given HomeDeviceEventCreator. The creator alone decides
 * how topic and code become the returned Event.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDeviceEventConstants;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Factory class to create events for device add/remove/change events
 */
public class HomeDeviceEvent implements HomeDeviceEventConstants{
	
	/**
	 * The class holds only static factories, so no instance can be created.
	 */
	private HomeDeviceEvent() {}
	
	public static Event deviceAddedEvent(HomeDeviceImpl device, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		// The capacity is the additional-property count plus a base of 24, for example 6
		// additional properties give 30 slots; the other factories raise the base by the number of
		// extra keys they may add.
		int mapSize = device.getAdditionalPropertiesSize() + 24;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		// Each topic has its own code, from 1 to 7, which the creator receives next to the topic.
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/home_device_added", 1, props);
	}
	
	public static Event deviceReAddedEvent(HomeDeviceImpl device, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		int mapSize = device.getAdditionalPropertiesSize() + 24;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/home_device_readded", 2, props);
	}		
	
	public static Event deviceRemovedEvent(HomeDeviceImpl device, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		int mapSize = device.getAdditionalPropertiesSize() + 24;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/home_device_removed", 3, props);
	}	
	
	public static Event addDeviceClassObjectEvent(HomeDeviceImpl device, DeviceClassObject deviceClassObject, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		// The base is 25 here, one more than for the lifecycle events, leaving room for the single
		// device class key added below.
		int mapSize = device.getAdditionalPropertiesSize() + 25;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		// The device class object's full classes are stored as a string array under one key, so
		// listeners can match on class.
		props.put("event.device.class", HDMUtility.getFullDeviceClassesAsStringArray(deviceClassObject));
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/dco_added", 4, props);
	}		

	public static Event removeDeviceClassObjectEvent(HomeDeviceImpl device, DeviceClassObject deviceClassObject, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		int mapSize = device.getAdditionalPropertiesSize() + 25;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		props.put("event.device.class", HDMUtility.getFullDeviceClassesAsStringArray(deviceClassObject));
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/dco_removed", 5, props);
	}			
	
	public static Event dcoPropertyChangedEvent(HomeDeviceImpl device, DeviceClassObject deviceClassObject, String property, Object value, boolean isDefaultValue, boolean isPending, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		// The base is 28, room for up to four extra keys: class, property name, value and at most
		// the two flags.
		int mapSize = device.getAdditionalPropertiesSize() + 28;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		props.put("event.device.class", HDMUtility.getFullDeviceClassesAsStringArray(deviceClassObject));
		props.put("event.device.class.object.property.name", property);
		// A null value sends only the property name, and both flags are then omitted even if set;
		// a flag that is set is stored as the string "true" rather than a Boolean.
		if (value != null) {
			props.put("event.device.class.object.property.value", value);
			if(isDefaultValue)
				props.put("event.device.class.object.property.is.default", Boolean.TRUE.toString());
			if(isPending)
				props.put("event.device.class.object.property.is.pending", Boolean.TRUE.toString());
		}
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/dco_property_changed", 7, props);
	}		
		
	
	public static Event propertyChangedEvent(HomeDeviceImpl device, String property, Object value, HomeDeviceEventCreator creator) {
		HomeDeviceInternal deviceI = device.getDeviceInternal();
		int mapSize = device.getAdditionalPropertiesSize() + 26;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		createProperties(device, deviceI, props);
		props.put("event.home.device.property.name", property);
		if (value != null) {
			props.put("event.home.device.property.value", value);
		}
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/home_device_property_changed", 6, props);
	}
	
	//builds the event from already collected device properties
	public static Event propertyChangedEvent(HomeDeviceImpl device, Map<String, Object> deviceProps, String property, Object value, HomeDeviceEventCreator creator) {
		// This variant skips createProperties and copies the caller's map instead, so deviceProps
		// must already hold the device properties.
		int mapSize = device.getAdditionalPropertiesSize() + 26;
		Map<String, Object> props = new EventProperties(mapSize, 1.0f);
		props.putAll(deviceProps);
		// The timestamp is put after putAll, so it replaces any timestamp carried in deviceProps.
		props.put("timestamp", new Long(System.currentTimeMillis()));
		props.put("event.home.device.property.name", property);
		if (value != null) {
			props.put("event.home.device.property.value", value);
		}
		return creator.createHomeDeviceEvent("com/zalnoren/mbs/services/hdm/home_device_property_changed", 6, props);
	}	
	
	private static void createProperties(HomeDeviceImpl device, HomeDeviceInternal deviceI, Map<String, Object> props) {
		// The device's properties are written into props first; the timestamp put afterwards
		// overrides any timestamp key they contain.
		HDMApiUtility.getPropertiesSecure(device, deviceI,props);
		props.put("timestamp", new Long(System.currentTimeMillis()));
	}	
	
}
