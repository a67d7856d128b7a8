package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Implementation of {@link HomeDeviceEventCreator} to
 * create home device events using the {@link org.osgi.service.event.Event#Event(java.lang.String, java.util.Map) constructor}
 * of {@link org.osgi.service.event.Event}. The topic code is not used.
 */
public class HomeDeviceEventCreatorImpl implements HomeDeviceEventCreator {

	/**
	 * The code passed in is ignored, so events from this creator carry only the topic and the
	 * properties.
	 */
	@Override
	public Event createHomeDeviceEvent(String topic, int code, Map properties) {
		// The map is passed directly to the OSGi Event constructor.
		return new Event(topic, properties);
	}
}
