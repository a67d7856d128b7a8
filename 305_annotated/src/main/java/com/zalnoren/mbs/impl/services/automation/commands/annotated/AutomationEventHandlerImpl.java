/*
 * Subscribes to OSGi events on one topic, optionally narrowed by a filter, and prints each
 * received event as a line on the given stream, tagged with this handler's id. The constructor
 * registers the object as an EventHandler service at once, and unregister removes it. The options
 * and filter are kept only so the getters can return them.
 */
package com.zalnoren.mbs.impl.services.automation.commands.annotated;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class AutomationEventHandlerImpl implements EventHandler {

	private final ServiceRegistration<EventHandler> registration;

	private final long id;

	private final List<String> options;

	private final String topicsFilter;

	private final PrintStream writer;

	private static final String TIMESTAMP = "timestamp";

	@SuppressWarnings("unchecked")
	public AutomationEventHandlerImpl(BundleContext context, String topic, long id, String topicsFilter,
			List<String> options, PrintStream writer) {
		this.id = id;
		this.topicsFilter = topicsFilter;
		this.writer = writer;
		this.options = options;

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(EventConstants.EVENT_TOPIC, topic);

		if (topicsFilter != null) {
			properties.put(EventConstants.EVENT_FILTER, topicsFilter);
		}

		// All fields are assigned before this call because events may be delivered as soon as the
		// service is registered.
		registration = (ServiceRegistration<EventHandler>) context.registerService(EventHandler.class.getName(), this, properties);

	}

	public void unregister() {
		registration.unregister();
	}

	@Override
	public void handleEvent(Event event) {
		// Builds an alternating name, value list. The timestamp is skipped in the loop and
		// appended last as a Date, so with properties a=1 and timestamp=1000 the pair a, 1 comes
		// before timestamp, Date(1000), which ends the list.
		List<Object> values = new ArrayList<>();
		String[] properties = event.getPropertyNames();
		for (String item : properties) {
			if (!item.equals(TIMESTAMP)) {
				values.add(item);
				values.add(event.getProperty(item));
			}
		}
		// The timestamp property, when present, is a Long in epoch milliseconds.
		Object timestamp = event.getProperty(TIMESTAMP);
		if (timestamp != null) {
			values.add(TIMESTAMP);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((Long) timestamp);
			values.add(c.getTime());
		}

		writer.println(Printer.printEvent(id, values));
	}

	public long getId() {
		return id;
	}

	public List<String> getOptions() {
		return options;
	}

	public String getTopicsFilter() {
		return topicsFilter;
	}

}
