package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.data.AsyncStatus;

import java.lang.reflect.Array;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * The event creator for Functional Item.<br>
 * The events created from this class must be used to notify listeners for changes related with the state of a Functional Item.
 */
public final class FunctionalItemEvents {
    
    /**
     * Constant denoting the default size of attributes of functional item event.
     */
    private static final int PROPS_SIZE_FUNCTIONAL_ITEM_EVENT = 6;
    
    /**
     * Constant denoting the default size of the attributes and properties of property changed event.
     */
    private static final int PROPS_SIZE_PROPERTY_CHANGED_EVENT = 10;
    
    /**
     * Always true is assigned to this variable when security is enabled, otherwise it is assigned false.<br>
     * If false is assigned, the methods doesn't add functional item permissions.
     */
    private static boolean hasSecurity = System.getSecurityManager() != null;
    
    /**
     * Hidden constructor.
     */
    private FunctionalItemEvents() {
    }
    
    /**
     * The receiver of this event is informed that "com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED" topic occurs when
     * Functional Item {@code functionalItem} is registered. The event is related with specified Functional Item.
     * 
     * @param functionalItem the Functional Item, that has been registered
     * @param eventProperties the attributes added to this event, or null. Must not contain null values.
     * @return the {@code FunctionalItemEvent} of type 'REGISTERED'
     * @throws NullPointerException if {@code functionalItem} is null
     * @throws IllegalArgumentException if the uid or the object class of {@code functionalItem} is missing
     */
    public static Event functionalItemAddedEvent(FunctionalItem functionalItem, Map<String,Object> eventProperties) {
        // The caller's map, when given, is filled in place and becomes the event's property map,
        // so it must be mutable.
        return createFunctionalItemEvent("com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED", functionalItem,
                eventProperties);
    }
    
    /**
     * The receiver of this event is informed that "com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED" topic occurs when
     * Functional Item {@code functionalItem} is unregistered. The event is related with specified Functional Item.
     * 
     * @param functionalItem the Functional Item, that has been removed
     * @param eventProperties the attributes added to this event, or null. Must not contain null values.
     * @return the {@code FunctionalItemEvent} of type 'UNREGISTERED'
     * @throws NullPointerException if {@code functionalItem} is null
     * @throws IllegalArgumentException if the uid or the object class of {@code functionalItem} is missing
     */
    public static Event functionalItemRemovedEvent(FunctionalItem functionalItem, Map<String,Object> eventProperties) {
        return createFunctionalItemEvent("com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED", functionalItem,
                eventProperties);
    }
    
    /**
     * Creates functional item event for specified functional item.
     */
    private static Event createFunctionalItemEvent(String topic, FunctionalItem functionalItem, Map<String,Object> properties) {
        // The item properties are built into a separate map first because the same map also feeds
        // the GET permission, which must not see the caller's extra event properties.
        Map<String,Object> fiProps = getFIProperties(functionalItem);
        // Item attributes are copied over the caller's map, so a caller key that matches an
        // attribute name is overwritten.
        properties = getFIEventProperties(fiProps, properties, PROPS_SIZE_FUNCTIONAL_ITEM_EVENT);
        // The cast makes both branches of the conditional type as Event; without security the
        // plain Event carries no permission.
        return hasSecurity ? (Event) new SecurityEvent(topic, properties, new FunctionalItemPermission(fiProps, "GET", null)) :
                new Event(topic, properties);
    }
    
    /**
     * The receiver of this event is informed that "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" topic occurs
     * when {@code propName} state of Functional Item {@code functionalItem} is changed from
     * {@code oldValue} to {@code newValue}. The {@code newValue} will be added only if
     * {@code newValue} is not null. The {@code oldValue} will be added only if it is not null.
     * 
     * @param functionalItem the Functional Item, that property has been changed
     * @param propName the name of changed property
     * @param newValue the new value of property
     * @param oldValue the old value of property
     * @param checkReadAccess specifies whether to add a read permission for the given property when security is enabled
     * @return the {@code FunctionalItemEvent} with information about changed property
     * @throws NullPointerException if {@code functionalItem} is null
     */
    public static <T> Event propertyChangedEvent(FunctionalItem functionalItem, String propName, T newValue,
            T oldValue, boolean checkReadAccess) {
        // Delegates with null extra properties, so a fresh map is allocated.
        return propertyChangedEvent(functionalItem, propName, newValue, oldValue, checkReadAccess,
                null);
    }
    
