package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.onvif.da.items.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.da.items.Configuration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes the ONVIF protocol adapter: its name, version and the device classes it handles
 * (the ONVIF discovery controller plus the classes the device class providers bring), and per device class the
 * properties its items last reported.
 */
public class ProtocolAdapterInfoImpl implements ProtocolAdapterInfo {

	/**
	 * Static, so all instances share it; keyed by device class name and guarded by its own
	 * monitor.
	 */
	private static final Map<String, Map<String, String>> dcProperties = new HashMap<String, Map<String, String>>();

	private static final String[] DEFAULT_DEVICE_CLASS_TYPES = new String[]{"general"};
	private static final String NAME = "ONVIF";
	private static final String VERSION = "1.0.0";

	/**
	 * Guarded by itself; keeps the order of adding.
	 */
	private final List<String> deviceClasses = new LinkedList<String>();

	public ProtocolAdapterInfoImpl() {
		deviceClasses.add(OnvifDiscovery.class.getName());
		deviceClasses.add(Configuration.class.getName()); // the item each camera's home device gets from this adapter
	}

	/** Keeps the properties last reported by the items of a device class. */
	public static void setDCProperties(String deviceClass, Map<String, String> props) {
		synchronized (dcProperties) {
			// Copied, so later changes to the caller's map do not show here.
			dcProperties.put(deviceClass, new HashMap<String, String>(props));
		}
	}

	public void addDeviceClasses(Set<Class<? extends FunctionalItem>> classes) {
		synchronized (deviceClasses) {
			for (Class<? extends FunctionalItem> c : classes) {
				// Null and already known classes are skipped, so each name is listed once.
				if (c != null && !deviceClasses.contains(c.getName())) {
					deviceClasses.add(c.getName());
				}
			}
		}
	}

	public void removeDeviceClasses(Set<Class<? extends FunctionalItem>> classes) {
		synchronized (deviceClasses) {
			for (Class<? extends FunctionalItem> c : classes) {
				if (c != null) {
					// Also removes the two classes added by the constructor when they are passed.
					deviceClasses.remove(c.getName());
				}
			}
		}
	}

	public String getName() {
		return NAME;
	}

	public String getVersion() {
		return VERSION;
	}

	public int getOperations() {
		return 0;
	}

	public String[] getDeviceClasses() {
		synchronized (deviceClasses) {
			// Copied under the lock, so callers can iterate without it.
			return deviceClasses.toArray(new String[deviceClasses.size()]);
		}
	}

	public String[] getDeviceClassTypes(String deviceClass) {
		// Every device class has the same type.
		return DEFAULT_DEVICE_CLASS_TYPES;
	}

	public Map getProperties(String deviceClass) {
		synchronized (dcProperties) {
			Map<String, String> props = dcProperties.get(deviceClass);
			// A copy, so callers cannot change the stored map; null for a class that never
			// reported.
			return props == null ? null : new HashMap<String, String>(props);
		}
	}

	public Map getPropertyMetaData(String propertyName) {
		return null;
	}

	public long getMinimalPollingInterval() {
		return 0;
	}
}
