/*
 * Holds the JSON pull options in plain fields and refreshes them when Configuration Admin calls
 * updated. Each key is read from the dictionary and converted with a default as fallback. All
 * seven values are converted first and only then assigned, so if a conversion throws, the previous
 * values stay in place. A null dictionary resets every field to its default. Until the first
 * updated call, the fields hold Java zero values rather than the defaults.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class JSONPullConfigurationImpl implements ManagedService, JSONPullConfiguration {

	private long subscriptionMaxAge;
	/**
	 * The static defaults match the deflt values in the interface annotations and are shared by
	 * every instance.
	 */
	private static long subscriptionMaxAgeDefault 
		= 180000L;
	
	private int subscriptionsMaxCount;
	private static int subscriptionsMaxCountDefault 
		= 10;
	
	private int eventsMaxCount;
	private static int eventsMaxCountDefault 
		= 100;
	
	private boolean errorOnEventsOverload;
	private static boolean errorOnEventsOverloadDefault 
		= true;
	
	private int handlerPriority;
	private static int handlerPriorityDefault 
		= -1;
	
	private boolean ignorePlatformState;
	private static boolean ignorePlatformStateDefault 
		= true;
	
	private int longPollingRetryCount;
	private static int longPollingRetryCountDefault 
		= -1;
	
	public void updated(Dictionary properties) throws ConfigurationException {
		// Configuration Admin passes null when no configuration exists for the PID, and the else
		// branch handles that case.
		if (properties != null) {
			// The third argument is true for required keys. handlerPriority and
			// longPollingRetryCount pass false, which matches required=false on their interface
			// methods.
			Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge", properties, true);
			// The boxed default is the fallback given to convert, and the result is unboxed
			// straight away into a local.
			long __subscriptionMaxAge = Configurable.LONG.convert(_subscriptionMaxAge, new Long(subscriptionMaxAgeDefault)).longValue();
			
			Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount", properties, true);
			int __subscriptionsMaxCount = Configurable.INTEGER.convert(_subscriptionsMaxCount, 
					new Integer(subscriptionsMaxCountDefault)).intValue();
			
			Object _eventsMaxCount = Configurable.get("eventsMaxCount", properties, true);
			int __eventsMaxCount = Configurable.INTEGER.convert(_eventsMaxCount,  new Integer(eventsMaxCountDefault)).intValue();
			
			Object _errorOnEventsOverload = Configurable.get("errorOnEventsOverload", properties, true);
			boolean __errorOnEventsOverload = Configurable.BOOLEAN.convert(_errorOnEventsOverload, 
					new Boolean(errorOnEventsOverloadDefault)).booleanValue();
			
			// This is one of the two optional keys, read with the non-required flag.
			Object _handlerPriority = Configurable.get("handlerPriority", properties, false);
			int __handlerPriority = Configurable.INTEGER.convert(_handlerPriority, new Integer(handlerPriorityDefault)).intValue();
			
			Object _ignorePlatformState = Configurable.get("ignorePlatformState", properties, true);
			boolean __ignorePlatformState = Configurable.BOOLEAN.convert(_ignorePlatformState, 
					new Boolean(ignorePlatformStateDefault)).booleanValue();
			
			Object _longPollingRetryCount = Configurable.get("longPollingRetryCount", properties, false);
			int __longPollingRetryCount = Configurable.INTEGER.convert(_longPollingRetryCount, 
					new Integer(longPollingRetryCountDefault)).intValue();
			
			// Assignment starts only after every conversion above has returned, so a partly
			// applied update cannot happen through an exception.
			subscriptionMaxAge =  __subscriptionMaxAge;
			subscriptionsMaxCount = __subscriptionsMaxCount;
			eventsMaxCount = __eventsMaxCount;
			errorOnEventsOverload = __errorOnEventsOverload;
			handlerPriority = __handlerPriority;
			ignorePlatformState = __ignorePlatformState;
			longPollingRetryCount = __longPollingRetryCount;
		} else {
			// This is the same default set as the static fields, applied when the configuration is
			// removed or was never supplied.
			subscriptionMaxAge =  subscriptionMaxAgeDefault;
			subscriptionsMaxCount = subscriptionsMaxCountDefault;
			eventsMaxCount = eventsMaxCountDefault;
			errorOnEventsOverload = errorOnEventsOverloadDefault;
			handlerPriority = handlerPriorityDefault;
			ignorePlatformState = ignorePlatformStateDefault;
			longPollingRetryCount = longPollingRetryCountDefault;
		}
	}

	/**
	 * These return the values from the most recent updated call, or zero or false before the first
	 * call.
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

	public boolean errorOnEventsOverload() {
		return errorOnEventsOverload;
	}

	public int handlerPriority() {
		return handlerPriority;
	}
	
	public boolean ignorePlatformState() {
		return ignorePlatformState;
	}

	public int longPollingRetryCount() {
		return longPollingRetryCount;
	}
	

}
