/*
 * Holds a fixed reference to one EventsWebSocket endpoint.
 */
package com.zalnoren.mbs.impl.websockets.events.endpoint;

public class EventsLock {

    public final EventsWebSocket endpoint;

    public EventsLock(EventsWebSocket endpoint) {

        this.endpoint = endpoint;
    }
}
