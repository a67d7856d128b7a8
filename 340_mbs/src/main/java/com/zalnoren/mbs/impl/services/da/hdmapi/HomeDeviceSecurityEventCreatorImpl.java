/*
 * Builds OSGi events for home device topics as SecurityEvent objects that carry a permission made
 * from a reduced copy of the event properties. HDMApiManager creates it only when security support
 * is present and enabled, and it falls back to the plain creator on any failure.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceSecurityImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceEventCreator;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.event.Event;

/*
 * This class is loaded and used ONLY if security is enabled 
 */
public class HomeDeviceSecurityEventCreatorImpl implements HomeDeviceEventCreator {

	/**
	 * Forces SecurityEvent to load, so a missing class fails during construction, where the caller
	 * falls back, rather than at the first event.
	 */
	public HomeDeviceSecurityEventCreatorImpl() throws ClassNotFoundException {
		Class.forName(SecurityEvent.class.getName());
	}

	public Event createHomeDeviceEvent(String topic, int topicCode, Map properties) {
		Dictionary permissionProperties = createHomeDevicePermissionProperties(properties, topicCode);
		// The event keeps the full properties; only the permission is built from the reduced copy.
		return new SecurityEvent(topic, properties, HDMApiDeviceSecurityImpl.createHomeDevicePermission(permissionProperties));
	}

	private static Hashtable createHomeDevicePermissionProperties(Map eventProperties, int topicCode) {
		// Hashtable rejects null keys and values, so putAll throws NullPointerException if the
		// event map holds any. A load factor of 1.0 lets 32 entries fit before rehashing.
		Hashtable permissionProperties = new Hashtable(32, 1.0F);
		permissionProperties.putAll(eventProperties);
		// remove extra properties in order to create a smaller set of permission properties
		switch (topicCode) {
		// Keys dropped depend on topic code; for example, code 6 drops the property name and
		// value. Other codes keep every key except timestamp, which is removed for all.
		case 4:
			permissionProperties.remove("event.device.class");
			break;
		case 5:
			permissionProperties.remove("event.device.class");
			break;
		case 6:
			permissionProperties.remove("event.home.device.property.name");
			permissionProperties.remove("event.home.device.property.value");
			break;
		case 7:
			permissionProperties.remove("event.device.class");
			permissionProperties.remove("event.device.class.object.property.name");
			permissionProperties.remove("event.device.class.object.property.value");
			break;
		}
		permissionProperties.remove("timestamp");
		return permissionProperties;
	}

}
