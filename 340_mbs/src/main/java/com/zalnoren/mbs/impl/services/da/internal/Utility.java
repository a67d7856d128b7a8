package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterOperationInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides useful static methods.
 */
public final class Utility {
	/**
	 * The suffix of the SPI property which holds the type of a device class.
	 */
	public static final String DOT_TYPE = ".type";

	private static final String TXT_STATUS_REMOVED = "REMOVED";
	private static final String TXT_STATUS_NOT_INITIALIZED = "NOT_INITIALIZED";
	private static final String TXT_STATUS_OFFLINE = "OFFLINE";
	private static final String TXT_STATUS_ONLINE = "ONLINE";
	private static final String TXT_STATUS_INITIALIZING = "INITIALIZING";
	private static final String TXT_STATUS_NOT_CONFIGURED = "NOT_CONFIGURED";
	private static final String TXT_STATUS_REMOVING = "REMOVING";
	private static final String TXT_STATUS_FIRMWARE_UPDATING = "FIRMWARE_UPDATING";

	/**
	 * Must not be instantiated.
	 */
	private Utility() {
	}

	/**
	 * Gets correct value of the property of protocol adapter if the user property value is unsupported for
	 * this property and the trimmed value is supported. That works if the property has possible values.
	 *
	 * @param property
	 * 		the property for which the correct value must be found
	 * @param value
	 * 		the user property value
	 * @param apProps
	 * 		the adapter properties
	 * @return the given value if the property has no possible values or the value is one of them, the trimmed
	 * 		value if it is one of them, else <code>null</code>
	 */
	public static <V> V getCorrectAdapterPropertyValue(String property, V value, Map<String, Object> apProps) {
		// Only a String[] value counts as a list of possible values; any other value, or no value,
		// means the user value is accepted unchanged.
		Object adapterValue = apProps.get(property);
		if(!(adapterValue instanceof String[])) {
			return value;
		}
		String[] values = (String[])adapterValue;
		for(int i = 0; i < values.length; i++) {
			// value must not be null here, since equals is called on it.
			if(value.equals(values[i])) {
				return value;
			}
		}

		// Trimming is tried only after an exact match fails, so " ON " becomes "ON" only when "ON"
		// is a possible value and " ON " is not.
		if(value instanceof String) {
			String valueString = (String)value;
			// Possible trimming (leading and trailing spaces are ignored)
			valueString = valueString.trim();

			for(int i = 0; i < values.length; i++) {
				if(valueString.equals(values[i])) {
					return (V)valueString;
				}
			}
		}
		// Null means the value, trimmed or not, is not one of the possible values.
		return null;
	}

	/**
	 * Fills the <code>apProps</code> with the properties of the protocol adapter: the specific device class
	 * properties and the properties not bound to a device class.
	 *
	 * @param adapter
	 * 		the protocol adapter whose properties should be collected
	 * @param deviceClasses
	 * 		the device classes from which must be taken properties. If <code>null</code> or empty, no properties
	 * 		of specific device classes will be taken
	 * @param apProps
	 * 		the Map where the properties will be gathered
	 */
	public static void getProtocolAdapterProperties(AdapterInternal adapter,
			String[] deviceClasses, HashMap<String, Object> apProps) {
		// The device class properties
		if(deviceClasses != null) {
			// Later device classes overwrite earlier ones for the same key, since putAll replaces
			// existing entries.
			for(int i = 0; i < deviceClasses.length; i++) {
				addAdapterProperties(adapter.getProperties(deviceClasses[i]), apProps);
			}
		}

		// The properties not bound to a device class are added last and override the others
		addAdapterProperties(adapter.getProperties(null), apProps);
	}


	/**
	 * Adds the properties of the adapter to the collecting Map of Utility.getProtocolAdapterProperties().
	 *
	 * @param object
	 * 		the adapter properties or device class properties
	 * @param collection
	 * 		the collection of properties where the properties of the <code>object</code> to be added
	 */
	private static void addAdapterProperties(Map<String, Object> object, Map<String, Object> collection) {
		if (object == null) {
			return;
		}

		collection.putAll(object);
	}

