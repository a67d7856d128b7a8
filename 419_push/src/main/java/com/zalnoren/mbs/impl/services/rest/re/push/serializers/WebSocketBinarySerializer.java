/*
 * Turns an OSGi event into JSON bytes for binary WebSocket subscribers. It builds an EventResource
 * from the event, sequence number and subscription id, then hands it to whichever JSON
 * MessageBodyWriter the shared providers accessor returns.
 */
package com.zalnoren.mbs.impl.services.rest.re.push.serializers;

import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessor;
import com.zalnoren.mbs.services.wa.events.BinaryEventSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.service.event.Event;

public class WebSocketBinarySerializer implements BinaryEventSerializer {

	/**
	 * Empty header map passed to every writeTo call; one static instance serves all calls.
	 */
	@SuppressWarnings("unchecked")
	private static final MultivaluedMap<String, Object> EMPTY_MULTIVALUED_MAP = new MultivaluedHashMap<String, Object>(0);

	private final ProvidersAccessor providers;

	public WebSocketBinarySerializer(ProvidersAccessor providers) {
		this.providers = providers;
	}

	public byte[] serializeEvent(Event event, int sequenceNo, String subscriptionId) {
		EventResource eventResource = EventsManagementResourceFactory.getEventResource(event, sequenceNo, subscriptionId);
		// The writer is looked up on every call, so the result follows whatever writers the
		// accessor offers at that moment.
		MessageBodyWriter<EventResource> messageBodyWriter = this.providers.getMessageBodyWriter(EventResource.class,
				EventResource.class, EventResource.class.getAnnotations(), MediaType.APPLICATION_JSON_TYPE);
		if (messageBodyWriter != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				messageBodyWriter.writeTo(eventResource, EventResource.class, EventResource.class, EventResource.class.getAnnotations(),
						MediaType.APPLICATION_JSON_TYPE, EMPTY_MULTIVALUED_MAP, baos);
				// The buffer's bytes are returned as-is, whereas the text serializer decodes the
				// same output as UTF-8.
				return baos.toByteArray();
			} catch (IOException ioe) {
				// A failed write and a missing writer both yield null, so callers must handle a
				// null payload.
				return null;
			}
		}

		return null;
	}

}
