package com.zalnoren.mbs.impl.services.da.internal.db.convert_20_to_21;

import com.zalnoren.mbs.impl.services.da.internal.DAProperty;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices.ExternalizableDevice17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices.ExternalizableDevice21;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices.ExternalizableItem17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.daapi.devices.ExternalizableItem21;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableHomeDevice17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableHomeDevice21;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Converts the data model from version 20 to 21.
 */
public class Convert20To21 extends ConvertDB {
	private static final String DA_API = "DA_API";
	private static final String HDM_API = "HDM_API";
	private static final String HDM_SPI = "HDM_SPI";
	private static final String INTERNAL = "Internal";
	private static final String DEVICES = "Devices";
	private static final String ITEMS = "Items";

	private static final String[] PATH_HDM_API = new String[] {"HDM", HDM_API};
	private static final String[] PATH_HDM_API_DEVICES = new String[] {"HDM", HDM_API, DEVICES};
	private static final String[] PATH_HDM_API_DEVICE = new String[] {"HDM", HDM_API, DEVICES, null};
	private static final String[] PATH_HDM_SPI_DEVICES = new String[] {"HDM", HDM_SPI, DEVICES};
	private static final String[] PATH_HDM_SPI_DEVICE = new String[] {"HDM", HDM_SPI, DEVICES, null};
	private static final String[] PATH_DA_API = new String[] {"HDM", DA_API};
	private static final String[] PATH_DA_API_DEVICES = new String[] {"HDM", DA_API, DEVICES};
	private static final String[] PATH_DA_API_DEVICE = new String[] {"HDM", DA_API, DEVICES, null};
	private static final String[] PATH_DA_API_ITEMS = new String[] {"HDM", DA_API,  ITEMS};
	private static final String[] PATH_DA_API_ITEM = new String[] {"HDM", DA_API, ITEMS, null};
	private static final String[] PATH_INTERNAL = new String[] {"HDM", INTERNAL};
	private static final String[] PATH_INTERNAL_DEVICES = new String[] {"HDM", INTERNAL, DEVICES};
	private static final String[] PATH_INTERNAL_DEVICE = new String[] {"HDM", INTERNAL, DEVICES, null};

	private DAPropertyManager daPropertyManager;
	/**
	 * @param daPropertyManager the property manager.
	 */
	public Convert20To21(DAPropertyManager daPropertyManager) {
		this.daPropertyManager = daPropertyManager;
	}

	@Override
	protected void convertDB(DB db) throws IOException {
		// Old subtrees are deleted and replaced only when convertDevices found at least one
		// internal device; otherwise the store stays as it is.
		boolean isDeviceConverted = convertDevices(db);
		if (isDeviceConverted) {
			// delete old paths
			db.delete(PATH_HDM_API_DEVICES);
			db.delete(PATH_DA_API_DEVICES);
			db.delete(PATH_DA_API_ITEMS);
			db.delete(PATH_INTERNAL_DEVICES);
			
			// move converted paths
			convertPath_4[2] = INTERNAL;
			convertPath_4[3] = DEVICES;
			db.move(convertPath_4, PATH_INTERNAL);
			
			convertPath_4[2] = HDM_API;
			// The DA_API and HDM_API subtrees are written only when such devices were converted,
			// so each move is guarded by a presence check, unlike the Internal move above it.
			if (db.isPresent(convertPath_4)) {
				db.move(convertPath_4, PATH_HDM_API);
			}
			convertPath_4[2] = DA_API;
			if (db.isPresent(convertPath_4)) {
				db.move(convertPath_4, PATH_DA_API);
			}
			// Only index 3 changes here, so index 2 is still DA_API and this checks the converted
			// items subtree; it is moved under the same DA_API root as the devices.
			convertPath_4[3] = ITEMS;
			if (db.isPresent(convertPath_4)) {
				db.move(convertPath_4, PATH_DA_API);
			}
		}
		
		// The version is set even when no device was converted, so an empty Internal devices list
		// still marks the store as version 21.
		setDBVersion(db, 21);
	}

