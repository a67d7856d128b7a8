/*
 * Declares, as an OSGi metatype interface, the five push-endpoint settings, each with its type and
 * default in its Meta.AD annotation. Activator builds an instance through
 * Configurable.createConfigurable and passes it to the endpoint registration.
 * RemoteEventPushConfigurationImpl implements the same methods with hand-coded defaults, so a
 * default changed here must also be changed there.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Meta;
import com.zalnoren.mbs.services.websockets.events.endpoint.PushEventsEndpointConfiguration;

/**
* <p>
* Configuration metatype interface for the subscriptionMaxAge, subscriptionsMaxCount, eventsMaxCount, handlerPriority
* and maxWebSocketConnections properties of the remote event push endpoint.
*
*/
@Meta.OCD(name = "JSON Remote Event Push Configuration")
public interface RemoteEventPushConfiguration extends PushEventsEndpointConfiguration {

	/**
	 * Cardinality 0 marks a single value rather than an array or list; the default 180000 must
	 * equal subscriptionMaxAgeDefault in the implementation.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Long, deflt = "180000",
			description = "Defines the duration for which a subscription will be valid in seconds. "
					+ "Once that duration expires the subscription will be "
					+ "automatically removed and the client will be notified.")
	long subscriptionMaxAge();

	/**
	 * The default 10 must equal subscriptionsMaxCountDefault.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "10",
			description = "Maximum number of simultaneous subscriptions. No new "
					+ "subscriptions are accepted by the server after the subscriptions maximum count has been reached.")
	int subscriptionsMaxCount();

	/**
	 * The default 100 must equal eventsMaxCountDefault; this bound is per subscription, so total
	 * cached events can reach this value times subscriptionsMaxCount.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "100",
			description = "Maximum number of cached events per event subscription. "
					+ "If a new event is locally delivered after a predefined maximum events "
					+ "count is reached then the oldest event in the queue is removed and "
					+ "never delivered to the remote client.")
	int eventsMaxCount();

	/**
	 * -1 acts as a sentinel for leaving the priority property unset, not as a real priority.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "-1",
			description = "Determines the value of the \"mbs.events.handlerPriority"
					+ "\" registration property for the EventHandler services that will be registered for each subscription."
					+ " If not specified, or set to -1, the registration property will not be set.")
	int handlerPriority();

	/**
	 * The default 20 must equal maxWebSocketConnectionsDefault.
	 */
	@Meta.AD(cardinality = 0, type = Meta.Type.Integer, deflt = "20",
			description = "Determines the maximum number of simultaneous web socket connections associated " +
					"with the Remote Event Push WebSocket Endpoint.")
	int maxWebSocketConnections();

}
