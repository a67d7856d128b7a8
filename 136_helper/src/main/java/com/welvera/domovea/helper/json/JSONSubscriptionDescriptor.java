/*
 * Plain holder for one subscription read from JSON: its name, the device name it refers to and a
 * template string, each returned as stored, null when absent.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.SubscriptionDescriptor;

/**
 * JSON object to retrieve items subscription description
 */
public class JSONSubscriptionDescriptor implements SubscriptionDescriptor {
	@Expose private String name;
	@Expose private String deviceName;
	@Expose private String template;

	@Override public String getName() { return name; }
	@Override public String getDeviceName() { return deviceName;	}
	@Override public String getTemplate() {	return template;	}
}
