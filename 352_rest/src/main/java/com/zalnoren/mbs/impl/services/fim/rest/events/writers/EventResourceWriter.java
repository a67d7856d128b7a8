/*
 * Writes a single EventResource as JSON. Before writing, it converts in place any event property
 * whose declared type is BEAN or ITEM into a map via the item invoker. writeTo hands the work to
 * PrivilegedRunner with the WRITE_OBJECT code, which calls back dispatchPrivileged. That method
 * unpacks the argument array and runs writeTo0. writeTo0 chooses a conversion by topic, using the
 * item's property metadata for property changes and its operation metadata for executed
 * operations. It then passes the event to the generic Object writer from Providers. Item metadata
 * is looked up through ItemsAccessor by the event's "uid".
 */
package com.zalnoren.mbs.impl.services.fim.rest.events.writers;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemsAccessor;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(4000)
@Produces("application/json")
public class EventResourceWriter implements MessageBodyWriter<EventResource>, PrivilegedDispatcher {

    /**
     * Injected by the JAX-RS runtime and used in writeTo0 to find the Object writer that produces
     * the final JSON.
     */
    @Context
    private Providers providers;
    
    /**
     * Resolves an event's uid to the FunctionalItem whose metadata decides which values need
     * conversion.
     */
    private final ItemsAccessor itemsAccessor;
    /**
     * Supplies the FunctionalItemInvoker whose containerToMap performs the conversions.
     */
    private final FunctionalItemHelper itemsHelper;

    private final Logger LOGGER = LoggerFactory.getLogger(EventResourceWriter.class);