    /**
     * The receiver of this event is informed that "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED" topic occurs
     * when property {@code propName} state of Functional Item {@code functionalItem} is changed from
     * {@code oldValue} to {@code newValue}. The {@code newValue} will be added only if it is not null.
     * The {@code oldValue} will be added only if it is not null.
     * 
     * @param functionalItem the Functional Item that property has been changed.
     * @param propName the name of changed property
     * @param newValue the new value of changed property
     * @param oldValue the old value of changed property
     * @param checkReadAccess specifies whether to add a read permission for the given property when security is enabled
     * @param eventProperties the additional attributes related with this event, or null. Must not contain null values.
     * @return functionalItemEvent with information about changed property
     * @throws NullPointerException if {@code functionalItem} is null
     * @throws IllegalArgumentException if the uid or the object class of {@code functionalItem} is missing
     */
    public static <T> Event propertyChangedEvent(FunctionalItem functionalItem, String propName, T newValue,
            T oldValue, boolean checkReadAccess, Map<String,Object> eventProperties) {
        
        // attributes may not contain all mandatory attributes -> gather the rest
        eventProperties = getFIEventProperties(functionalItem, eventProperties, PROPS_SIZE_PROPERTY_CHANGED_EVENT);
        // filter or handler may be interested in particular property
        eventProperties.put("property.name", propName);
        // Null values are omitted, not stored, because event property maps must not contain null
        // values.
        if (newValue != null) {
            eventProperties.put("property.value.new", newValue);
            // For an asynchronous status the request id is also exposed at top level so handlers
            // can filter by it; a null id is skipped as optional.
            if (newValue instanceof AsyncStatus) {
                addPropertyValue(eventProperties, "request.id",
                        ((AsyncStatus) newValue).getRequestID(), functionalItem.getUID(), true);
            }
        }
        if (oldValue != null) {
            eventProperties.put("property.value.old", oldValue);
        }
        // The read permission is attached only when both requested and a security manager was
        // present at class load; otherwise every listener receives the event.
        if (checkReadAccess && hasSecurity) {
            return new SecurityEvent("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", eventProperties,
                    new FunctionalItemPermission(functionalItem, propName, "READ"));
        }
        return new Event("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", eventProperties);
    }
    
    /**
     * Creates an event with topic {@code OPERATION_EXECUTED} whose "operation.name" property is {@code operation},
     * posted when operation {@code operation} of the functional item is invoked.
     * 
     * @param functionalItem the functional item for which the operation has been invoked
     * @param operation the name of executed operation
     * @param memberAccessName the member name for the read permission added when security is enabled, or null for none
     * @param eventProperties the attributes related with this event, or null. Could not contain null values.
     * @return the new FunctionalItemEvent with information about the executed {@code operation}
     * @throws NullPointerException if {@code functionalItem} is null
     * @throws IllegalArgumentException if the uid or the object class of {@code functionalItem} is missing
     */
    public static Event operationExecutedEvent(FunctionalItem functionalItem, String operation,
            String memberAccessName, Map<String,Object> eventProperties) {
        // Uses the larger property-changed initial size, which leaves room for the extra operation
        // key.
        eventProperties = getFIEventProperties(functionalItem, eventProperties, PROPS_SIZE_PROPERTY_CHANGED_EVENT);
        eventProperties.put("operation.name", operation);
        // A null member name means no permission, so the event is delivered without access
        // restriction.
        if (hasSecurity && memberAccessName != null) {
            return new SecurityEvent("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", eventProperties,
                    new FunctionalItemPermission(functionalItem, memberAccessName, "READ"));
        }
        return new Event("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", eventProperties);
    }
    
