package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.common.pool.HashMapPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.ConfigZoneEventsImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneImpl;
import com.zalnoren.mbs.impl.services.da.internal.DAProperty;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZoneProperties;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZonePropertiesPool;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains various utility methods which are not associated with an instance of APIs classes, but is used in HDM API implementation
 * files to decrease the code size.
 * 
 */
public final class HDMApiUtility {

	private HDMApiUtility() {
	}

	/**
	 * Validate the new pair {propertyKey, propertyValue} whether the property value is one of the supported values for the properties of the
	 * same adapter.
	 * 
	 * @param propertyKey
	 * @param propertyValue
	 * @param adapterInternal
	 * @param correctProperty
	 * @param hashMapPool
	 * @return new map with the validated and corrected pair of property and its value or null if this pair is invalid
	 * @throws IllegalArgumentException if the property value is not one of the properies with the same adapter supported values.
	 **/
	public static HashMap<String, String> getAdapterProperty(String propertyKey, String propertyValue, AdapterInternal adapterInternal,
			String[] /* OUT */correctProperty, HashMapPool hashMapPool) {
		// get all supported protocol adapter properties
		HashMap<String, Object> adapterProperties = hashMapPool.get();
		// The pooled map is released on every path below, so a new early return must release it
		// too or the pool leaks an instance.
		getProtocolAdapterProperties(adapterInternal, adapterProperties);
		// get property actual key ignore case
		propertyKey = Utility.getPropertyIgnoreCase(adapterProperties, propertyKey);
		// A key matching none of the adapter's supported properties, ignoring case, is not an
		// error: the caller gets null and correctProperty is left untouched.
		if (propertyKey == null) {
			hashMapPool.release(adapterProperties);
			return null;
		}
		// get valid adapter property value from adapter properties list
		propertyValue = Utility.getCorrectAdapterPropertyValue(propertyKey, propertyValue, adapterProperties);
		// From here on propertyKey holds the adapter's own spelling of the key, so the returned
		// map and correctProperty use that casing rather than the caller's.
		if (propertyValue != null) {
			// correctProperty must have room for at least two elements; slot 0 receives the key
			// and slot 1 the value.
			correctProperty[0] = propertyKey;
			correctProperty[1] = propertyValue;
			hashMapPool.release(adapterProperties);
			// Capacity 1 with load factor 1 sizes the table for exactly the single entry put
			// below.
			HashMap<String, String> spiProperties = new HashMap<String, String>(1, 1f);
			spiProperties.put(propertyKey, propertyValue);
			return spiProperties;
		} else {
			hashMapPool.release(adapterProperties);
			// propertyValue has already been overwritten with null here, so the message reports
			// 'null' instead of the value the caller passed in.
			Utility.throwIllegalArgumentException("The value 'null' of property key '" + propertyKey
					+ "' must be one of the supported values for this adapter property.", HDMApiLog.DEVICES);
		}
		// Reached only if the throw helper returns instead of throwing.
		return null;
	}

	/**
	 * Collects the protocol adapter properties of all Device Classes supported by the adapter.
	 * 
	 * @param adapterInternal used to get the list of supported device classes
	 * @param adapterProperties map to fill with the adapter properties
	 **/
	private static void getProtocolAdapterProperties(AdapterInternal adapterInternal, HashMap<String, Object> adapterProperties) {
		// get supported device classes array
		String[] dc = adapterInternal.getDeviceClasses();
		Utility.getProtocolAdapterProperties(adapterInternal, dc, adapterProperties);
	}

