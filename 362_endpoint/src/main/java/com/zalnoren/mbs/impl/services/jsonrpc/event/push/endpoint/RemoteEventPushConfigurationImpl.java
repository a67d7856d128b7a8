/*
 * Holds the push-endpoint settings as a ManagedService that receives configuration dictionaries.
 * updated converts all five values first and only then assigns them. A null dictionary, which the
 * OSGi configuration admin sends when no configuration exists, resets every value to its default.
 * Until updated is first called, each field holds Java's zero value, not its default.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.push.endpoint;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class RemoteEventPushConfigurationImpl implements ManagedService, RemoteEventPushConfiguration {
	private long subscriptionMaxAge;
	/**
	 * These static defaults mirror the deflt values in RemoteEventPushConfiguration.
	 */
	private static long subscriptionMaxAgeDefault = 180000;
	private int subscriptionsMaxCount;
	private static int subscriptionsMaxCountDefault = 10;
	private int eventsMaxCount;
	private static int eventsMaxCountDefault = 100;
	private int handlerPriority;
	private static int handlerPriorityDefault = -1;
	private int maxWebSocketConnections;
	private static int maxWebSocketConnectionsDefault = 20;

	public void updated(Dictionary properties) throws ConfigurationException {
		if (properties != null) {
			Object rawSubscriptionMaxAge = Configurable.get("subscriptionMaxAge", properties, true);
			// The second argument is the fallback given to the converter, boxed from the static
			// default.
			long newSubscriptionMaxAge = Configurable.LONG.convert(rawSubscriptionMaxAge, new Long(subscriptionMaxAgeDefault))
					.longValue();

			Object rawSubscriptionsMaxCount = Configurable.get("subscriptionsMaxCount", properties, true);
			int newSubscriptionsMaxCount = Configurable.INTEGER.convert(rawSubscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault)).intValue();

			Object rawEventsMaxCount = Configurable.get("eventsMaxCount", properties, true);
			int newEventsMaxCount = Configurable.INTEGER.convert(rawEventsMaxCount, new Integer(eventsMaxCountDefault)).intValue();

			Object rawHandlerPriority = Configurable.get("handlerPriority", properties, true);
			int newHandlerPriority = Configurable.INTEGER.convert(rawHandlerPriority, new Integer(handlerPriorityDefault)).intValue();

			Object rawMaxWebSocketConnections = Configurable.get("maxWebSocketConnections", properties, true);
			int newMaxWebSocketConnections = Configurable.INTEGER.convert(rawMaxWebSocketConnections, new Integer(maxWebSocketConnectionsDefault)).intValue();

			// Assignment happens only after every conversion, so a conversion that throws leaves
			// all earlier values untouched.
			subscriptionMaxAge = newSubscriptionMaxAge;
			subscriptionsMaxCount = newSubscriptionsMaxCount;
			eventsMaxCount = newEventsMaxCount;
			handlerPriority = newHandlerPriority;
			maxWebSocketConnections = newMaxWebSocketConnections;
		} else {
			// Resetting here means removed configuration does not leave stale values behind.
			subscriptionMaxAge = subscriptionMaxAgeDefault;
			subscriptionsMaxCount = subscriptionsMaxCountDefault;
			eventsMaxCount = eventsMaxCountDefault;
			handlerPriority = handlerPriorityDefault;
			maxWebSocketConnections = maxWebSocketConnectionsDefault;
		}
	}

	/**
	 * Getters return whatever the last updated call stored.
	 */
	public long subscriptionMaxAge() {
		return subscriptionMaxAge;
	}
	
	public int subscriptionsMaxCount() {
		return subscriptionsMaxCount;
	}
	
	public int eventsMaxCount() {
		return eventsMaxCount;
	}

	public int handlerPriority() {
		return handlerPriority;
	}

	public int maxWebSocketConnections() {
		return maxWebSocketConnections;
	}

}
