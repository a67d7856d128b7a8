/*
 * Handles the device REMOVED topic: a channel id is removed with removeChannelFromTxa100,
 * otherwise a product id with removeProduct, both on the bound DeviceGroupManager. No location is
 * needed, and an event with neither id is only logged.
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
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/device/REMOVED") })
public class DeviceRemovedEventHandler extends AbstractAsyncEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupManager deviceGroupManager;

	public void doHandleEvent(Event event) {
		try {
			Long channelId = (Long) event.getProperty("channelId");
			Long productId = (Long) event.getProperty("productId");
			// Channel is checked first, so an event carrying both ids removes the channel only and
			// leaves the product untouched.
			if (channelId != null) {
				deviceGroupManager.removeChannelFromTxa100(channelId);
			} else if (productId != null) {
				deviceGroupManager.removeProduct(productId);
			} else {
				logger.error("no product or channel id in event");
			}
		} catch (DeviceGroupException e) {
			// Only DeviceGroupException is caught; a ClassCastException from a non-Long id leaves
			// this method.
			logger.error("error while handling event", e);
		}
	}

	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	// Nulls the reference only if it still points at the departing service.
	protected void unbindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		if (this.deviceGroupManager == deviceGroupManager) {
			this.deviceGroupManager = null;
		}
	}

}