	/**
	 * Gets all changes in the add/new Properties. Compares all the provided properties and reports which of them have been modified.
	 * 
	 * @param oldProperties all the old properties of a Home Device
	 * @param newProperties all the new properties of a Home Device
	 * @param removedProperties returns the list of all the removed properties
	 * @param updatedNewDeviceProperties returns the all changed(updated) properties
	 */
	public static void getChangedAdditionalProperties(DAPropertyArray<String> oldProperties, DAPropertyArray<String> newProperties,
			ArrayList<String> removedProperties, HashMap<String, String> updatedNewDeviceProperties) {

		// get only removed properties
		if (oldProperties != null && removedProperties != null) {
			// An old property counts as removed when indexOf finds no matching DAProperty in the
			// new array; a value change alone does not add it to this list.
			int oldPropertiesSize = oldProperties.size();
			// With no new properties at all, every old property name is reported as removed.
			if (newProperties == null) {
				for (int i = 0; i < oldPropertiesSize; i++) {
					removedProperties.add(oldProperties.getProperty(i).propertyName);
				}
			} else {
				for (int i = 0; i < oldPropertiesSize; i++) {
					DAProperty oldProperty = oldProperties.getProperty(i);
					if (newProperties.indexOf(oldProperty) == -1) {
						removedProperties.add(oldProperty.propertyName);
					}
				}
			}
		}

		// get all new or updated properties
		if (newProperties != null && updatedNewDeviceProperties != null) {
			// With no old properties, every new property is reported as added.
			if (oldProperties == null) {
				int newPropertiesSize = newProperties.size();
				for (int i = 0; i < newPropertiesSize; i++) {
					updatedNewDeviceProperties.put(newProperties.getProperty(i).propertyName, newProperties.getValue(i));
				}
			} else {
				int newPropertiesSize = newProperties.size();
				for (int i = 0; i < newPropertiesSize; i++) {
					DAProperty newProperty = newProperties.getProperty(i);
					String newPropertyValue = newProperties.getValue(i);
					int oldPropertyIndex = oldProperties.indexOf(newProperty);
					// Properties present in both arrays are reported only when the value differs,
					// so unchanged ones are left out of the output map.
					if (oldPropertyIndex != -1) {
						String oldPropertyValue = oldProperties.getValue(oldPropertyIndex);
						// newPropertyValue must not be null here, or equals throws a
						// NullPointerException.
						if (!newPropertyValue.equals(oldPropertyValue)) {
							updatedNewDeviceProperties.put(newProperty.propertyName, newPropertyValue);
						}
					} else {
						updatedNewDeviceProperties.put(newProperty.propertyName, newPropertyValue);
					}
				}
			}
		}
	}

	/**
	 * Gets the properties of a {@link HomeDevice} instance from the pool.
	 * 
	 * @param device instance of HomeDevice
	 * @param pool container of {@link HomeDeviceProperties} instances
	 * @return instance of HomeDeviceProperties for the device
	 */
	public static HomeDeviceProperties getProperties(HomeDevice device, HomeDevicePropertiesPool pool) {
		return pool.get(device);
	}

	/**
	 * Get secure properties of the device implementation.
	 * 
	 * @param device implementation
	 * @param pool to get the HomeDeviceProperties implementation from
	 * @return secure properties of the device.
	 */
	public static HomeDeviceProperties getPropertiesSecure(HomeDeviceImpl device, HomeDevicePropertiesPool pool) {
		// Under security the adapter name and parent UID are passed to the pool along with the
		// device, so the pool can choose its secured variant.
		if (BaseSecurity.hasSecurity()) {
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			String adapterName = deviceInternal.getAdapterName();
			String parentUID = device.getParentDeviceUIDInternal();
			return pool.get(device, adapterName, parentUID);
		}
		return pool.get(device);
	}

	/**
	 * Adds all properties of a Home Devices.
	 * <p>
	 * Note: This method must be called from unsecure code
	 * 
	 * @param device instance of Home Device
	 * @param properties map of properties to put properties
	 */
	public static void getPropertiesSecure(HomeDeviceImpl device, HomeDeviceInternal deviceInternal, Map<String, Object> properties) {
		HDMApiDeviceManager apiDeviceManager = device.getApiDeviceManager();
		ConfigDeviceEventsImpl config = apiDeviceManager.getDevicesEventsConfig();
		// 0 means every property is included and 1 means only the immutable UID, status and error
		// entries; for any other value each group depends on its own config switch.
		int configLevel = config.getPropertiesConfigurationLevel();

		// get immutable properties - all they must be put into the Map always !
		// get device UID
		properties.put("UID", device.getUID());
		// get device status
		StatusInternal status = deviceInternal.getStatus();
		// Status is stored as the decimal string of the HDM code, e.g. ONLINE becomes "2".
		properties.put("status", String.valueOf(getStatus(status)));
		// get device error
		StatusErrorInternal error = status.getError();
		if (error != null) {
			// The internal code is first mapped to the HDM numbering, then converted by HDMUtility
			// before it is stored.
			properties.put("error.code", HDMUtility.getError(getErrorCode(error)));
			String message = error.getMessage();
			if (message != null) {
				properties.put("error.message", message);
			}
		}

		// check for UID only configuration
		if (configLevel == 1) {
			// Returning here keeps the map limited to UID, status and the optional error entries.
			return;
		}
		boolean isFullConfiguration = configLevel == 0;

		// get adapter specific and user properties
		device.putAdditionalProperties(properties,
				isFullConfiguration || config.isAdapterPropertiesConfigOn(),
				isFullConfiguration || config.isUserPropertiesConfigOn());

		// get other properties
		// get device names
		if (isFullConfiguration || config.isNameConfigOn()) {
			properties.put("name", device.getName());
		}

		// get device vendor
		if (isFullConfiguration || config.isVendorConfigOn()) {
			properties.put("vendor", device.getVendor());
		}

		// get device version
		if (isFullConfiguration || config.isVersionConfigOn()) {
			properties.put("version", device.getVersion());
		}

		// get device type
		if (isFullConfiguration || config.isTypeConfigOn()) {
			properties.put("type", device.getType());
		}

		// get device timestamp added
		if (isFullConfiguration || config.isTimestampAddedConfigOn()) {
			properties.put("timestamp.added", deviceInternal.getTimestampAdded());
		}

		// get parent device UID
		if (isFullConfiguration || config.isParentConfigOn()) {
			// parent.UID is left out for devices without a parent rather than being stored as
			// null.
			String parentUID = device.getParentDeviceUIDInternal();
			if (parentUID != null) {
				properties.put("parent.UID", parentUID);
			}
		}

		// get device classes
		if (isFullConfiguration || config.isDCConfigOn()) {
			String[] classes = device.getDeviceClassesInternal();
			if (classes != null) {
				properties.put("device.classes", classes);
			}
		}

		// get adapter name
		if (isFullConfiguration || config.isAdapterConfigOn()) {
			properties.put("adapter", deviceInternal.getAdapterName());
		}

		// get device class objects properties
		if (isFullConfiguration || config.isDCOPropertiesConfigOn()) {
			// Device class object properties go in last, so any keys they write override the
			// standard ones put above.
			createDCOProperties(device, properties, apiDeviceManager.getDA().getDeviceClassDataManager());
		}
	}

