/*
 * Declares the metatype for the WebSocket subscription settings: maximum subscription age,
 * subscription count, per-subscription event cache size, event handler priority, and WebSocket
 * connection limit. Every attribute has cardinality 0 and a default. The Activator builds an
 * instance through Configurable.createConfigurable, and WebSocketSubscriptionConfigurationImpl
 * implements the same interface by hand with the same defaults.
 */
package com.zalnoren.mbs.impl.services.rest.re.push.subscriptions;

import com.zalnoren.mbs.services.metatype.annotations.Meta;
import com.zalnoren.mbs.services.wa.events.WebSocketsRemoteEventsConfiguration;

@Meta.OCD(name = "Web Socket Subscription Configuration")
public interface WebSocketSubscriptionConfiguration extends WebSocketsRemoteEventsConfiguration {

    /**
     * The Long metatype matches the long return type; all the other attributes are Integer and
     * return int.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Long,
            deflt = "180000",
            description = "Maximum subscription age in seconds. Subscriptions which reach the maximum age are automatically deleted by the server and all relevant client connections (opened web sockets/long poll requests), if there are any, are forced closed by the server."
    )
    long subscriptionMaxAge();

    /**
     * With the default of 10, once ten subscriptions exist, an eleventh request is refused.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "10",
            description = "Maximum number of simulataneous subscriptions. No new subscriptions are accepted by the server after the subscriptions max count has been reached"
    )
    int subscriptionsMaxCount();

    /**
     * With the default of 100, the 101st queued event pushes out the oldest one, so the queue
     * never holds more than 100.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "100",
            description = "Maximum number of cached events per event subscription. If a new event is locally delivered after a predefined maximum events count is reached then the oldest event in the queue is removed and never delivered to the remote client."
    )
    int eventsMaxCount();

    /**
     * The default of -1 is the same value that leaves the handler priority registration property
     * unset.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "-1",
            description = "Determines the value of the \"mbs.events.handlerPriority\" registration property for the EventHandler services that will be registered for each subscription. If not specified, or set to -1, the registration property will not be set."
    )
    int handlerPriority();

    /**
     * The effective limit is the smaller of this value and the server-wide one; with 20 here and
     * 50 on the server, 20 applies.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "20",
            description = "Determines the maximum number of web socket connections associated with the REST RemoteEvents WebSocket application. Please note that the value configured here is compared against the \"WebSocketApplication max number of websocket connections\" configuration property of the \"WebSockets Server Configuration\" and the lower of those two values is selected as the active limitation for maximum connections."
    )
    int maxWebSocketConnections();

}
