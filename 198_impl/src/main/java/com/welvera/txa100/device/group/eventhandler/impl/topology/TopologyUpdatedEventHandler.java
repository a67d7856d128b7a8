/*
 * Keeps device groups in step with topology changes. Each location ID listed in an UPDATED event
 * is parsed as a group ID, and the manager then either removes that group or gets or creates it,
 * depending on a removal flag in the same event. An event without the ID list changes nothing.
 */
package com.welvera.txa100.device.group.eventhandler.impl.topology;

import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.List;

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
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = { "com/hg/osgi/fwk/services/topology/UPDATED" })
})
public class TopologyUpdatedEventHandler extends AbstractAsyncEventHandler {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupManager deviceGroupManager;

	@SuppressWarnings("unchecked")
	@Override
	public void doHandleEvent(Event event) {
		List<String> modifiedLocationIds = (List<String>)event.getProperty("topologyUpdateServiceListId");

		if (modifiedLocationIds != null) {
			// The flag is read once and applies to every ID in the list.
			boolean isRemoved = getIsRemoved(event);

			for (String modifiedLocationId : modifiedLocationIds) {
				// Each ID has its own try, so a value that does not parse as a long, such as
				// "abc", or a manager failure is logged and the loop continues with the next ID.
				try {
					if (isRemoved) {
						deviceGroupManager.remove(Long.valueOf(modifiedLocationId));
					} else {
						deviceGroupManager.getOrCreate(Long.valueOf(modifiedLocationId));
					}
					
				} catch (NumberFormatException | DeviceGroupException e) {
					logger.error("error while modifying device group on location modification event", e);
				}
			}
		}
	}
	
	private boolean getIsRemoved(Event event) {
		// A missing removal property counts as false, so an event that only lists IDs creates
		// groups rather than removing them.
		return event.getProperty("topologyUpdateServiceIsRemoved") != null
				&& (Boolean)event.getProperty("topologyUpdateServiceIsRemoved");
	}
	
	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	protected void unbindDeviceGroupManager(DeviceGroupManager manager) {
		if (deviceGroupManager == manager) {
			deviceGroupManager = null;
		}
	}
}
