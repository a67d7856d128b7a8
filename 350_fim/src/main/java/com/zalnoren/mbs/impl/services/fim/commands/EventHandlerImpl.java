/*
 * Prints each OSGi event a subscription receives to a PrintStream, as an aligned key/value block
 * under a header holding the subscription id. register publishes this object as an EventHandler
 * service filtered by its topics and optional filter. Each delivered event goes through
 * PrivilegedRunner with the PRINT_EVENT code, which calls back dispatchPrivileged and then
 * printEvent. printEvent builds the whole block in memory and writes it to the stream in one call,
 * so one event's lines are written together. For property-change values, it looks up metadata from
 * the functional item named by the event's "uid", fetched through the FIEventCommands object.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemEventConstants;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Handles the FIM events (<code>FunctionalItemEvent</code>) received.
 *
 */
public class EventHandlerImpl implements EventHandler, FunctionalItemEventConstants, PrivilegedDispatcher {

    /**
     * Key column width passed to every key/value line and to printTimestamp for an event.
     */
    private static final int LENGTH_KEY_COLUMN = 42;

    // Privileged operations
    private static final int PRINT_EVENT = 0;

    /**
     * id appears in the printed header; topics and filter become the registration properties.
     */
    final String id;
    final Set<String> topics;
    final String filter;

    private final FIEventCommands commands;
    private final PrintStream out;
    /**
     * Stays null until the first register call, and decides whether register creates a
     * registration or updates the existing one.
     */
    private ServiceRegistration handlerReg;

    /**
     * Creates new instance of the EventHandlerImpl class
     *
     * @param commands - FIEventCommands instance
     * @param topics - a set of event topics to subscribe for, cannot be {@code null}
     * @param filter - subscription filter
     * @param id - subscription id
     * @param out - PrintStream instance to print the received events to
     */
    public EventHandlerImpl(FIEventCommands commands, Set<String> topics, String filter, String id, PrintStream out) {
        this.commands = commands;
        this.id = id;
        this.topics = topics;
        this.filter = filter;
        this.out = out;
    }

