package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import com.zalnoren.mbs.impl.services.automation.commands.util.Printer;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Represents an event handler which prints the received events.
 *
 */
public class AutomationEventHandlerImpl implements EventHandler, Comparable<AutomationEventHandlerImpl> {
    /**
     * The registration of the event handler.
     */
    private final ServiceRegistration<EventHandler> registration;
    /**
     * The unique identifier of the handler.
     */
    private final String id;
    /**
     * The handler options.
     */
    private final List<String> options;
    /**
     * The properties filter of the handler.
     */
    private final String topicsFilter;
    /**
     * The output stream for printing the events.
     */
    private final PrintStream writer;
    /**
     * The handler filter.
     */
    private final String filter;

    private static final String TIMESTAMP = "timestamp";

    private static final String EMPTY_LIST = "[]";

    /**
     * Creates a new instance of the handler.
     *
     * @param context the bundle context
     * @param topic the topic for the event handler
     * @param id the unique identifier of the handler
     * @param propertiesFilter the property filter for the handler
     * @param options the options
     * @param filter the handler filter
     * @param writer the stream for printing event information
     */
    public AutomationEventHandlerImpl(BundleContext context, String topic, String id, String propertiesFilter, List<String> options,
    						String filter, PrintStream writer) {
        this.id = id;
        topicsFilter = propertiesFilter;
        this.writer = writer;
        this.options = options;
        this.filter = filter;

        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(EventConstants.EVENT_TOPIC, topic);
        // The filter property is put only when non-null, because Hashtable rejects null values.
        if (propertiesFilter != null) {
            properties.put(EventConstants.EVENT_FILTER, propertiesFilter);
        }

        // Registration runs last, once every field is assigned, because the handler can receive
        // events as soon as it is registered and handleEvent reads id and writer.
        registration = context.registerService(EventHandler.class, this, properties);
    }

    /**
     * Unregister the handler.
     */
    public void unregister() {
        registration.unregister();
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void handleEvent(Event event) {
        ArrayList<Object> values = new ArrayList<Object>();
        String[] properties = event.getPropertyNames();

        // Property names are sorted so that the printed output has a stable order no matter what
        // order the event supplied them in.
        Arrays.sort(properties);
        for (String item : properties) {
            values.add(item);
            Object prop = event.getProperty(item);
            // The timestamp property is cast to Long; an event with a "timestamp" property of
            // another type throws ClassCastException here.
            if (item.equals(TIMESTAMP)) {
                values.add(PCommandsUtils.toDateString((Long)prop));
            } else if (prop instanceof Collection) {
                // An empty collection prints as "[]" whatever its kind, before any tag check.
                if (((Collection)prop).isEmpty()) {
                    values.add(EMPTY_LIST);
                } else if (isTagProperty(item)) {
                    Set<String> tags = (Set) prop;
                    values.add(Printer.sortSet(tags));
                } else {
                    values.add(prop);
                }
            } else {
                values.add(prop);
            }
        }

        // The output is one line per event, with values holding alternating property names and
        // their printed values.
        writer.println(Printer.printEvent(id, values));
    }
    /**
     * Checks whether the specified property is tags property.
     * @param property to be checked
     * @return true if the property is tags property.
     */
    private static boolean isTagProperty(String property){
    	return property.equals("rule.tags")
    	|| property.equals("template.tags")
    	|| property.equals("handler.tags");
    }
    /**
     * Gets the handler identifier.
     *
     * @return the handler identifier
     */
    public String getId() {
        return id;
    }
    /**
     * Gets the handler options.
     *
     * @return the handler options
     */
    public List<String> getOptions() {
        return options;
    }
    /**
     * Gets the handler topics filter.
     *
     * @return the handler topics filter
     */
    public String getTopicsFilter() {
        return topicsFilter;
    }
    /**
     * Gets the handler filter.
     *
     * @return the handler filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * The ordering uses id only, so two handlers with the same id compare as equal even if their
     * topics or filters differ.
     */
    @Override
    public int compareTo(AutomationEventHandlerImpl o) {
        return getId().compareTo(o.getId());
    }
}