	/**
	 * Gives the correct key for the needed property. Checks the properties if such key
	 * exists ignoring the case.
	 *
	 * @param transactionProperties
	 * 		the properties to search in
	 * @param key
	 * 		the needed property name
	 * @return the key as it exists in the properties (ignoring the case), or <code>null</code> if the
	 * 		properties are empty or the needed key does not exist
	 */
	public static String getPropertyIgnoreCase(Map<String, Object> transactionProperties, String key) {
		// The empty check keeps the fast path cheap; a key that matches exactly is returned before
		// any lowercase comparison.
		if(transactionProperties.isEmpty()) {
			return null;
		}
		if(transactionProperties.containsKey(key)) {
			return key;
		}

		// Compare the keys in lowercase
		key = key.toLowerCase();
		for(String propKey : transactionProperties.keySet()) {
			if(propKey.toLowerCase().equals(key)) {
				return propKey;
			}
		}
		return null;
	}

	/**
	 * Gets whether a String array contains a String.
	 *
	 * @param array
	 * 		the String array
	 * @param what
	 * 		the String which is searched in the array
	 * @return <code>true</code> if the <code>array</code> is not null and contains <code>what</code> (not
	 *		<code>null</code> too) else returns <code>false</code>
	 */
	public static boolean containsString(String[] array, String what) {
		return (array != null) && containsStringNoNullArray(array, what);
	}

	/**
	 * Gets whether a String array contains a String.
	 *
	 * @param array
	 * 		the String array
	 * @param what
	 * 		the String which is searched in the array
	 * @return <code>true</code> if <code>array</code> contains <code>what</code>, else returns <code>false</code>
	 */
	public static boolean containsStringNoNullArray(String[] array, String what) {
		return containsStringNoNullArray(array, what, 0);
	}

