/*
 * Describes a Bluetooth LE protocol adapter to a device-management layer: a fixed name and
 * version, one device class type, an operations value, and a table of property names, each paired
 * with a metadata map. The two static maps are filled by init, which every constructor call runs,
 * so all instances share the same property entries and each new instance writes them again. Device
 * classes are kept per instance as a list of class names that starts with two entries. That list
 * changes through addDeviceClasses and removeDeviceClasses and is copied out by getDeviceClasses,
 * all under the same lock object.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.da.items.maintenance.Discovery;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtocolAdapterInfoImpl implements ProtocolAdapterInfo {

	/**
	 * Only the keys carry meaning here, since init stores null for every value. getProperties
	 * hands out this map itself rather than a copy.
	 */
	private static final Map<String, Object> properties = new HashMap<String, Object>();
	/**
	 * Keyed by the same names as properties; each value is a separate map holding "access" and
	 * "description", plus "resolution" for the device address.
	 */
	private static final Map<String, Map<String, Object>> propertiesMetadata = new HashMap<String, Map<String, Object>>();

	private static final String[] DEFAULT_DEVICE_CLASS_TYPES = new String[]{"general"};
	private static final String NAME = "BluetoothLE";
	private static final String VERSION = "1.0.0";

	/**
	 * Holds class names, not Class objects; duplicates are possible because adding does not check
	 * for an existing name.
	 */
	private List<String> deviceClasses = new LinkedList<String>();
	/**
	 * Guards every read and write of deviceClasses in this class.
	 */
	private Object lock = new Object();

	public ProtocolAdapterInfoImpl() {
		// The list starts with these two names before anything is added.
		deviceClasses.add(Discovery.class.getName());
		deviceClasses.add(BleDevice.class.getName());
		init();
	}

	/**
	 * Each entry gets a fresh metadata map so no two properties share one. HashMap.put replaces an
	 * existing key, so repeating a name or running init again leaves the key set unchanged.
	 */
	private void init() {
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Device physical address.");
		metadata.put("resolution", "mandatory");
		propertiesMetadata.put("bluetooth.le.device.address", metadata);
		// The value is left null; the entry only declares that the property exists.
		properties.put("bluetooth.le.device.address", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Device address type.");
		propertiesMetadata.put("bluetooth.le.device.address.type", metadata);
		properties.put("bluetooth.le.device.address.type", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Controller physical address.");
		propertiesMetadata.put("controller.id", metadata);
		properties.put("controller.id", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Model number that is assigned by the device vendor.");
		propertiesMetadata.put("model", metadata);
		properties.put("model", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Serial number for a particular instance of the device.");
		propertiesMetadata.put("serial.number", metadata);
		properties.put("serial.number", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Firmware revision for the firmware within the device.");
		propertiesMetadata.put("firmware.version", metadata);
		properties.put("firmware.version", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Model number that is assigned by the device vendor.");
		propertiesMetadata.put("model", metadata);
		properties.put("model", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Serial number for a particular instance of the device.");
		propertiesMetadata.put("serial.number", metadata);
		properties.put("serial.number", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Firmware revision for the firmware within the device.");
		propertiesMetadata.put("firmware.version", metadata);
		properties.put("firmware.version", null);


		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Manufacturer identifier.");
		propertiesMetadata.put("bluetooth.le.device.manufacturer.id", metadata);
		properties.put("bluetooth.le.device.manufacturer.id", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Software revision for the software within the device.");
		propertiesMetadata.put("bluetooth.le.device.software.revision", metadata);
		properties.put("bluetooth.le.device.software.revision", null);

		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Organisationally unique identifier.");
		propertiesMetadata.put("bluetooth.le.device.organizationally.unique.id", metadata);
		properties.put("bluetooth.le.device.organizationally.unique.id", null);
		
		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Identifies the source of the Vendor ID field.");
		propertiesMetadata.put("bluetooth.le.device.vendor.id.source", metadata);
		properties.put("bluetooth.le.device.vendor.id.source", null);
		
		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Identifies the product vendor from the namespace in the Vendor ID Source.");
		propertiesMetadata.put("bluetooth.le.device.vendor.id", metadata);
		properties.put("bluetooth.le.device.vendor.id", null);
		
		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Manufacturer managed identifier for this product.");
		propertiesMetadata.put("bluetooth.le.device.product.id", metadata);
		properties.put("bluetooth.le.device.product.id", null);
		
		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "Manufacturer managed version for this product.");
		propertiesMetadata.put("bluetooth.le.device.product.version", metadata);
		properties.put("bluetooth.le.device.product.version", null);
		
		
		metadata = new HashMap<String, Object>();
		metadata.put("access", "R");
		metadata.put("description", "A list of supported Gatt Service UUIDs.");
		propertiesMetadata.put("bluetooth.le.service.uuid.array", metadata);
		properties.put("bluetooth.le.service.uuid.array", null);
		
	}

	@Override
	public String[] getDeviceClassTypes(String deviceClass) {
		// The deviceClass argument is ignored, and the same static array is returned for every
		// call, including null.
		return DEFAULT_DEVICE_CLASS_TYPES;
	}

	@Override
	public String[] getDeviceClasses() {
		String[] array = null;
		synchronized (lock) {
			// The copy is built inside the lock, so the caller gets a snapshot whose length
			// matches the list at that moment; later adds or removes do not change it.
			array = new String[deviceClasses.size()];
			int i = 0;
			for (String c : deviceClasses) {
				array[i] = c;
				i++;
			}
		}
		return array;
	}

	@Override
	public long getMinimalPollingInterval() {
		return 0;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getOperations() {
		return 28;
	}

	@Override
	public Map<String, Object> getProperties(String deviceClass) {
		Map<String, Object> props = null;
		// Only a null deviceClass gets the property map. Any non-null name, even one from
		// getDeviceClasses, yields null.
		if (deviceClass == null) {
			props = properties;
		}
		return props;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propName) {
		Map<String, Object> metadata = null;
		// A null name returns null without a lookup; an unknown name also yields null from get.
		if (propName != null) {
			metadata = propertiesMetadata.get(propName);
		}
		return metadata;
	}

	@Override
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * A null set is ignored and null elements are skipped. Names are appended without a duplicate
	 * check, so adding BleDevice again gives two BleDevice entries.
	 */
	public void addDeviceClasses(Set<Class<? extends FunctionalItem>> deviceClasses) {
		synchronized (lock) {
			if (deviceClasses==null) {
				return;
			}
			for (Class<? extends FunctionalItem> c : deviceClasses) {
				if (c != null) {
					this.deviceClasses.add(c.getName());
				}
			}
		}
	}
	
	/**
	 * List.remove(Object) drops only the first matching name, so a class added twice stays listed
	 * after one removal and needs a second.
	 */
	void removeDeviceClasses(Set<Class<? extends FunctionalItem>> deviceClasses) {
		synchronized (lock) {
			if (deviceClasses==null) {
				return;
			}
			for (Class<? extends FunctionalItem> c : deviceClasses) {
				if (c != null) {
					this.deviceClasses.remove(c.getName());
				}
			}
		}
	}
	
}
