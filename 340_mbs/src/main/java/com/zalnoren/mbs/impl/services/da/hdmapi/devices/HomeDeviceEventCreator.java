package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Creates the events about home devices. The topic code tells which event it is (1 added, 2 re-added, 3 removed,
 * 4 device class object added, 5 device class object removed, 6 property changed, 7 device class object
 * property changed); a creator may use it to shape the event.
 */
public interface HomeDeviceEventCreator {

	/**
	 * topic and topicCode go side by side, so the code passed must be the one listed above for
	 * that same topic.
	 */
	public Event createHomeDeviceEvent(String topic, int topicCode, Map properties);
}
