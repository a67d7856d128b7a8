package com.zalnoren.mbs.services.fim.util;

import java.util.List;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Read-only view over an OSGi Event whose topic is under the FunctionalItemEvent prefix; property
 * casts fail with ClassCastException if a publisher used other types.
 */
public class FunctionalItemEvent {

    private final Event event;

    public FunctionalItemEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Event extected");
        }

        // Only topics under this prefix are accepted; any other topic is rejected so the accessors
        // below meet the expected keys.
        if (!event.getTopic().startsWith(
            "com/zalnoren/mbs/services/fim/FunctionalItemEvent/")) {
            throw new IllegalArgumentException("The event topic '"
                + event.getTopic()
                + "' is not supported by FunctionalItemEvent");
        }

        this.event = event;
    }

    /**
     * @return the uid of the FunctionalItem
     */
    public final String getUID() {
        return (String) event.getProperty("uid");
    }

    /**
     * @return the name of the FunctionalItem
     */
    public final String getName() {
        return (String) event.getProperty("name");
    }

    /**
     * @return the tags, assigned to the FunctionalItem
     */
    public final Set<String> getTags() {
        // Unchecked cast; a property of another type fails at the caller's first use, not here.
        return (Set<String>) event.getProperty("tags");
    }

    /**
     * @return the object class hierarchy of the FunctionalItem
     */
    public final List<String> getObjectClass() {
        return (List<String>) event.getProperty("objectClass");
    }

    /**
     * @return the timestamp of the op
     */
    public final long getTimestamp() {
        Long time = (Long) event.getProperty("timestamp");
        // A missing timestamp reads as 0, which cannot be told apart from a real zero time.
        return time == null ? 0 : time.longValue();
    }

    /**
     * @return the name of the changed property of the FunctionalItem
     */
    public final String getPropertyChangedName() {
        return (String) event.getProperty("property.name");
    }

    /**
     * @return the new value of the changed property of the FunctionalItem
     */
    public final <T> T getPropertyChangedNewValue() {
        // The type T is inferred by the caller and not checked, so a wrong guess fails at the
        // assignment site.
        return (T) event.getProperty("property.value.new");
    }

    /**
     * @return the old value of the changed property of the FunctionalItem
     */
    public final <T> T getPropertyChangedOldValue() {
        return (T) event.getProperty("property.value.old");
    }

    /**
     * @return the property name of the executed operations
     */
    public final String getOperationExecutedName() {
        return (String) event.getProperty("operation.name");
    }

    /**
     * @param name of the property
     * @return the value of the property
     */
    public final <T> T getProperty(String name) {
        return (T) event.getProperty(name);
    }

    /**
     * @param name of the property to check
     * @return true if the property exist, otherwise false
     */
    public final boolean containsProperty(String name) {
        return event.containsProperty(name);
    }

    public final String[] getPropertyNames() {
        return event.getPropertyNames();
    }

    public final String getTopic() {
        return event.getTopic();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(512);

        builder.append(getClass().getName());

        builder.append(" [topic=");
        builder.append(event.getTopic());

        appendKeyAndValue(builder, "uid", getUID());

        String propertyChangedName = getPropertyChangedName();
        // Property-change fields are printed only when a property name is present, keeping other
        // event kinds short.
        if (propertyChangedName != null) {
            appendKeyAndValue(builder, "property.name",
                propertyChangedName);
            appendKeyAndValue(builder, "property.value.new",
                getPropertyChangedNewValue());
            appendKeyAndValue(builder, "property.value.old",
                getPropertyChangedOldValue());
        }

        String operationExecutedName = getOperationExecutedName();
        if (operationExecutedName != null) {
            appendKeyAndValue(builder, "operation.name",
                operationExecutedName);
        }

        builder.append(']');

        return builder.toString();
    }

    private static void appendKeyAndValue(StringBuilder builder, String key, Object value) {
        builder.append(", ");
        builder.append(key);
        builder.append('=');
        // Null values print as "null".
        builder.append(value);
    }
}
