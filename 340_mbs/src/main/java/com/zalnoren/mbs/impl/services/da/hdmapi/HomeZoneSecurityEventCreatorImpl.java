/*
 * Builds a SecurityEvent for home-zone topics. It copies the event properties, removes keys chosen
 * by topic code plus the timestamp, and hands that reduced copy to ZoneSecurityImpl to create the
 * permission attached to the event.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneEventCreator;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.ZoneSecurityImpl;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * the Home Zone Security Event is created by it
 */
public class HomeZoneSecurityEventCreatorImpl implements HomeZoneEventCreator {
	/**
	 * Touches the SecurityEvent class whenever an instance is created.
	 */
	public HomeZoneSecurityEventCreatorImpl() {
		SecurityEvent.class.getClass();
	}

	@Override
	public Event createHomeZoneEvent(String topic, int topicCode, Map properties) {
		Dictionary securityProperties = createHomeZonePermissionProperties(properties, topicCode);
		// The event carries the original, unfiltered properties; only the permission is built from
		// the reduced copy.
		return new SecurityEvent(topic, properties, ZoneSecurityImpl.createHomeZonePermission(securityProperties));
	}

	private static Hashtable createHomeZonePermissionProperties(Map eventProperties, int topicCode) {
		// A load factor of 1 lets the table fill completely before it grows.
		Hashtable permissionProperties = new Hashtable(16, 1);
		permissionProperties.putAll(eventProperties);

		// Codes 3 and 4 drop the child zone UID, codes 5 and 6 drop the device UID, and any other
		// code keeps both.
		switch (topicCode) {
				case 3:
				case 4:
					permissionProperties.remove("event.child.home.zone.uid");
					break;
				case 5:
				case 6:
					permissionProperties.remove("event.home.device.uid");
					break;
		}
		permissionProperties.remove("timestamp");
		return permissionProperties;
	}
}
