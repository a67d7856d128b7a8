package com.zalnoren.mbs.services.event.tracker;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Allows user to register for single and multiple events indefinitely and then obtain Collection of 
 * all collected events
 */
@ProviderType
public interface EventCollector {
	
	/**
	 * {@code EventHandler} uses this service property to handle collected events {@link #getEvents() }
	 * 
	 */
	String USES_COLLECTED_EVENTS = "usesCollectedEvent";
	
	/**
	 * System property for determining if the collection of events is enabled or not
	 */
	String ENABLED_PROPERTY = "mbs.events.collector.enabled";
	
	/**
	 * System property for determining the maximum limit of the events that can be stored.
	 * If the max limit is reached the oldest collected entry is removed from the storage, i.e.
	 * the storage works in FIFO order.
	 */
	String EVENTS_LIMIT_PROPERTY = "mbs.events.collector.limit";

	/**
	 * Collects events that is sent, after service registered.
     *
	 * @return a snapshot of collected events, will not be <tt>null</tt>
     * if no events are collect returned Collection will be empty <p/>
     *
     * Unsupported operations:
     * <ul>
     *     <li><tt>add</tt> , it is not possible to add events into the collection.</li>
     *     <li><tt>remove</tt> , it is not possible to remove events from the collection</li>
     * </ul>
	 */
	public Collection<Event> getEvents();

	/**
	 *	Collects until (un)registration of event handler with in configured limits
     *
	 * @param topic a topic to filter the events
     * @param filter a filter string to filter the events
	 * @return a snapshot of collected events either by topic, or by filter or by both
     * @throws InvalidSyntaxException - if the filter string is invalid
     *
     * Unsupported operations:
     * <ul>
     *     <li><tt>add</tt> , it is not possible to add events into the collection.</li>
     *     <li><tt>remove</tt> , it is not possible to remove events from the collection</li>
     * </ul>
	 */
	public Collection<Event> getEvents(String topic, String filter) throws InvalidSyntaxException;
}
