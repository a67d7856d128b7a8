package com.zalnoren.mbs.services.rest.re;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines event management resource fields name.
 */
@ProviderType
public interface EventsManagementResourceFields
{
	/**
	 * A relative path to the subscription collection.
	 */
	public static final String SUBSCRIPTIONS = "subscriptions";
	
	

	/**
	 * A relative path to the event collection.
	 */	
	public static final String EVENTS = "events";
	
};
