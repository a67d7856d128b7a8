/*
 * Plain holder for one measure read from JSON, with the measure name, the device name and
 * subscription name it refers to, and its type as raw text. Each getter returns its field as
 * stored, null when absent.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.MeasureDescriptor;

/**
 * Json object to retrieve measure descriptor
 */
public class JSONMeasureDescriptor implements MeasureDescriptor {

	@Expose private String name;
	@Expose private String deviceName;
	@Expose private String subscriptionName;
	@Expose private String type;


	@Override public String getName() { return name;	}
	@Override public String getDeviceName() { return deviceName; }
	@Override public String getSubscriptionName() { return subscriptionName; }
	@Override public String getType() { return type; }
}
