package com.zalnoren.mbs.services.metatype;

/**
 * Plugin is a class that can be used to do things with metadata in the backend
 */
public interface MetaDataPlugin {
	/**
	 * Key under which metadata plugins are registered.
	 */

	static final String METADATA = "MetaData";
	/**
	 * Indicates that this plugin was already run	 
	 * @param instance the instance to check
	 * @return true if the plugin was already run for the instance
	 */
	boolean processed(String instance);
	
}
