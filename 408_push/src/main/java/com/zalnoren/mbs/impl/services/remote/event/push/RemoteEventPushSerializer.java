/*
 * Turns an OSGi Event into a JSON string for one subscriber. The Introspector for the event's
 * topic is looked up through the MarshallerTracker. RemoteEventsUtil.makeExportable then builds
 * the exported event carrying the sequence number and subscription id, and the same introspector
 * writes it as JSON. A SerializationException ends in an IllegalArgumentException whose message
 * includes the exported event.
 */
package com.zalnoren.mbs.impl.services.remote.event.push;

import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.mbs.services.remote.event.util.RemoteEventsUtil;
import com.zalnoren.mbs.services.wa.events.EventSerializer;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.SerializationException;

import org.osgi.service.event.Event;

public class RemoteEventPushSerializer implements EventSerializer {

    private final MarshallerTracker marshallerTracker;

    public RemoteEventPushSerializer(MarshallerTracker marshallerTracker) {
        this.marshallerTracker = marshallerTracker;
    }

    @Override
    public String serializeEvent(Event event, int sequenceNumber, String subscriptionId) {
        Introspector introspector = findIntrospector(event.getTopic());
        com.zalnoren.mbs.services.remote.event.Event e = RemoteEventsUtil.makeExportable(event, sequenceNumber, introspector, subscriptionId);
        try {
            return introspector.toJson(e).toString();
        } catch (SerializationException e1) {
            try {
                new com.zalnoren.mbs.services.remote.json.util.Introspector(null, null).serialize(e).toString();
            } catch (Exception e2) {}

            throw new IllegalArgumentException("Cannot serialize event " + e);
        }
    }
    /**
     * Returns null when the serializer was built without a tracker; otherwise the tracker chooses
     * the introspector by topic.
     */
    private Introspector findIntrospector(String topic) {
        MarshallerTracker mTracker = marshallerTracker;
        return mTracker == null ? null : mTracker.findIntrospector(topic);
    }

}
