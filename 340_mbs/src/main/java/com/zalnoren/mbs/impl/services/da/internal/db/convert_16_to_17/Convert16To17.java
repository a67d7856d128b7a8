/*
 * Migrates a stored database from version 16 to version 17. Each old device record under
 * HDM/Devices is read once and split into three records (Internal, HDM_API and HDM_SPI) keyed by
 * the device's initial UID, and its persisted DCO property values are rewritten beside the SPI
 * record. Zones are copied under HDM_API, and configurations, including the Fail and Invalid
 * groups, are re-encoded. The old subtrees are then deleted, the converted children are moved with
 * the inherited convertPath and hdmPath arrays, and the version is stamped. The static path arrays
 * and the inherited convertPath arrays are shared scratch state: their null slots are filled right
 * before each read or write.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_16_to_17;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.DAProperty;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.DBUtil;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ConfigIDImpl15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration15;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCO14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOProperty14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyValueSpi14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice16;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableHomeDevice17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.HomeDeviceError16;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.HDMSpiUtility17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertyValueSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMProperty9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyArray9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal17;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Convert16To17 extends ConvertDB {
	
	
	private static final String INTERNAL = "Internal";
	private static final String HDM_API = "HDM_API";
	private static final String HDM_SPI = "HDM_SPI";
	private static final String DEVICES = "Devices";
	private static final String ZONES = "Zones";
	private static final String CONFIGURATION = "Configuration";
	private static final String FAIL = "Fail";
	private static final String INVALID = "Invalid";
	
	/**
	 * Fixed source paths in the version 16 layout. Each null slot is overwritten per item, so
	 * every array keeps whatever key was set last until the next assignment.
	 */
	private static final String[] PATH_DEVICES = new String[] {"HDM", DEVICES};
	private static final String[] PATH_DEVICE = new String[] {"HDM", DEVICES, null};
	private static final String[] PATH_DC = new String[] {"HDM", DEVICES, null, null};
	private static final String[] PATH_DC_PROP = new String[] {"HDM", DEVICES, null, null, null};
	
	private static final String[] PATH_ZONES = new String[] {"HDM", ZONES};
	
	private static final String[] PATH_CONFIGS = new String[] {"HDM", CONFIGURATION};
	private static final String[] PATH_CONFIG = new String[] {"HDM", CONFIGURATION, null};

	private static final String[] PATH_FAIL_CONFIGS = new String[] {"HDM", CONFIGURATION, FAIL, DEVICES};
	private static final String[] PATH_FAIL_CONFIG = new String[] {"HDM", CONFIGURATION, FAIL, DEVICES, null};
	private static final String[] PATH_INVALID_CONFIGS = new String[] {"HDM", CONFIGURATION, INVALID, DEVICES};
	private static final String[] PATH_INVALID_CONFIG = new String[] {"HDM", CONFIGURATION, INVALID, DEVICES, null};
	
	
	/**
	 * Both property managers, the pools and the class loader are only handed to the per-format
	 * externalizers and property converters; the pools also receive the old objects back once they
	 * have been copied.
	 */
	private HDMPropertyManager9 hdmPropertyManager;
	private DAPropertyManager daPropertyManager;
	
	private ExternalizableDCOPool14 dcoPool16;
	private ExternalizableDCOPropertyPool14 dcoPropertyPool16;
	
	private ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17;
	private ExternalizableDCOSpiPool17 dcoSpiPool17;
	
	private DeviceClassLoader deviceClassLoader;
	
	public Convert16To17(HDMPropertyManager9 hdmPropertyManager, DAPropertyManager daPropertyManager, 
			ExternalizableDCOPool14 dcoPool16, ExternalizableDCOPropertyPool14 dcoPropertyPool16,
			ExternalizableDCOSpiPool17 dcoSpiPool17, ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17,
			DeviceClassLoader deviceClassLoader) {
		this.hdmPropertyManager = hdmPropertyManager;
		this.daPropertyManager = daPropertyManager;
		this.dcoPool16 = dcoPool16;
		this.dcoPropertyPool16 = dcoPropertyPool16;
		this.dcoPropertySpiPool17 = dcoPropertySpiPool17;
		this.dcoSpiPool17 = dcoSpiPool17;
		this.deviceClassLoader = deviceClassLoader;
	}
	
	@Override
	protected void convertDB(DB db) throws IOException {
		// The three conversions must all run before the deletes below, because each one reads from
		// the old HDM/Devices, HDM/Zones or HDM/Configuration subtrees.
		boolean hasDevices = convertDevices(db);
		boolean hasZones = convertZones(db);
		boolean hasConfigs = convertConfigurations(db);
		
		// The old subtrees are deleted even when nothing was converted, so an empty or absent
		// section still ends up removed.
		db.delete(PATH_DEVICES);
		db.delete(PATH_ZONES);
		db.delete(PATH_CONFIGS);
		
		// Children are moved into hdmPath only if at least one section produced output; the
		// version is set to 17 in every case.
		if (hasDevices || hasZones || hasConfigs) {
			String[] children = db.list(convertPath_2, (byte) 2);
			for (String child : children) {
				convertPath_3[2] = child;
				db.move(convertPath_3, hdmPath);
			}
		}
		
		setDBVersion(db, 17);
	}
	
	/**
	 * Returns false when HDM/Devices has no children, and then no converter objects are built.
	 * Otherwise the same four externalizers are reused for every device, and each getValue refills
	 * extDevice16 before convertDevice overwrites the three version 17 objects.
	 */
	private boolean convertDevices(DB db) throws IOException {
		String[] uid = db.list(PATH_DEVICES, (byte) 2);
		int n = uid.length;
		
		if (n == 0) {
			return false;
		}

		ExternalizableDevice16 extDevice16 = new ExternalizableDevice16(hdmPropertyManager, dcoPool16, dcoPropertyPool16);
		ExternalizableDeviceInternal17 extDeviceInternal17 = new ExternalizableDeviceInternal17();
		ExternalizableHomeDevice17 extHomeDevice17 = new ExternalizableHomeDevice17(daPropertyManager);
		ExternalizableHomeDeviceSpi17 extHomeDeviceSpi17 = new ExternalizableHomeDeviceSpi17(daPropertyManager, dcoSpiPool17, dcoPropertySpiPool17);
		
		for (int i = 0; i < n; i++) {
			// PATH_DEVICE[2] must still hold this device's old key when
			// convertDCOSpiPersistentProperties runs, because that method lists the device's
			// classes under PATH_DEVICE.
			PATH_DEVICE[2] = uid[i];
			db.getValue(PATH_DEVICE, extDevice16);
			
			// New records are keyed by the initial UID stored inside the old record, not by the
			// old list key uid[i].
			String initialUID = convertDevice(uid[i], extDevice16, extDeviceInternal17, extHomeDevice17, extHomeDeviceSpi17);
			
			convertPath_5[2] = INTERNAL;
			convertPath_5[3] = DEVICES;
			convertPath_5[4] = initialUID;
			// The same initial UID is written under Internal, HDM_API and HDM_SPI, each time with
			// Devices as the fourth path element.
			db.setValue(convertPath_5, extDeviceInternal17, (byte) 20);
			
			convertPath_5[2] = HDM_API;
			convertPath_5[3] = DEVICES;
			convertPath_5[4] = initialUID;
			db.setValue(convertPath_5, extHomeDevice17, (byte) 20);
			
			convertPath_5[2] = HDM_SPI;
			convertPath_5[3] = DEVICES;
			convertPath_5[4] = initialUID;
			db.setValue(convertPath_5, extHomeDeviceSpi17, (byte) 20);
			

			convertDCOSpiPersistentProperties(db, initialUID);
		}

		return true;
	}
	
	/**
	 * Copies the fields of the old device into the three version 17 holders. User name, vendor,
	 * version, type and config status go to the internal record. The old key, user properties and
	 * config ID go to the API record. The SPI fields, error status, adding properties,
	 * parent/child UIDs and converted DCOs go to the SPI record.
	 */
	private String convertDevice(String uid, ExternalizableDevice16 extDevice16, ExternalizableDeviceInternal17 extDeviceInternal17, ExternalizableHomeDevice17 extHomeDevice17, ExternalizableHomeDeviceSpi17 extHomeDeviceSpi17) {
		String initialUID = extDevice16.getInitialUID();
		String adapterName = extDevice16.getAdapterName();
		// Drops the first 5 plus adapter-name-length characters. For example, an adapter name of
		// length 4 makes the SPI UID start at index 9 of the initial UID. A shorter initial UID
		// throws StringIndexOutOfBoundsException.
		String spiUID = initialUID.substring(5 + adapterName.length());
		boolean isAddedByUser = extDevice16.isAddedByUser();
		long timestampAdded = extDevice16.getTimestampAdded();
		String apiName = extDevice16.getUserName();
		String spiName = extDevice16.getSpiName();
		String apiVendor = extDevice16.getUserVendor();
		String spiVendor = extDevice16.getSpiVendor();
		String apiVersion = extDevice16.getUserVersion();
		String spiVersion = extDevice16.getSpiVersion();
		String apiType = extDevice16.getUserType();
		String spiType = extDevice16.getSpiType();
		HDMPropertyArray9 apiProperties = extDevice16.getUserProperties();
		HDMPropertyArray9 spiProperties = extDevice16.getSpiProperties();
		HashMap<String, Object> addingProperties = extDevice16.getAddingProperties();
		String parentInitialUID = extDevice16.getParentInitialUID();
		ArrayList<String> childInitialUIDs = extDevice16.getChildInitialUIDs();
		HomeDeviceError16 error = extDevice16.getError();
		StatusErrorInternal17 statusError17 = HDMSpiUtility17.getErrorInternal(error);
		// Converting the DCOs releases the old DCO objects back to dcoPool16, so nothing may read
		// extDevice16's DCOs after this call.
		ExternalizableDCOSpi17[] dcosSpi17 = convertDCOsSpi(extDevice16.getDCO());
		
		ConfigIDImpl15 configID16 = extDevice16.getConfigurationID();
		// the configuration status depends on whether a configuration ID is present
		byte configStatus16 = configID16 == null ? (byte) 103 : (byte) 102;
		
		extDeviceInternal17.set(apiName, apiVendor, apiVersion, apiType, configStatus16);
		extHomeDevice17.set(uid, convertArrayString(apiProperties), configID16);
		// The timestamp is boxed into a Long for the SPI record.
		extHomeDeviceSpi17.set(spiUID, adapterName, new Long(timestampAdded), isAddedByUser, spiName, spiVendor, spiVersion, spiType, convertArrayString(spiProperties), statusError17, addingProperties, parentInitialUID, childInitialUIDs, dcosSpi17);
		
		return initialUID;
		
	}
	
	/**
	 * Returns null for a null input, otherwise an array of the same length. Each slot is filled
	 * with a pooled ExternalizableDCOSpi17 that takes the device class, type, property and
	 * operation names, converted properties and operations. The five trailing nulls and false are
	 * passed unchanged for every DCO.
	 */
	private ExternalizableDCOSpi17[] convertDCOsSpi(ExternalizableDCO14[] dcos16) {
		if (dcos16 == null) {
			return null;
		}
		
		int length = dcos16.length;
		ExternalizableDCOSpi17[] dcosSpi17 = new ExternalizableDCOSpi17[length];
		
		for (int i = 0; i < length; i++) {
			ExternalizableDCO14 dco16 = dcos16[i];
			String dc = dco16.getDeviceClass();
			HashMap<String, ExternalizableDCOProperty14> properties16 = dco16.getProperties();
			// Converting the properties releases each old property to dcoPropertyPool16, so this
			// must happen before dco16 itself is released.
			HashMap<String, ExternalizableDCOPropertySpi17> properties17 = convertDCOSpiProperties(properties16);
			
			HashMap<String, Map<String, String>> operations = dco16.getOperations();
			
			dcosSpi17[i] = dcoSpiPool17.get();
			dcosSpi17[i].set(dc, dco16.getType(), dco16.getPropertyNames(), dco16.getOperationNames(), properties17, operations, null, null, null, null, null, false);
			
			// dco16 goes back to its pool only after every field has been read from it; reading it
			// later would see a recycled object.
			dcoPool16.release(dco16);
		}
		
		return dcosSpi17;
	}
	
	/**
	 * Maps each old property to a pooled SPI property carrying its type, metadata, and SPI and
	 * user polling intervals, keeping the same keys. A null map yields null, and an empty map
	 * yields an empty map.
	 */
	private HashMap<String, ExternalizableDCOPropertySpi17> convertDCOSpiProperties(HashMap<String, ExternalizableDCOProperty14> properties16) {
		if (properties16 == null) {
			return null;
		}
		
		// Sizing the map to the entry count with load factor 1 lets it hold every entry without
		// growing.
		HashMap<String, ExternalizableDCOPropertySpi17> properties17 = new HashMap<String, ExternalizableDCOPropertySpi17>(properties16.size(), 1f);
		
		for (Map.Entry<String, ExternalizableDCOProperty14> entry : properties16.entrySet()) {
			ExternalizableDCOProperty14 property16 = entry.getValue();

			Map<String, Object> metaData = property16.getMetaData();
			ExternalizableDCOPropertySpi17 propertySpi17 = dcoPropertySpiPool17.get();
			propertySpi17.set(property16.getType(), metaData, property16.getSpiPollingInterval(), property16.getUserPollingInterval());

			properties17.put(entry.getKey(), propertySpi17);
			
			dcoPropertyPool16.release(property16);
		}

		return properties17;
	}
	
	/**
	 * Rewrites the stored value of each DCO property from HDM/Devices/<old key>/<device
	 * class>/<property> to HDM_SPI/Devices/<initial UID>/<device class>/<property> under
	 * convertPath_7. It returns early when the device has no class children, before any value
	 * converters are built.
	 */
	private void convertDCOSpiPersistentProperties(DB db, String initialUID) throws IOException {
		String[] dcs = db.list(PATH_DEVICE, (byte) 2);
		int n = dcs.length;
		
		if (n == 0) {
			return;
		}
		
		ExternalizableDCOPropertyValueSpi14 extPropertyValue14 = new ExternalizableDCOPropertyValueSpi14(deviceClassLoader);
		ExternalizableDCOPropertyValueSpi17 extPropertyValue17 = new ExternalizableDCOPropertyValueSpi17(deviceClassLoader);
		
		// Copies the old device key set by convertDevices into both deeper paths, so slot 2 of all
		// three old paths names the same device.
		PATH_DC[2] = PATH_DEVICE[2];
		PATH_DC_PROP[2] = PATH_DEVICE[2];
		
		convertPath_7[2] = HDM_SPI;
		convertPath_7[3] = DEVICES;
		convertPath_7[4] = initialUID;
		
		for (int d = 0; d < n; d++) {
			PATH_DC[3] = dcs[d];
			PATH_DC_PROP[3] = dcs[d];

			convertPath_7[5] = dcs[d];
			String[] properties = db.list(PATH_DC, (byte) 2);
			
			int propertiesSize = properties.length;
			for (int p = 0; p < propertiesSize; p++) {
				PATH_DC_PROP[4] = properties[p];
				db.getValue(PATH_DC_PROP, extPropertyValue14);
				
				// Only the value and its default flag are carried over. The version 14 reader is
				// refilled by each getValue, and the version 17 writer is reused for every
				// property.
				extPropertyValue17.setDCOPropertyValue(extPropertyValue14.getValue(), extPropertyValue14.isDefault());
				
				convertPath_7[6] = properties[p];
				db.setValue(convertPath_7, extPropertyValue17, (byte) 20);
			}
		}
	}
	
	
	/**
	 * When HDM/Zones exists, the whole subtree is copied unchanged to a path with HDM_API and
	 * Zones in slots 2 and 3. The caller deletes the original afterwards.
	 */
	private static boolean convertZones(DB db) throws IOException {
		if (db.isPresent(PATH_ZONES)) {
			convertPath_4[2] = HDM_API;
			convertPath_4[3] = PATH_ZONES[1];
			DBUtil.copy(db, PATH_ZONES, convertPath_4);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only if at least one configuration record was written. Entries named Fail and
	 * Invalid are groups holding further per-device records and are handed to helpers; every other
	 * entry is a single record.
	 */
	private boolean convertConfigurations(DB db) throws IOException {
		String[] uid = db.list(PATH_CONFIGS, (byte) 2);
		int n = uid.length;
		
		if (n == 0) {
			return false;
		}
		
		// Slots 2 and 3 can be set once before the loop because the Fail and Invalid helpers write
		// through convertPath_7 and never touch convertPath_5.
		convertPath_5[2] = HDM_API;
		convertPath_5[3] = CONFIGURATION;
		
		ExternalizableHomeDeviceConfiguration15 config15 = new ExternalizableHomeDeviceConfiguration15(deviceClassLoader);
		ExternalizableHomeDeviceConfiguration17 config17 = new ExternalizableHomeDeviceConfiguration17(deviceClassLoader);
		
		boolean hasConfiguration = false;
		
		for (int i = 0; i < n; i++) {
			if (uid[i].equals(FAIL)) {
				// An empty Fail or Invalid group returns false and leaves the flag unchanged; with
				// |= any earlier true stays true.
				hasConfiguration |= convertFailConfigurations(db, config15, config17);
			} else if (uid[i].equals(INVALID)) {
				hasConfiguration |= convertInvalidConfigurations(db, config15, config17);
			} else {
				PATH_CONFIG[2] = uid[i];
				db.getValue(PATH_CONFIG, config15);
				
				// Only the configuration object is carried from the version 15 reader into the
				// version 17 writer; both are reused for every record.
				config17.setConfiguration(config15.getConfiguration());
				
				convertPath_5[4] = uid[i];
				db.setValue(convertPath_5, config17, (byte) 20);
				
				hasConfiguration = true;
			}
		}
		
		return hasConfiguration;
	}
	
	/**
	 * Converts each record under HDM/Configuration/Fail/Devices to
	 * HDM_API/Configuration/Fail/Devices. It returns false without writing when the group is
	 * empty.
	 */
	private static boolean convertFailConfigurations(DB db, ExternalizableHomeDeviceConfiguration15 config15, ExternalizableHomeDeviceConfiguration17 config17) throws IOException {
		String[] uid = db.list(PATH_FAIL_CONFIGS, (byte) 2);
		int n = uid.length;
		
		if (n == 0) {
			return false;
		}
		
		convertPath_7[2] = HDM_API;
		convertPath_7[3] = CONFIGURATION;
		convertPath_7[4] = FAIL;
		convertPath_7[5] = DEVICES;
		
		for (int i = 0; i < n; i++) {
			PATH_FAIL_CONFIG[4] = uid[i];
			db.getValue(PATH_FAIL_CONFIG, config15);
			
			config17.setConfiguration(config15.getConfiguration());
			
			convertPath_7[6] = uid[i];
			db.setValue(convertPath_7, config17, (byte) 20);
		}
		return true;
	}
	
	/**
	 * Same conversion as the Fail group but for HDM/Configuration/Invalid/Devices. The reader and
	 * writer objects passed in are shared with the caller's loop.
	 */
	private static boolean convertInvalidConfigurations(DB db, ExternalizableHomeDeviceConfiguration15 config15, ExternalizableHomeDeviceConfiguration17 config17) throws IOException {
		String[] uid = db.list(PATH_INVALID_CONFIGS, (byte) 2);
		int n = uid.length;
		
		if (n == 0) {
			return false;
		}
		
		convertPath_7[2] = HDM_API;
		convertPath_7[3] = CONFIGURATION;
		convertPath_7[4] = INVALID;
		convertPath_7[5] = DEVICES;
		
		for (int i = 0; i < n; i++) {
			PATH_INVALID_CONFIG[4] = uid[i];
			db.getValue(PATH_INVALID_CONFIG, config15);
			
			config17.setConfiguration(config15.getConfiguration());
			
			convertPath_7[6] = uid[i];
			db.setValue(convertPath_7, config17, (byte) 20);
		}
		return true;
	}
	
	/**
	 * Builds a DAPropertyArray of the same size. Each entry's name, lowercase name and both hash
	 * codes are copied from the old property rather than recomputed, and the value at the same
	 * index is kept. Null input yields null.
	 */
	private static DAPropertyArray <String> convertArrayString(HDMPropertyArray9 array9) {
		if (array9 == null) {
			return null;
		}
		
		int size = array9.size();
		DAPropertyArray <String> array17 = new DAPropertyArray <String> (size);
		for (int i = 0; i < size; i++) {
			HDMProperty9 property9 = array9.getProperty(i);
			DAProperty property = new DAProperty(property9.propertyName, property9.lowerPropertyName, property9.hashCode, property9.lowerHashCode);
			array17.put(property, array9.getValue(i));
		}
		return array17;
	}
}
