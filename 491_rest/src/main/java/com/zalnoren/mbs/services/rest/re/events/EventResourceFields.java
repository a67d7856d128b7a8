package com.zalnoren.mbs.services.rest.re.events;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The class is intended to be used as a reference to the fields used in EventResource class.
 * 
 * @see EventResource
 */
@ProviderType
public interface EventResourceFields {
	
	/**
	 * Used as a reference to the name of the event topic.
	 */
	String TOPIC = "topic";
	
	/**
	 * Used as a reference to the name of the event properties.
	 */
	String PROPERTIES = "properties";

}
