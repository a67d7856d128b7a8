package com.zalnoren.mbs.services.wa.events;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;

/**
 * Represents the current configuration for remote events subscriptions.
 */
public interface WebSocketsRemoteEventsConfiguration extends RemoteEventsConfiguration {
	
	/**
	 * Returns the current value for {@code subscriptionMaxAge} remote event subscription policy parameter.
	 * 
	 * @return the current value for {@code subscriptionMaxAge} remote event subscription policy parameter
	 */
	long subscriptionMaxAge();
	
	/**
	 * Returns the current value for {@code subscriptionsMaxCount} remote event subscription policy parameter.
	 * 
	 * @return the current value for {@code subscriptionsMaxCount} remote event subscription policy parameter
	 */
	int subscriptionsMaxCount();
	
	/**
	 * Returns the current value for {@code eventsMaxCount} remote event subscription policy parameter.
	 * 
	 * @return the current value for {@code eventsMaxCount} remote event subscription policy parameter
	 */
	int eventsMaxCount();
	
	/**
	 * Returns the current value for {@code handlerPriority} remote event subscription policy parameter.
	 * 
	 * @return the current value for {@code handlerPriority} remote event subscription policy parameter
	 */
	int handlerPriority();
	
	/**
	 * Returns the current value for {@code maxWebSocketConnections} remote event subscription policy parameter.
	 * 
	 * @return the current value for {@code maxWebSocketConnections} remote event subscription policy parameter
	 */
	int maxWebSocketConnections();
	
}
