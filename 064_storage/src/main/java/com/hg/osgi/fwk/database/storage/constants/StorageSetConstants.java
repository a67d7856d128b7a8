package com.hg.osgi.fwk.database.storage.constants;

public class StorageSetConstants {
	private StorageSetConstants(){}
	
	// The OSGi EventAdmin service topic
	public static final String EVENT_BASE_TOPIC			= "com/welvera/services/storage/ConfigurationEvent/";
	// The different existing sub topics for this base topic
	public static final String EVENT_ADDED_TOPIC		= EVENT_BASE_TOPIC+"ADDED";
	/**
	 * Each topic is the base topic plus a suffix, e.g. the base followed by "UPDATED".
	 */
	public static final String EVENT_UPDATED_TOPIC		= EVENT_BASE_TOPIC+"UPDATED";
	public static final String EVENT_REMOVED_TOPIC		= EVENT_BASE_TOPIC+"REMOVED";
	
	/**
	 * Event property key that carries the id of the configuration the event refers to.
	 */
	public static final String EVENT_CONFIGURATION_ID_PROP	= "configurationid";
}
