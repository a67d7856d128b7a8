package com.zalnoren.mbs.services.eventadmin.remote;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.service.cm.ManagedService;

/**
 * This is an interface which has to be implemented by the configuration of the different
 * RemoteEvents SubscriptionManagers.
 */
@ProviderType
public interface RemoteEventsConfiguration extends ManagedService {

	/**
	 * Returns the maximum age of a subscription in seconds.
	 * 
	 * @return long
	 */
	long subscriptionMaxAge();

	/**
	 * Returns the maximum number of allowed remote event handlers.
	 * 
	 * @return int
	 */
	int subscriptionsMaxCount();

	/**
	 * Returns the maximum number of allowed cached events.
	 * 
	 * @return int
	 */
	int eventsMaxCount();

	/**
	 * Returns the priority of the registered remote events handlers.
	 * 
	 * @return int
	 */
	int handlerPriority();
}
