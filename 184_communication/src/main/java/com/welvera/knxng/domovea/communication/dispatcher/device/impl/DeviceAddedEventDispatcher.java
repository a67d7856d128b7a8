/*
 * Relays device-added and device-imported notifications to a single outgoing device-added topic.
 * The payload is rebuilt through the injected properties helper rather than copied from the
 * incoming event's own properties.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceAddedEventDispatcher implements TopicsEventHandler{

	private EventAdmin eventAdmin;
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	
	public DeviceAddedEventDispatcher(EventAdmin eventAdmin, DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils) {
		this.eventAdmin = eventAdmin;
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
	}
	
	@Override
	public void handleEvent(Event event) {
		// Posting is asynchronous through EventAdmin, so the handler returns before subscribers
		// run. Receivers cannot tell which of the two incoming topics caused the event.
		eventAdmin.postEvent(new Event("com/hager/txa100/device/ADDED", dispatcherPropertiesUtils.getDeviceProperties(event)));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/ADDED", "com/welvera/knxng/device/IMPORTED");
	}

}
