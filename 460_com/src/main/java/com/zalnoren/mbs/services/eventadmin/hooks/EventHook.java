package com.zalnoren.mbs.services.eventadmin.hooks;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;

import org.osgi.framework.ServiceReference;

/**
 * An EventHook enables multiple Event Hooks to intercept
 * events and/or change the list of ServiceReferences to which the event
 * should be delivered.
 */
public interface EventHook {

    /**
     * There can be multiple EventHooks and each EventHook can
     * be registered with ranking which allows the Event Admin to call the
     * EventHooks according to their ranking.
     */
    public void processEvent(EventPrivate event, ServiceReference[] refs);
}