	/**
	 * @param db the data model.
	 * @return <code>true</code> if any device was converted.
	 * @throws IOException if an I/O error has occurred.
	 */
	private boolean convertDevices(DB db) throws IOException {
		// Every device is driven by its Internal entry; API or SPI entries with no matching
		// Internal UID are never read, and they are dropped by the deletes in convertDB.
		String[] initialUID = db.list(PATH_INTERNAL_DEVICES, (byte) 2);

		int n = initialUID.length;
		if (n == 0) {
			return false;
		}

		// old version
		ExternalizableDeviceInternal17 extDeviceInternal20 = new ExternalizableDeviceInternal17();
		ExternalizableHomeDevice17 extHomeDevice20 = new ExternalizableHomeDevice17(daPropertyManager);
		ExternalizableDevice17 extDevice20 = new ExternalizableDevice17(daPropertyManager);
		ExternalizableDCOSpiPool19 dcoSpiPool19 = new ExternalizableDCOSpiPool19();
		ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17 = new ExternalizableDCOPropertySpiPool17();
		ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19 = new ExternalizableHomeDeviceSpi19(daPropertyManager, dcoSpiPool19, dcoPropertySpiPool17);

		// new version
		ExternalizableDeviceInternal21 extDeviceInternal21 = new ExternalizableDeviceInternal21(daPropertyManager);
		ExternalizableHomeDevice21 extHomeDevice21 = new ExternalizableHomeDevice21();
		ExternalizableDevice21 extDevice21 = new ExternalizableDevice21(daPropertyManager);

		boolean isDeviceExist, isHomeDeviceExist, isHomeDeviceSpiExist;
		for (int i = 0; i < n; i++) {
			// The flags must be reset for each UID, because the externalizables still hold the
			// previous device's data.
			isDeviceExist = isHomeDeviceExist = isHomeDeviceSpiExist = false;

			// get Internal device
			PATH_INTERNAL_DEVICE[3] = initialUID[i];
			db.getValue(PATH_INTERNAL_DEVICE, extDeviceInternal20);

			// try to get Device API
			PATH_DA_API_DEVICE[3] = initialUID[i];
			if (db.isPresent(PATH_DA_API_DEVICE)) {
				isDeviceExist = true;
				db.getValue(PATH_DA_API_DEVICE, extDevice20);
			}

			// try to get Home Device
			PATH_HDM_API_DEVICE[3] = initialUID[i];
			if (db.isPresent(PATH_HDM_API_DEVICE)) {
				isHomeDeviceExist = true;
				db.getValue(PATH_HDM_API_DEVICE, extHomeDevice20);
			}
			
			// try to get Home Device SPI
			PATH_HDM_SPI_DEVICE[3] = initialUID[i];
			if (db.isPresent(PATH_HDM_SPI_DEVICE)) {
				isHomeDeviceSpiExist = true;
				db.getValue(PATH_HDM_SPI_DEVICE, extHomeDeviceSpi19);
				// without DCOs the tag attributes are dropped
				if (extHomeDeviceSpi19.getDCO() == null) {
					extHomeDeviceSpi19.removeTagsAttributes();
					db.setValue(PATH_HDM_SPI_DEVICE, extHomeDeviceSpi19, (byte) 20);
				}
				// convert Device
				convertDevice(extDeviceInternal20, extHomeDevice20, extDevice20,
						extDeviceInternal21, extHomeDevice21, extDevice21,
						extHomeDeviceSpi19, isHomeDeviceExist, isDeviceExist);
				if (isDeviceExist) {
					convertDeviceItems(db, extDevice20, extDeviceInternal21, extHomeDeviceSpi19);
				}
			} else {
				// without a Home Device SPI the API devices are not kept
				isHomeDeviceExist = isDeviceExist = false;
			}

			// save
			convertPath_5[2] = INTERNAL;
			convertPath_5[3] = DEVICES;
			convertPath_5[4] = initialUID[i];
			// The Internal record is written only when an SPI entry exists, so devices without one
			// disappear after the move.
			if (isHomeDeviceSpiExist) {
				db.setValue(convertPath_5, extDeviceInternal21, (byte) 20);
			}
			if (isDeviceExist) {
				convertPath_5[2] = DA_API;
				db.setValue(convertPath_5, extDevice21, (byte) 20);
			}
			if (isHomeDeviceExist) {
				convertPath_5[2] = HDM_API;
				db.setValue(convertPath_5, extHomeDevice21, (byte) 20);
			}
		}
		
		return true;
	}
	
