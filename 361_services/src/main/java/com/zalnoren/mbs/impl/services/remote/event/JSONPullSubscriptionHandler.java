/*
 * A per-subscription handler that turns OSGi events into JSON and, when long-poll retry is on,
 * resends events whose delivery was not confirmed. createSerializableEvent serializes each event
 * with the introspector found for its topic. getEvents puts unconfirmed events ahead of the newly
 * fetched ones and records the new ones as pending. RemoteEventsImpl calls eventsSent after a poll
 * response has gone out, and retryCountUpdated when the configured retry count changes. Every
 * access to pendingEvents is synchronized on the map itself.
 */
package com.zalnoren.mbs.impl.services.remote.event;

import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.util.json.Introspector;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class JSONPullSubscriptionHandler extends AbstractSubscriptionHandler<Object> {

	/**
	 * <event key> -> <number of retry attempts>
	 */
	private Map<Object, Integer> pendingEvents = new LinkedHashMap<Object, Integer>();
	
	protected JSONPullSubscriptionHandler(BundleContext context, String id, Collection<SubscriptionParameters> parameters,
			RemoteEventsConfiguration reConfiguration, String securityID) {
		super(context, id, parameters, reConfiguration, securityID);
	}
	
	protected Object createSerializableEvent(Event event, int sequenceNumber) {

		// The lookup goes through the bundle's static tracker, so it depends on the Activator
		// having been started.
		Introspector introspector = Activator.findIntrospector(event.getTopic());
		// exportable event to be serialized
		Object exportable = RemoteEventsUtil.makeExportable(event, sequenceNumber, introspector, id);
		
		try {
			return introspector.toJson(exportable);
		} catch (Exception e) {
			// Any serialization failure is rethrown as an unchecked exception with the cause's
			// text in the message.
			throw new IllegalArgumentException("Cannot serialize event " + e);
		}
	}
	
	public Collection<Object> getEvents(final long timeout, List<Object> events) {
		// The unconfirmed events are taken after the wait in super.getEvents, so eventsSent and
		// retryCountUpdated do not block until the poll returns, and events confirmed meanwhile are
		// not sent again. They are inserted at this index, ahead of the new events.
		int size = events.size();
		super.getEvents(timeout, events);
		synchronized (pendingEvents) {
			int retryCount = ((JSONPullConfiguration) reConfiguration).longPollingRetryCount();
			// With a negative retry count this block is skipped, so nothing is ever added to
			// pendingEvents here.
			if (retryCount >= 0) {
				for (Iterator<Map.Entry<Object,Integer>> it = pendingEvents.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Object,Integer> entry = it.next();
					events.add(size++, entry.getKey());
					// Worked example with retryCount 2: an event is first returned with count 1;
					// the next poll resends it and raises the count to 2; the poll after that
					// resends it and removes it. That is two resends. With retryCount 0, an entry
					// at 1 is resent once and then removed.
					if (entry.getValue().intValue() >= retryCount) {
						it.remove();
					} else {
						entry.setValue(new Integer(entry.getValue().intValue() + 1));
					}
				}
				// From index size onward the list holds only the events that super.getEvents just
				// fetched. Each is recorded with a count of 1.
				for (int i = size; i < events.size(); i++) {
					pendingEvents.put(events.get(i), new Integer(1));
				}
			}
		}
		return events;
	}
	
	void eventsSent(Object[] events) {
		synchronized (pendingEvents) {
			for (Object event: events) {
				// Removal uses equals on the serialized event. Events that are not pending are
				// ignored.
				pendingEvents.remove(event);
			}
		}
	}
	
	void retryCountUpdated(int retryCount) {
		synchronized (pendingEvents) {
			for (Iterator<Map.Entry<Object,Integer>> it = pendingEvents.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object,Integer> entry = it.next();
				// Entries that have already been sent more times than the new limit are dropped.
				// For example, lowering the limit to 1 drops entries at 2, while entries at 1
				// still get one more resend in getEvents.
				if (entry.getValue().intValue() > retryCount) {
					it.remove();
				}
			}
		}
	}

}
