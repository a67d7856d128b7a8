package com.zalnoren.mbs.services.eventadmin.remote;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A helper implementation of a pack of parameters which will be used for creation of new subscriptions
 * (here newly created {@link AbstractSubscriptionHandler}s). The parameter class contains the subscription parameters -
 * collection of requested topics and a filter, based on which we receive events.
 * 
 */

public class SubscriptionParameters {
	
	/** A collection of requested topics. */
	private Collection<String> topics;

	/** The filter based on which we receive events. */
	private String filter;

	/** Create new <code>SubscriptionParameters</code> with single topic and filter. */
	public SubscriptionParameters(String topic, String filter) {
		// The topic is stored as given, so a null topic becomes a one-element list holding null.
		this.topics = new ArrayList<String>();
		this.topics.add(topic);
		this.filter = filter;
	}

	/** Create new <code>SubscriptionParameters</code> with collection of topics and filter. */
	public SubscriptionParameters(Collection<String> topics, String filter) {
		// Copies the caller's collection, so later changes to it do not affect these parameters;
		// getTopics returns this internal list itself.
		this.topics = new ArrayList<String>(topics);
		this.filter = filter;
	}

	/** Gets the collection of requested topics. */
	public Collection<String> getTopics() {
		return this.topics;
	}

	/** Gets the filter. */
	public String getFilter() {
		return this.filter;
	}
}
