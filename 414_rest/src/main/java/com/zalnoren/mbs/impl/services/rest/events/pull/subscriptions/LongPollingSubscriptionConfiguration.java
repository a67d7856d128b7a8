/*
 * Declares the four tunable settings of the long-polling subscription manager as metatype
 * attributes on top of RemoteEventsConfiguration. Each attribute is single-valued (cardinality 0)
 * and carries its default as a string. LongPollingSubscriptionsManager uses this interface as its
 * configuration type, and LongPollingSubscriptionConfigurationImpl repeats the same defaults in
 * code.
 */
package com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.metatype.annotations.Meta;

/**
 * Configuration for the long-polling subscription manager.
 * 
 * Provides metatype information for the long-polling subscription management configuration parameters.
 */
@Meta.OCD(name = "Long Polling Subscription Configuration")
public interface LongPollingSubscriptionConfiguration 
		extends RemoteEventsConfiguration {

	/**
	 * The default of 180000 is repeated as subscriptionMaxAgeDefault in the implementation;
	 * changing one without the other makes them disagree.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Long, deflt = "180000", description = "Maximum subscription age in seconds. "
			+ "Subscriptions which reach the maximum age are automatically deleted by the server "
			+ "and all relevant client connections (opened web sockets/long poll requests), "
			+ "if there are any, are forced closed by the server.")
	public long subscriptionMaxAge();

	/**
	 * Default 10, kept in step with subscriptionsMaxCountDefault in the implementation.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "10", description = "Maximum number of simulataneous subscriptions. "
			+"No new subscriptions are accepted by the server after the subscriptions max count has been reached")
	public int subscriptionsMaxCount();
	
	/**
	 * Default 100, kept in step with eventsMaxCountDefault in the implementation.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "100", description = "Maximum number of cached events per event subscription. "
			+"If a new event is locally delivered after a predefined maximum events count is reached "
			+"then the oldest event in the queue is removed and never delivered to the remote client.")
	public int eventsMaxCount();

	/**
	 * Default -1, kept in step with handlerPriorityDefault in the implementation.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "-1", description = "Return the value of the \"mbs.events.handlerPriority\" " 
			+"registration property for the EventHandler services that will be registered for each subscription. "
			+"If not specified, or set to -1, the registration property will not be set.")
	public int handlerPriority();
}
