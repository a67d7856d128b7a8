package com.zalnoren.mbs.services.remote.event;

import java.util.Map;

/**
 * An event in the form handed to remote clients: its topic and its properties. The lower-case
 * getters give the JSON keys "topic" and "properties" when the bean is serialized.
 */
public class Event {

	private final String topic;
	/**
	 * Kept as given, not copied, so later changes to the caller's map show here.
	 */
	private final Map<String, ?> properties;

	public Event(String topic, Map<String, ?> properties) {
		this.topic = topic;
		this.properties = properties;
	}

	/**
	 * Lower-case after "get" on purpose: the serializer derives the JSON key "topic" from it.
	 * getTopic would change the key.
	 */
	public String gettopic() {
		return topic;
	}

	public Map<String, ?> getproperties() {
		return properties;
	}

	public String toString() {
		return "Event [topic=" + topic + ", properties=" + properties + "]";
	}
}
