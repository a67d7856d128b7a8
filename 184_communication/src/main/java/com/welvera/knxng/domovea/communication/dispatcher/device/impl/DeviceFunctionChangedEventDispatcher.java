/*
 * Turns a device function-changed notification into the outgoing device-updated topic, with the
 * payload built from the incoming event by the properties helper.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceFunctionChangedEventDispatcher implements TopicsEventHandler{

	private EventAdmin eventAdmin;
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	
	public DeviceFunctionChangedEventDispatcher(EventAdmin eventAdmin, DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils) {
		this.eventAdmin = eventAdmin; 
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
	}
	
	@Override
	public void handleEvent(Event event) {
		// The updated and use-changed dispatchers post to this same outgoing topic, so receivers
		// see a function change as an ordinary device update.
		eventAdmin.postEvent(new Event("com/hager/txa100/device/UPDATED", dispatcherPropertiesUtils.getDeviceProperties(event)));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/FUNCTION_CHANGED");
	}

}
