package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.daapi.devices.FunctionalItemImpl;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

/**
 * The properties of a device item as an item configuration's filter sees them: "uid", "name", "tags" and
 * "objectClass" (the item's class names), then the item's attributes. Keys are matched without regard to case.
 */
public class DeviceItemMatchProperties extends Dictionary<String, Object> {

	private final FunctionalItemImpl item;
	private final List<String> itemClassNames;

	public DeviceItemMatchProperties(FunctionalItemImpl item, List<String> itemClassNames) {
		this.item = item;
		this.itemClassNames = itemClassNames;
	}

	@Override
	public Object get(Object key) {
		// The key must be a String, or a ClassCastException is thrown; a null key throws
		// NullPointerException. Trimming and lower-casing let " UID" match "uid".
		String keyLower = ((String) key).trim().toLowerCase();
		if (keyLower.equals("uid")) {
			return item.getUID();
		} else if (keyLower.equals("name")) {
			return item.getName();
		} else if (keyLower.equals("tags")) {
			return item.getTags();
		} else if (keyLower.equals("objectclass")) {
			// The list is returned as given, not copied.
			return itemClassNames;
		}
		// An attribute named like one of the four fixed keys is never reached, because those keys
		// are answered first.
		return DeviceMatchProperties.getIgnoreCase(item.getAttributes(), keyLower);
	}

	@Override
	public int size() {
		// Only get is supported, so a filter that counts, enumerates or changes these properties
		// fails here.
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