    public EventResourceWriter(final ItemsAccessor itemsAccessor,final FunctionalItemHelper itemsHelper) {
        this.itemsAccessor = itemsAccessor;
        this.itemsHelper = itemsHelper;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
            final MediaType mediaType) {
        // Writer is applicable for the EventResource and its
        // specializations
        return EventResource.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(final EventResource t, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType) {
        // as per contract, -1 should be returned, if size is not known
        return -1;
    }

    @Override
    public void writeTo(final EventResource t, final Class<?> type, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType,
            final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException,
            WebApplicationException {
        try {
            // The six arguments travel as one array in p1. Their order must match the indices
            // dispatchPrivileged reads: 0 resource, 1 generic type, 2 annotations, 3 media type, 4
            // headers, 5 stream.
            PrivilegedRunner.doPrivileged(null, this, WRITE_OBJECT,
                    new Object[]{t, genericType, annotations, mediaType, httpHeaders, entityStream});
        } catch (final Exception e) {
            // IOException and unchecked exceptions are rethrown as they are. Any other checked
            // exception becomes the cause of a new IOException, matching the signature of writeTo.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw (IOException) new IOException().initCause(e);
            }
        }
    }

    /**
     * Method code passed to PrivilegedRunner and matched by the switch in dispatchPrivileged.
     */
    private static final int WRITE_OBJECT = 0;

    @SuppressWarnings("unchecked")
    @Override
    public Object dispatchPrivileged(final int method, final Object p1, final Object p2, final Object p3, final Object p4)
            throws IOException {
        // Only p1 is read; p2 to p4 are ignored.
        final Object[] args = (Object[]) p1;
        
        // Any method code other than WRITE_OBJECT does nothing and returns null.
        switch (method) {
            case WRITE_OBJECT: {
                EventResource t = ((EventResource)args[0]);
                Type genericType = ((Type)args[1]);
                Annotation[] annotations = (Annotation[])args[2];
                MediaType mediaType = (MediaType) args[3];
                MultivaluedMap<String, Object> httpHeaders= (MultivaluedMap<String, Object>) args[4];                
                OutputStream entityStream = (OutputStream) args[5];
                writeTo0(t,genericType,annotations,mediaType,httpHeaders,entityStream);
                break;
            }
        }
        return null;
    }
    
    private void writeTo0(final EventResource t, final Type genericType,
            final Annotation[] annotations, final MediaType mediaType,
            final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream) throws IOException,
            WebApplicationException {
        // perform value conversion of String/Object properties
        // depending on the value type

        // convert property changed values if needed
        final String topic = t.getTopic();
        // Both the item topic and the REST topic are handled, each with its own key names for the
        // property name and the old and new values.
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
            String propName = (String) t.getProperties().get("property.name");
            // Changes to "name" or "tags" are written without conversion.
            if (!("name".equals(propName) || "tags".equals(propName))) {
                convertPropertyChangedValues(t, 
                        "property.name", "property.value.old",
                        "property.value.new");
            }
        }
        if ("com/zalnoren/mbs/services/m2m/rest/fim/ItemRemoteEvent/PROPERTY_CHANGED".equals(topic)) {
            String propName = (String) t.getProperties().get("propertyName");
            if (!("name".equals(propName) || "tags".equals(propName))) {
                convertPropertyChangedValues(t, "propertyName",
                        "propertyValueOld", "propertyValueNew");
            }
        }

        // convert operation executed values if needed
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic)) {
            // The conversion works on the properties map of t itself, so the writer below sees the
            // converted values.
            convertOperationExecutedValues(t, "operation.name");
        }
        if ("com/zalnoren/mbs/services/m2m/rest/fim/ItemRemoteEvent/OPERATION_EXECUTED".equals(topic)) {
            convertOperationExecutedValues(t, "operationName");
        }

        // The resource is handed to a generic Object writer, with EventResource.class passed as
        // the type.
        MessageBodyWriter<Object> w = providers.getMessageBodyWriter(Object.class, genericType, annotations, mediaType);

        w.writeTo(t, EventResource.class, genericType, annotations, mediaType, httpHeaders, entityStream);
        entityStream.flush();
    }

    
    private void convertPropertyChangedValues(final EventResource eventResource, final String propertyNameKey,
            final String... propertyValueKeys) {
        Map<String, Object> eventProperties = eventResource.getProperties();

        String uid = (String) eventProperties.get("uid");
        String propName = (String) eventProperties.get(propertyNameKey);

        FunctionalItem item = itemsAccessor.getItem(uid);
        // If the item, its metadata, its property map or the property entry is null, every value
        // is left unchanged.
        ItemMetadata imd = (item != null) ? item.getItemMetadata() : null;
        Map<String, PropertyMetadata> properties = imd != null ? imd.getProperties() : null;
        PropertyMetadata propMd = properties != null ? properties.get(propName) : null;

        // convert the event property values only for BEAN or ITEM types
        if (propMd != null && (propMd.getType() == TypeMetadata.Type.BEAN
                || propMd.getType() == TypeMetadata.Type.ITEM)) {
            // Each value key is handled on its own. A null value is skipped. A failed conversion
            // is logged and leaves the original value in place, so the event is still written.
            for (String propValueKey : propertyValueKeys) {
                Object value = eventProperties.get(propValueKey);
                if (value != null) {
                    FunctionalItemInvoker invoker = itemsHelper.getInvoker();
                    try {
                        eventProperties.put(propValueKey, invoker.containerToMap(value, propMd));
                    } catch (InvocationTargetException e) {
                        LOGGER.error("Unable to serialize event property value for '" + propValueKey + "' of item '"
                                + uid + '\'', e);
                    }
                }
            }
        }
    }
    
    private void convertOperationExecutedValues(final EventResource eventResource, final String operationNameKey) {
        Map<String, Object> eventProperties = eventResource.getProperties();

        String uid = (String) eventProperties.get("uid");
        // A missing uid, operation name, item or metadata ends the method with no property
        // converted.
        if (uid == null) {
            return;
        }

        String opName = (String) eventProperties.get(operationNameKey);
        if (opName == null) {
            return;
        }

        FunctionalItem fi = itemsAccessor.getItem(uid);
        if (fi == null) {
            return;
        }

        ItemMetadata imd = fi.getItemMetadata();
        if (imd == null) {
            return;
        }

        Map<String, OperationMetadata> eventableOperations = imd.getEventableOperations();
        // Eventable operations are searched first. If that fails, the lookup falls back to all
        // operations by name, then to an operation whose event name equals opName. For example,
        // opName "done" matches an operation whose getEventName() returns "done".
        OperationMetadata om = eventableOperations.get(opName);
        // some probably operation is executed, whose event is not defined, but
        // we can check among all operations if it has a defined event name
        if (om == null) {
            Map<String, OperationMetadata> operationsMetadata = imd.getOperations();
            if (operationsMetadata.isEmpty()) {
                return;
            }
            // first we are searching by operation name
            om = operationsMetadata.get(opName);
            // then by event name if operation is not matched
            // in this case opName shoud be the event name
            if (om == null) {
                // The first operation in the map's iteration order whose event name matches is
                // used.
                for (OperationMetadata omd : operationsMetadata.values()) {
                    if (opName.equals(omd.getEventName())) {
                        om = omd;
                        break;
                    }
                }
            }
        }
        if (om == null) {
            return;
        }

        // Only the event properties declared by the matched operation are considered; an empty
        // declaration ends the method.
        Map<String, TypeMetadata> eventPropsMeta = om.getEventProperties();
        if (eventPropsMeta.isEmpty()) {
            return;
        }

        FunctionalItemInvoker invoker = itemsHelper.getInvoker();
        for (Map.Entry<String, TypeMetadata> eventProperty : eventPropsMeta.entrySet()) {
            String propName = eventProperty.getKey();
            TypeMetadata propType = eventProperty.getValue();
            TypeMetadata.Type type = propType.getType();

            // perform conversion only for BEAN and ITEM types
            if (type != TypeMetadata.Type.BEAN && type != TypeMetadata.Type.ITEM) {
                continue;
            }

            // Unlike the property-changed path, a null or absent value is still passed to
            // containerToMap.
            Object propValue = eventProperties.get(propName);
            try {
                // The converted value overwrites the original under the same key; on
                // InvocationTargetException the original stays and the error is logged.
                eventProperties.put(propName, invoker.containerToMap(propValue, propType));
            } catch (InvocationTargetException e) {
                LOGGER.error("Unable to serialize event property value for '" + propName + "' of item '" + uid + '\'',
                        e);
            }
        }
    }
    
    
}
