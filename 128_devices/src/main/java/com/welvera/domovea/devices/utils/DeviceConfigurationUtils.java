/*
 * Treats a List of DeviceConfigurationBean as a configuration keyed by bean name, with lookups, an
 * insert-or-update family, merging, key extraction, filtering and field-by-field comparison. Every
 * addEntry overload ends in the six-argument version: it updates each bean whose name matches the
 * key, or appends a new bean when none does. putAll merges through that same rule. Most methods
 * treat a null list as holding no entries.
 */
package com.welvera.domovea.devices.utils;

import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.objects.DeviceConfigurationMetadataBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods around {@link DeviceConfigurationBean}
 *
 */
public class DeviceConfigurationUtils {

	private DeviceConfigurationUtils() {}
	
	public static boolean containsKey(List<DeviceConfigurationBean> configuration, String key) {
		
		// The flag is ORed for each entry, so the loop always visits the whole list instead of
		// stopping at the first match; a null list yields false.
		boolean containsKey = false;
		
		if (configuration != null) {
			for (DeviceConfigurationBean deviceConfigurationBean : configuration) {
				containsKey = containsKey || key.equals(deviceConfigurationBean.getName());
			}
		}
		
		return containsKey;
	}
	
	/**
	 * Returns null both when no bean has the key and when the matching bean holds a null value;
	 * use containsKey or getBean to tell these apart.
	 */
	public static String getValue(List<DeviceConfigurationBean> configuration, String key) {
		DeviceConfigurationBean entry = getBean(configuration, key);
		return entry == null ? null : entry.getValue();
	}
	
	/**
	 * Linear search that returns the first bean whose name equals key, so any later bean with the
	 * same name is never reached.
	 */
	public static DeviceConfigurationBean getBean(List<DeviceConfigurationBean> configuration, String key) {
		
		if (configuration != null) {
			for (DeviceConfigurationBean deviceConfigurationBean : configuration) {
				if (key.equals(deviceConfigurationBean.getName())) {
					return deviceConfigurationBean;
				}
			}
		}
		
		return null;
		
	}
	
