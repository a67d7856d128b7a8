/*
 * Handles the device NOT_EXPORTED topic by dropping the device from group management: a channel id
 * leads to removeChannelFromDomovea, otherwise a product id leads to removeProduct on
 * DeviceGroupManager. No location is read, unlike the add and move handlers, and an event carrying
 * neither id is only logged.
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
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/device/NOT_EXPORTED") })
public class DeviceNotExportedEventHandler extends AbstractAsyncEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupManager deviceGroupManager;

	public void doHandleEvent(Event event) {
		try {
			Long channelId = (Long) event.getProperty("channelId");
			Long productId = (Long) event.getProperty("productId");
			// Channel is checked first, so an event with both ids removes only the channel.
			if (channelId != null) {
				deviceGroupManager.removeChannelFromDomovea((Long) event.getProperty("channelId"));
			} else if (productId != null) {
				deviceGroupManager.removeProduct(productId);
			} else {
				logger.error("no product or channel id in event");
			}
		} catch (DeviceGroupException e) {
			// Only DeviceGroupException is caught; an id property of a type other than Long throws
			// ClassCastException out of this method.
			logger.error("error while hanling device not exported event", e);
		}
	}

	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	protected void unbindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		if (this.deviceGroupManager == deviceGroupManager) {
			this.deviceGroupManager = null;
		}
	}

}
