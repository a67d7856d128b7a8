package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the {@link Marshaller} services and builds, for an event topic, an {@link Introspector} that asks
 * first the marshallers whose "event.topics" property names that topic (exactly, or by a prefix ending in
 * "*"). Opened on construction.
 */
public class MarshallerTracker extends ServiceTracker<Marshaller, Marshaller> {

	private final Log log;

	public MarshallerTracker(BundleContext context, Log log) {
		super(context, Marshaller.class, null);
		this.log = log;
		// Opened here, so findIntrospector works right after construction.
		open();
	}

	/**
	 * @param topic the event topic
	 * @return an introspector with the marshallers registered for the topic (none gives the plain one)
	 */
	public Introspector findIntrospector(String topic) {
		List<Marshaller> found = new ArrayList<Marshaller>();
		// Null when no Marshaller is registered.
		ServiceReference<Marshaller>[] refs = getServiceReferences();
		if (refs != null) {
			for (ServiceReference<Marshaller> ref : refs) {
				// The property may be one String or a String[]. Any other type matches nothing.
				if (matches(ref.getProperty("event.topics"), topic)) {
					// Null if the service went away after the references were taken.
					Marshaller m = getService(ref);
					if (m != null) {
						found.add(m);
					}
				}
			}
		}
		if (log != null && log.getDebug()) {
			log.debug("Marshallers for topic " + topic + ": " + found.size(), null);
		}
		// No match gives the shared default instance. RemoteEventsUtil recognises that instance by
		// identity.
		return found.isEmpty() ? Introspector.getDefaultInstance() : new Introspector(found.toArray(new Marshaller[found.size()]));
	}

	private static boolean matches(Object topics, String topic) {
		if (topics instanceof String) {
			return matches((String) topics, topic);
		}
		if (topics instanceof String[]) {
			for (String t : (String[]) topics) {
				if (matches(t, topic)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matches(String pattern, String topic) {
		if (pattern == null || topic == null) {
			return false;
		}
		if (pattern.endsWith("*")) {
			return topic.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return pattern.equals(topic);
	}
}
