/*
 * Holds one OSGi event handler together with the service properties it is registered under: its
 * topics and an event filter that joins the caller's device filter with a UID filter built from
 * the devices of the matching zones. The topic and filter settings are stored by the four-argument
 * update, and the filter is rebuilt and applied by update(HomeDevice[]). A new instance must get
 * update(HomeDevice[]) before register, so the filter is already in the properties at
 * registration.
 */
package com.zalnoren.mbs.impl.services.hdm.util.event;

import com.zalnoren.mbs.services.hdm.HomeDevice;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventHandlerRegistration {
	/**
	 * Stays null until register; ZoneUtilityImpl reads it directly to decide whether to
	 * unregister.
	 */
	ServiceRegistration servReg;

	private Hashtable servProps;

	private EventHandler handler;

	private String deviceFilter;

	String zoneFilter;

	boolean includeChildZones;

	public EventHandlerRegistration(EventHandler handler, String[] topics,
		String deviceFilter, String zoneFilter, boolean includeChildZones) {
		this.handler = handler;
		servProps = new Hashtable(3);
		update(topics, deviceFilter, zoneFilter, includeChildZones);
	}

	void update(String[] topics, String deviceFilter,
		String zoneFilter, boolean includeChildZones) {
		servProps.put(EventConstants.EVENT_TOPIC, topics);
		this.deviceFilter = deviceFilter;
		this.zoneFilter = zoneFilter;
		this.includeChildZones = includeChildZones;
	}

	void register(BundleContext bc) {
		servReg = bc.registerService(EventHandler.class.getName(), handler, servProps);
	}

	/**
	 * Example: with deviceFilter "(type=lamp)" and zone devices with UIDs a and b, the filter
	 * becomes "(&(|(UID=a)(UID=b))(type=lamp))"; with a null deviceFilter it is just the UID part.
	 */
	boolean update(HomeDevice[] zoneDevices) {
		String zoneDeviceFilter = getDeviceFilter(zoneDevices);
		String filter;
		if (deviceFilter == null) {
			filter = zoneDeviceFilter;
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("(&");
			sb.append(zoneDeviceFilter);
			sb.append(deviceFilter);
			sb.append(')');
			filter = sb.toString();
		}
		servProps.put(EventConstants.EVENT_FILTER, filter);
		// Returns false when not yet registered; the caller then registers, and the properties
		// already hold the new filter.
		if (servReg != null) {
			servReg.setProperties(servProps);
			return true;
		}
		return false;
	}

	/**
	 * Gets the filter that matches any of the UIDs of the devices.
	 * @return the device filter
	 */
	private static final String getDeviceFilter(HomeDevice[] devices) {
		if (devices == null || devices.length == 0) {
			return "(!(UID=*))"; // matches no device
		}
		if (devices.length == 1) {
			return "(UID=" + devices[0].getUID() + ")";
		}
		// the devices.length > 1
		StringBuffer sb = new StringBuffer();
		sb.append("(|");
		for (int i = 0; i < devices.length; i++) {
			sb.append('(').append("UID").append('=').append(devices[i].getUID()).append(')');
		}
		sb.append(')');
		return sb.toString();
	}


}
