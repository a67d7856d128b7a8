/*
 * Creates or republishes device groups once an installation has been opened and its bus comparison
 * has finished, in either order. Two volatile flags record which of the two events has been seen.
 * Whichever handler call sees the second event initializes groups through the manager if the store
 * is empty, and it posts an IMPORTED event carrying the group IDs. When both flags are set they
 * are cleared, so the next open/compare pair starts fresh.
 */
package com.welvera.txa100.device.group.eventhandler.impl.installation;

import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.eventposter.DeviceGroupEventPoster;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true)
@Service
@Properties(value = { @Property(name = EventConstants.EVENT_TOPIC, value = { "productsFoundOnBus",
		"productsNotFoundOnBus", "com/welvera/knxng/services/installation/InstallationEvent/OPENED"}) })
public class InstallationComparisonEventHandler extends AbstractAsyncEventHandler implements EventHandler {
	@Reference
	private DeviceGroupManager deviceGroupManager;
	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	@Reference
	private DeviceGroupEventPoster eventPoster;
	
	// Read by the other topic branch to tell whether both events have now been seen.
	private volatile boolean isInstallationOpened;
	private volatile boolean isInstallationCompared;

	@Override
	public void doHandleEvent(Event event) {
		try {
			// Every topic other than OPENED falls to the else branch and counts as a finished
			// comparison, whether or not products were found on the bus.
			if ("com/welvera/knxng/services/installation/InstallationEvent/OPENED".equals(event.getTopic())) {
				isInstallationOpened = true;
				
				// Groups already in the store are republished straight away, without waiting for
				// the comparison. An empty store is initialized only after both events have been
				// seen. Example: with an empty store, OPENED followed by productsFoundOnBus posts
				// nothing on the first event and posts the initialized IDs on the second.
				if (!deviceGroupDAO.findAll().isEmpty()) {
					eventPoster.postImportedGroupEvents("com/welvera/knxng/device/group/IMPORTED", getGroupIds(deviceGroupDAO.findAll()));
				} else if (isInstallationCompared && deviceGroupDAO.findAll().isEmpty()) {
					eventPoster.postImportedGroupEvents("com/welvera/knxng/device/group/IMPORTED", 
							getGroupIds(deviceGroupManager.initDeviceGroups()));
				}
				
			} else {
				isInstallationCompared = true;
				
				if (isInstallationOpened && deviceGroupDAO.findAll().isEmpty()) {
					eventPoster.postImportedGroupEvents("com/welvera/knxng/device/group/IMPORTED", 
							getGroupIds(deviceGroupManager.initDeviceGroups()));
				}
			}
		} finally {
			// both events seen: reset for the next installation cycle
			if (isInstallationOpened && isInstallationCompared) {
				isInstallationOpened = false;
				isInstallationCompared = false;
			}
		}
	}


	// Collects the ID of each group in iteration order; an empty collection gives an empty list.
	private List<Long> getGroupIds(Collection<DeviceGroup> groups) {
		List<Long> groupIds = new ArrayList<Long>();
		
		for (DeviceGroup dg : groups) {
			groupIds.add(dg.getId());
		}
		
		return groupIds;
	}
	
	protected void bindDeviceGroupManager(DeviceGroupManager deviceGroupManager) {
		this.deviceGroupManager = deviceGroupManager;
	}

	protected void unbindDeviceGroupManager(DeviceGroupManager manager) {
		if (deviceGroupManager == manager) {
			this.deviceGroupManager = null;
		}
	}

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO dao) {
		if (deviceGroupDAO == dao) {
			deviceGroupDAO = null;
		}
	}
	
	protected void bindEventPoster(DeviceGroupEventPoster eventPoster) {
		this.eventPoster = eventPoster;
	}
	
	protected void unbindEventPoster(DeviceGroupEventPoster poster) {
		if (eventPoster == poster) {
			eventPoster = null;
		}
	}
}