	/**
	 * Merges the lists in argument order into a new list through addEntry, so a repeated key
	 * updates the earlier entry. Example: [a=1, available] then [a=2, unavailable] gives one entry
	 * a=2 that is still available, because an update leaves isAvailable unchanged. Type and
	 * available values are replaced only when the later metadata has them non-null. New entries
	 * are fresh beans rather than the input objects.
	 */
	@SafeVarargs
	public static List<DeviceConfigurationBean> putAll(List<DeviceConfigurationBean>...configurations) {
		
		List<DeviceConfigurationBean> result = new ArrayList<>();
		
		if (configurations != null) {
			for (List<DeviceConfigurationBean> list : configurations) {
				if (list != null) {
					for (DeviceConfigurationBean deviceConfigurationBean : list) {
						addEntry(result, deviceConfigurationBean);
					}
				}
			}
		}
		
		return result;
		
	}
	
	
	// ADD ENTRIES
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			DeviceConfigurationBean entry) {
		// Passing the entry's metadata object selects the overload that unpacks it into a type and
		// a list of available values.
		return addEntry(configuration, entry.getName(), entry.getValue(), entry.getIsAvailable(), entry.getMetadata());
	}
	
	/**
	 * Entries created through this overload are marked unavailable; null metadata means no type
	 * and no available values.
	 */
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, DeviceConfigurationMetadataBean metadata) {
		return addEntry(configuration, key, value, false, metadata == null ? null : metadata.getType(),
				metadata == null ? null : metadata.getAvailableValues());
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, Boolean isAvailable, DeviceConfigurationMetadataBean metadata) {
		return addEntry(configuration, key, value, isAvailable, metadata == null ? null : metadata.getType(),
				metadata == null ? null : metadata.getAvailableValues());
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key) {
		return addEntry(configuration, key, null);
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value) {
		return addEntry(configuration, key, value, false);
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, Boolean isAvailable) {
		// Casting null to String selects the type-based overload, since the metadata overload
		// would also accept a bare null.
		return addEntry(configuration, key, value, isAvailable, (String) null);
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, String type) {
		return addEntry(configuration, key, value, false, type, (List<String>) null);
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, Boolean isAvailable, String type) {
		return addEntry(configuration, key, value, isAvailable, type, (List<String>) null);
	}
	
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, String type, List<String> availableValues) {
		return addEntry(configuration, key, value, false, type, availableValues);
	}
	
	/**
	 * Core insert-or-update; it returns null and changes nothing when configuration is null.
	 */
	public static DeviceConfigurationBean addEntry(List<DeviceConfigurationBean> configuration, 
			String key, String value, Boolean isAvailable, String type, List<String> availableValues) {
		
		DeviceConfigurationBean addedEntry = null;
		
		if (configuration != null) {
			// Adding key to this set after the scan succeeds only when no existing bean carries
			// that name.
			Set<String> uniqueKeys = new HashSet<>();
			for (DeviceConfigurationBean deviceConfigurationBean : configuration) {
				uniqueKeys.add(deviceConfigurationBean.getName());
				// Every matching bean is updated, so with duplicated names all of them get the
				// value and the last one is returned; isAvailable of an existing bean is left as
				// it was.
				if (key.equals(deviceConfigurationBean.getName())) {
					addedEntry = deviceConfigurationBean;
					deviceConfigurationBean.setValue(value);
					updateDeviceConfigurationBeanMetadata(deviceConfigurationBean, type, availableValues);
				}
			}
			if (uniqueKeys.add(key)) {
				// A new bean always gets a non-null metadata object, even when type and
				// availableValues are both null.
				addedEntry = new DeviceConfigurationBean(key, value, isAvailable, new DeviceConfigurationMetadataBean(type, availableValues));
				configuration.add(addedEntry);
			}
		}
		
		return addedEntry;
		
	}

	/**
	 * Creates missing metadata from both arguments, but on existing metadata replaces only the
	 * fields whose argument is non-null, so passing null never clears a stored type or value list.
	 */
	private static void updateDeviceConfigurationBeanMetadata(
			DeviceConfigurationBean deviceConfigurationBean, String type,
			List<String> availableValues) {
		if (deviceConfigurationBean.getMetadata() == null) {
			deviceConfigurationBean.setMetadata(new DeviceConfigurationMetadataBean(type, availableValues));
		}
		else {
			DeviceConfigurationMetadataBean metadata = deviceConfigurationBean.getMetadata();
			if (type != null) {
				metadata.setType(type);
			}
			if (availableValues != null) {
				metadata.setAvailableValues(availableValues);
			}
		}
	}
	
	/**
	 * Keeps the first bean for each name, in the original order, and shares those bean objects
	 * with the input; the list must be non-null.
	 */
	public static List<DeviceConfigurationBean> keepOnlyUniqueKeys(List<DeviceConfigurationBean> configuration) {
		List<DeviceConfigurationBean> result= new ArrayList<>();
		Set<String> uniqueKeys = new HashSet<>();
		for (DeviceConfigurationBean deviceConfigurationBean : configuration) {
			if (uniqueKeys.add(deviceConfigurationBean.getName())) {
				result.add(deviceConfigurationBean);
			}
		}
		return result;
	}
	
	public static Set<String> getAllKeys(List<DeviceConfigurationBean> configuration) {
		
		Set<String> keys = new HashSet<>();
		
		if (configuration != null) {
			for (DeviceConfigurationBean entry : configuration) {
				keys.add(entry.getName());
			}
		}
		
		return keys;
		
	}
	
	public static Set<String> getAvailableKeys(List<DeviceConfigurationBean> configuration) {
		
		Set<String> keys = new HashSet<>();
		
		if (configuration != null) {
			for (DeviceConfigurationBean entry : configuration) {
				Boolean isAvailable = entry.getIsAvailable();
				// A null isAvailable counts as unavailable.
				if (isAvailable != null && isAvailable) {
					keys.add(entry.getName());
				}
			}
		}
		
		return keys;
		
	}
	
	/**
	 * Returns a new list holding only the {@link DeviceConfigurationBean} whose name belongs to the given set
	 */
	public static List<DeviceConfigurationBean> retainOnlyKeys(List<DeviceConfigurationBean> configuration, Set<String> keys) {
		
		List<DeviceConfigurationBean> filteredList= new ArrayList<>();
		
		// A null argument gives an empty list; the kept entries are the same objects, in input
		// order.
		if (configuration != null && keys != null) {
			for (DeviceConfigurationBean entry : configuration) {
				if (keys.contains(entry.getName())) {
					filteredList.add(entry);
				}
			}
		}
		
		return filteredList;
	}
	
	/**
	 * Order-insensitive: sizes must match, and each bean of config1 must equal, field by field,
	 * the first bean of config2 that has the same name. Example: [a=1, b=2] equals [b=2, a=1]; two
	 * null lists are equal, one null list is not.
	 */
	public static boolean deepEquals(List<DeviceConfigurationBean> config1, List<DeviceConfigurationBean> config2) {
		if (config1 == null || config2 == null) {
			return config1 == null && config2 == null;
		}
		
		if (config1.size() == config2.size()) {
			for (DeviceConfigurationBean bean : config1) {
				if (!deepEquals(bean, getBean(config2, bean.getName()))) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean deepEquals(DeviceConfigurationBean config1, DeviceConfigurationBean config2) {
		if (config1 == null || config2 == null) {
			return config1 == null && config2 == null;
		}
		
		return equals(config1.getName(), config2.getName())&&equals(config1.getValue(), config2.getValue())
				&&equals(config1.getIsAvailable(), config2.getIsAvailable())&&deepEquals(config1.getMetadata(), config2.getMetadata());
	}
	
	public static boolean deepEquals(DeviceConfigurationMetadataBean metadata1, DeviceConfigurationMetadataBean metadata2) {
		if (metadata1 == null || metadata2 == null) {
			return metadata1 == null && metadata2 == null;
		}
		// Available value lists are compared with List.equals, so the same values in another order
		// do not match.
		return equals(metadata1.getType(), metadata2.getType())&&equals(metadata1.getAvailableValues(), metadata2.getAvailableValues());
	}
	
	/**
	 * Null-safe: two nulls are equal, while a null and a non-null are not.
	 */
	private static boolean equals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
}
