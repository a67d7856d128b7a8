/*
 * Converts item events into REST-layer events and re-posts them through the EventAdmin given at
 * construction. Each public post method walks every property of the source event. A key that a
 * mapping helper recognizes is written under its REST name, sometimes with a derived resource URI,
 * and any other key is copied unchanged. postEvent then puts the collected properties under the
 * new topic. It keeps the source's permissions when the source is a SecurityEvent. The delegate
 * holds no state besides the EventAdmin reference.
 */
package com.zalnoren.mbs.impl.services.fim.rest.events;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;
import com.zalnoren.mbs.services.fim.rest.fm.util.ItemResourceFactory;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Sends from the topic {@link org.osgi.service.event.Event} the
 * corresponding {@link org.osgi.service.event.Event} for the REST service
 * layer.
 */
public class ItemRemoteEventsDelegate {

    /**
     * Receives every outgoing event through postEvent, the asynchronous delivery call of the OSGi
     * EventAdmin service.
     */
    private final EventAdmin eventAdmin;

    /**
     * The constructor.
     */
    public ItemRemoteEventsDelegate(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Generates and sends REGISTERED event.
     * 
     * @param source
     *            the source {@link Event}.
     */
    public void postItemRegisteredEvent(final Event source) {
        String[] srcProps = source.getPropertyNames();

        // Sized for one output entry per source property plus one, because "uid" yields two
        // entries ("id" and "href"); a source with uid, name, tags and objectClass gives 5
        // entries.
        EventProperties props = new EventProperties(srcProps.length + 1, 1.0f);
        for (String prop : srcProps) {
            Object value = source.getProperty(prop);
            // The helper writes the renamed entry itself and returns true; only when it returns
            // false is the property copied under its original key.
            if (!mapCommonEventProperty(prop, value, props)) {
                props.put(prop, value);
            }
        }

        postEvent("com/prosyst/mbs/services/m2m/rest/fim/ItemRemoteEvent/REGISTERED", props, source);
    }

    /**
     * Generates and sends UNREGISTERED event.
     * 
     * @param source
     *            the source {@link Event}.
     */
    public void postItemUnregisteredEvent(final Event source) {
        String[] srcProps = source.getPropertyNames();

        EventProperties props = new EventProperties(srcProps.length + 1, 1.0f);
        for (String prop : srcProps) {
            Object value = source.getProperty(prop);
            if (!mapCommonEventProperty(prop, value, props)) {
                props.put(prop, value);
            }
        }

        postEvent("com/prosyst/mbs/services/m2m/rest/fim/ItemRemoteEvent/UNREGISTERED", props, source);
    }

    /**
     * Generates and sends PROPERTY_CHANGED event.
     * 
     * @param source
     *            the source {@link Event}.
     */
    public void postItemPropertyChangedEvent(final Event source) {
        String[] srcProps = source.getPropertyNames();

        // 2 additional specific properties are added to the common props
        EventProperties props = new EventProperties(srcProps.length + 2, 1.0f);
        for (String prop : srcProps) {
            Object value = source.getProperty(prop);
            // The operands short-circuit, so the property-changed mapping is consulted only for
            // keys that are not common ones; a key neither helper knows is copied unchanged.
            if (!(mapCommonEventProperty(prop, value, props) || mapPropertyChangedEventProperty(prop, value, source,
                    props))) {
                props.put(prop, value);
            }
        }

        postEvent("com/zalnoren/mbs/services/m2m/rest/fim/ItemRemoteEvent/PROPERTY_CHANGED", props, source);
    }

    /**
     * Generates and sends OPERATION_EXECUTED event.
     * 
     * @param source
     *            the source {@link Event}.
     */
    public void postItemOperationExecutitedEvent(final Event source) {
        String[] srcProps = source.getPropertyNames();

        // 2 additional specific properties are added to the common props
        EventProperties props = new EventProperties(srcProps.length + 2, 1.0f);
        for (String prop : srcProps) {
            Object value = source.getProperty(prop);
            // Same order as for property changes: common keys first, then "operation.name",
            // otherwise a plain copy.
            if (!(mapCommonEventProperty(prop, value, props) || mapOperationExecutedEventProperty(prop, value, source,
                    props))) {
                props.put(prop, value);
            }
        }

        postEvent("com/zalnoren/mbs/services/m2m/rest/fim/ItemRemoteEvent/OPERATION_EXECUTED", props, source);
    }

    /**
     * Returns true when prop is one of the four common keys and has been written to props. The uid
     * value is cast to String, so a non-String uid throws ClassCastException. The id then gets its
     * item URI from ItemResourceFactory with a null first argument. name, tags and objectClass
     * keep both key and value.
     */
    private static boolean mapCommonEventProperty(final String prop, final Object value, final EventProperties props) {
        if ("uid".equals(prop)) {
            String id = (String) value;
            props.put("id", id);
            props.put("href",
                    ItemResourceFactory.getItemResourceURI(null, id));
        } else if ("name".equals(prop)) {
            props.put("name", value);
        } else if ("tags".equals(prop)) {
            props.put("tags", value);
        } else if ("objectClass".equals(prop)) {
            props.put("objectClass", value);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Renames the three property-change keys. The uid is read from the source event rather than
     * from props, so the href does not depend on the order in which getPropertyNames lists the
     * keys.
     */
    private static boolean mapPropertyChangedEventProperty(final String prop, final Object value,
            final Event source, final EventProperties props) {
        if ("property.name".equals(prop)) {
            String id = (String) source.getProperty("uid");
            String name = (String) value;
            props.put("propertyName", name);
            // The changed properties "name" and "tags" get no propertyHref. For uid "a1" and
            // property "state", propertyHref is getItemPropertyResourceURI(null, "a1", "state").
            if (!("name".equals(name) || "tags".equals(name))) {
                props.put("propertyHref",
                        ItemResourceFactory.getItemPropertyResourceURI(null, id, name));
            }
        } else if ("property.value.old".equals(prop)) {
            props.put("propertyValueOld", value);
        } else if ("property.value.new".equals(prop)) {
            props.put("propertyValueNew", value);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Recognizes only "operation.name", which becomes operationName plus an operationHref built
     * from the source's uid and that name.
     */
    private static boolean mapOperationExecutedEventProperty(final String prop, final Object value,
            final Event source, final EventProperties props) {
        if ("operation.name".equals(prop)) {
            String id = (String) source.getProperty("uid");
            String name = (String) value;
            props.put("operationName", name);
            props.put("operationHref",
                    ItemResourceFactory.getItemOperationResourceURI(null, id, name));
        } else {
            return false;
        }
        return true;
    }

    /**
     * A SecurityEvent source produces a SecurityEvent carrying the same permissions; any other
     * source produces a plain Event.
     */
    private void postEvent(final String topic, final EventProperties props, final Event source) {
        if (source instanceof SecurityEvent) {
            final SecurityEvent secEvent = (SecurityEvent) source;
            this.eventAdmin.postEvent(new SecurityEvent(topic, (java.util.Dictionary) props, secEvent.getPermissions()));

        } else {
            this.eventAdmin.postEvent(new Event(topic, (java.util.Dictionary) props));
        }
    }

}
