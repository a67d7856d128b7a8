package com.zalnoren.mbs.services.wa.events;

import org.osgi.service.event.Event;

/**
 * Used to serialize Events into certain format.
 */
public interface Serializer<T> {

	/**
	 * Serializes the {@code event} into T (String or byte[]) type serialized event.
	 * 
	 * @param event
	 *            event object to be serialized.
	 * @param maxEventsHandled
	 *            the maximum number of handled events for the subscription.
	 * @param osgiSubscriptionId
	 *            Subscriptions Identifier assigned to this subscription.
	 * @return the serialized event instance in the preferred type format (String or byte[]).
	 */
	T serializeEvent(Event event, int maxEventsHandled, String osgiSubscriptionId);

}
