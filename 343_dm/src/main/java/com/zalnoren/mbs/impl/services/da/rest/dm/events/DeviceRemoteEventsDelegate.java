package com.zalnoren.mbs.impl.services.da.rest.dm.events;

import com.zalnoren.mbs.services.da.rest.dm.util.DeviceResourceFactory;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;

import java.security.Permission;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This class provides methods for transforming source events to remote events,
 * corresponding with expected resource representations, and posting them to
 * event admin service.
 */
public class DeviceRemoteEventsDelegate {

    // Data members
    private final EventAdmin eventAdmin;

    /**
     * Creates new instance of this class, which uses given EventAdmin service to
     * post remote events.
     *
     * @param eventAdmin {@link EventAdmin} instance
     */
    public DeviceRemoteEventsDelegate(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Posts remote device ADDED event to event admin service that corresponds
     * with specified device ADD initiated source event.
     *
     * @param source device added source event initiated by DeviceAdmin 'create' operation
     */
    public void postDeviceAddedEvent(final Event source) {

        final String[] eventPropertyNames = source.getPropertyNames();
        // The capacity is only a sizing hint: the four common properties are dropped, but the
        // "device." names add 'id' and 'href' back, so the final count differs. With 10 source
        // names the map starts at 6 with load factor 1.0.
        final EventProperties eventProperties = new EventProperties(
                eventPropertyNames.length - 4, 1.0F);

        for (final String eventPropertyName : eventPropertyNames) {
            final Object eventPropertyValue = source.getProperty(eventPropertyName);

            // Device Admin execution events carry the target device under "device." names; the
            // plain 'uid', 'name' and 'tags' here are those of the admin itself and must not reach
            // the remote event.
            if (skipCommonEventProperty(eventPropertyName) == false) { // Skip 'uid', 'name', 'tags', 'objectClass' and 'supportedClasses'
                // A property is copied under its own name only when no mapping claimed it.
                // Changing this order would let both the raw and the mapped key reach the remote
                // event.
                if (mapDeviceAdminOperationExecutedEventProperty(eventPropertyName, eventPropertyValue,
                        eventProperties) == false) {
                    eventProperties.put(eventPropertyName, eventPropertyValue);
                }
            }
        }

        // The topic literal is what remote subscribers match on, so renaming it breaks every
        // listener of device additions.
        postEvent("com/prosyst/mbs/services/m2m/rest/dm/DeviceRemoteEvent/ADDED", eventProperties, source);
    }

    /**
     * Posts remote device READDED event to event admin service that corresponds
     * with specified device READD initiated source event.
     *
     * @param source device re-added source event initiated by DeviceAdmin 'reCreateDevice' operation
     */
    public void postDeviceReaddedEvent(final Event source) {

        final String[] eventPropertyNames = source.getPropertyNames();
        // Same capacity estimate as for ADDED; the mapping and topic rules below mirror
        // postDeviceAddedEvent.
        final EventProperties eventProperties = new EventProperties(
                eventPropertyNames.length - 4, 1.0F);

        for (final String eventPropertyName : eventPropertyNames) {
            final Object eventPropertyValue = source.getProperty(eventPropertyName);

            if (skipCommonEventProperty(eventPropertyName) == false) { // Skip 'uid', 'name', 'tags', 'objectClass' and 'supportedClasses'
                if (mapDeviceAdminOperationExecutedEventProperty(eventPropertyName, eventPropertyValue,
                        eventProperties) == false) {
                    eventProperties.put(eventPropertyName, eventPropertyValue);
                }
            }
        }

        postEvent("com/prosyst/mbs/services/m2m/rest/dm/DeviceRemoteEvent/READDED", eventProperties, source);
    }

    /**
     * Posts remote device REMOVED event to event admin service that corresponds
     * with specified device remove source event.
     *
     * @param source device removed source event initiated by DeviceAdmin 'remove' operation
     */
    public void postDeviceRemovedEvent(final Event source) {

        final String[] eventPropertyNames = source.getPropertyNames();
        // Same capacity estimate and mapping rules as for ADDED; only the topic differs.
        final EventProperties eventProperties = new EventProperties(
                eventPropertyNames.length - 4, 1.0F);

        for (final String eventPropertyName : eventPropertyNames) {
            final Object eventPropertyValue = source.getProperty(eventPropertyName);

            if (skipCommonEventProperty(eventPropertyName) == false) { // Skip 'uid', 'name', 'tags', 'objectClass' and 'supportedClasses'
                if (mapDeviceAdminOperationExecutedEventProperty(eventPropertyName, eventPropertyValue,
                        eventProperties) == false) {
                    eventProperties.put(eventPropertyName, eventPropertyValue);
                }
            }
        }

        postEvent("com/prosyst/mbs/services/m2m/rest/dm/DeviceRemoteEvent/REMOVED", eventProperties, source);
    }

    /**
     * Posts remote device UPDATED event to event admin service that
     * corresponds with specified device updated source event.
     *
     * @param source device updated source event
     */
    public void postDeviceUpdatedEvent(final Event source) {

        final String[] eventPropertyNames = source.getPropertyNames();
        // Here only 'objectClass' is expected to be dropped, since 'uid' becomes 'id' plus 'href'
        // and 'name' and 'tags' keep their keys. With 8 source names the map starts at 7.
        final EventProperties eventProperties = new EventProperties(
                eventPropertyNames.length - 1, 1.0F);

        for (final String eventPropertyName : eventPropertyNames) {
            final Object eventPropertyValue = source.getProperty(eventPropertyName);

            // Common mapping runs first, so a 'uid' is always rewritten to 'id' and 'href' and
            // never copied raw. Property-change names are renamed next, and only the rest pass
            // through unchanged.
            if (mapCommonEventProperty(eventPropertyName, eventPropertyValue, eventProperties) == false) {
                if (mapPropertyChangedEventProperty(eventPropertyName, eventPropertyValue, eventProperties) == false) {
                    eventProperties.put(eventPropertyName, eventPropertyValue);
                }
            }
        }

        postEvent("com/prosyst/mbs/services/m2m/rest/dm/DeviceRemoteEvent/UPDATED", eventProperties, source);
    }

    /**
     * Returns true when the property was consumed, either mapped or deliberately dropped, and
     * false when the caller should copy it as is. A non-String 'uid' value fails the cast with
     * ClassCastException.
     */
    private static boolean mapCommonEventProperty(String eventPropertyName,
            Object eventPropertyValue, EventProperties remoteEventProperties) {

        if ("uid".equals(eventPropertyName)) { // Set remote device 'id' event property value to given device 'uid' value
            final String deviceID = (String) eventPropertyValue;

            remoteEventProperties.put("id", deviceID);
            remoteEventProperties.put("href", // Set remote device 'href' event property value to device resource URI (corresponding with device 'uid' value)
                    DeviceResourceFactory.getDeviceResourceURI(deviceID));
        } else if ("name".equals(eventPropertyName)) { // Set remote device 'name' event property value to given device 'name' value
            remoteEventProperties.put("name",
                    eventPropertyValue);
        } else if ("tags".equals(eventPropertyName)) { // Set remote device 'tags' event property value to given device 'tags' value
            remoteEventProperties.put("tags",
                    eventPropertyValue);
        } else if ("objectClass".equals(eventPropertyName) ||
                "factory.uid".equals(eventPropertyName)) { // Skip event 'objectClass' and 'factory.uid' property values
            // Do nothing
        } else {
            return false;
        }
        return true;
    }

    /**
     * 'supportedClasses' is dropped here but not in mapCommonEventProperty, and 'factory.uid' only
     * there. The two lists are not interchangeable.
     */
    private static boolean skipCommonEventProperty(final String eventPropertyName) {
        if ("uid".equals(eventPropertyName) ||
                "name".equals(eventPropertyName) ||
                "tags".equals(eventPropertyName) ||
                "objectClass".equals(eventPropertyName) ||
                "supportedClasses".equals(eventPropertyName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same true/false contract as mapCommonEventProperty. 'operation.name' is consumed because the
     * remote topic already tells which operation ran.
     */
    private static boolean mapDeviceAdminOperationExecutedEventProperty(String eventPropertyName,
            Object eventPropertyValue, EventProperties remoteEventProperties) {

        if ("device.uid".equals(eventPropertyName)) { // Set remote device 'id' event property value to given device 'uid' value
            final String deviceID = (String) eventPropertyValue;

            remoteEventProperties.put("id", deviceID);
            remoteEventProperties.put("href", // Set remote device 'href' event property value to device resource URI (corresponding with device 'uid' value)
                    DeviceResourceFactory.getDeviceResourceURI(deviceID));
        } else if ("device.name".equals(eventPropertyName)) { // Set remote device 'name' event property value to given device 'name' value
            remoteEventProperties.put("name", eventPropertyValue);
        } else if ("device.tags".equals(eventPropertyName)) { // Set remote device 'tags' event property value to given device 'tags' value
            remoteEventProperties.put("tags", eventPropertyValue);
        } else if ("operation.name".equals(eventPropertyName)) { // Skip event 'operation.name' property
            // Do nothing
        } else { // Property is not mapped
            return false;
        }
        return true;
    }

    /**
     * Renames the three change keys to the remote names. Any other name returns false and is
     * copied by the caller.
     */
    private static boolean mapPropertyChangedEventProperty(
            String eventPropertyName, Object eventPropertyValue,
            EventProperties remoteEventProperties) {

        if ("property.name".equals(eventPropertyName)) { // Set remote device 'propertyName' event property to given property name
            remoteEventProperties.put("propertyName",
                    eventPropertyValue);
        } else if ("property.value.old".equals(eventPropertyName)) { // Set remote device 'propertyValueOld' event property to old property value
            remoteEventProperties.put("propertyValueOld",
                    eventPropertyValue);
        } else if ("property.value.new".equals(eventPropertyName)) { // Set remote device 'propertyValueNew' event property to new property value
            remoteEventProperties.put("propertyValueNew",
                    eventPropertyValue);
        } else {
            return false;
        }
        return true;
    }

    private void postEvent(final String topic, final EventProperties eventProperties,
            final Event source) { // Preserve security event permissions (if 'source' is instance of SecurityEvent)

        // A plain Event would lose the permission check, so a SecurityEvent source must produce a
        // SecurityEvent with the same permission data.
        if (source instanceof SecurityEvent) {
            final SecurityEvent securityEvent = (SecurityEvent) source;
            final Permission permission = securityEvent.getPermission();

            // getPermission() being null is taken to mean the source carries an array of
            // permissions instead.
            if (permission != null) { // Source event initialized with single Permission object
                this.eventAdmin.postEvent(new SecurityEvent(topic, (java.util.Map) eventProperties,
                        permission));
            } else { // Source event initialized with array of Permission objects
                this.eventAdmin.postEvent(new SecurityEvent(topic, (java.util.Map) eventProperties,
                        securityEvent.getPermissions()));
            }
        } else {
            this.eventAdmin.postEvent(new Event(topic, (java.util.Map) eventProperties));
        }
    }

}