	/**
	 * Move Api properties from {@link ExternalizableHomeDevice17} to {@link ExternalizableDeviceInternal21}.
	 * <pre>
	 * new ExternalizableDevice21(Attributes after removing previous Api properties)
	 * new ExternalizableDeviceInternal21(Api properties)
	 * </pre>
	 * @param extDeviceInternal20 (in parameter) the internal device in store version 20
	 * @param extHomeDevice20 (in parameter) the api home device in store version 20
	 * @param extDevice20 (in-out parameter) the api device in store version 20
	 * @param extDeviceInternal21 (out parameter) the internal device in store version 21
	 * @param extHomeDevice21 (out parameter) the api home device in store version 21
	 * @param extDevice21 (out parameter) the api device in store version 21
	 * @param extHomeDeviceSpi19 (in parameter) the home device spi in store version 19
	 * @param isHomeDeviceExist (in parameter) <code>true</code> if the api home device exists
	 * @param isDeviceExist (in parameter) <code>true</code> if the api device exists
	 */
	private static void convertDevice(ExternalizableDeviceInternal17 extDeviceInternal20, ExternalizableHomeDevice17 extHomeDevice20, ExternalizableDevice17 extDevice20, ExternalizableDeviceInternal21 extDeviceInternal21, ExternalizableHomeDevice21 extHomeDevice21, ExternalizableDevice21 extDevice21, ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19, boolean isHomeDeviceExist, boolean isDeviceExist) {
		// Stays null when there is no home device; the internal device then gets no API properties
		// and remove() skips them.
		DAPropertyArray<String> apiProperties = null;

		if (isHomeDeviceExist) {
			apiProperties = extHomeDevice20.getApiProperties();
			// The UID and configuration ID are taken from the old home device, and the API
			// properties are not carried over.
			extHomeDevice21.set(extHomeDevice20.getUID(), extHomeDevice20.getConfigurationID()); // remove properties
		}

		extDeviceInternal21.set(
			extDeviceInternal20.getApiName(),
			extDeviceInternal20.getApiVendor(),
			extDeviceInternal20.getApiVersion(),
			extDeviceInternal20.getApiType(),
			apiProperties,
			extDeviceInternal20.getConfigStatus()
		);

		if (isDeviceExist) {
			// remove attributes
			DAPropertyArray<Object> attributes;
			// Attributes are trimmed and kept only for configuration status 102 or user-added
			// devices; for all other devices the attributes are dropped completely.
			if ((extDeviceInternal20.getConfigStatus() == 102) || extHomeDeviceSpi19.isAddedByUser()) {
				attributes = extDevice20.getAttributes();
				// Attributes that duplicate adapter, API or SPI data are removed, so what remains
				// are only values the device itself supplied.
				attributes.remove("adapter.name");
				if (extHomeDeviceSpi19.getAdapterVersion() != null) {
					attributes.remove("adapter.version");
				}
				remove(attributes, apiProperties);
				String hardwareVendorAttribute = "hardware.vendor";
				// hardware.vendor is dropped when it equals either the API vendor or the SPI
				// vendor, because both were copied into it before.
				remove(attributes, hardwareVendorAttribute, extDeviceInternal20.getApiVendor(), extHomeDeviceSpi19.getSpiVendor());
				String hardwareVersionAttribute = "hardware.version";
				remove(attributes, hardwareVersionAttribute, extDeviceInternal20.getApiVersion(), extHomeDeviceSpi19.getSpiVersion());
				remove(attributes, extHomeDeviceSpi19.getSpiAttributes());
				remove(attributes, extHomeDeviceSpi19.getSpiProperties());
				// An empty attribute array is stored as null.
				attributes = (attributes.size() == 0) ? null : attributes;
			} else {
				attributes = null;
			}
			extDevice21.set(
				extDevice20.getUID(),
				extDevice20.isUserUID(),
				extDevice20.getApiTags(),
				attributes,
				extDevice20.getItemUIDs(),
				extDevice20.getConfigurationInfo()
			);
		}
	}

	/**
	 * Move Api properties from {@link ExternalizableItem17} to {@link ExternalizableItem21}.
	 * <pre>
	 * new ExternalizableItem21(Attributes after removing previous Api properties)
	 * </pre>
	 * @param db the data model.
	 * @param extDevice20 (in parameter) the api device in store version 20
	 * @param extDeviceInternal21 (in parameter) the internal device in store version 21
	 * @param extHomeDeviceSpi19 (in parameter) the home device spi in store version 19
	 * @throws IOException if an I/O error has occurred.
	 */
	private void convertDeviceItems(DB db, ExternalizableDevice17 extDevice20, ExternalizableDeviceInternal21 extDeviceInternal21, ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19) throws IOException {
		HashMap<String, String> itemUIDs = extDevice20.getItemUIDs();
		// A device with no item map has no items to convert; its old items are removed with the
		// old Items subtree.
		if (itemUIDs == null) {
			return;
		}

		ExternalizableItem17 extItem20 = new ExternalizableItem17(daPropertyManager);
		ExternalizableItem21 extItem21 = new ExternalizableItem21(daPropertyManager);

		// Index 4 is set per item below; indices 2 and 3 stay fixed for the whole loop.
		convertPath_5[2] = DA_API;
		convertPath_5[3] = ITEMS;

		// Uses the same rule as convertDevice, read from the converted internal device, which
		// holds the version 20 configuration status.
		boolean hasApiAttributes = (extDeviceInternal21.getConfigStatus() == 102) || extHomeDeviceSpi19.isAddedByUser();

		String initialDCOUID, uid;
		for (Map.Entry<String, String> entry : itemUIDs.entrySet()) {
			uid = entry.getValue();
			initialDCOUID = entry.getKey();

			PATH_DA_API_ITEM[3] = uid;
			// Item UIDs with no stored item are skipped and are not written to the new tree.
			if (db.isPresent(PATH_DA_API_ITEM)) {
				db.getValue(PATH_DA_API_ITEM, extItem20);
				
				convertItem(initialDCOUID, extItem20, extItem21, extDeviceInternal21, extHomeDeviceSpi19, hasApiAttributes);
				
				convertPath_5[4] = uid;
				db.setValue(convertPath_5, extItem21, (byte) 20);
			}
		}
	}
	
