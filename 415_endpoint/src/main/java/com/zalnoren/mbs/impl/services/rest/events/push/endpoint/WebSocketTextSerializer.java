/*
 * Turns an OSGi Event into the JSON text pushed over the websocket. serializeEvent wraps the
 * event, its sequence number and subscription id in an EventResource through
 * EventsManagementResourceFactory. It then asks the ProvidersAccessor for a JAX-RS
 * MessageBodyWriter for that type as JSON, writes into an in-memory buffer and decodes the bytes
 * as UTF-8. It returns null when no writer is found or writing fails.
 */
package com.zalnoren.mbs.impl.services.rest.events.push.endpoint;

import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.util.providers.ProvidersAccessor;
import com.zalnoren.mbs.services.websockets.events.endpoint.RemoteEventPushSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTextSerializer implements RemoteEventPushSerializer {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(WebSocketTextSerializer.class);

  /**
   * A shared empty map passed as the writer's httpHeaders argument.
   */
  private static final MultivaluedMap<String, Object> EMPTY_MULTIVALUED_MAP = (MultivaluedMap<String, Object>) new MultivaluedHashMap<String, Object>(
      0);

  private final ProvidersAccessor providers;

  public WebSocketTextSerializer(ProvidersAccessor providers) {
    this.providers = providers;
  }

  @Override
  public String serializeEvent(Event event, int sequenceNumber,
      String subscriptionId) {
    // convert event into a transport resource
    EventResource eventResource = EventsManagementResourceFactory
        .getEventResource(event, sequenceNumber, subscriptionId);

    // serialize it into a string using a provider for the JAX-RS APIs
    MessageBodyWriter<EventResource> writer = providers.getMessageBodyWriter(
        EventResource.class, EventResource.class,
        EventResource.class.getAnnotations(), MediaType.APPLICATION_JSON_TYPE);
    // When no writer for EventResource as JSON is available, the result is null and nothing is
    // logged.
    if (writer != null) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writer.writeTo(eventResource, EventResource.class,
            EventResource.class, EventResource.class.getAnnotations(),
            MediaType.APPLICATION_JSON_TYPE, EMPTY_MULTIVALUED_MAP, baos);

        // toString with a charset name can throw UnsupportedEncodingException, which is an
        // IOException and so lands in the catch below.
        String result = baos.toString("UTF-8");

        return result;
      } catch (IOException ioe) {
        // The topic fills the placeholder, and the trailing exception argument is logged with its
        // stack trace by SLF4J.
        LOGGER.error("Error while serializing event with topic '{}'!",
            event.getTopic(), ioe);
        return null;
      }
    } else {
      return null;
    }
  }

}
