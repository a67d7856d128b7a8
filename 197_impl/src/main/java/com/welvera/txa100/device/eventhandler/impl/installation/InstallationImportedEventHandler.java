/*
 * On the device group IMPORTED topic, fetches the properties of all devices from
 * DevicePropertiesUtils and posts one device IMPORTED event per device through EventAdmin. The
 * incoming event's own properties are ignored.
 */
package com.welvera.txa100.device.eventhandler.impl.installation;

import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Event handler on installation import. This event handler sends a device
 * imported event for each device of the installation.
 */
public class InstallationImportedEventHandler implements TopicsEventHandler {

	private DevicePropertiesUtils devicePropertiesUtils;

	private EventAdmin eventAdmin;

	public InstallationImportedEventHandler(
			DevicePropertiesUtils devicePropertiesUtils, EventAdmin eventAdmin) {
		this.devicePropertiesUtils = devicePropertiesUtils;
		this.eventAdmin = eventAdmin;
	}

	@Override
	public void handleEvent(Event event) {

		// Each map becomes one event's properties, and an empty collection posts nothing.
		// postEvent is asynchronous, so this returns before listeners run.
		for (Map<String, Object> deviceProperties : devicePropertiesUtils
				.getAllDevicesProperties()) {

			eventAdmin.postEvent(new Event(
					"com/welvera/knxng/device/IMPORTED", deviceProperties));
		}
	}

	@Override
	public Collection<String> getTopics() {
		// DeviceEventHandlerFactory matches topics by exact string, so only this topic is routed
		// here.
		return Arrays.asList("com/welvera/knxng/device/group/IMPORTED");
	}

}