	/**
	 * @param initialDCOUID (in parameter) initial data collection object UID (not mapped)
	 * @param extItem20 (in-out parameter) the api device item in store version 20
	 * @param extItem21 (out parameter) the api device item in store version 21
	 * @param extDeviceInternal21 (in parameter) the internal device in store version 21
	 * @param extHomeDeviceSpi19 (in parameter) the home device spi in store version 19
	 * @param hasApiAttributes <code>true</code> if item has SPI and API attributes (the device configuration status is 102 or it is added by user).
	 */
	private static void convertItem(String initialDCOUID, ExternalizableItem17 extItem20, ExternalizableItem21 extItem21, ExternalizableDeviceInternal21 extDeviceInternal21, ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19, boolean hasApiAttributes) {
		DAPropertyArray<Object> attributes;

		if (hasApiAttributes) {
			attributes = extItem20.getAttributes();
			attributes.remove("source.uid");
			attributes.remove("source.class");
			attributes.remove("mapping.uid");
			remove(attributes, extDeviceInternal21.getApiProperties());

			ExternalizableDCOSpi19[] dcoSpi19 = extHomeDeviceSpi19.getDCO();
			if (dcoSpi19  != null) {
				// Only the text after the last ':' is matched against the DCO device class; for
				// "a:b:C" that is "C". With no ':' the whole UID is used.
				initialDCOUID = initialDCOUID.substring(initialDCOUID.lastIndexOf(':') + 1);
				for (int i = dcoSpi19 .length; i-- > 0; ) {
					// Only the first match from the end of the array is used; its attributes are
					// removed and the search stops.
					if (dcoSpi19 [i].getDeviceClass().equals(initialDCOUID)) {
						remove(attributes, dcoSpi19[i].getAttributes());
						break;
					}
				}
			}

			remove(attributes, extHomeDeviceSpi19.getSpiProperties());

			attributes = (attributes.size() == 0) ? null : attributes;
		} else {
			attributes = null;
		}
		
		extItem21.set(
			extItem20.getName(),
			extItem20.getTags(),
			attributes
		);
	}
	
	/**
	 * Remove a properties from the attributes if the attributes contains this property and the property value
	 * is equals with the property value from removingAttributes.
	 * @param attributes (in-out parameter) the attributes.
	 * @param removingProperties (in parameter) the properties that should be removed
	 */
	private static void remove(DAPropertyArray<Object> attributes, DAPropertyArray<?> removingProperties) {
		if (removingProperties == null) {
			return;
		}

		DAProperty removingProperty;
		int index;

		// Each property is removed only when both the name and the value match, so attributes the
		// device changed are kept.
		for (int i = removingProperties.size(); i-- > 0; ) {
			removingProperty = removingProperties.getProperty(i);
			index = attributes.indexOf(removingProperty);
			// Objects.equals treats two null values as equal, so a null attribute matching a null
			// property is removed too.
			if (index != -1 && Objects.equals(attributes.getValue(index), removingProperties.getValue(i))) {
				attributes.remove(index);
			}
		}
	}
	
	private static void remove(DAPropertyArray<Object> attributes, String property, Object apiValue, Object spiValue) {
		int index = attributes.indexOf(property);
		if (index == -1) {
			return;
		}

		Object value = attributes.getValue(index);
		// Matching either the API or the SPI value is enough; a missing attribute leaves the array
		// unchanged.
		if (Objects.equals(value, apiValue) || Objects.equals(value, spiValue)) {
			attributes.remove(index);
		}
	}

}
