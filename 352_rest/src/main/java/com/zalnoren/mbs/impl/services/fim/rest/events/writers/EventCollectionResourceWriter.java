/*
 * Serializes an EventCollectionResource to JSON by writing the object and array punctuation
 * itself. The href value and each entry are delegated to other MessageBodyWriters looked up from
 * the injected Providers. The output has the shape {"href":<href>,"entries":[e1,e2]}. The entries
 * member is omitted entirely when getEntries returns null.
 */
package com.zalnoren.mbs.impl.services.fim.rest.events.writers;

import com.zalnoren.mbs.services.rest.re.events.EventCollectionResource;
import com.zalnoren.mbs.services.rest.re.events.EventResource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.annotation.Priority;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

@Provider
@Priority(4000)
@Produces("application/json")
public class EventCollectionResourceWriter implements MessageBodyWriter<EventCollectionResource> {

    /**
     * Injected by the JAX-RS runtime; writeTo cannot resolve the delegate writers without it.
     */
    @Context
    private Providers providers;

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
            final MediaType mediaType) {
        // Writer is applicable for the EventCollectionResource and its
        // specializations
        return EventCollectionResource.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(final EventCollectionResource t, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType) {
        // -1 tells the runtime the length is unknown, since the body is streamed piece by piece.
        return -1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeTo(final EventCollectionResource t, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType,
            final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException,
            WebApplicationException {

        // Both delegate writers are resolved before any byte is written, using the caller's
        // genericType, annotations and media type.
        MessageBodyWriter<EventResource> w = providers.getMessageBodyWriter(EventResource.class,
                genericType, annotations, mediaType);
        @SuppressWarnings("rawtypes")
        MessageBodyWriter dw = providers.getMessageBodyWriter(Object.class, genericType, annotations, mediaType);

        entityStream.write("{\"href\":".getBytes());
        // The href goes through the generic Object writer, so its JSON form (for example a quoted
        // string) comes from that writer.
        dw.writeTo(t.getHref(), Object.class, genericType, annotations, mediaType, httpHeaders, entityStream);

        Collection<EventResource> col = t.getEntries();
        if (col != null) {
            entityStream.write(",\"entries\":[".getBytes());
            int idx = 0;
            int size = col.size();
            for (EventResource r : col) {
                w.writeTo(r, EventResource.class, genericType, annotations, mediaType, httpHeaders, entityStream);
                // A comma follows every entry but the last: with three entries, idx 0 and 1 get
                // one and idx 2 does not.
                if (idx < size - 1) {
                    entityStream.write(",".getBytes());
                }
                idx++;
            }
            entityStream.write("]".getBytes());
        }
        entityStream.write("}".getBytes());
        // The closing brace is written last, after the optional entries array.
        entityStream.flush();
    }

}
