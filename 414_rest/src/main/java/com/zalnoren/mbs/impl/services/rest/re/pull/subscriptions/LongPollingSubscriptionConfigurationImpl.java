/*
 * Holds the four subscription settings as a ManagedService: Config Admin calls updated with the
 * properties for its PID, and the accessors return the last values stored. Until updated has run,
 * the fields keep Java's zero values, not the configured defaults.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LongPollingSubscriptionConfigurationImpl implements ManagedService, LongPollingSubscriptionConfiguration {

	private long subscriptionMaxAge;
	private static long subscriptionMaxAgeDefault = 180000L;
	
	private int subscriptionsMaxCount;
	private static int subscriptionsMaxCountDefault = 10;
	
	private int eventsMaxCount;
	private static int eventsMaxCountDefault = 100;
	
	private int handlerPriority;
	private static int handlerPriorityDefault = -1;
	
	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		// Each key is read with Configurable.get and converted with Configurable.LONG or
		// Configurable.INTEGER. The matching static default, such as 100 for eventsMaxCount, is
		// passed to the converter.
		if (properties!= null) {
			Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge",
					properties, true);
			long __subscriptionMaxAge = Configurable.LONG.convert(
					_subscriptionMaxAge, new Long(subscriptionMaxAgeDefault)).longValue();
			
			Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount",
					properties, true);
			int __subscriptionsMaxCount = Configurable.INTEGER.convert(
					_subscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault))
					.intValue();
			
			Object _eventsMaxCount = Configurable.get("eventsMaxCount",
					properties, true);
			int __eventsMaxCount = Configurable.INTEGER.convert(
					_eventsMaxCount, new Integer(eventsMaxCountDefault))
					.intValue();
			
			Object _handlerPriority = Configurable.get("handlerPriority",
					properties, true);
			int __handlerPriority = Configurable.INTEGER.convert(
					_handlerPriority, new Integer(handlerPriorityDefault))
					.intValue();
			
			// All four values are converted into locals first and assigned together here, so if
			// any conversion throws, none of the fields change.
			subscriptionMaxAge = __subscriptionMaxAge;
			subscriptionsMaxCount = __subscriptionsMaxCount;
			eventsMaxCount = __eventsMaxCount;
			handlerPriority = __handlerPriority;
		} else {
			// A null dictionary, which Config Admin passes when no configuration exists for the
			// PID, resets every field to its default.
			subscriptionMaxAge = subscriptionMaxAgeDefault;
			subscriptionsMaxCount = subscriptionsMaxCountDefault;
			eventsMaxCount = eventsMaxCountDefault;
			handlerPriority = handlerPriorityDefault;
		}
	}

	@Override
	public long subscriptionMaxAge() {
		return subscriptionMaxAge;
	}

	@Override
	public int subscriptionsMaxCount() {
		return subscriptionsMaxCount;
	}
	
	@Override
	public int eventsMaxCount() {
		return eventsMaxCount;
	}
	
	@Override
	public int handlerPriority() {
		return handlerPriority;
	}
}
