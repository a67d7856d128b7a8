package com.zalnoren.mbs.services.remote.event;

/**
 * Lets remote clients subscribe to events and fetch them by polling.
 */
public interface RemoteEvents {

	/** Subscribes to a topic (or a JSON array of topics) with an optional filter; returns the subscription id. */
	String subscribe(String eventTopic, String eventFilter) throws RemoteEventsException;

	/** Subscribes to several topics with one optional filter; returns the subscription id. */
	String subscribe(String[] eventTopics, String eventFilter) throws RemoteEventsException;

	/** Subscribes to several topics, each with its own optional filter; returns the subscription id. */
	String subscribe(SubscriptionParams[] params) throws RemoteEventsException;

	/** Returns the events collected for the subscription, without waiting. */
	Object[] poll(String subscriptionId) throws RemoteEventsException;

	/** Returns the events collected for the subscription, waiting up to timeoutSeconds for some. */
	Object[] longPoll(String subscriptionId, int timeoutSeconds) throws RemoteEventsException;

	/** Ends the subscription. */
	void unsubscribe(String subscriptionId);
}
