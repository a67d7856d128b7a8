/*
 * Splits one relearn notification into one outgoing device-added event per relearned device. Each
 * carried property map is posted as it is, without the properties helper that the other device
 * dispatchers use.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceRelearnedEventDispatcher implements TopicsEventHandler {

	private EventAdmin eventAdmin;
	
	public DeviceRelearnedEventDispatcher(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	@Override
	public void handleEvent(Event event) {
		Collection<Map<String, Object>> relearnedDevicesProperties = (Collection<Map<String, Object>>) event.getProperty("relearnedDevicesProperties");
		// A missing property or an empty collection posts nothing. A collection holding two maps
		// gives two separate added events, one per map, in iteration order.
		if (relearnedDevicesProperties != null) {
    		for (Map<String, Object> relearnedDeviceProperties : relearnedDevicesProperties) {
				eventAdmin.postEvent(new Event("com/hager/txa100/device/ADDED", relearnedDeviceProperties));
			}
		}
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/RELEARNED");
	}

}
