/*
 * Maps device-removed and device-not-exported notifications onto one outgoing device-removed
 * topic, so a device dropped from export disappears downstream the same way as a deleted one. The
 * payload comes from the properties helper.
 */
package com.welvera.knxng.domovea.communication.dispatcher.device.impl;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.communication.dispatcher.DomoveaDispatcherPropertiesUtils;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class DeviceRemovedEventDispatcher implements TopicsEventHandler{

	private EventAdmin eventAdmin;
	private DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils;
	
	public DeviceRemovedEventDispatcher(EventAdmin eventAdmin, DomoveaDispatcherPropertiesUtils dispatcherPropertiesUtils) {
		this.eventAdmin = eventAdmin;
		this.dispatcherPropertiesUtils = dispatcherPropertiesUtils;
	}
	
	@Override
	public void handleEvent(Event event) {
		// The event is posted asynchronously, so the handler does not wait for subscribers to
		// finish.
		eventAdmin.postEvent(new Event("com/hager/txa100/device/REMOVED", dispatcherPropertiesUtils.getDeviceProperties(event)));
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/device/REMOVED", "com/welvera/knxng/device/NOT_EXPORTED");
	}
}