	/**
	 * Gets whether a String array contains a String.
	 *
	 * @param array
	 * 		the String array
	 * @param what
	 * 		the String which is searched in the array
	 * @param startIndex
	 * 		the index from which the search should start
	 * @return <code>true</code> if <code>array</code> contains <code>what</code>, else returns <code>false</code>
	 */
	public static boolean containsStringNoNullArray(String[] array, String what, int startIndex) {
		int size = array.length;
		// A startIndex beyond the array length gives false; a null what throws
		// NullPointerException.
		for(int i = startIndex; i < size; i++) {
			if(what.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the device classes are valid arguments and gives ClassArrays which are used for other operations
	 * but have to be released back to the ClassArrayPool.
	 * If anything does not work as it should (including adding a home device with two or more
	 * device classes with a duplicated interface), IllegalArgumentException is thrown.
	 * It is checked whether the device classes and the device class types are provided by the adapter.
	 *
	 * @param da
	 * 		the DACore
	 * @param adapter
	 * 		the adapter provided by the protocol adapter
	 * @param adapterProviding
	 * 		the identification string of the adapter (for example, PAI) used only as exception message. It must not be
	 *		<code>null</code>
	 * @param properties
	 * 		the properties of the home device. If it is <code>null</code>, it is not used
	 * @param spiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param deviceClasses
	 * 		the device classes
	 * @param types
	 * 		the device class types, array elements must match with the corresponding deviceClasses elements.
	 * 		If <code>null</code>, the types are taken from the properties
	 * @param isFromApplication
	 * 		whether the device is added by applications (as opposite to protocol adapters)
	 * @param isDeviceClassObject
	 * 		shows whether the added object is device class object
	 * @param toReturnNullClassArrays
	 * 		if <code>true</code>, the pool ClassArrays are released and <code>null</code> is returned
	 * @return the pool ClassArrays if they should not be released. When the operations are done with them, they
	 *		must be released back to the ClassArrayPool
	 */
	public static ClassArray[] checkDeviceClasses(DACore da, AdapterInternal adapter, String adapterProviding,
			Map<String, Object> properties, String spiUID, String[] deviceClasses, String[] types,
			boolean isFromApplication, boolean isDeviceClassObject, boolean toReturnNullClassArrays) {
		// The type check runs first, so unsupported classes or types are rejected before any
		// ClassArray is taken from the pool.
		checkDeviceClassType(adapter, adapterProviding, properties, spiUID, deviceClasses, types, isFromApplication,
				isDeviceClassObject);
		// fromMapping is always false here, so a duplicate interface from a protocol adapter gets
		// the child home device message, never the mapping one.
		return createClassArray(da, adapterProviding, spiUID, deviceClasses, isFromApplication, false,
				toReturnNullClassArrays);
	}

	/**
	 * Checks whether the device classes and the device class types are supported by the adapter and throws
	 * IllegalArgumentException if applications or adapters want to add device(s) with device classes, which are
	 * not supported by the adapter. If the types are not given, missing types are taken from the adapter and put
	 * into the properties.
	 *
	 * @param adapter
	 * 		the adapter provided by the protocol adapter. It must not be <code>null</code>
	 * @param adapterProviding
	 * 		the identification string of the adapter (for example, PAI) used only as exception message. It must not be
	 *		<code>null</code>
	 * @param properties
	 * 		the properties of the home device. If it is <code>null</code>, it is not used
	 * @param spiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param deviceClasses
	 * 		the device classes
	 * @param types
	 * 		the device class types, array elements must match with the corresponding deviceClasses elements.
	 * 		If <code>null</code>, the types are taken from the properties
	 * @param isFromApplication
	 * 		the boolean value which gives whether the device is added by applications or protocol adapters
	 * @param isDeviceClassObject
	 * 		shows whether the added object is device class object
	 */
	public static void checkDeviceClassType(AdapterInternal adapter, String adapterProviding,
			Map<String, Object> properties, String spiUID, String[] deviceClasses, String[] types,
			boolean isFromApplication, boolean isDeviceClassObject) {
		String[] adapterDCs=adapter.getDeviceClasses();
		// Stops on the first unsupported device class or type; when types is given it must be at
		// least as long as deviceClasses.
		for(int i=0; i<deviceClasses.length; i++) {
			// Is the device class supported by the protocol adapter
			isAdapterProvideDC(adapterDCs, deviceClasses[i], adapterProviding, spiUID, isFromApplication, isDeviceClassObject);

			// Is the device class type supported by the protocol adapter: the type is
			// given by the caller or taken from the properties
			if(types != null) {
				adapter.checkAdapterProvidedDCType(types[i], deviceClasses[i], adapterProviding, isFromApplication);
			} else if(properties != null) {
				// When no types are given, a missing "<deviceClass>.type" property is filled from
				// the adapter, so the caller's properties map is changed by this check.
				String dcTypePropName=deviceClasses[i].concat(DOT_TYPE);
				String type=(String)properties.get(dcTypePropName);
				if(type == null) {
					type = adapter.getAdapterProvidedDCType(null, deviceClasses[i], adapterProviding, isFromApplication);
					if(type != null) {
						// Can add the type to properties
						properties.put(dcTypePropName, type);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the device classes are valid arguments for adding devices and creates pool ClassArrays which
	 * are used for future operations. After all operations with them are done, they must be released back to
	 * the ClassArrayPool. If anything does not work as it should, IllegalArgumentException is thrown.
	 *
	 * @param da
	 * 		the DACore
	 * @param adapterProviding
	 * 		the identification string of the adapter (for example, PAI) used only as exception message. It must not be
	 *		<code>null</code>
	 * @param spiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param deviceClasses
	 * 		the device classes
	 * @param isFromApplication
	 * 		shows whether the caller is an application. If <code>false</code>, it is considered that the caller is
	 * 		a protocol adapter
	 * @param fromMapping
	 * 		whether the check is done for creating a mapping
	 * @param toReturnNullClassArrays
	 * 		if <code>true</code>, the pool ClassArrays are released and <code>null</code> is returned
	 * @return the pool ClassArrays if they should not be released. When the operations are done with them, they
	 *		must be released back to the ClassArrayPool
	 */
	public static ClassArray[] createClassArray(DACore da, String adapterProviding, String spiUID,
			String[] deviceClasses, boolean isFromApplication, boolean fromMapping,
			boolean toReturnNullClassArrays) {
		// Each slot is filled from the pool one device class at a time; lastInd tracks the highest
		// filled slot so a failure part-way releases only the arrays actually taken, e.g. a
		// failure while loading the third class gives lastInd 1 and releases two arrays.
		ClassArray[] dcInterfaces = new ClassArray[deviceClasses.length];
		int lastInd = -1;
		DeviceClassLoader loader = da.getDeviceClassLoader();
		ClassArrayPool classArrayPool = da.getPoolManager().getClassArrayPool();
		try {
			// see if there are duplicate interfaces
			for(int i = 0; i < deviceClasses.length; i++) {
				// check the class - forbidden device classes, ... (may throw IllegalArgumentException)
				checkDC(deviceClasses[i]);

				// load the device class
				Class dcClass = loader.loadDeviceClass(deviceClasses[i]);
				// The array is taken from the pool before its interfaces are collected, and
				// lastInd is updated at once, so that if interface collection throws, this array
				// is still released by the catch blocks below.
				dcInterfaces[i] = classArrayPool.get();
				lastInd = i;

				// may throw IllegalArgumentException
				try {
					CommonUtility.getClassInterfaces(dcClass, dcInterfaces[i], null, true);
				} catch (IllegalArgumentException e) {
					if (LogInternal.getDebugDevices())
						LogInternal.debugDevices(e.getMessage());
					throw e;
				}

				// Every new class is compared with all earlier ones, so n device classes cost
				// n*(n-1)/2 comparisons; two classes sharing an interface in one device are
				// rejected whatever their order.
				for(int k = 0; k < i; k++) {
					Class duplicateClass = dcInterfaces[k].getDuplicateClass(dcInterfaces[i]);
					if(duplicateClass != null) {
						// no two classes in a single home device
						String name = duplicateClass.getName();
						String message;
						if(isFromApplication){
							message = new StringBuffer(256).append("An application adds home device but the ")
									.append("device class '").append(name)
									.append("' must be only one. Separate the device classes in different home devices")
									.toString();
							throwIllegalArgumentException(message, LogInternal.DEVICES);
						}
						else {
							if (fromMapping) {
								message = new StringBuffer(256).append("The device class '").append(name)
										.append("' for HomeDeviceSpi '").append(spiUID).append("' of adapter '")
										.append(adapterProviding)
										.append("' must be only one. Mapping is not created")
										.toString();
								throwIllegalArgumentException(message, LogInternal.DEVICES);
							}
							else {
								message = new StringBuffer(256).append("The device class '").append(name)
										.append("' of added HomeDeviceSpi '").append(spiUID)
										.append("' must be only one. Separate the device classes in child home devices ")
										.append("in protocol adapter '").append(adapterProviding)
										.append('\'').toString();
								throwIllegalArgumentException(message, LogInternal.DEVICES);							}
						}
					}
				}
			}
		} catch(ClassNotFoundException e) {
			String message = "ClassNotFoundException " + e.getMessage();
			LogInternal.errorDevices(message, e);
			classArrayPool.release(dcInterfaces, lastInd+1);
			throw new IllegalArgumentException(message);
		} catch (RuntimeException e) {
			classArrayPool.release(dcInterfaces, lastInd+1);
			throw e;
		} catch (Error e) {
			classArrayPool.release(dcInterfaces, lastInd+1);
			throw e;
		}

		// On success all deviceClasses.length slots are filled, so the whole array is released
		// when the caller only wants the validation.
		if(toReturnNullClassArrays) {
			classArrayPool.release(dcInterfaces, deviceClasses.length);
			return null;
		}
		else {
			return dcInterfaces;
		}
	}

	/**
	 * Checks whether the device class is a valid argument for adapters and gives its interfaces.
	 * Throws IllegalArgumentException if one of the given device classes of the device has the same interface
	 * as the checked device class, or if something else is wrong.
	 *
	 * @param da
	 * 		the DACore
	 * @param adapter
	 * 		the adapter provided by the protocol adapter. If <code>null</code>, no checks are done for the adapter
	 * @param adapterProviding
	 * 		the identification string of the adapter (for example, PAI) used only as exception message. It must not be
	 *		<code>null</code>
	 * @param spiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param spiChildren
	 * 		the device classes to check for duplicate interfaces. If <code>null</code>, no such check is done
	 * @param deviceClass
	 * 		the device class
	 * @param deviceClassType
	 * 		the type of the device class
	 * @param pool
	 * 		the pool of the ClassArrays used for the operation
	 * @return the ClassArray with the interfaces of the device class. It must be released back to the pool
	 */
	public static ClassArray checkDeviceClass(DACore da, AdapterInternal adapter, String adapterProviding,
			String spiUID, ArrayList<String> spiChildren, String deviceClass, String deviceClassType,
			ClassArrayPool pool) {
		// Check for forbidden device classes
		checkDC(deviceClass);

		// Adapter checks come before anything is taken from the pool, so their exceptions need no
		// release.
		if (adapter != null) {
			isAdapterProvideDC(adapter.getDeviceClasses(), deviceClass, adapterProviding, spiUID, false, true);
			adapter.checkAdapterProvidedDCType(deviceClassType, deviceClass, adapterProviding, false);
		}

		// Throw IllegalArgumentException if the other device classes have an interface
		// which is the same as one of the interfaces of this device class
		ClassArray classArray = pool.get();
		// Stays null unless spiChildren is given, which is why the catch blocks test it before
		// releasing.
		ClassArray childrenClassArray = null;

		try {
			// Load device class
			DeviceClassLoader loader = da.getDeviceClassLoader();
			Class myClass = loader.loadDeviceClass(deviceClass);

			try {
				// may throw IllegalArgumentException
				CommonUtility.getClassInterfaces(myClass, classArray, null, true);
			} catch (IllegalArgumentException e) {
				if (LogInternal.getDebugDevices())
					LogInternal.debugDevices(e.getMessage());
				throw e;
			}

			if(spiChildren != null) {
				int devicesDCSize = spiChildren.size();
				childrenClassArray = pool.get();

				for (int i = 0; i < devicesDCSize; i++) {
					// Loads device class
					myClass = loader.loadDeviceClass(spiChildren.get(i));

					// Gets array with all the interfaces
					childrenClassArray.clear();
					try {
						// may throw IllegalArgumentException
						CommonUtility.getClassInterfaces(myClass, childrenClassArray, null, true);
					} catch (IllegalArgumentException e) {
						if (LogInternal.getDebugDevices())
							LogInternal.debugDevices(e.getMessage());
						throw e;
					}

					Class duplicateInterface = classArray.getDuplicateClass(childrenClassArray);

					if(duplicateInterface != null) {
						String message = new StringBuffer(128).append("The device class '").append(deviceClass)
								.append("' is added to HomeDeviceSpi '").append(spiUID)
								.append("' of adapter '").append(adapterProviding)
								.append("' but its interface '").append(duplicateInterface.getName())
								.append("' must be only one. Separate the device classes in child home devices.")
								.toString();
						throwIllegalArgumentException(message, LogInternal.DEVICES);
					}
				}
				pool.release(childrenClassArray);
			}
		} catch (ClassNotFoundException e) {
			String message = "ClassNotFoundException " + e.getMessage();
			LogInternal.errorDevices(message, e);
			if (childrenClassArray != null)
				pool.release(childrenClassArray);
			pool.release(classArray);
			throw new RuntimeException(message, e);
		} catch (RuntimeException e) {
			if (childrenClassArray != null)
				pool.release(childrenClassArray);
			pool.release(classArray);
			throw e;
		} catch (Error e) {
			if (childrenClassArray != null)
				pool.release(childrenClassArray);
			pool.release(classArray);
			throw e;
		}

		// The caller owns the returned array and must release it to the same pool.
		return classArray;
	}

	/**
	 * Checks whether the device classes are valid arguments : they must not be Actuator, Sensor, not
	 * FI, FIF, device class object (default, persistable)
	 *
	 * @param deviceClasses
	 * 		the device classes
	 */
	public static void checkDeviceClasses(String[] deviceClasses) {
		for(int i = 0; i < deviceClasses.length; i++) {
			checkDC(deviceClasses[i]);
		}
	}

	/**
	 * Checks whether the device class is valid: it must not be Actuator, Sensor, not
	 * FI, FIF, device class object (default, persistable)
	 *
	 * @param deviceClass
	 * 		the device class
	 */
	private static void checkDC(String deviceClass) {
		String message;
		if(deviceClass.equals("com.zalnoren.mbs.services.hdm.Actuator")) {
			message = "The device class must not be com.zalnoren.mbs.services.hdm.Actuator";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}
		if(deviceClass.equals("com.zalnoren.mbs.services.hdm.Sensor")) {
			message = "The device class must not be com.zalnoren.mbs.services.hdm.Sensor";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}

		if(deviceClass.equals("com.zalnoren.mbs.services.fim.FunctionalItem")) {
			message = "The device class must not be com.zalnoren.mbs.services.fim.FunctionalItem";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}
		if(deviceClass.equals("com.zalnoren.mbs.services.fim.FunctionalItemFactory")) {
			message = "The device class must not be com.zalnoren.mbs.services.fim.FunctionalItemFactory";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}

		if(deviceClass.equals("com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi")) {
			message = "The device class must not be com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}
		if(deviceClass.equals("com.zalnoren.mbs.services.hdm.spi.DefaultDeviceClassObject")) {
			message = "The device class must not be com.zalnoren.mbs.services.hdm.spi.DefaultDeviceClassObject";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}
		if(deviceClass.equals("com.zalnoren.mbs.services.hdm.spi.PersistableDeviceClassObject")) {
			message = "The device class must not be com.zalnoren.mbs.services.hdm.spi.PersistableDeviceClassObject";
			throwIllegalArgumentException(message, LogInternal.DEVICES);
		}
	}

	/**
	 * Gives into the properties of the HomeDeviceSpi the value of the DCO property: this device class object
	 * property value is put into the properties for all device classes for which this device class object
	 * property have a value.
	 *
	 * @param deviceClassDataManager
	 * 		the manager to dc and properties and dc object info is accessed
	 * @param deviceProps
	 * 		the properties of the HomeDeviceSpi to which the value should be added
	 * @param deviceClassObject
	 * 		the device class object of the device class
	 * @param dcoPropertyName
	 * 		the name of the device class object property (without the device class object prefix)
	 * @param propertyValue
	 * 		the value of the property
	 */
	public static void putDCOProperty(DeviceClassDataManagerCore deviceClassDataManager,
		Map<String, Object> deviceProps, String deviceClassObject, String dcoPropertyName, Object propertyValue) {
		// Put single property to all device classes for which this device class object property has a value
		String[] specificDcProps = deviceClassDataManager.getPropertyDCArray(
				deviceClassObject + '.' + dcoPropertyName);
		if (specificDcProps == null)
			return;

		for (String specificDcProp : specificDcProps) {
			deviceProps.put(specificDcProp, propertyValue);
		}
	}

	/**
	 * Checks whether the device class is supported by the adapter. If not, exception is thrown.
	 *
	 * @param adapterDC
	 * 		the device classes of the adapter
	 * @param deviceClass
	 * 		the device class for testing
	 * @param adapterProviding
	 * 		the identification string of the adapter (for example, PAI) used only as exception message. It must not be
	 *		<code>null</code>
	 * @param spiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param fromApplication
	 * 		whether the request is from application or protocol adapter
	 * @param isDeviceClassObject
	 * 		shows whether the added object is device class object
	 */
	private static void isAdapterProvideDC(String[] adapterDC, String deviceClass, String adapterProviding,
			String spiUID, boolean fromApplication, boolean isDeviceClassObject) {
		// A null adapterDC list makes every device class unsupported.
		if(!containsString(adapterDC, deviceClass)) {
			// Exception message
			String message;
			if(fromApplication){
				message = new StringBuffer(256)
				.append("An application adds device but the class '")
				.append(deviceClass)
				.append("' is not supported by protocol adapter '")
				.append(adapterProviding)
				.append('\'')
				.toString();
				throwIllegalArgumentException(message, LogInternal.DEVICES);
			}
			else {
				if(isDeviceClassObject) {
					message = new StringBuffer(256)
							.append("The adapter '")
							.append(adapterProviding)
							.append("' adds device class object '")
							.append(deviceClass)
							.append("' but it is not supported by protocol adapter")
							.toString();
					throwIllegalArgumentException(message, LogInternal.DEVICES);
				}
				else {
					message = new StringBuffer(256)
					.append("The device class '")
					.append(deviceClass)
					.append("' of added HomeDeviceSpi '")
					.append(spiUID)
					.append("' is not supported by protocol adapter '")
					.append(adapterProviding)
					.append('\'')
					.toString();
					throwIllegalArgumentException(message, LogInternal.DEVICES);
				}
			}
		}
	}

	/**
	 * Checks whether there are invalid properties of a HomeDeviceSpi and logs the errors
	 * about them. Throws RuntimeException or IllegalArgumentException if defined.
	 *
	 * @param homeDeviceSpiUID
	 * 		the Spi UID of the device. It is used only as exception message
	 * @param adapterProvidingID
	 * 		the key of the adapter which adds the device (for example PAI)
	 * @param errorProperties
	 * 		the properties which have a problem
	 * @param apiPropertiesInvalid
	 * 		<code>true</code> if the API properties are invalid, <code>false</code> if the SPI properties of the
	 * 		HomeDeviceSpi are invalid
	 * @param throwRuntimeException
	 * 		throw RuntimeException if at least one error property exist. If <code>true</code>, the
	 * 		<code>throwIllegalArgumentException</code> parameter is ignored
	 * @param throwIllegalArgumentException
	 * 		throw IllegalArgumentException if at least one error property exist
	 * @return whether the properties contain at least one error property
	 */
	public static boolean haveErrorProperties(String homeDeviceSpiUID, String adapterProvidingID,
			ArrayList<Object> errorProperties, boolean apiPropertiesInvalid, boolean throwRuntimeException,
			boolean throwIllegalArgumentException) {
		// Check for error properties
		if (errorProperties == null)
			return false;
		// A null or empty list is not an error, so nothing is logged or thrown.
		int size = errorProperties.size();
		if (size == 0)
			return false;

		// Exception message
		StringBuffer message = new StringBuffer(128);
		if (apiPropertiesInvalid) {
			message.append("The following properties are not set to the device for HomeDeviceSpi '");
		} else {
			message.append("The following properties have wrong values or must not be part of ")
			.append("properties for HomeDeviceSpi '");
		}

		message.append(homeDeviceSpiUID).append("' of adapter '").append(adapterProvidingID).append("': ");
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				message.append(',').append(' ');
			}
			message.append(errorProperties.get(i));
		}

		// Throw an exception or log the error
		if (throwRuntimeException)
			throwRuntimeException(message.toString(), LogInternal.DEVICES);
		else if (throwIllegalArgumentException)
			throwIllegalArgumentException(message.toString(), LogInternal.DEVICES);
		else
			LogInternal.errorDevices(message.toString(), null);
		return true;
	}

	public static boolean isStatusDifferent(StatusInternal oldStatus, StatusInternal newStatus) {
		// Same instance, or both null, is never a change.
		if (oldStatus == newStatus) {
			return false;
		}

		StatusCodeInternal oldCode=oldStatus.getCode();
		StatusCodeInternal newCode=newStatus.getCode();
		if (oldCode != newCode) {
			return true;
		}
		StatusErrorInternal oldError=oldStatus.getError();
		StatusErrorInternal newError=newStatus.getError();

		// Errors differ only when exactly one is null or both exist with different codes; two
		// error objects with the same code count as equal even if their messages differ.
		return (oldError != newError)
				&& (oldError == null || newError == null || oldError.getCode() != newError.getCode());
	}

	private static String getStatusString(StatusCodeInternal statusCode) {
		switch(statusCode) {
		case REMOVED:
			return TXT_STATUS_REMOVED;
		case NOT_INITIALIZED:
			return TXT_STATUS_NOT_INITIALIZED;
		case OFFLINE:
			return TXT_STATUS_OFFLINE;
		case ONLINE:
			return TXT_STATUS_ONLINE;
		case INITIALIZING:
			return TXT_STATUS_INITIALIZING;
		case NOT_CONFIGURED:
			return TXT_STATUS_NOT_CONFIGURED;
		case REMOVING:
			return TXT_STATUS_REMOVING;
		case FIRMWARE_UPDATING:
			return TXT_STATUS_FIRMWARE_UPDATING;
			default:
				// Codes without their own text fall back to the enum name.
				return statusCode.name();
		}
	}

	public static String getErrorString(StatusErrorInternal statusError, String message) {
		StringBuffer result = new StringBuffer(64);
		// Predefined codes outside 1 to 9 append no name, so only the message, if any, follows.
		if (statusError.isPredefinedCode()) {
			// Predefined error codes
			switch(statusError.getCode()) {
			case 1:
				result.append("DEVICE_NOT_ACCESSIBLE");
				break;
			case 2:
				result.append("DEVICE_BROKEN");
				break;
			case 3:
				result.append("DEVICE_DATA_INSUFFICIENT");
				break;
			case 4:
				result.append("DEVICE_COMMUNICATION_ERROR");
				break;
			case 5:
				result.append("NO_PROTOCOL_ADAPTER");
				break;
			case 6:
				result.append("IN_DUTY_CYCLE");
				break;
			case 7:
				result.append("CONFIGURATION_NOT_APPLIED");
				break;
			case 8:
				result.append("CONFIGURATION_NOT_VALID");
				break;
			case 9:
				result.append("DEVICE_REMOVED_LOCALLY");
				break;
			}
		} else {
			// Non-predefined codes are not shown, only this generic text.
			result.append("Specific adapter error");
		}
		if (message != null) {
			result.append(' ').append(message);
		}
		return result.toString();
	}

	public static String getStatusString(StatusInternal statusInternal) {
		StatusErrorInternal statusError=statusInternal.getError();
		return getStatusString(statusInternal.getCode())+
				(statusError == null ? "" :
					" with error " + getErrorString(statusError, statusError.getMessage()));
	}

	public static void addNonNullValue(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	public static boolean hasCreateOperation(AdapterInternal adapter) {
		Set<AdapterOperationInternal> operations = adapter.getOperationInternals();
		return operations.contains(AdapterOperationInternal.OPERATION_CREATE);
	}

	public static boolean hasCreateArgumentWithoutFIClasses(AdapterInternal adapter) {
		AdapterOperationInfoInternal operationInfo= adapter.getOperationInfoInternal(AdapterOperationInternal.OPERATION_CREATE);
		if(operationInfo==null) {
			return false;
		}

		// Argument flag 8 of the create operation
		int arguments=operationInfo.getArguments();
		return (arguments & 8)==8;
	}

	/**
	 * Each throw helper logs at debug level only when the given log object has debug enabled, then
	 * always throws.
	 */
	public static void throwIllegalArgumentException(String message, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, null);
		}
		throw new IllegalArgumentException(message);
	}

	public static void throwIllegalStateException(String message, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, null);
		}
		throw new IllegalStateException(message);
	}

	public static void throwUnsupportedOperationException(String message, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, null);
		}
		throw new UnsupportedOperationException(message);
	}

	public static void throwRuntimeException(String message, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, null);
		}
		throw new RuntimeException(message);
	}

