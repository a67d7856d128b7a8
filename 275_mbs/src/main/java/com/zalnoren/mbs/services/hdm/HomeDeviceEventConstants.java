/*
 * Deprecated names for device events. Each topic string is built by appending a lower-case suffix
 * to the shared slash-separated prefix. The property key strings all start with "event.".
 */
package com.zalnoren.mbs.services.hdm;

@Deprecated
public interface HomeDeviceEventConstants {
	/**
	 * Every topic is this slash-separated prefix plus a suffix, for example
	 * "com/zalnoren/mbs/services/hdm/dco_added".
	 */
	String HOME_DEVICE_EVENT_PACKAGE = "com/zalnoren/mbs/services/hdm/"; //$NON-NLS-1$
	
	/**
	 * Added and readded are distinct topic strings, so matching one exact name does not match the
	 * other.
	 */
	String TOPIC_HOME_DEVICE_ADDED = HOME_DEVICE_EVENT_PACKAGE + "home_device_added"; //$NON-NLS-N$
	String TOPIC_HOME_DEVICE_READDED = HOME_DEVICE_EVENT_PACKAGE + "home_device_readded"; //$NON-NLS-N$
	String TOPIC_HOME_DEVICE_REMOVED = HOME_DEVICE_EVENT_PACKAGE + "home_device_removed"; //$NON-NLS-N$
	String TOPIC_DEVICE_CLASS_OBJECT_ADDED = HOME_DEVICE_EVENT_PACKAGE + "dco_added"; //$NON-NLS-N$
	String TOPIC_DEVICE_CLASS_OBJECT_REMOVED = HOME_DEVICE_EVENT_PACKAGE + "dco_removed"; //$NON-NLS-N$
	String TOPIC_HOME_DEVICE_PROPERTY_CHANGED = HOME_DEVICE_EVENT_PACKAGE + "home_device_property_changed"; //$NON-NLS-N$
	String TOPIC_DEVICE_CLASS_OBJECT_PROPERTY_CHANGED = HOME_DEVICE_EVENT_PACKAGE + "dco_property_changed"; //$NON-NLS-N$

	/**
	 * The device-class-object keys cover class, property name, value, and the default and pending
	 * flags; the home-device keys cover only name and value.
	 */
	String PROPERTY_DEVICE_CLASS = "event.device.class"; //$NON-NLS-N$
	String PROPERTY_DEVICE_CLASS_OBJECT_PROPERTY_NAME = "event.device.class.object.property.name"; //$NON-NLS-N$
	String PROPERTY_DEVICE_CLASS_OBJECT_PROPERTY_VALUE = "event.device.class.object.property.value"; //$NON-NLS-N$
	String PROPERTY_DEVICE_CLASS_OBJECT_PROPERTY_IS_DEFAULT = "event.device.class.object.property.is.default"; //$NON-NLS-N$
	String PROPERTY_DEVICE_CLASS_OBJECT_PROPERTY_IS_PENDING = "event.device.class.object.property.is.pending"; //$NON-NLS-N$
	
	String PROPERTY_HOME_DEVICE_PROPERTY_NAME = "event.home.device.property.name"; //$NON-NLS-N$
	String PROPERTY_HOME_DEVICE_PROPERTY_VALUE = "event.home.device.property.value"; //$NON-NLS-N$
	
}
