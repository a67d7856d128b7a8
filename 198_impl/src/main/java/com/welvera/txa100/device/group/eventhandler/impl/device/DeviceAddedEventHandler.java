/*
 * Listens on the device ADDED topic and places the new channel or product in the device group
 * named by the event's deviceLocation property, through the bound DeviceGroupManager. A channel id
 * wins over a product id when both are present, and an event with neither is only logged.
 */
package com.welvera.txa100.device.group.eventhandler.impl.device;

import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/device/ADDED") })
public class DeviceAddedEventHandler extends AbstractAsyncEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupManager deviceGroupManager;

	public void doHandleEvent(Event event) {
		try {
			// Both ids are read as Long; a property of another type throws ClassCastException,
			// which the catch below does not handle.
			Long channelId = (Long) event.getProperty("channelId");
			Long productId = (Long) event.getProperty("productId");
			if (channelId != null) {
				// deviceLocation arrives as a decimal string, so "12" becomes group 12; a missing
				// or non-numeric value throws NumberFormatException, not DeviceGroupException.
				deviceGroupManager.addChannelToGroup(channelId, Long.valueOf((String) event.getProperty("deviceLocation")));
			} else if (productId != null) {
				deviceGroupManager.addProductToGroup(productId, Long.valueOf((String) event.getProperty("deviceLocation")));
			} else {
				logger.error("no channel id nor product id in received event");
			}

		} catch (DeviceGroupException e) {
			logger.error("error while handling channel updated event", e);
		}
	}

	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	// Clears the field only when the departing service is the one held, so a late unbind after a
	// rebind to a newer manager does not wipe it.
	protected void unbindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		if (this.deviceGroupManager == deviceGroupManager) {
			this.deviceGroupManager = null;
		}
	}

}
