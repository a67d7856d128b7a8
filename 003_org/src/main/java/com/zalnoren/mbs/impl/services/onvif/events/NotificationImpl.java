/*
 * Carries one event notification's subscription reference, topic, and a single data item name and
 * value, all as strings. The protected constructor limits creation to this package and subclasses.
 * EventsHandler copies all four values into the properties of the OSGi event it posts.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

public class NotificationImpl {
	private String subscriptionReference;
	private String notificationTopic;
	private String dataItemName;
	private String dataItemValue;

	protected NotificationImpl(String subscriptionReference, String notificationTopic, 
			String dataItemName, String dataItemValue) {
		this.subscriptionReference = subscriptionReference;
		this.notificationTopic = notificationTopic;
		this.dataItemName = dataItemName;
		this.dataItemValue = dataItemValue;
	}
	
	public String getSubscriptionReference() {
		return subscriptionReference;
	}
	
	public String getNotificationTopic() {
		return notificationTopic;
	}
	
	public String getDataItemName() {
		return dataItemName;
	}
	
	public String getDataItemValue() {
		return dataItemValue;
	}
	
	/**
	 * Null fields print as the text null, for example "Notification subscription: null, topic:
	 * null, item null=null".
	 */
	@Override
	public String toString() {
		return "Notification subscription: " + subscriptionReference
				+ ", topic: " + notificationTopic + ", item " + 
				dataItemName + "=" + dataItemValue;
	}
}
