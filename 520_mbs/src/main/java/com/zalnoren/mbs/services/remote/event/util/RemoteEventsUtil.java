package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.util.json.Introspector;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Turns OSGi events into the {@link com.zalnoren.mbs.services.remote.event.Event} form handed to remote
 * clients: the event's JSON-serializable properties (without "event.topics"), its sequence number under
 * "sequence" and the subscription id under "subscription.id".
 */
public final class RemoteEventsUtil {

	private RemoteEventsUtil() {
	}

	/**
	 * @param event the OSGi event
	 * @param sequenceNumber its sequence number in the subscription
	 * @param introspector the introspector that will serialize it (values its marshallers convert are kept)
	 * @param subscriptionId the subscription id, or null
	 * @return the exportable event
	 */
	public static com.zalnoren.mbs.services.remote.event.Event makeExportable(Event event, int sequenceNumber, Introspector introspector, String subscriptionId) {
		Map<String, Object> props = new HashMap<String, Object>();
		for (String name : event.getPropertyNames()) {
			Object value = event.getProperty(name);
			// event.topics is left out because the topic travels separately. A value stays only if
			// plain JSON types carry it or a marshaller of the introspector converts it; other
			// values are dropped.
			if (!"event.topics".equals(name) && (isJsonSerializable(value, new java.util.ArrayList<Object>()) || convertible(introspector, value))) {
				props.put(name, value);
			}
		}
		// Put after the loop, so "sequence" and "subscription.id" override event properties of the
		// same name.
		props.put("sequence", Integer.valueOf(sequenceNumber));
		if (subscriptionId != null) {
			props.put("subscription.id", subscriptionId);
		}
		return new com.zalnoren.mbs.services.remote.event.Event(event.getTopic(), props);
	}

	private static boolean convertible(Introspector introspector, Object value) {
		// Null, or the shared default instance that MarshallerTracker returns when no marshaller
		// matches, counts as not convertible.
		if (introspector == null || introspector == Introspector.getDefaultInstance()) {
			return false;
		}
		try {
			// Any failure of the trial conversion counts as not convertible, so one odd value does
			// not stop the event.
			return introspector.toJson(value) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param value a property value
	 * @param visited the containers already entered (guards against cycles)
	 * @return whether the value is made only of null, strings, numbers, booleans, characters, enums, dates,
	 *         arrays, collections and maps of those
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isJsonSerializable(Object value, List visited) {
		// Leaves are accepted as they are, Date and Enum included. Null counts as serializable.
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum || value instanceof Date) {
			return true;
		}
		// This is an identity check, not equals. A container already entered gives false, which
		// ends cycles. Entries are never removed, so a container that appears twice, as in [x, x]
		// with x a list, also gives false.
		for (Object v : visited) {
			if (v == value) {
				return false;
			}
		}
		if (value.getClass().isArray()) {
			visited.add(value);
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				if (!isJsonSerializable(Array.get(value, i), visited)) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof Collection) {
			visited.add(value);
			for (Object o : (Collection) value) {
				if (!isJsonSerializable(o, visited)) {
					return false;
				}
			}
			return true;
		}
		if (value instanceof Map) {
			visited.add(value);
			for (Map.Entry e : ((Map<?, ?>) value).entrySet()) {
				// Keys must be Strings, as JSON object keys are, so {1: "a"} gives false.
				if (!(e.getKey() instanceof String) || !isJsonSerializable(e.getValue(), visited)) {
					return false;
				}
			}
			return true;
		}
		// Any other object, such as a bean, does not count as serializable here.
		return false;
	}
}
