/*
 * Holds the current long-polling settings and refreshes them when Configuration Admin calls
 * updated on this ManagedService. Each property is read by name, converted with Configurable to a
 * long or an int, and given the class's static default as its fallback. A null dictionary resets
 * all four settings to those defaults. The getters return the last stored values.
 */
package com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Metatype implementation of the {@link LongPollingSubscriptionConfiguration}
 */
public class LongPollingSubscriptionConfigurationImpl
		implements ManagedService, LongPollingSubscriptionConfiguration {

	/**
	 * Until updated first runs, these instance fields hold Java's zero defaults, not the static
	 * defaults below.
	 */
	private long subscriptionMaxAge;
	private static long subscriptionMaxAgeDefault = 180000L;
	private int subscriptionsMaxCount;
	private static int subscriptionsMaxCountDefault = 10;
	private int eventsMaxCount;
	private static int eventsMaxCountDefault = 100;
	private int handlerPriority;
	private static int handlerPriorityDefault = -1;
	
	/**
	 * Constructs the configuration
	 */
	public LongPollingSubscriptionConfigurationImpl() {
	}
	
	/**
	 * Updates the configuration.
	 */
	@Override
	public void updated(Dictionary properties) throws ConfigurationException {
		// Values are computed into locals first and assigned together at the end, so an exception
		// from any conversion leaves all four fields at their previous values.
		long __subscriptionMaxAge;
	    int __subscriptionsMaxCount;
	    int __eventsMaxCount;
	    int __handlerPriority;
	    
	    // Configuration Admin passes null when no configuration exists for this PID.
	    if (properties != null) {
	      Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge", properties, true);
	      __subscriptionMaxAge = Configurable.LONG.convert(_subscriptionMaxAge, new Long(
                subscriptionMaxAgeDefault)).longValue();
	      
	      Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount", properties, true);
	      __subscriptionsMaxCount = Configurable.INTEGER.convert(_subscriptionsMaxCount, new Integer(
	                      subscriptionsMaxCountDefault)).intValue();
	      
	      Object _eventsMaxCount = Configurable.get("eventsMaxCount", properties, true);
	      __eventsMaxCount = Configurable.INTEGER.convert(_eventsMaxCount, new Integer(
                  eventsMaxCountDefault)).intValue();
	      
	      Object _handlerPriority = Configurable.get("handlerPriority", properties, true);
	      __handlerPriority = Configurable.INTEGER.convert(_handlerPriority, new Integer(
                  handlerPriorityDefault)).intValue();
	      
	    }
	    else {
	    	// Each setting returns to its static default here; for example, subscriptionsMaxCount
	    	// becomes 10.
	    	__subscriptionMaxAge = subscriptionMaxAgeDefault;
	    	__subscriptionsMaxCount = subscriptionsMaxCountDefault;
	    	__eventsMaxCount = eventsMaxCountDefault;
	    	__handlerPriority = handlerPriorityDefault;
	    }
	    
	    subscriptionMaxAge = __subscriptionMaxAge;
	    subscriptionsMaxCount = __subscriptionsMaxCount;
	    eventsMaxCount = __eventsMaxCount;
	    handlerPriority = __handlerPriority;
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
