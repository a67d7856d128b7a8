/*
 * Keeps the adapter's home devices in step with four ONVIF device topics it subscribes to through
 * the OSGi event admin. An added device that the factory knows gets a home device if it has none.
 * Removed, updated and info-updated events go to the existing home device. Events arrive only
 * after register; unregister may be called more than once.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.onvif.EventConstants;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifFactory;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Follows the ONVIF core's device events for the protocol adapter: a device the factory added
 * gets a home device, a removed one loses it, and updates (online state, topic set, device info)
 * go to the device's home device.
 */
public class OnvifEventHandler implements EventHandler {

	private final BundleContext bc;
	private final HomeProtocolAdapterImpl adapter;
	private ServiceRegistration registration;

	public OnvifEventHandler(BundleContext bc, HomeProtocolAdapterImpl adapter) {
		this.bc = bc;
		this.adapter = adapter;
	}

	public void register() {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, new String[] {
				EventConstants.TOPIC_DEVICE_ADDED, EventConstants.TOPIC_DEVICE_REMOVED,
				EventConstants.TOPIC_DEVICE_UPDATED, EventConstants.TOPIC_DEVICE_INFO_UPDATED});
		registration = bc.registerService(EventHandler.class.getName(), this, props);
	}

	public void unregister() {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	public void handleEvent(Event event) {
		Object id = event.getProperty(EventConstants.PROPERTY_DEVICE_ID);
		if (id == null) {
			return;
		}
		String uid = id.toString();
		String topic = event.getTopic();
		// Looked up before the topic is checked; for any topic other than added, an unknown uid
		// ends the handling quietly.
		HomeDeviceSpiImpl hd = adapter.getDevice(uid);
		try {
			if (EventConstants.TOPIC_DEVICE_ADDED.equals(topic)) {
				OnvifFactory factory = adapter.getFactory();
				OnvifDevice device = factory != null ? factory.getDevice(uid) : null;
				// Skips a device that already has a home device, so a repeated added event adds
				// nothing, and skips one the factory cannot return.
				if (hd == null && device != null) {
					adapter.addDeviceToFactory(device);
				}
			} else if (hd == null) {
				return;
			} else if (EventConstants.TOPIC_DEVICE_REMOVED.equals(topic)) {
				adapter.homeDeviceRemoved(uid);
			} else if (EventConstants.TOPIC_DEVICE_UPDATED.equals(topic)) {
				// The topic set flag counts only when the property is Boolean.TRUE; a missing or
				// other value passes false.
				hd.deviceUpdated(Boolean.TRUE.equals(event.getProperty(EventConstants.PROPERTY_TOPIC_SET_UPDATED)));
			} else {
				hd.deviceInfoUpdated();
			}
		} catch (RuntimeException e) {
			Logger.error("Cannot handle ONVIF event " + topic + " for " + uid, e);
		}
	}
}
