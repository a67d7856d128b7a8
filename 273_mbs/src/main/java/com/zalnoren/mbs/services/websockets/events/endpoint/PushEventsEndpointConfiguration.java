package com.zalnoren.mbs.services.websockets.events.endpoint;

import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;

/**
 * Configuration for the limits of the events endpoints.
 * 
 */
public interface PushEventsEndpointConfiguration extends RemoteEventsConfiguration {

    /**
     * This method returns max allowed time (in milliseconds) for establishing websocket connection after subscription
     * is created.
     * 
     * @return the max age of the subscription in milliseconds
     */
    public long subscriptionMaxAge();

    /**
     * This method returns (through configuration) max allowed number of subscriptions for user.
     * 
     * @return max subscriptions for user
     */
    public int subscriptionsMaxCount();

    /**
     * Limit of the events posted in one message or in one package to client.
     * 
     * @return maximum count of events posted to remote
     */
    public int eventsMaxCount();

    /**
     * The event handler priority.
     * 
     * @return the event handler priority.
     */
    public int handlerPriority();

    /**
     * The maximal allowed number of WebSocket connections analog to maximal allowed handlers.
     * 
     * @return maxWebSocketConnections
     */
    public int maxWebSocketConnections();

}
