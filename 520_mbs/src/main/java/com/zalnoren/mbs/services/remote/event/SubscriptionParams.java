package com.zalnoren.mbs.services.remote.event;

/**
 * One topic of a remote event subscription, with an optional LDAP filter (null for none).
 */
public class SubscriptionParams {

	private String topic;
	/**
	 * An LDAP filter on the event properties, or null for all events of the topic.
	 */
	private String filter;

	/**
	 * The no-argument constructor and the setters let a JSON deserializer fill the bean.
	 */
	public SubscriptionParams() {
	}

	public SubscriptionParams(String topic, String filter) {
		this.topic = topic;
		this.filter = filter;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}
}
