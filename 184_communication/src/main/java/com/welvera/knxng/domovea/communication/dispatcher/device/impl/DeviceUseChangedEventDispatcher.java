/*
 * Turns a device use-changed notification into the outgoing device-updated topic, building the
 * payload from the incoming event through the properties helper.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceUseChangedEventDispatcher implements TopicsEventHandler {

	private EventAdmin eventAdmin;
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	
	public DeviceUseChangedEventDispatcher(EventAdmin eventAdmin, DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils) {
		this.eventAdmin = eventAdmin;
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
	}
	
	@Override
	public void handleEvent(Event event) {
		// The updated and function-changed dispatchers share this outgoing topic, so a use change
		// reaches receivers as an ordinary device update.
		eventAdmin.postEvent(new Event("com/hager/txa100/device/UPDATED", dispatcherPropertiesUtils.getDeviceProperties(event)));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/USE_CHANGED");
	}

}
