package com.zalnoren.mbs.impl.services.remote.event.push;

import com.zalnoren.mbs.services.metatype.annotations.Meta;
import com.zalnoren.mbs.services.wa.events.WebSocketsRemoteEventsConfiguration;

/**
 * Interface for the configurable properties of the Remote Event Push Subscription Manager.
 * Each of the properties defined here can be configured through ConfigurationAdmin under their
 * respective pid which is {@code com.zalnoren.mbs.impl.services.remote.event.push.RemoteEventPushConfiguration}
 */
@Meta.OCD(
        name = "WebSocket Remote Event Push Configuration"
)
public interface RemoteEventPushConfiguration extends WebSocketsRemoteEventsConfiguration {

    /**
     * Defines the duration for which a subscription will be valid in seconds. Once
     * that duration expires the subscription will be automatically removed and the
     * client will be notified.
     *
     * @return the configured subscription max age
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Long,
            deflt = "180000",
            description = "Defines the duration for which a subscription will be valid in seconds. Once that duration expires the subscription will be automatically removed and the client will be notified."
    )
    long subscriptionMaxAge();

    /**
     * Maximum number of simultaneous subscriptions. No new subscriptions are accepted by
     * the server after the subscriptions maximum count has been reached.
     *
     * @return the configured max number of simultaneous subscriptions
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "10",
            description = "Maximum number of simultaneous subscriptions. No new subscriptions are accepted by the server after the subscriptions maximum count has been reached."
    )
    int subscriptionsMaxCount();

    /**
     * Maximum number of cached events per event subscription. If a new event is locally delivered
     * after a predefined maximum events count is reached then the oldest event in the queue is
     * removed and never delivered to the remote client.
     *
     * @return the configured max number of cached events
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "100",
            description = "Maximum number of cached events per event subscription. If a new event is locally delivered after a predefined maximum events count is reached then the oldest event in the queue is removed and never delivered to the remote client."
    )
    int eventsMaxCount();

    /**
     * Determines the value of the "mbs.events.handlerPriority" registration property for
     * the EventHandler services that will be registered for each subscription. If not specified, or
     * set to -1, the registration property will not be set.
     *
     * @return the handler priority for Event Handlers registered for subscriptions
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "-1", // -1 if property has to be ignored
            description = "Determines the value of the \"mbs.events.handlerPriority\" registration property for the EventHandler services that will be registered for each subscription. If not specified, or set to -1, the registration property will not be set."
    )
    int handlerPriority();

    /**
     * Upper bound on WebSocket connections for this application; the server-wide limit still
     * applies, and the lower of the two is used. Default 20.
     */
    @Meta.AD(
            cardinality = 0,
            type = Meta.Type.Integer,
            deflt = "20",
            description = "Determines the maximum number of web socket connections associated with " +
                    "the JSON-RPC Remote Event Push WebSocketApplication. Please note that the value configured " +
                    "here is compared against the \"WebSocketApplication max number of websocket connections\" " +
                    "configuration property of the \"WebSockets Server Configuration\" and the lower of those two " +
                    "values is selected as the active limitation for maximum connections."
    )
    int maxWebSocketConnections();
}
