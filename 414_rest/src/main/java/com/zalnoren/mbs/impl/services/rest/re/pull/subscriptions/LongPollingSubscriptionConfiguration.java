/*
 * Declares the four settings of the long-polling subscription service as a metatype-annotated
 * interface that extends RemoteEventsConfiguration. LongPollingSubscriptionConfigurationImpl fills
 * it from Config Admin properties, and LongPollingSubscriptionsManager builds its starting
 * configuration from this interface through Configurable.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.metatype.annotations.Meta;

@Meta.OCD(name = "Long Polling Subscription Configuration")
public interface LongPollingSubscriptionConfiguration extends RemoteEventsConfiguration {
	/**
	 * The deflt strings here repeat the static defaults in
	 * LongPollingSubscriptionConfigurationImpl, which applies its own copies. A default changed in
	 * one place must also be changed in the other.
	 */
	@Meta.AD(
			description = "Maximum subscription age in seconds. Subscriptions which reach the maximum age are automatically deleted by the server and all relevant client connections (opened web sockets/long poll requests), if there are any, are forced closed by the server.",
			cardinality = 0,
			type = Meta.Type.Long,
			deflt = "180000"
		)
	long subscriptionMaxAge();
	
	@Meta.AD(
			description = "Maximum number of simulataneous subscriptions. No new subscriptions are accepted by the server after the subscriptions max count has been reached",
			cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "10"
		)
	int subscriptionsMaxCount();
	
	@Meta.AD(
			description = "Maximum number of cached events per event subscription. If a new event is locally delivered after a predefined maximum events count is reached then the oldest event in the queue is removed and never delivered to the remote client.",
			cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "100"
		)
	int eventsMaxCount();
	
	@Meta.AD(
			description = "Return the value of the \"mbs.events.handlerPriority\" registration property for the EventHandler services that will be registered for each subscription. If not specified, or set to -1, the registration property will not be set.",
			cardinality = 0,
			type = Meta.Type.Integer,
			deflt = "-1"
	)
	int handlerPriority();
}
