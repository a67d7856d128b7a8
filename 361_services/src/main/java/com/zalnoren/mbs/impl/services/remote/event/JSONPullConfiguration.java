/*
 * Declares the options for pull-style JSON subscriptions on top of the base remote events
 * configuration. The metatype annotations give each option's type, default and description.
 * RemoteEventsImpl builds its first configuration from this interface, and
 * JSONPullConfigurationImpl reads the same option names as keys from a Configuration Admin
 * dictionary.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.metatype.annotations.Meta;

/**
 * Configurable options for pull-style JSON event subscriptions. 
 */
@Meta.OCD(name="JSON Long Polling Subscription Configuration")
public interface JSONPullConfiguration extends RemoteEventsConfiguration {

	@Meta.AD(cardinality=0, type=Meta.Type.Long, deflt="180000", description="Maximum subscription age in seconds."
			+ " Subscriptions which reach the maximum age are automatically deleted by " +
			"the server and all relevant client connections (opened web sockets/long poll requests), if there are any, " +
			"are forced closed by the server. " + "Value -1 means that there is no age limit.")
	public long subscriptionMaxAge();
	
	@Meta.AD(cardinality=0, type=Meta.Type.Integer, deflt="10", 
			description="Maximum number of simulataneous subscriptions. "
					+ "If a new event subscription is created after the maximum subscriptions count is reached "
					+ "then the oldest subscription is automatically deleted and "
					+ "all relevant client connections(opened web sockets/long poll requests) are forced closed by the server. "
					+ "Value -1 means that there is no limit on the number of simulataneous subscriptions." )
	public int subscriptionsMaxCount();
	
	
	@Meta.AD(cardinality=0, type=Meta.Type.Integer, deflt="100", 
			description="Maximum number of cached events per event subscription. "
					+ "If a new event is locally delivered after a predefined maximum events count is reached "
					+ "then the oldest event in the queue is removed and never delivered to the remote client. "
					+ "Value -1 means that there is no limit on number of cached events." )
	public int eventsMaxCount();

	/**
	 * RemoteEventsImpl.longPoll checks this before it fetches events. The fetched events go inside
	 * the thrown exception, so that poll does not lose them.
	 */
	@Meta.AD(cardinality=0, type=Meta.Type.Boolean, deflt="true", 
					description="If this flag is set to true, an error will be thrown when polling events when "
					+ "event limit is exceeded.")
	public boolean errorOnEventsOverload();
	
	/**
	 * Not required, so a missing value falls back to -1. JSONPullConfigurationImpl reads this key
	 * with the non-required flag.
	 */
	@Meta.AD(cardinality=0, type=Meta.Type.Integer, required=false, deflt="-1",
			description="The value of the mbs.events.handlerPriority registration property for the " +
					" org.osg.service.event.EventHandler services that will be registered for each subscription." +
					"If not specified, or set to -1, the registration property will not be set.")
	public int handlerPriority();
	
	/**
	 * RemoteEventsImpl.createRegProperties adds the wildcard ignorePlatformState property only
	 * while this is true. A change to it makes RemoteEventsImpl reset the service registration
	 * properties.
	 */
	@Meta.AD(cardinality=0, type=Meta.Type.Boolean, deflt="true",
			description="The value of the remote.exported.methods.ignorePlatformState registration property of the RE remote service."
					+ " If set to false, the service will be accessible only when the platform is in ACTIVE state.")
	public boolean ignorePlatformState();
	
	/**
	 * JSONPullSubscriptionHandler.getEvents uses this to resend unconfirmed events. A negative
	 * value means no events are tracked at all. The handler comments trace how the count limits
	 * resends.
	 */
	@Meta.AD(cardinality=0, type=Meta.Type.Integer, required = false, deflt="-1",  
			description="Number of retry attempts  to send an event via long polling. "
					+ "This counter is per event. "
					+ "If this number if negative, the functionality is disabled and no retry attempts are done, "
					+ "which is the default behaviour.")
	public int longPollingRetryCount();
}
