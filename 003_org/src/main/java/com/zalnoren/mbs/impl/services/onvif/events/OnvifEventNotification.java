/*
 * Records one device event with the device ID and subscription address it came from, and its
 * property operation state. It also holds the UTC time, the topic, and the source, key and data
 * item lists. Values are stored as passed, without checks, and read back only through getters.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.services.onvif.EventConstants;
import com.zalnoren.mbs.services.onvif.data.ItemList;

public class OnvifEventNotification {
	private String deviceID;
	private String subscriptionAddress;
	private EventConstants.PropertyOperation propertyState;
	/**
	 * Boxed Long, so the time may be null; code that unboxes it to long must check for null first.
	 */
	private Long utcTime;
	private String topic;
	private ItemList source;
	private ItemList key;
	private ItemList data;

	public OnvifEventNotification(String deviceID, String subscriptionAddress,
			EventConstants.PropertyOperation propertyState, Long utcTime, String topic, ItemList source,
			ItemList key, ItemList data) {
		this.deviceID = deviceID;
		this.subscriptionAddress = subscriptionAddress;
		this.propertyState = propertyState;
		this.utcTime = utcTime;
		this.topic = topic;
		this.source = source;
		this.key = key;
		this.data = data;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getSubscriptionAddress() {
		return subscriptionAddress;
	}

	public EventConstants.PropertyOperation getPropertyState() {
		return propertyState;
	}

	public Long getUtcTime() {
		return utcTime;
	}

	public String getTopic() {
		return topic;
	}

	public ItemList getSource() {
		return source;
	}

	public ItemList getKey() {
		return key;
	}

	public ItemList getData() {
		return data;
	}

}