	/**
	 * Creates properties of Device Class Object.
	 * <p>
	 * Note: This method must be called from unsecure code
	 * 
	 * @param device Home Device containing the Device Class Object
	 * @param properties the map to put properties
	 * @param dcDataManager the hub of all the registered Device Classes
	 */
	private static void createDCOProperties(HomeDeviceImpl device, Map<String, Object> properties, DeviceClassDataManagerCore dcDataManager) {
		DeviceClassObjectApiImpl[] dcos = device.getDeviceClassObjectsArray();
		if (dcos == null) {
			return;
		}
		int size = dcos.length;
		for (int i = 0; i < size; i++) {
			// Each device class object writes its own properties straight into the shared map.
			dcos[i].kernel.getDeviceClassObjectInternal().getDeviceClassObjectSpiInternal().putDCOProperties(dcDataManager, properties);
		}
	}

	/**
	 * Converts the status from internal representation to HDM interface one
	 * 
	 * @param status to get the code of the error from.
	 * @return <code>int</code> representation of status
	 **/
	public static int getStatus(StatusInternal status) {
		// Codes 3 and 4 are never produced; any internal status not listed throws
		// IllegalArgumentException.
		switch (status.getCode()) {
		case REMOVED:
			return -1;
		case NOT_INITIALIZED:
			return 0;
		case OFFLINE:
			return 1;
		case ONLINE:
			return 2;
		case INITIALIZING:
			return 5;
		case NOT_CONFIGURED:
			return 6;
		case REMOVING:
			return 7;
		case FIRMWARE_UPDATING:
			return 8;
		default:
			throw new IllegalArgumentException("Invalid status " + status.getCode().name());
		}
	}

	/**
	 * Converts the error from internal representation to HDM interface one
	 * 
	 * @param errorInternal to get the code of the error from.
	 * @return <code>HomeDeviceError</code> representation of error
	 **/
	public static HomeDeviceError getError(StatusErrorInternal errorInternal) {
		return (errorInternal == null) ? null : new HomeDeviceError(getErrorCode(errorInternal), errorInternal.getMessage());
	}

	/**
	 * Converts internal error code to HDM interface code
	 * 
	 * @param error <code>StatusErrorInternal</code> internal representation of error
	 * @return <code>int</code> error code of error
	 */
	public static int getErrorCode(StatusErrorInternal error) {
		// Only predefined internal codes 1 to 9 are translated, e.g. 1 becomes 2002 and 9 becomes
		// 2014; other codes, and all custom codes, are passed through unchanged.
		if (error.isPredefinedCode()) {
			switch (error.getCode()) {
			case 1:
				return 2002;
			case 2:
				return 2004;
			case 3:
				return 2006;
			case 4:
				return 2007;
			case 5:
				return 2008;
			case 6:
				return 2009;
			case 7:
				return 2011;
			case 8:
				return 2013;
			case 9:
				return 2014;
			}
		}
		return error.getCode();
	}

