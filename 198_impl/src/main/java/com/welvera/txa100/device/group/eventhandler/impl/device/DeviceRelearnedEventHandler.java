/*
 * Handles the device RELEARNED topic, whose single property holds one map per relearned device.
 * getGroups resets the DeviceGroupRelearner once, then feeds each valid device into it to collect
 * the rebuilt groups, and sendEvents announces each group and its members through
 * DeviceGroupEventPoster. Work is done per entry, so one bad entry is logged and skipped without
 * stopping the rest.
 */
package com.welvera.txa100.device.group.eventhandler.impl.device;

import com.welvera.knxng.device.group.eventposter.DeviceGroupEventPoster;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.relearning.DeviceGroupRelearner;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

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
@Properties({ @Property(name = EventConstants.EVENT_TOPIC, value = "com/welvera/knxng/device/RELEARNED") })
public class DeviceRelearnedEventHandler extends AbstractAsyncEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupRelearner deviceGroupRelearner;

	@Reference
	private DeviceGroupEventPoster deviceGroupEventPoster;

	public void doHandleEvent(Event event) {
		// Unchecked cast; a missing property yields null, which getGroups turns into an empty set,
		// so no events are posted.
		Collection<Map<String, Object>> relearnedDevicesProperties = (Collection<Map<String, Object>>) event.getProperty("relearnedDevicesProperties");
		Collection<DeviceGroup> relearnedGroups = getGroups(relearnedDevicesProperties);
		sendEvents(relearnedGroups);
	}

	private Collection<DeviceGroup> getGroups(Collection<Map<String, Object>> relearnedDevicesProperties) {
		// A HashSet, so a group returned for several devices is announced once, as far as
		// DeviceGroup's equals and hashCode treat the results as equal; two channels relearned
		// into group 5 give one ADDED event for group 5.
		Collection<DeviceGroup> relearnedGroups = new HashSet<DeviceGroup>();
		if (relearnedDevicesProperties != null) {
			// Called once per event before any addition, and only when there is something to
			// relearn.
			deviceGroupRelearner.init();
			for (Map<String, Object> relearnedDeviceProperties : relearnedDevicesProperties) {
				try {
					checkProperties(relearnedDeviceProperties);
					Long locationId = Long.valueOf((String) relearnedDeviceProperties.get("deviceLocation"));
					Long productId = (Long) relearnedDeviceProperties.get("productId");
					Long channelId = (Long) relearnedDeviceProperties.get("channelId");
					// Product wins here; the channel branch is reached only when productId is
					// null, which checkProperties ensures leaves a non-null channelId.
					if (productId != null) {
						relearnedGroups.add(deviceGroupRelearner.addProductToGroup(productId, locationId));
					} else {
						relearnedGroups.addAll(deviceGroupRelearner.addChannelToGroups(channelId, locationId));
					}
				} catch (DeviceGroupException e) {
					logger.error("error while relearning groups", e);
				}
			}
		}
		return relearnedGroups;
	}

	// Rejects an entry lacking deviceLocation or having neither productId nor channelId, turning
	// it into the DeviceGroupException logged by the caller.
	private void checkProperties(Map<String, Object> relearnedDeviceProperties) throws DeviceGroupException {
		if (relearnedDeviceProperties.get("deviceLocation") == null || (relearnedDeviceProperties.get("productId") == null && relearnedDeviceProperties.get("channelId") == null)) {
			throw new DeviceGroupException("invalid properties in relearned device event");
		}
	}

	private void sendEvents(Collection<DeviceGroup> relearnedGroups) {
		if (relearnedGroups != null) {
			for (DeviceGroup relearnedDeviceGroup : relearnedGroups) {
				// The group ADDED event is posted before the DEVICE_ADDED events for its members,
				// one per id from getDeviceIds.
				deviceGroupEventPoster.postGroupEvent("com/welvera/knxng/device/group/ADDED", relearnedDeviceGroup.getId());
				for (Long deviceId : relearnedDeviceGroup.getDeviceIds()) {
					deviceGroupEventPoster.postGroupDeviceEvent("com/welvera/knxng/device/group/DEVICE_ADDED", relearnedDeviceGroup.getId(), deviceId);
				}
			}
		}
	}

	protected void bindDeviceGroupRelearner(DeviceGroupRelearner deviceGroupRelearner) {
		this.deviceGroupRelearner = deviceGroupRelearner;
	}

	protected void unbindDeviceGroupRelearner(DeviceGroupRelearner deviceGroupRelearner) {
		if (this.deviceGroupRelearner == deviceGroupRelearner) {
			this.deviceGroupRelearner = null;
		}
	}

	protected void bindDeviceGroupEventPoster(DeviceGroupEventPoster deviceGroupEventPoster) {
		this.deviceGroupEventPoster = deviceGroupEventPoster;
	}

	protected void unbindDeviceGroupEventPoster(DeviceGroupEventPoster deviceGroupEventPoster) {
		if (this.deviceGroupEventPoster == deviceGroupEventPoster) {
			this.deviceGroupEventPoster = null;
		}
	}

}
