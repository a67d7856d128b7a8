/*
 * Turns OSGi events into ActivityItem records for the activity log, with subclasses choosing the
 * topics, the per-topic property names and the tag. convert accepts an event only when its topic
 * is in getTopics or is a key of getTopicsWithFilter. It then stamps the item with a fixed
 * software name and the current time, a key built from the topic's last segments, and an ordered
 * map of selected event properties rendered as strings.
 */
package com.welvera.activitylogger.core;

import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.activitylogger.ActivityItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public abstract class AbstractActivityItemProvider extends AbstractAsyncEventHandler {

	private final Logger logger;
	private static final String SOFTWARE_NAME = "TXA100";
	private static final String TOPIC_SEPARATOR = "/";
	private static final String KEY_SEPARATOR = ".";
	private static final int MAX_KEY_LENGTH = 3;

	public AbstractActivityItemProvider() {
		super();
		// getClass() names the logger after the runtime subclass, not this abstract type.
		logger = LoggerFactory.getLogger(getClass());
	}

	public ActivityItem convert(Event event) {
		ActivityItem activityItem = null;
		// A null event is only logged and yields null; an unaccepted topic also yields null.
		if (event == null) {
			logger.error("null argument");
		} else {
			if (isMyTopic(event.getTopic())) {
				activityItem = new ActivityItem(SOFTWARE_NAME, getTag(event),
				        System.currentTimeMillis(), getKey(event.getTopic()), getArguments(event));
			} else {
				logger.debug("no activity item for topic {}", event.getTopic());
			}
		}
		return activityItem;
	}

	private Map<String, String> getArguments(Event event) {
		// LinkedHashMap keeps arguments in the order the subclass's array lists them; a topic
		// without an entry gives an empty map.
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		String[] topicArguments = getTopicArguments().get(event.getTopic());
		if (topicArguments != null) {
			for (String propName : topicArguments) {
				addArgument(arguments, propName, event.getProperty(propName));
			}
		}
		return arguments;
	}

	protected void addArgument(Map<String, String> arguments, String propName, Object argValue) {
		// Null or absent properties are skipped, and so are types other than String, Long and
		// Boolean (an Integer, say), so the map can hold fewer entries than the array names.
		if (argValue != null) {
			if (argValue instanceof String) {
				arguments.put(propName, (String)argValue);
			} else if (argValue instanceof Long) {
				arguments.put(propName, String.valueOf((Long)argValue));
			} else if (argValue instanceof Boolean) {
				arguments.put(propName, ((Boolean)argValue).booleanValue() ? "yes.label" : "no.label");
			} else {
				logger.debug("argument of unknown type {}", argValue.getClass().getSimpleName());
			}
		}
	}

	protected abstract Map<String, String[]> getTopicArguments();

	private boolean isMyTopic(String topic) {
		boolean isMyTopic = false;
		if (getTopics().contains(topic)) {
			isMyTopic = true;
		} else if (getTopicsWithFilter().keySet().contains(topic)) {
			isMyTopic = true;
		}
		return isMyTopic;
	}

	public abstract Collection<String> getTopics();

	private String getKey(String topic) {
		// Joins up to MAX_KEY_LENGTH trailing segments with dots:
		// "com/welvera/saveinstallation/http/started" gives "started", then "http.started", then
		// "saveinstallation.http.started"; a topic without separators such as "couplerStatus"
		// becomes just "couplerstatus".
		String[] splittedTopic = topic.toLowerCase().split(TOPIC_SEPARATOR);
		int topicsLength = splittedTopic.length;
		int i = 1;
		StringBuilder keyBuilder = new StringBuilder().append(splittedTopic[topicsLength - i]);
		while (i < topicsLength && i < MAX_KEY_LENGTH) {
			keyBuilder.insert(0, KEY_SEPARATOR).insert(0, splittedTopic[topicsLength - ++i]);
		}
		return keyBuilder.toString();
	}

	public abstract Map<String, String> getTopicsWithFilter();

	protected abstract String getTag(Event event);

	public Collection<ActivityItem> getHeaderItems() {
		// A fresh empty list on each call; subclasses may override to supply items.
		return new ArrayList<ActivityItem>();
	}
}
