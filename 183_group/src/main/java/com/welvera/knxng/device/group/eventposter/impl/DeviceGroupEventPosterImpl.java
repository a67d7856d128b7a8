/*
 * Posts device group notifications through the OSGi EventAdmin, putting group and device ids in
 * the event properties under "deviceGroupId" and "deviceId". Every post method first checks a
 * shared volatile flag and returns without sending while it is false. DeviceGroupManagerImpl
 * clears the flag with deactivate during initDeviceGroups and restores it with activate in a
 * finally block, so bulk initialisation sends no events. EventAdmin.postEvent delivers
 * asynchronously, so handlers may run after the caller has moved on.
 */
package com.welvera.knxng.device.group.eventposter.impl;

import com.welvera.knxng.device.group.eventposter.DeviceGroupEventPoster;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
@Service(DeviceGroupEventPoster.class)
public class DeviceGroupEventPosterImpl implements DeviceGroupEventPoster {

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private DeviceGroupDAO deviceGroupDAO;
	
	/**
	 * Volatile so a change made by one thread is seen by threads posting events; starts true so
	 * events flow before any activate call.
	 */
	private volatile boolean isActivated = true;

	@Override
	public void postGroupDeviceEvent(String topic, Long deviceGroupId, Long deviceId) {
		if (isActivated) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("deviceGroupId", deviceGroupId);
			properties.put("deviceId", deviceId);
			eventAdmin.postEvent(new Event(topic, properties));
		}
	}

	@Override
	public void postGroupEvent(String topic, Long deviceGroupId) {
		if (isActivated) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("deviceGroupId", deviceGroupId);
			eventAdmin.postEvent(new Event(topic, properties));
		}
	}
	
	/**
	 * The whole id list goes under the same "deviceGroupId" key that the other methods fill with a
	 * single Long, so handlers must check the value's type.
	 */
	public void postImportedGroupEvents(String topic, List<Long> deviceGroupsIds) {
		if (isActivated) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("deviceGroupId", deviceGroupsIds);
			eventAdmin.postEvent(new Event(topic, properties));
		}
	}

	@Override
	public void deactivate() {
		this.isActivated = false;
	}

	@Override
	public void activate() {
		this.isActivated = true;
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	/**
	 * Clears the field only if the departing service is the one held, so a newer binding is not
	 * lost.
	 */
	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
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
}