	public static void throwRuntimeException(String message, Throwable cause, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, cause);
		}
		throw new RuntimeException(message, cause);
	}

	public static void throwError(String message, Throwable cause, ManagedLogObject logObject) {
		if (logObject.hasDebug()) {
			LogInternal.debug(logObject, message, cause);
		}
		throw new Error(message, cause);
	}

	public static void throwClassNotFoundException(String message, boolean isDebugLoading) throws ClassNotFoundException {
		if (isDebugLoading) {
			LogInternal.debugLoading(message);
		}
		throw new ClassNotFoundException(message);
	}

	/**
	 * Gets the last index of Object in an ArrayList.
	 * @param array
	 * 		the list to search in
	 * @param element
	 * 		the searched element
	 * @return -1 if the Object is not found in the ArrayList
	 */
	public static int indexOf(ArrayList<?> array, Object element){
		int i = array.size();
		// Searching from the end gives the last index of an equal element; a null element in the
		// list throws NullPointerException.
		while (i --> 0){
			if (array.get(i).equals(element)){
				return i;
			}
		}
		return -1;

	}

	public static Class getDeviceClass(Class[] interfaces,String key) {
		int i = interfaces.length;
		// With several interfaces of the same name, the last one in the array is returned.
		while(i --> 0){
			if (interfaces[i].getName().equals(key)){
				return interfaces[i];
			}
		}
		return null;
	}

}
