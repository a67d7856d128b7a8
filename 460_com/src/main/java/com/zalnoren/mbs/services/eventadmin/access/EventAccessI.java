/*
 * Declares the Event-to-EventPrivate lookup that EventAccess delegates to.
 */
package com.zalnoren.mbs.services.eventadmin.access;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;

import org.osgi.service.event.Event;

public interface EventAccessI {
    EventPrivate getEventPrivate(Event e);
}