    /**
     * Creates an event with topic {@code OPERATION_EXECUTED} whose "operation.name" property is {@code operation},
     * posted when operation {@code operation} of the functional item is invoked.
     * 
     * @param functionalItem the functional item for which the operation has been invoked
     * @param operation the name of executed operation
     * @param eventProperties the attributes related with this event, or null. Could not contain null values.
     * @param eventPermissions permissions to be added to the event when security is enabled.
     * @return the new FunctionalItemEvent with information about the executed {@code operation}
     * @throws NullPointerException if {@code functionalItem} is null
     * @throws IllegalArgumentException if the uid or the object class of {@code functionalItem} is missing
     */
    public static Event operationExecutedEvent(FunctionalItem functionalItem, String operation,
            Map<String,Object> eventProperties, Permission... eventPermissions) {
        eventProperties = getFIEventProperties(functionalItem, eventProperties, PROPS_SIZE_PROPERTY_CHANGED_EVENT);
        eventProperties.put("operation.name", operation);
        // An empty or null permission array yields a plain Event, not a SecurityEvent with no
        // permissions.
        if (hasSecurity && eventPermissions != null && eventPermissions.length > 0) {
            return new SecurityEvent("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", eventProperties,
                    java.util.Arrays.asList(eventPermissions));
        }
        return new Event("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", eventProperties);
    }
    
    /**
     * Gets the passed properties and adds the default attributes of functional item event.
     *
     * @param functionalItem - the functional item to get default attributes from. Not null.
     * @param properties - the initial properties.
     * @param initialSize - the initial size of the result properties.
     * @return attributes of functional item event.
     */
    private static Map<String,Object> getFIEventProperties(FunctionalItem functionalItem, Map<String,Object> properties,
            int initialSize) {
        // A null map is replaced with a new one; a non-null one is updated and returned, not
        // copied.
        Map<String,Object> fiProperties = properties;
        Map<String,?> attributes = functionalItem.getAttributes();
        if (fiProperties == null) {
            // Load factor 1 with capacity for the attributes plus the fixed keys avoids rehashing;
            // e.g. 3 attributes with size 6 gives capacity 9.
            fiProperties = new EventProperties(initialSize + attributes.size(), 1);
        }
        // Attributes are put before the reserved keys so uid, objectClass, name, tags and
        // timestamp always win over same-named attributes.
        fiProperties.putAll(attributes);
        String fiUid = functionalItem.getUID();
        // uid and objectClass are mandatory; a null value throws IllegalArgumentException and the
        // map may be left partly filled.
        addPropertyValue(fiProperties, "uid", fiUid, fiUid, false);
        addPropertyValue(fiProperties, "objectClass", functionalItem.getObjectClass(), fiUid, false);
        // the following (non-mandatory) properties may not exist
        addPropertyValue(fiProperties, "name", functionalItem.getName(), fiUid, true);
        addPropertyValue(fiProperties, "tags", functionalItem.getTags(), fiUid, true);
        // The timestamp is taken at creation time, not at delivery.
        fiProperties.put("timestamp", new Long(System.currentTimeMillis()));
        return fiProperties;
    }
    
    /**
     * Adds all attributes contained in the fiAttributes map and timestamp property to the passed attributes.
     *
     * @param fiAttributes - functional item attributes for which the events will be created.
     * @param attributes - the mutable attributes to be updated. Some properties can be added or changed.
     * @param initialSize - the initial size of result properties.
     * @return attributes of functional item event.
     */
    private static Map<String,Object> getFIEventProperties(Map<String,Object> fiAttributes, Map<String,Object> attributes,
            int initialSize) {
        Map<String,Object> fiProperties = attributes;
        if (fiProperties == null) {
            // Same sizing rule as the other overload, based on the precomputed item properties.
            fiProperties = new EventProperties(initialSize + fiAttributes.size(), 1);
        }
        // Unlike the other overload, uid and objectClass come from the precomputed map, so their
        // validation already happened in getFIProperties.
        fiProperties.putAll(fiAttributes);
        fiProperties.put("timestamp", new Long(System.currentTimeMillis()));
        return fiProperties;
    }
    