    protected void register(BundleContext bc) {

        final Hashtable props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, topics);
        if (filter != null) {
            props.put(EventConstants.EVENT_FILTER, filter);
        }
        // The first call registers the service; later calls replace the properties in place, so
        // one instance never holds two registrations.
        if (handlerReg == null) {
            handlerReg = bc.registerService(EventHandler.class.getName(), this, props);
        } else {
            handlerReg.setProperties(props);
        }
    }

    /**
     * Must follow register, since handlerReg is still null before it and this call would then
     * throw NullPointerException.
     */
    protected void unregister() {
        handlerReg.unregister();
    }

    public void handleEvent(Event event) {
        try {
            // The event is passed as the first argument and reaches printEvent through
            // dispatchPrivileged.
            PrivilegedRunner.doPrivileged(null,
                this, /* dispatcher */
                PRINT_EVENT, /* operation */
                event,
                null, null, null);
        } catch (RuntimeException re) {
            // Runtime exceptions from printing, including those built by formatError, reach the
            // caller unchanged; checked exceptions end the call with no output.
            throw re;
        } catch (Exception e) {
        }
    }

    private void printEvent(Event event, PrintStream ps) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream tmpOut = new PrintStream(baos);
        tmpOut.println("FIM Event Subscription: " + id);
        tmpOut.println(FICommandsCommon.LINE_SEPARATOR);
        // Sort the list of properties to see "timestamp", "topic", "uid", etc in lexical order.
        String[] properties = event.getPropertyNames();
        try {
            if (properties != null && properties.length > 0) {
                // Only this topic gets the enum name appended to "property.name" further down.
                boolean isPropChanged = event.getTopic().equals("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
                Arrays.sort(properties);
                // Kept across iterations, so the metadata found for one key can be reused by a
                // later key of the same event.
                PropertyMetadata propMD = null;
                for (String prop : properties) {
                    Object value = event.getProperty(prop);
                    // A timestamp that is not a Long falls through to the generic branch.
                    if ("timestamp".equals(prop) && value instanceof Long) {
                        // The timestamp is stored as long. So, the value should be converted to text
                        FICommandsCommon.printTimestamp(tmpOut, (Long) value, LENGTH_KEY_COLUMN);
                    } else if ("tags".equals(prop) && value instanceof Set) {
                        // Sort alphabetically the list of tags in the output
                        ArrayList<String> sortedTags = new ArrayList<String>((Set<String>) value);
                        Collections.sort(sortedTags);
                        FICommandsCommon.printKeyValuePair(tmpOut, prop, sortedTags.toString(), LENGTH_KEY_COLUMN);
                    } else {
                        Class<?> clazz = null;
                        // Old and new values are interpreted using the metadata of the property
                        // named in "property.name".
                        if ("property.value.new".equals(prop) || "property.value.old".equals(prop)) {
                            propMD = getMetadata(event, (String) event.getProperty("property.name"), tmpOut);
                            if (propMD != null && (propMD.getType() == TypeMetadata.Type.BEAN || propMD.getType() == TypeMetadata.Type.ITEM)) {
                                List<Class<?>> classes = MetadataUtil.getTypeClasses(propMD);
                                // For BEAN or ITEM types the last class from getTypeClasses is
                                // shown; for example [A, B] gives B, and the value is turned into
                                // a map by containerToMap.
                                clazz = classes.get(classes.size() - 1);
                            } else if (propMD != null && propMD.getType() == TypeMetadata.Type.ENUM) {
                                value = FICommands.getEnumValue(value, propMD);
                            }
                        }
                        FunctionalItemHelper helper = commands.getHelper();
                        try {
                            String valueString = PCommandsUtils.formatObjectToString(clazz != null ? helper.getInvoker().containerToMap(value, propMD) : value, false, false, 0);
                            // If the event topic is PROPERTY_CHANGE and  current datum is 'property.name' then
                            // add to the output enum additional info
                            if (isPropChanged && prop.equals("property.name")) {
                                // "property.name" sorts before "property.value.*", so at this
                                // point propMD is usually still null and is fetched here.
                                valueString = getValueAndMetaData(valueString, propMD == null ? (propMD = getMetadata(event, (String) event.getProperty("property.name"), tmpOut)) : propMD);
                            }
                            // With a class, the String[] prints the class name and the value on
                            // two lines aligned to the value column.
                            FICommandsCommon.printKeyValuePair(tmpOut, prop, clazz != null ? new String[]{clazz.getName(), valueString} : valueString, LENGTH_KEY_COLUMN);
                        } catch (InvocationTargetException e) {
                            // formatError always throws, so the loop stops and nothing buffered
                            // for this event is written.
                            FICommandsCommon.formatError(prop, e);
                        }
                    }
                }
            }
            // Flush so all text printed to tmpOut reaches baos before its bytes are copied.
            tmpOut.flush();
            try {
                ps.write(baos.toByteArray());
            } catch (IOException ex) {
            }

        } finally {
            // Closing tmpOut closes only the in-memory buffer, never the target stream ps.
            tmpOut.close();
        }
    }

    /**
     * Returns null when no item has the event's uid, when the item has no metadata, or when the
     * property is missing from its map.
     */
    private PropertyMetadata getMetadata(Event event, String fiProperty, PrintStream ps) {
        PropertyMetadata propMD;
        FunctionalItem fi = commands.getFunctionalItem((String) event.getProperty("uid"), ps);
        if (fi != null) {
            ItemMetadata itemMetadata = fi.getItemMetadata();
            if (itemMetadata != null) {
                propMD = itemMetadata.getProperties().get(fiProperty);
                return propMD;
            }
        }
        return null;
    }

    /**
     * Compares each enum constant's value with the already formatted string; for example "2"
     * matching a constant named HIGH gives "2 (HIGH)", while no match or null metadata returns the
     * value unchanged.
     */
    private static String getValueAndMetaData(String value, TypeMetadata propertyMetadata) {
        List<EnumConstMetadata> data = propertyMetadata == null ? null : propertyMetadata.getEnumConsts();

        if (data != null) {
            Iterator<EnumConstMetadata> it = data.iterator();
            while (it.hasNext()) {
                EnumConstMetadata entry = it.next();
                if (entry.getValue().equals(value)) {
                    return value + " (" + entry.getName() + ')';
                }
            }
        }
        return value;
    }

    /**
     * Only PRINT_EVENT does any work; every code returns null.
     */
    public Object dispatchPrivileged(int type, Object event, Object second, Object third, Object fourth) {
        switch (type) {
            case PRINT_EVENT:
                printEvent((Event) event, out);
                break;
        }

        return null;
    }
}
