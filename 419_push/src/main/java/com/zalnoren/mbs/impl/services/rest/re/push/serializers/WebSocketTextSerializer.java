package com.zalnoren.mbs.impl.services.rest.re.push.serializers;

import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessor;
import com.zalnoren.mbs.services.wa.events.EventSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.service.event.Event;

/**
 * Serializes an event as JSON text for the legacy and V1 text sub-protocols.
 */
public class WebSocketTextSerializer implements EventSerializer {

	@SuppressWarnings("unchecked")
	private static final MultivaluedMap<String, Object> EMPTY_MULTIVALUED_MAP = new MultivaluedHashMap<String, Object>(0);

	private final ProvidersAccessor providers;

	public WebSocketTextSerializer(ProvidersAccessor providers) {
		this.providers = providers;
	}

	/**
	 * Serializes a remote event to a JSON string using the JSON {@link MessageBodyWriter} for {@link EventResource}.
	 *
	 * @param event the remote event.
	 * @param sn the sequence number of the event.
	 * @param subscriptionId the subscription id of the subscription associated with the remote client.
	 * @return the JSON string, or <code>null</code> if no writer is available or conversion failed.
	 */
	public String serializeEvent(Event event, int sn, String subscriptionId) {
		EventResource eventResource = EventsManagementResourceFactory.getEventResource(event, sn, subscriptionId);
		// The writer is looked up again on each call, so writers registered or removed at runtime
		// take effect on the next event.
		MessageBodyWriter<EventResource> messageBodyWriter = this.providers.getMessageBodyWriter(EventResource.class,
				EventResource.class, EventResource.class.getAnnotations(), MediaType.APPLICATION_JSON_TYPE);
		if (messageBodyWriter != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				messageBodyWriter.writeTo(eventResource, EventResource.class, EventResource.class, EventResource.class.getAnnotations(),
						MediaType.APPLICATION_JSON_TYPE, EMPTY_MULTIVALUED_MAP, baos);
				// The writer's bytes are decoded as UTF-8; a writer emitting another charset would
				// yield garbled text.
				return baos.toString("UTF-8");
			} catch (IOException ioe) {
				// Any write failure, and also an unsupported charset since it is an IOException,
				// yields null instead of an exception.
				return null;
			}
		}

		return null;
	}

}