	/**
	 * Creates equivalent HomeDeviceException from HomeDeviceInternalException
	 * 
	 * @param internalException internal representation of HomeDeviceException
	 * @return equivalent of internalException to be sent through HDM API
	 */
	public static HomeDeviceException createHomeDeviceException(HomeDeviceInternalException internalException) {
		int code;
		// Every listed case maps a code to itself, so in effect the code is always copied as is;
		// the cause and message are carried over too.
		switch (internalException.getCode()) {
		case 1:
			code = 1;
			break;
		case 2:
			code = 2;
			break;
		case 3:
			code = 3;
			break;
		case 4:
			code = 4;
			break;
		case 5:
			code = 5;
			break;
		case 7:
			code = 7;
			break;
		case 10:
			code = 10;
			break;

		default:
			code = internalException.getCode();
			break;
		}
		return new HomeDeviceException(internalException.getMessage(), code, internalException.getCause());
	}

	/**
	 * Converts and returns array of home devices from list.
	 * 
	 * @param list the list of devices
	 * @return <code>HomeDevice[]</code> array of devices
	 */
	public static HomeDevice[] getHomeDevices(ArrayList<? extends HomeDevice> list) {
		if (list == null) {
			return null;
		}
		// toArray fills the presized array in place, so the returned array has exactly list.size()
		// elements in list order.
		HomeDevice[] devices = new HomeDevice[list.size()];
		list.toArray(devices);
		return devices;
	}

	/**
	 * Converts and returns array of home zones from list.
	 * 
	 * @param list the list of zones
	 * @return <code>HomeZone</code> array of zones
	 */
	public static HomeZone[] getHomeZones(ArrayList<HomeZoneImpl> list) {
		if (list == null) {
			return null;
		}
		HomeZone[] zones = new HomeZone[list.size()];
		list.toArray(zones);
		return zones;
	}

	/**
	 * Adds all properties of a zone.
	 * 
	 * @param zone instance of HomeZone
	 * @param properties map of properties
	 */
	public static void getProperties(HomeZoneImpl zone, Map<String, Object> properties) {
		String uid = zone.getUID();
		// get UID
		properties.put("uid", uid);

		ConfigZoneEventsImpl config = zone.getZoneManager().getZonesEventsConfig();
		int configLevel = config.getPropertiesConfigurationLevel();

		// check for UID only configuration
		if (configLevel == 1) {
			// Only the "uid" entry is left in the map in this case.
			return;
		}
		boolean isFullConfiguration = configLevel == 0;

		// get zone name
		if (isFullConfiguration || config.isNameConfigOn()) {
			properties.put("name", zone.getName());
		}
		// get zone internal
		if (isFullConfiguration || config.isInternalConfigOn()) {
			// Boolean constants are used so no new wrapper objects are created.
			properties.put("internal", (zone.isInternal() ? Boolean.TRUE : Boolean.FALSE));
		}
		// get zone devices
		if (isFullConfiguration || config.isDevicesConfigOn()) {
			String devices[] = zone.getDevices();
			if (devices != null) {
				properties.put("devices", devices);
			}
		}
		// get zone type
		if (isFullConfiguration || config.isTypeConfigOn()) {
			String[] types = zone.getTypes();
			if (types != null) {
				properties.put("type", types);
			}
		}
		// get zone user properties
		if (isFullConfiguration || config.isUserPropertiesConfigOn()) {
			// User properties are copied after name, internal, devices and type, so a user key
			// with the same name replaces those values.
			properties.putAll(zone.properties);
		}
		// SYSTEM zone ?
		if ("SYSTEM".equals(uid)) {
			// The zone with UID "SYSTEM" never gets a "parents" entry.
			return;
		}

		// get parent zones UIDs
		if (isFullConfiguration || config.isParentConfigOn()) {
			String[] parents = zone.getParentsUIDs();
			if (parents != null) {
				properties.put("parents", zone.getParentsUIDs());
			}
		}
	}

	/**
	 * Returns home zone properties from pool of all zone properties implementation.
	 * 
	 * @param pool the pool of properties to get getProperties from
	 * @param zone properties instance of Home Zone
	 * @return homeZoneProperties secure or unsecure instance, depending on the security
	 */
	public static HomeZoneProperties getProperties(HomeZonePropertiesPool pool, HomeZoneImpl zone) {
		// The pool gets the UID as well, so it can return a secure or unsecure instance depending
		// on security.
		return pool.get(zone, zone.getUID());
	}
}
