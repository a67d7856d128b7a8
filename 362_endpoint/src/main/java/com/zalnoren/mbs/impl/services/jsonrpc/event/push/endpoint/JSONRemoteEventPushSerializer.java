/*
 * Turns an OSGi Event into the JSON text sent over a push subscription. The Introspector is chosen
 * per event topic through the shared MarshallerTracker. RemoteEventsUtil.makeExportable builds an
 * exportable event stamped with the sequence number and subscription id. That same introspector
 * then renders the event.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.event.push.endpoint;

import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.mbs.services.websockets.events.endpoint.RemoteEventPushSerializer;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.SerializationException;

import org.osgi.service.event.Event;

public class JSONRemoteEventPushSerializer implements RemoteEventPushSerializer {
	private final MarshallerTracker marshallerTracker;

	public JSONRemoteEventPushSerializer(MarshallerTracker marshallerTracker) {
		this.marshallerTracker = marshallerTracker;
	}

	public String serializeEvent(Event event, int sequenceNumber, String subscriptionId) {
		Introspector introspector = findIntrospector(event.getTopic());
		// The same introspector is used both to build the exportable event and to render it, so
		// topic-specific marshalling applies to both steps.
		com.zalnoren.mbs.services.remote.event.Event e= RemoteEventsUtil.makeExportable(event, sequenceNumber, introspector, subscriptionId);
		try {
			return introspector.toJson(e).toString();
		} catch (SerializationException ex) {
			// Serialization failures become unchecked, so callers of serializeEvent need no
			// checked handling.
			throw new IllegalArgumentException("Cannot serialize event " + e);
		}
	}

	private Introspector findIntrospector(String topic) {
		MarshallerTracker mTracker= marshallerTracker;
		// With no tracker the introspector is null, and that null is passed on unchanged.
		return (mTracker == null ? null : mTracker.findIntrospector(topic));
	}
}
