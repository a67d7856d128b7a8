/*
 * Holds one logged activity (id, application, tag, date, topic and argument map) in final fields
 * read through getters; the shorter constructors fill the missing values and chain to the full
 * one.
 */
package com.hg.osgi.fwk.activitylogger;

import java.util.Map;
import java.util.UUID;

public class ActivityItem {
	private final long id;
	private final String application;
	private final String tag;
	private final Long date;
	private final String topic;
	private final Map<String, String> arguments;
	
	public ActivityItem(long id, String application, String tag, Long date, String topic, Map<String, String> arguments) {
		this.id=id;
		this.application=application;
		this.tag=tag;
		this.date=date;
		this.topic=topic;
		this.arguments=arguments;
	}

	public ActivityItem(String application, String tag, Long date, String topic, Map<String, String> arguments) {
		// The id is the upper 64 bits of a random UUID, so it may be negative and does not follow
		// creation order.
		this(UUID.randomUUID().getMostSignificantBits(),application, tag, date, topic, arguments);
	}

	public ActivityItem(String topic, Map<String, String> arguments) {
		// Application, tag and date stay null here, so their getters can return null.
		this(null, null, null, topic, arguments);
	}

	public long getId() {
		return id;
	}
	public Long getDate() {
		return date;
	}
	public String getTopic() {
		return topic;
	}
	public String getApplication() {
		return application;
	}
	public Map<String, String> getArguments() {
		return arguments;
	}
	public String getTag() {
		return tag;
	}
	
	
}
