package com.hg.osgi.fwk.activitylogger;

import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Supplies the topics to listen on and turns matching events into ActivityItem values.
 */
public interface ActivityItemProvider {
	/** Topics to listen for event */
	Collection<String> getTopics();
	/** Topics/Message pattern in order to enable activity logging for message matching pattern with specified topic */
	Map<String, String> getTopicsWithFilter();
	/** Convert received event to ActivityItem */
	ActivityItem convert(final Event event);
	/** items to add at header of loging */
	Collection<ActivityItem> getHeaderItems();
}
