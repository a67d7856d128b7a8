/*
 * Holds the five subscription and connection limits of RemoteEventPushConfiguration as plain
 * fields that ConfigurationAdmin refreshes through updated. Each getter only returns its field.
 * Until updated is first called, every field holds Java's zero default, so handlerPriority reads 0
 * rather than -1. A null dictionary restores the static defaults, while a non-null one is read key
 * by key, with each value converted against its default.
 */
package com.zalnoren.mbs.impl.services.remote.event.push;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * A default implementation for the {@link RemoteEventPushConfiguration}. It is also
 * registered as {@link ManagedService} so it can be configured through ConfigurationAdmin.
 */
public class RemoteEventPushConfigurationImpl implements ManagedService, RemoteEventPushConfiguration {

    private long subscriptionMaxAge;

    /**
     * Defaults match the deflt values on the interface annotations: 180000, 10, 100, -1 and 20, in
     * declaration order.
     */
    private static long subscriptionMaxAgeDefault = 180000L;

    private int subscriptionsMaxCount;

    private static int subscriptionsMaxCountDefault = 10;

    private int eventsMaxCount;

    private static int eventsMaxCountDefault = 100;

    private int handlerPriority;

    private static int handlerPriorityDefault = -1; // no priority

    private int maxWebSocketConnections;

    private static int maxWebSocketConnectionsDefault = 20; // 20 web socket connections

    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            // Property keys are the interface method names, so a ConfigurationAdmin entry must
            // use, for example, "eventsMaxCount" spelled exactly.
            Object _subscriptionMaxAge = Configurable.get("subscriptionMaxAge", properties, true);
            // The matching static default is boxed, passed as the second argument of convert, and
            // the result is unboxed. subscriptionMaxAge is the only long; the other four go
            // through Configurable.INTEGER.
            long __subscriptionMaxAge = Configurable.LONG.convert(_subscriptionMaxAge, new Long(subscriptionMaxAgeDefault)).longValue();

            Object _subscriptionsMaxCount = Configurable.get("subscriptionsMaxCount", properties, true);
            int __subscriptionsMaxCount = Configurable.INTEGER.convert(_subscriptionsMaxCount, new Integer(subscriptionsMaxCountDefault)).intValue();

            Object _eventsMaxCount = Configurable.get("eventsMaxCount", properties, true);
            int __eventsMaxCount = Configurable.INTEGER.convert(_eventsMaxCount, new Integer(eventsMaxCountDefault)).intValue();

            Object _handlerPriority = Configurable.get("handlerPriority", properties, true);
            int __handlerPriority = Configurable.INTEGER.convert(_handlerPriority, new Integer(handlerPriorityDefault)).intValue();

            Object _maxWebSocketConnections = Configurable.get("maxWebSocketConnections", properties, true);
            int __maxWebSocketConnections = Configurable.INTEGER.convert(_maxWebSocketConnections, new Integer(maxWebSocketConnectionsDefault)).intValue();

            // All five values are converted into locals before any field is written, so if one
            // conversion throws, the fields keep their earlier values instead of a half-applied
            // mix.
            this.subscriptionMaxAge = __subscriptionMaxAge;
            this.subscriptionsMaxCount = __subscriptionsMaxCount;
            this.eventsMaxCount = __eventsMaxCount;
            this.handlerPriority = __handlerPriority;
            this.maxWebSocketConnections = __maxWebSocketConnections;
        } else {
            this.subscriptionMaxAge = subscriptionMaxAgeDefault;
            this.subscriptionsMaxCount = subscriptionsMaxCountDefault;
            this.eventsMaxCount = eventsMaxCountDefault;
            this.handlerPriority = handlerPriorityDefault;
            this.maxWebSocketConnections = maxWebSocketConnectionsDefault;
        }
    }

    @Override
    public long subscriptionMaxAge() {
        return this.subscriptionMaxAge;
    }

    @Override
    public int subscriptionsMaxCount() {
        return this.subscriptionsMaxCount;
    }

    @Override
    public int eventsMaxCount() {
        return this.eventsMaxCount;
    }

    @Override
    public int handlerPriority() {
        return this.handlerPriority;
    }

    @Override
    public int maxWebSocketConnections() {
        return this.maxWebSocketConnections;
    }
}
