package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

/**
 * The properties of a device as a device configuration's filter sees them: "uid", "name", "tags" and
 * "objectClass", then the device's attributes. Keys are matched without regard to case.
 */
public class DeviceMatchProperties extends Dictionary<String, Object> {

	private final DeviceImpl device;

	public DeviceMatchProperties(DeviceImpl device) {
		this.device = device;
	}

	@Override
	public Object get(Object key) {
		// A non-String key throws ClassCastException and a null key throws NullPointerException.
		// Surrounding spaces and case are ignored, so "ObjectClass " matches.
		String keyLower = ((String) key).trim().toLowerCase();
		if (keyLower.equals("uid")) {
			return device.getUID();
		} else if (keyLower.equals("name")) {
			return device.getName();
		} else if (keyLower.equals("tags")) {
			return device.getTags();
		} else if (keyLower.equals("objectclass")) {
			return device.getObjectClass();
		}
		// An attribute called uid, name, tags or objectClass is shadowed by the fixed entries
		// above.
		return getIgnoreCase(device.getAttributes(), keyLower);
	}

	/**
	 * @return the value of the map's key that equals the given lower-case key without regard to case, or null
	 */
	static Object getIgnoreCase(Map<String, Object> map, String keyLower) {
		// A null attribute map is treated as having no attributes and yields null.
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// Only the stored key is lower-cased, so the caller must pass a key that is
				// already lower case. If two keys differ only in case, the first in iteration
				// order wins.
				if (entry.getKey().toLowerCase().equals(keyLower)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public int size() {
		// Only get is supported; counting, enumerating or changing these properties throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<String> keys() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Enumeration<Object> elements() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException();
	}
}
