/*
 * Forwards a device-updated notification to the outgoing device-updated topic, with properties
 * rebuilt by the shared helper. It is one of three dispatchers that post to that outgoing topic.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceUpdatedEventDispatcher implements TopicsEventHandler{

	private EventAdmin eventAdmin;
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	
	public DeviceUpdatedEventDispatcher(EventAdmin eventAdmin, DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils) {
		this.eventAdmin = eventAdmin;
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
	}
	
	@Override
	public void handleEvent(Event event) {
	    eventAdmin.postEvent(new Event("com/hager/txa100/device/UPDATED", dispatcherPropertiesUtils.getDeviceProperties(event)));
	}

	@Override
	public Collection<String> getTopics() {
		// Subscribes to this one topic only; function changes and use changes arrive through their
		// own dispatchers.
		return Arrays.asList("com/welvera/knxng/device/UPDATED");
	}

}
