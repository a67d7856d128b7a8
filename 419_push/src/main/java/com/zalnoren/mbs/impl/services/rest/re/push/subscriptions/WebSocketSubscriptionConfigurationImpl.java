/*
 * Implements the subscription configuration by hand as a ManagedService. Each setting is kept in
 * an instance field paired with a static default that matches the metatype default. updated reads
 * all five properties, converts each one with a fallback to its default, and only then assigns the
 * fields. A null dictionary resets every field to its default. The getters simply return the
 * fields.
 */
package com.zalnoren.mbs.impl.services.rest.re.push.subscriptions;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class WebSocketSubscriptionConfigurationImpl implements ManagedService, WebSocketSubscriptionConfiguration {

    private long subscriptionMaxAge;
    private static long subscriptionMaxAgeDefault = 180000L;
    private int subscriptionsMaxCount;
    private static int subscriptionsMaxCountDefault = 10;
    private int eventsMaxCount;
    private static int eventsMaxCountDefault = 100;
    private int handlerPriority;
    private static int handlerPriorityDefault = -1;
    private int maxWebSocketConnections;
    private static int maxWebSocketConnectionsDefault = 20;

    /**
     * The raw Dictionary type is the one the ManagedService interface declares.
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge", properties, true);
            // The static default is passed to the converter as its fallback value, so each field
            // always receives a value.
            long __subscriptionMaxAge = Configurable.LONG.convert(_subscriptionMaxAge, new Long(subscriptionMaxAgeDefault)).longValue();
            Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount", properties, true);
            int __subscriptionsMaxCount = Configurable.INTEGER.convert(_subscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault)).intValue();
            Object _eventsMaxCount = Configurable.get("eventsMaxCount", properties, true);
            int __eventsMaxCount = Configurable.INTEGER.convert(_eventsMaxCount, new Integer(eventsMaxCountDefault)).intValue();
            Object _handlerPriority = Configurable.get("handlerPriority", properties, true);
            int __handlerPriority = Configurable.INTEGER.convert(_handlerPriority, new Integer(handlerPriorityDefault)).intValue();
            Object _maxWebSocketConnections = Configurable.get("maxWebSocketConnections", properties, true);
            int __maxWebSocketConnections = Configurable.INTEGER.convert(_maxWebSocketConnections, new Integer(maxWebSocketConnectionsDefault)).intValue();
            // The fields are assigned only after all reads and conversions finish, so if any of
            // those calls throws, no field changes.
            this.subscriptionMaxAge = __subscriptionMaxAge;
            this.subscriptionsMaxCount = __subscriptionsMaxCount;
            this.eventsMaxCount = __eventsMaxCount;
            this.handlerPriority = __handlerPriority;
            this.maxWebSocketConnections = __maxWebSocketConnections;
        } else {
            // A null dictionary is ManagedService's signal that no configuration exists; every
            // field then returns to its default.
            this.subscriptionMaxAge = subscriptionMaxAgeDefault;
            this.subscriptionsMaxCount = subscriptionsMaxCountDefault;
            this.eventsMaxCount = eventsMaxCountDefault;
            this.handlerPriority = handlerPriorityDefault;
            this.maxWebSocketConnections = maxWebSocketConnectionsDefault;
        }
    }

    /**
     * Until updated has run at least once, each getter returns Java's zero value for its field
     * rather than the default, for example 0 instead of 180000.
     */
    public long subscriptionMaxAge() { return subscriptionMaxAge; }

    public int subscriptionsMaxCount() { return subscriptionsMaxCount; }

    public int eventsMaxCount() { return eventsMaxCount; }

    public int handlerPriority() { return handlerPriority; }

    public int maxWebSocketConnections() { return maxWebSocketConnections; }

}
