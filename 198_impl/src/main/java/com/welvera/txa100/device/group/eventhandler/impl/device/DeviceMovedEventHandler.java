/*
 * Reacts to the device MOVED topic by removing a channel or product from the group for its old
 * location and adding it to the group for its new one, both through DeviceGroupManager. Both
 * location strings are parsed before any group is touched, and the channel id wins when both ids
 * are set.
 */
package com.welvera.txa100.device.group.eventhandler.impl.device;

import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.hg.osgi.fwk.services.topology.TopologyConstants;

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
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/device/MOVED") })
public class DeviceMovedEventHandler extends AbstractAsyncEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupManager deviceGroupManager;

	public void doHandleEvent(Event event) {
		try {
			Long channelId = (Long) event.getProperty("channelId");
			Long productId = (Long) event.getProperty("productId");
			// Parsed up front, so a missing or non-numeric deviceLocation throws
			// NumberFormatException before any removal happens, leaving group membership
			// unchanged.
			Long locationId = Long.valueOf((String) event.getProperty("deviceLocation"));
			Long oldLocationId = getOldLocation((String) event.getProperty("deviceOldLocation"));
			if (channelId != null) {
				// Removal runs before the add; if removal throws DeviceGroupException the add is
				// skipped and the error is only logged.
				deviceGroupManager.removeChannelFromGroup(channelId, oldLocationId);
				deviceGroupManager.addChannelToGroup(channelId, locationId);
			} else if (productId != null) {
				deviceGroupManager.removeProductFromGroup(productId, oldLocationId);
				deviceGroupManager.addProductToGroup(productId, locationId);
			} else {
				logger.error("no product or channel id in event");
			}
		} catch (DeviceGroupException e) {
			logger.error("error while hanling channel updated event", e);
		}
	}

	// Maps an absent old location to TopologyConstants.ROOT_ID, so a device with no prior location
	// is removed from the root group; "7" yields 7.
	private Long getOldLocation(String oldLocationString) {
		if (oldLocationString == null) {
			return TopologyConstants.ROOT_ID;
		}
		return Long.valueOf(oldLocationString);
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
