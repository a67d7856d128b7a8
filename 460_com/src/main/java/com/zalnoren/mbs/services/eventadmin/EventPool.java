package com.zalnoren.mbs.services.eventadmin;

import java.util.Collections;
import java.util.Dictionary;
import java.util.IdentityHashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Hands out events to {@link EventLocker}s and takes them back. An event is held by the locker it
 * was handed to until that locker releases it. The OSGi Event copies its properties when it is
 * made, so the properties table may be reused as soon as the event is made; the Event itself is
 * immutable and is made anew for each request.
 */
public final class EventPool {

	/** The events handed out, each with the locker that holds it. */
	private static final Map<Event, EventLocker> HELD =
			Collections.synchronizedMap(new IdentityHashMap<Event, EventLocker>());

	private EventPool() {
	}

	/**
	 * An event of that topic and properties, held by the locker until {@link #releaseEvent}.
	 */
	public static Event getEvent(String topic, Dictionary properties, EventLocker locker) {
		Event event = new Event(topic, properties);
		// An identity map, because OSGi Event equality compares topic and properties: two equal
		// events must still be separate entries with their own lockers.
		HELD.put(event, locker);
		return event;
	}

	/**
	 * Takes back an event from the locker that holds it; an event held by another locker stays
	 * held.
	 */
	public static void releaseEvent(Event event, EventLocker locker) {
		// A synchronized map locks on itself, so holding it makes the check and the remove one
		// atomic step.
		synchronized (HELD) {
			if (HELD.get(event) == locker) {
				HELD.remove(event);
			}
		}
	}
}
