package com.zalnoren.mbs.services.da.rest.dm.devices.events;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provider type: the topic and property names form a contract shared by event publishers and
 * subscribers, so a changed string breaks matching on the other side.
 */
@ProviderType
public interface DevicesRemoteEventConstants {

	/**
	 * The base topic to which device event topics belong.
	 */
	public static final String		PACKAGE							= "com/prosyst/mbs/services/m2m/rest/dm/DeviceRemoteEvent/";

	/**
	 * The topic for all events. 
	 */
	public static final String		TOPIC_ALL						= PACKAGE + "*";
	
	/**
	 * The topic for device added events.
	 */
	public static final String		TOPIC_DEVICE_ADDED				= PACKAGE + "ADDED";
	
	/**
	 * The topic for device re-added events.
	 */
	public static final String		TOPIC_DEVICE_READDED			= PACKAGE + "READDED";
	
	/**
	 * The topic for device removed events.
	 */
	public static final String		TOPIC_DEVICE_REMOVED			= PACKAGE + "REMOVED";
	
	/**
	 * The topic for device updated events.
	 */
	public static final String		TOPIC_DEVICE_UPDATED			= PACKAGE + "UPDATED";
	
	/**
	 * The property holding the changed device attribute name;
	 * This property is specific to events when a device property has been updated: {@link #TOPIC_DEVICE_UPDATED}.
	 */
	public static final String		PROPERTY_DEVICE_PROPERTY_NAME	= "propertyName";
	
	/**
	 * The property holding the device attribute value before updating.
	 * This property is specific to events when a device property has been updated: {@link #TOPIC_DEVICE_UPDATED}.
	 */
	public static final String		PROPERTY_DEVICE_PROPERTY_VALUE_OLD	= "propertyValueOld";
	
	/**
	 * The property holding the device attribute value after updating.
	 * This property is specific to events when a device property has been updated: {@link #TOPIC_DEVICE_UPDATED}.
	 */
	public static final String		PROPERTY_DEVICE_PROPERTY_VALUE_NEW	= "propertyValueNew";
}
