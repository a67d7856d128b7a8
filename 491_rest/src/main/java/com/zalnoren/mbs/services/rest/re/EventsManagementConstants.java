package com.zalnoren.mbs.services.rest.re;

import org.osgi.annotation.versioning.ProviderType;

/**
 *	This interface defines constants of the events management service.
 *
 */
@ProviderType
public interface EventsManagementConstants
{
	/**The root resource path of the events management service*/
	public static final String BASE_RESOURCE_PATH = "/m2m/re";
	
	/**The resource path providing version information about this implementation of the underlying specification*/
	public static final String VERSION_RESOURCE_PATH = BASE_RESOURCE_PATH + "/version";
	
	/**The resource path of the events collection*/
	public static final String EVENTS_RESOURCE_PATH = BASE_RESOURCE_PATH + "/events";
	
	/**The resource path of the event subscriptions collection*/
	public static final String SUBSCRIPTIONS_RESOURCE_PATH = BASE_RESOURCE_PATH + "/subscriptions";
		
	
	
	/**The root resource path of the remote events management service*/
	public static final String BASE_RESOURCE_PATH_REMOTE = "/m2m/{gatewayID}/re";

	/**The resource path providing version information about this remote implementation of the underlying specification*/
	public static final String VERSION_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/version";

	/**The resource path of the remote events collection*/
	public static final String EVENTS_RESOURCE_PATH_REMOTE = BASE_RESOURCE_PATH_REMOTE + "/events";

	/**The resource path of the event subscriptions collection*/
	public static final String SUBSCRIPTIONS_RESOURCE_PATH_REMOTE =
		BASE_RESOURCE_PATH_REMOTE + "/subscriptions";
	
	
	/**
	 * Property key added to every event resource to carry its sequence number.
	 */
	public static final String EVENT_PROPERTY_SEQUENCE = "sequence";
	
	/**
	 * Property key for the subscription id, added only by the three-argument getEventResource.
	 */
	public static final String EVENT_PROPERTY_SUBSCRIPTION_ID = "subscription.id";
	
}
