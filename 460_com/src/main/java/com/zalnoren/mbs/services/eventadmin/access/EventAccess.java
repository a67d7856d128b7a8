/*
 * Looks up the EventPrivate of an Event through the package-visible static eventAccess, returning
 * null while that field is unset.
 */
package com.zalnoren.mbs.services.eventadmin.access;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;

import org.osgi.service.event.Event;

public final class EventAccess {
    static EventAccessI eventAccess;

    private EventAccess() {}

    public static EventPrivate getEventPrivate(Event e) {
        return eventAccess == null? null : eventAccess.getEventPrivate(e);
    }
}