    /**
     * Gets the attributes, uid, object class, name and tags of the specified functional item.<br>
     * 
     * @exception IllegalArgumentException will be thrown if {@code functionalItem} doesn't have uid or object class.
     */
    private static Map<String,Object> getFIProperties(FunctionalItem functionalItem) {
        Map<String,?> attributes = functionalItem.getAttributes();
        // Four extra slots cover uid, objectClass, name and tags at load factor 1.
        Map<String,Object> fiProperties = new HashMap<String,Object>(4 + attributes.size(), 1);
        fiProperties.putAll(attributes);
        String fiUid = functionalItem.getUID();
        addPropertyValue(fiProperties, "uid", fiUid, fiUid, false);
        addPropertyValue(fiProperties, "objectClass", functionalItem.getObjectClass(), fiUid, false);
        // the following (non-mandatory) properties may not exist
        addPropertyValue(fiProperties, "name", functionalItem.getName(), fiUid, true);
        addPropertyValue(fiProperties, "tags", functionalItem.getTags(), fiUid, true);
        return fiProperties;
    }
    
    /**
     * Puts the specified value under the specified key. A null value is skipped if the property is optional.
     * 
     * @exception IllegalArgumentException if {@code value} is null and this property is mandatory for functional item event.
     */
    static void addPropertyValue(Map<String,Object> p, String key, Object value, String uid, boolean optional) {
        // Only null is treated as missing; an empty string or empty collection is stored.
        if (value != null) {
            p.put(key, value);
        }
        else {
            if (!optional) {
                throw new IllegalArgumentException("[FunctionalItemEvent] Unable to get '" + key + "' of functional item '" +
                        uid + '\'');
            }
        }
    }
    
    /**
     * Puts the specified value under the specified key. A null value is skipped if the property is optional.
     * 
     * @exception IllegalArgumentException if {@code value} is null and this property is mandatory for functional item factory event.
     */
    static void addFactoryPropertyValue(Map<String,Object> p, String key, Object value, String uid, boolean optional) {
        // Same rule as addPropertyValue; only the message names a factory instead of an item.
        if (value != null) {
            p.put(key, value);
        }
        else {
            if (!optional) {
                throw new IllegalArgumentException(
                        "[FunctionalItemEvent] Unable to get '" + key + "' of functional item factory '" + uid + '\'');
            }
        }
    }
    
    /**
     * Debugs the content and the topic of the Functional Item event. Intended for debugging only.<br>
     * 
     * @param fiEvent Functional Item event <br>
     * @return the string describing the event. Event format is {@code topic {k1=v1,k2=v2 ...,kn=vn,}}
     */
    static String debugEvent(Event fiEvent) {
        StringBuilder strEvent = new StringBuilder(256);
        strEvent.append("topic ").append(fiEvent.getTopic());
        String[] props = fiEvent.getPropertyNames();
        strEvent.append(" {");
        // The event.topics entry is skipped because the topic is already printed first.
        for (String prop : props) {
            if (!"event.topics".equals(prop)) {
                strEvent.append(prop);
                strEvent.append('=');
                Object value = fiEvent.getProperty(prop);
                // A null value is printed without a trailing comma, unlike non-null values.
                if (value == null) {
                    strEvent.append("null");
                }
                else {
                    Class valueClass = value.getClass();
                    // Arrays are expanded element by element since their own toString shows only
                    // type and hash.
                    if (valueClass.isArray()) {
                        int length = Array.getLength(value);
                        if (length == 0) {
                            strEvent.append("[]");
                        }
                        else {
                            strEvent.append('[');
                            strEvent.append(Array.get(value, 0));
                            for (int i = 1; i < length; i++) {
                                strEvent.append(',').append(Array.get(value, i));
                            }
                            strEvent.append(']');
                        }
                    }
                    else {
                        strEvent.append(value);
                    }
                    // Every non-null entry ends with a comma, including the last, as in the
                    // documented format.
                    strEvent.append(',');
                }
            }
        }
        strEvent.append('}');
        return strEvent.toString();
    }
}
