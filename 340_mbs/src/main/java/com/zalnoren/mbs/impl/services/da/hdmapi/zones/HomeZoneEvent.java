/*
 * Builds OSGi events that describe changes to a home zone: zones added or removed, child zones
 * added or removed, devices added or removed, and changes to the name, type or internal flag. Each
 * public factory fills a map with the zone's properties through HDMApiUtility.getProperties plus a
 * timestamp, adds at most one key specific to the change, and passes the topic string, numeric
 * topic code and map to the supplied HomeZoneEventCreator, which makes the Event. Each topic
 * string must stay paired with its matching HomeZoneEventCreator code. The class holds no state
 * and cannot be instantiated.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneEventConstants;

import java.util.Map;

import org.osgi.service.event.Event;

public class HomeZoneEvent implements HomeZoneEventConstants {
    
    /**
     * Shared so that a null new type is reported as an empty array without allocating a new array
     * for each event.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    private HomeZoneEvent() {
        // there are no instances of this class.
    }

	// TOPIC_HOME_ZONE_DEVICE_ADDED
	public static Event addDeviceEvent(HomeZoneImpl zone, String deviceUID, HomeZoneEventCreator eventCreator) {
		return deviceEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_device_added", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_DEVICE_ADDED, zone, deviceUID, eventCreator);
	}

	// TOPIC_HOME_ZONE_DEVICE_REMOVED
	public static Event removeDeviceEvent(HomeZoneImpl zone, String deviceUID, HomeZoneEventCreator eventCreator) {
		return deviceEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_device_removed", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_DEVICE_REMOVED, zone, deviceUID, eventCreator);
	}

	// TOPIC_CHILD_ZONE_ADDED
	public static Event addChildEvent(HomeZoneImpl zone, HomeZone child, HomeZoneEventCreator eventCreator) {
		return childZoneEvent("com/zalnoren/mbs/services/hdm/zones/child_zone_added", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_CHILD_ZONE_ADDED, zone, child, eventCreator);
	}

	// TOPIC_CHILD_ZONE_REMOVED
	public static Event removeChildEvent(HomeZoneImpl zone, HomeZone child, HomeZoneEventCreator eventCreator) {
		return childZoneEvent("com/zalnoren/mbs/services/hdm/zones/child_zone_removed", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_CHILD_ZONE_REMOVED, zone, child, eventCreator);
	}

	// TOPIC_HOME_ZONE_ADDED
	public static Event addHomeZoneEvent(HomeZoneImpl zone, HomeZoneEventCreator eventCreator) {
		return zoneEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_added", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_ADDED, zone, eventCreator);
	}

	// TOPIC_HOME_ZONE_REMOVED
	public static Event removeHomeZoneEvent(HomeZoneImpl zone, HomeZoneEventCreator eventCreator) {
		return zoneEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_removed", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_REMOVED, zone, eventCreator);
	}

	// TOPIC_HOME_ZONE_NAME_CHANGED
	public static Event nameChangedEvent(HomeZoneImpl zone, String newName, HomeZoneEventCreator eventCreator) {
		// Sized as the zone's own property count plus room for the entries added here, with load
		// factor 1.0 so the map can fill to that capacity before it resizes.
		int initialSize = zone.properties.size() + 8;
		Map properties = new EventProperties(initialSize, 1.0f);
		createProperties(zone, properties);
		// A null new name is sent as an empty string, so the name key always carries a String
		// value.
		properties.put("name", newName == null ? "" : newName); //$NON-NLS-1$ //$NON-NLS-2$
		return eventCreator.createHomeZoneEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_name_changed", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_NAME_CHANGED, properties);
	}

	// TOPIC_HOME_ZONE_TYPE_CHANGED
	public static Event typeChangedEvent(HomeZoneImpl zone, String[] newType, HomeZoneEventCreator eventCreator) {
		int initialSize = zone.properties.size() + 8;
		Map properties = new EventProperties(initialSize, 1.0f);
		createProperties(zone, properties);
		properties.put("type", newType == null ? EMPTY_STRING_ARRAY : newType); //$NON-NLS-1$
		return eventCreator.createHomeZoneEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_type_changed", //$NON-NLS-1$
				HomeZoneEventCreator.TOPIC_HOME_ZONE_TYPE_CHANGED, properties);
	}
	
	// TOPIC_HOME_ZONE_INTERNAL_FLAG_CHANGED
	public static Event internalFlagChangedEvent(HomeZoneImpl zone, boolean isInternal, HomeZoneEventCreator eventCreator) {
        int initialSize = zone.properties.size() + 8;
        Map properties = new EventProperties(initialSize, 1.0f);
        createProperties(zone, properties);
        // Boxed to the shared Boolean constants rather than to new instances.
        properties.put("internal", isInternal ? Boolean.TRUE : Boolean.FALSE); //$NON-NLS-1$
        return eventCreator.createHomeZoneEvent("com/zalnoren/mbs/services/hdm/zones/home_zone_internal_flag_changed", //$NON-NLS-1$
                HomeZoneEventCreator.TOPIC_HOME_ZONE_INTERNAL_FLAG_CHANGED, properties);
    }

	/**
	 * Shared by the device added and device removed events, which differ only in topic and code;
	 * both carry the device UID under event.home.device.uid.
	 */
	private static Event deviceEvent(String topic, int topicCode, HomeZoneImpl zone, String deviceUID,
			HomeZoneEventCreator eventCreator) {
		int initialSize = zone.properties.size() + 8;
		Map properties = new EventProperties(initialSize, 1.0f);
		createProperties(zone, properties);
		properties.put("event.home.device.uid", deviceUID); //$NON-NLS-1$
		return eventCreator.createHomeZoneEvent(topic, topicCode, properties);
	}

	/**
	 * Shared by the child added and child removed events; only the child's UID is sent, and the
	 * child is dereferenced here, so it must be non-null.
	 */
	private static Event childZoneEvent(String topic, int topicCode, HomeZoneImpl zone, HomeZone child,
			HomeZoneEventCreator eventCreator) {
		int initialSize = zone.properties.size() + 8;
		Map properties = new EventProperties(initialSize, 1.0f);
		createProperties(zone, properties);
		properties.put("event.child.home.zone.uid", child.getUID()); //$NON-NLS-1$
		return eventCreator.createHomeZoneEvent(topic, topicCode, properties);
	}

	private static Event zoneEvent(String topic, int topicCode, HomeZoneImpl zone, HomeZoneEventCreator eventCreator) {
		// Headroom is one less than in the other builders because no change-specific key is added
		// after createProperties.
		int initialSize = zone.properties.size() + 7;
		Map properties = new EventProperties(initialSize, 1.0f);
		createProperties(zone, properties);
		return eventCreator.createHomeZoneEvent(topic, topicCode, properties);
	}

	/**
	 * The zone properties are copied first and the timestamp is put afterwards, so any timestamp
	 * key set by getProperties is replaced with the build time in milliseconds as a Long.
	 */
	private static void createProperties(HomeZoneImpl zone, Map properties) {
		HDMApiUtility.getProperties(zone, properties);
		properties.put("timestamp", new Long(System.currentTimeMillis())); //$NON-NLS-1$
	}
}
