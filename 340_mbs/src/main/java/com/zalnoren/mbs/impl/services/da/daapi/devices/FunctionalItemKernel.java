package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiSecurityImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceItemTask;
import com.zalnoren.mbs.impl.services.da.daapi.loader.DAApiIndexes;
import com.zalnoren.mbs.impl.services.da.daapi.mapping.DAApiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternalException;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.ServiceRegistration;

/**
 * Functional Item Kernel delegate
 */
public class FunctionalItemKernel {
	
	private static final String META_INFO_PROPERTY_ENUM = "enum"; //$NON-NLS-1$
	private static final String META_INFO_PROPERTY_MIN = "min"; //$NON-NLS-1$
	private static final String META_INFO_PROPERTY_MAX = "max"; //$NON-NLS-1$
	private static final String META_INFO_PROPERTY_STEP = "step"; //$NON-NLS-1$
	
	/**
	 * Device implementation
	 */
	private DeviceImpl device;
	/**
	 * Device item implementation
	 */
	private FunctionalItemImpl item;
	/**
	 * Device class object internal
	 */
	private DeviceClassObjectInternal dcoInternal;
	
	/**
	 * The UID of device item
	 */
	private String uid;
	/**
	 * The name of device item
	 */
	private String name;
	/**
	 * The tags of device item
	 */
	private Set<String> tags;
	
	/**
	 * The object classes list of Functional Item Management
	 */
	private List<String> objectClasses;
	
	/**
	 * The attributes of device item
	 */
	private DAPropertyArray<Object> attributes;
	/**
	 * The API attributes of device item
	 */
	private DAPropertyArray<Object> apiAttributes;
	/**
	 * The Functional Item Management metadata
	 */
	private ItemMetadata itemMetadata;
	
	/**
	 * Is Functional Item Management is enabled
	 */
	private boolean isFI;
	/**
	 * Is Functional Item is registered as OSGi service
	 */
	private boolean isFIRegistered;
	/**
	 * Is OSGI service registration finished
	 */
	private boolean isFIRegistrationFinished;
	/**
	 * The FunctionalItem OSGi Service Registration
	 */
	private ServiceRegistration<?> dcoServiceReg;
	
	/**
	 * Is this device class object closed
	 */
	private boolean isClosed = false;
	
	/**
	 * Initialize with given implementers of FIK and FI
	 * @param da the DA Core
	 * @param device the device that contains the current functional item
	 * @param dcoInternal the DC Object that represents the current functional item
	 * @param item the functional item itself 
	 */
	public void init(DACore da, DeviceImpl device, DeviceClassObjectInternal dcoInternal, FunctionalItemImpl item) {
		this.device = device;
		this.dcoInternal = dcoInternal;
		this.item = item;
		// Metadata comes from the item class; null means there are no annotations, and processFI
		// then treats the object as not a functional item.
		itemMetadata = da.getFIHelper().getItemMetadata(item.getClass(), LogInternal.log, DAApiLog.FIM);
		isFIRegistered = false;
		isFIRegistrationFinished = false;
	}
	
	/**
	 * Set the device class object implementation
	 * @param dcoInternal the device class object
	 */
	public void initNonFI(DeviceClassObjectInternal dcoInternal) {
		this.dcoInternal = dcoInternal;
	}
	
	/**
	 * Process whether this device class object is functional item.
	 * @param da the DA Core
	 * @param isDCOInit whether a debug message is logged when the device item has no Functional Item Management annotations
	 */
	public void processFI(DACore da, boolean isDCOInit) {
		// ItemMetadata is obtained in init from the FIHelper
		if (itemMetadata == null) { // this device class object is not functional item
			// A non-annotated item has no object classes, so registerFI must never be reached for
			// it; isReadyForRegistration ensures that through isFI.
			objectClasses = null;
			isFI = false;
			
			if (isDCOInit && DAApiLog.getDebugFIM()) {
				DAApiLog.debugFIM("The device item '" + uid + "' with class '" + //$NON-NLS-1$ //$NON-NLS-2$ 
						dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + 
						"' doesn't have Functional Item Management annotations." +  //$NON-NLS-1$
						" The device item will not be registered as OSGi service"); //$NON-NLS-1$
			}
		} else {
			objectClasses = itemMetadata.getInterfaces();
			
			// Without strict mode every annotated item is a functional item; with it, all
			// annotated properties and operations must be present. The && binds tighter than ||,
			// so both checks run only when strict mode is on.
			isFI = !DACore.isDeviceItemStrict || hasAllProperties(da) && hasAllOperations();
		}
	}
	
	/**
	 * Check whether device class object has all properties given with FI-www annotations.
	 * Called only when functional items are strict
	 * @param da the DA Core
	 * @return true whenever all properties of device class object correspond to FI-www annotations 
	 */
	private boolean hasAllProperties(DACore da) { 
		final Map<String, PropertyMetadata> itemProperties = itemMetadata.getProperties();
		final int itemPropertiesSize = itemProperties.size();
		if(itemPropertiesSize == 0) {
			return true;
		} else {
			final String[] propertyNames = getPropertyNames();
			// A null name array counts as zero properties, so any item with annotated properties
			// then fails the size check.
			final int size = (propertyNames == null) ? 0 : propertyNames.length;
			// Quick rejection: fewer implemented properties than annotated ones means at least one
			// is missing; more is allowed.
			if(size < itemPropertiesSize) {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' doesn't support all properties specified" +  //$NON-NLS-1$
							" with Functional Item Management annotations." + //$NON-NLS-1$
							" The device item will not be registered as OSGi service"); //$NON-NLS-1$
				}
				return false;
			}
			final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal;
			
			dcInternal = da.getDeviceClassDataManager().getDeviceClassInternal(getDeviceClass());
			
			for(Map.Entry<String, PropertyMetadata> entry : itemProperties.entrySet()) {
				final String propertyName = entry.getKey();
				// Every annotated property must be among the implemented names; the first missing
				// one makes the item non-functional.
				if(CommonUtility.notContainsStringNotNull(propertyNames, propertyName)) {
					if (DAApiLog.getDebugFIM()) {
						DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
								"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
								"' doesn't support property '" + propertyName +  //$NON-NLS-1$ 
								"' specified with Functional Item Management annotations." + //$NON-NLS-1$
								" The device item will not be registered as OSGi service"); //$NON-NLS-1$
					}
					return false;
				}
				final PropertyMetadata itemPropertyMetadata = entry.getValue();
				final boolean isReadable = itemPropertyMetadata.getGetter() != null;
				final boolean isWritable = itemPropertyMetadata.getSetter() != null;
				final boolean isEventable = itemPropertyMetadata.getEventable();
				// Access is derived from the annotation: getter gives R, setter gives W, eventable
				// gives E; the implementation must grant that access.
				if(dcoInternal.getDeviceClassObjectSpiInternal().hasAccess(propertyName, 
						isReadable, isWritable, isEventable, dcInternal, itemMetadata)) {
					// Only in the all-metadata strict mode are step, min, max and enum values
					// compared.
					if(DACore.isDeviceItemStrictAllMetadata) { 
						// if all metadata of functional item is strict 
						// check whether device class object property has correct step, min, max and enum consts
						if (hasNoCorrectMinMaxStepEnum(propertyName, itemPropertyMetadata)) {
							return false;
						}
					}
				} else {
					// Builds a short access code for the log, e.g. getter and eventable without
					// setter gives "RE".
					String access = ""; //$NON-NLS-1$
					if (isReadable) access += 'R';
					if (isWritable) access += 'W';
					if (isEventable) access += 'E';
					if (DAApiLog.getDebugFIM()) {
						DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
								"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
								"' has property '" + propertyName + //$NON-NLS-1$
								"' that doesn't have access '" + access + //$NON-NLS-1$ 
								"' specified with Functional Item Management annotations." + //$NON-NLS-1$
								" The device item will not be registered as OSGi service"); //$NON-NLS-1$
					}
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Check whether device class object property has correct step, min, max, enum consts. 
	 * Used whenever all metadata of functional item is strict
	 * @param propertyName the name of property that is checked
	 * @param itemPropertyMetadata the functional item property metadata
	 * @return true if any of step, min, max and enum consts is not correct
	 */
	private boolean hasNoCorrectMinMaxStepEnum(final String propertyName, final PropertyMetadata itemPropertyMetadata) {
		final Map<String, Object> metadata;
		// No property metadata at all means nothing can be compared, so the property is treated as
		// correct.
		metadata = dcoInternal.getDeviceClassObjectSpiInternal().getPropertyMetaDataInternal(propertyName, false);
		if(metadata == null) {
			return false;
		}
		Object step = metadata.get(META_INFO_PROPERTY_STEP);
		// These type checks only log warnings and never change the result; comparison below uses
		// toString, so non-String values still get compared.
		checkMetadataValueString(propertyName, META_INFO_PROPERTY_STEP, step); // check only the type of step value
		Object min = metadata.get(META_INFO_PROPERTY_MIN);
		checkMetadataValueString(propertyName, META_INFO_PROPERTY_MIN, min); // check only the type of min value
		Object max = metadata.get(META_INFO_PROPERTY_MAX);
		checkMetadataValueString(propertyName, META_INFO_PROPERTY_MAX, max); // check only the type of max value
		Object enm = metadata.get(META_INFO_PROPERTY_ENUM);
		checkMetadataValueMap(propertyName, META_INFO_PROPERTY_ENUM, enm); // check only the type of enum value
									   
		boolean isNotCorrect;
		// The results are combined with |=, so the property is rejected when any of step, min,
		// max and enum mismatches. All four checks always
		// run, so each mismatch is logged.
		isNotCorrect = hasNotCorrectNumber(propertyName, itemPropertyMetadata.getStep(), 
				META_INFO_PROPERTY_STEP, step);
		isNotCorrect |= hasNotCorrectNumber(propertyName, itemPropertyMetadata.getMin(), 
				META_INFO_PROPERTY_MIN, min);
		isNotCorrect |= hasNotCorrectNumber(propertyName, itemPropertyMetadata.getMax(), 
				META_INFO_PROPERTY_MAX, max);
		isNotCorrect |= hasNotCorrectEnum(propertyName, itemPropertyMetadata.getEnumConsts(), enm);
		return isNotCorrect;
	}
	
	/**
	 * Check whether metadata value is String.
	 * @param propertyName the name of property that is checked
	 * @param metadataKey the metadata key
	 * @param metadataValue the metadata value
	 */
	private void checkMetadataValueString(String propertyName, Object metadataKey, Object metadataValue) {
		if(metadataValue != null && !(metadataValue instanceof String)) {
			DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
					"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
					"' has property '" + propertyName + //$NON-NLS-1$
					"' and metadata with key '" + metadataKey + //$NON-NLS-1$
					"' and value of type '" + metadataValue.getClass().getName() + //$NON-NLS-1$
					"' instead of type 'java.lang.String'"); //$NON-NLS-1$
			return;
		} 
	}
	
	/**
	 * Check whether metadata value is map and its keys and values are String . 
	 * @param propertyName the name of property that is checked
	 * @param metadataKey the metadata key
	 * @param metadataValue the metadata value
	 */
	private void checkMetadataValueMap(String propertyName, String metadataKey, Object metadataValue) {
		if(metadataValue == null) {
			return;
		} else if(metadataValue instanceof Map<?, ?>) {
			final Map<?, ?> map;
			map = (Map<?, ?>) metadataValue;
			
			for(Map.Entry<?, ?> entry : map.entrySet()) {
				final Object key = entry.getKey();
				final Object value = entry.getValue();
				if(key == null) {
					DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value 'java.util.Map'" + //$NON-NLS-1$
							". The Map has key 'null'"); //$NON-NLS-1$
				} else if(!(key instanceof String)) {
					DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value 'java.util.Map'" + //$NON-NLS-1$
							". The Map has key '" + key + //$NON-NLS-1$
							"' of type '" + key.getClass().getName() + //$NON-NLS-1$
							"' instead of type 'java.lang.String'"); //$NON-NLS-1$
				}
				if(value == null) {
					DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value 'java.util.Map'" + //$NON-NLS-1$
							". The Map has key '" + key + //$NON-NLS-1$
							"' and value 'null'"); //$NON-NLS-1$
				} else if(!(value instanceof String)) {
					DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value 'java.util.Map'" + //$NON-NLS-1$
							". The Map has key '" + key + //$NON-NLS-1$
							"' and value of type '" + value.getClass().getName() + //$NON-NLS-1$
							"' instead of type 'java.lang.String'"); //$NON-NLS-1$
				}
			}
			return;
		} else {
			DAApiLog.warningFIM("The device item '" + uid + //$NON-NLS-1$ 
					"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
					"' has property '" + propertyName + //$NON-NLS-1$
					"' and metadata with key '" + metadataKey + //$NON-NLS-1$
					"' and value of type '" + metadataValue.getClass().getName() + //$NON-NLS-1$
					"' instead of type 'java.util.Map'");	 //$NON-NLS-1$
			return;
		}
	}
	
	/**
	 * Check whether given metadata value has correct number.
	 * Used for step, min and max of functional item property metadata 
	 * @param propertyName the name of property that is checked
	 * @param itemValue the value of step, min or max of functional item property metadata
	 * @param metadataKey the metadata key
	 * @param value the value of step, min, max that is get from device class object property metadata
	 * @return true whenever metadata of functional item property is not correct 
	 */
	private boolean hasNotCorrectNumber(String propertyName, Number itemValue, String metadataKey, Object value) {
		// No annotated value and no implementation value is a match; an implementation value
		// without an annotated one is a mismatch.
		if(itemValue == null) {
			if(value == null) { // it is correct because metadata of functional item property does not exist
				return false;
			} else {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value '" + value + //$NON-NLS-1$
							"'. The metadata key is not specified" + //$NON-NLS-1$ 
							" with Functional Item Management annotations"); //$NON-NLS-1$
				}
				return true;
			}
		}
		if(value == null) { // it is not correct because metadata of functional item property is not implemented in implementation of device class object
			if (DAApiLog.getDebugFIM()) {
				DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
						"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
						"' has property '" + propertyName + //$NON-NLS-1$
						"' that doesn't have metadata with key '" + metadataKey + //$NON-NLS-1$
						"'. It is specified" + //$NON-NLS-1$ 
						" with Functional Item Management annotations"); //$NON-NLS-1$
			}
			return true;
		}
		try {
			// Compared as doubles, so "10" and "10.0" both match an annotated 10; a value that
			// cannot be parsed counts as a mismatch.
			if(itemValue.doubleValue() != Double.parseDouble(value.toString())) { // metadata of functional item property has different number than the number of device class object property
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() +  //$NON-NLS-1$
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + metadataKey + //$NON-NLS-1$
							"' and value '" + value + //$NON-NLS-1$
							"'. It is specified" +  //$NON-NLS-1$ 
							" different value '" + itemValue + "'" + //$NON-NLS-1$ //$NON-NLS-2$
							" with Functional Item Management annotations"); //$NON-NLS-1$
				}
				return true;
			} else { // metadata of functional item property has same number as the number of device class object property
				return false;
			}
		} catch(NumberFormatException ex) { // metadata value of device class object property is not number
			if (DAApiLog.getDebugFIM()) {
				DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
						"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
						"' has property '" + propertyName + //$NON-NLS-1$
						"' and metadata with key '" + metadataKey + //$NON-NLS-1$
						"' and value '" + value + //$NON-NLS-1$
						"'. The value is not number"); //$NON-NLS-1$
			}
			return true;
		}
	}
	
	/**
	 * Check whether given metadata value has correct enum consts.
	 * Used for enum consts of functional item property metadata 
	 * @param propertyName the name of property that is checked
	 * @param itemValue the enum consts of functional item property metadata
	 * @param value the value of enum that is get from device class object property metadata
	 * @return true whenever enum consts of functional item property metadata are not correct 
	 */
	private boolean hasNotCorrectEnum(final String propertyName, final List<EnumConstMetadata> itemValue, final Object value) {
		// An empty annotated enum list is treated the same as no annotated enum.
		if(itemValue == null || itemValue.isEmpty()) {
			if(value == null) { // it is correct because metadata of functional item property does not exist
				return false;
			} else {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() +  //$NON-NLS-1$
							"' has property '" + propertyName + //$NON-NLS-1$
							"' and metadata with key '" + META_INFO_PROPERTY_ENUM + //$NON-NLS-1$
							"' and value '" + value + //$NON-NLS-1$
							"'. The metadata key is not specified" + //$NON-NLS-1$ 
							" with Functional Item Management annotations"); //$NON-NLS-1$
				}
				return true;
			}
		}
		if(value == null) { // it is not correct because metadata of functional item property is not implemented in implementation of device class object
			if (DAApiLog.getDebugFIM()) {
				DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
						"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
						"' has property '" + propertyName + //$NON-NLS-1$
						"' doesn't have metadata with key '" + META_INFO_PROPERTY_ENUM + //$NON-NLS-1$
						"'. It is specified" + //$NON-NLS-1$ 
						" with Functional Item Management annotations"); //$NON-NLS-1$
			}
			return true;
		} else if(value instanceof Map<?, ?>) {
			final Map<?, ?> map;
			map = (Map<?, ?>) value;
			
			final Collection<?> values;
			values = map.values();
			// Note the test: the method reports a mismatch as soon as an annotated enum value is
			// missing from the map values, and returns false only when all of them are present.
			for(EnumConstMetadata enumConstMetadata : itemValue) {
				if(!values.contains(enumConstMetadata.getValue())) {
					if (DAApiLog.getDebugFIM()) {
						DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$
								"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() +  //$NON-NLS-1$
								"' has property '" + propertyName + //$NON-NLS-1$
								"' has metadata with key '" + META_INFO_PROPERTY_ENUM + //$NON-NLS-1$
								"' and value '" + value + //$NON-NLS-1$
								"'. It is specified" +  //$NON-NLS-1$ 
								" different enumeration value '" + enumConstMetadata.getValue() + "'" + //$NON-NLS-1$ //$NON-NLS-2$
								" with Functional Item Management annotations"); //$NON-NLS-1$
					}
					return true;
				}
			}
			return false;
		}
		// the enum metadata value of device class object property is not a map
		return true;
	} 
	
	/**
	 * Check whether device class object has all operations given with FI-www annotations.
	 * Called only when functional items are strict
	 * @return true whenever all operations of device class object correspond to FI-www annotations 
	 */
	private boolean hasAllOperations() { 
		final Map<String, OperationMetadata> itemOperations = itemMetadata.getOperations();
		final int itemOperationsSize = itemOperations.size();
		if(itemOperationsSize == 0) {
			return true;
		} else {
			String[] operationNames = getOperationNames();
			final int size = (operationNames == null) ? 0 : operationNames.length;
			// Same quick rejection as for properties: fewer implemented operations than annotated
			// ones cannot cover them all.
			if(size < itemOperationsSize) {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
							"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
							"' doesn't support all operations specified" +  //$NON-NLS-1$
							" with Functional Item Management annotations." + //$NON-NLS-1$
							" The device item will not be registered as OSGi service"); //$NON-NLS-1$
				}
				return false;
			}
			for(String operationName : itemOperations.keySet()) {
				// Unlike the property check, this uses notContainsString rather than the NotNull
				// variant.
				if(CommonUtility.notContainsString(operationNames, operationName)) {
					if (DAApiLog.getDebugFIM()) {
						DAApiLog.debugFIM("The device item '" + uid + //$NON-NLS-1$ 
								"' with class '" + dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + //$NON-NLS-1$ 
								"' doesn't support operation '" + operationName +  //$NON-NLS-1$ 
								"' specified with Functional Item Management annotations." + //$NON-NLS-1$
								" The device item will not be registered as OSGi service"); //$NON-NLS-1$
					}
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * @return the parent device implementation
	 */
	public DeviceImpl getDevice() {
		return device;
	}
	
	/**
	 * @return the device class interface of the device class object
	 */
	public Class<?> getDCInterface() {
		return dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface();
	}
	
	/**
	 * Return the functional item implementation
	 * @return the functional item implementation
	 */
	public FunctionalItemImpl getItem() {
		return item;
	}
	
	/**
	 * @return the device class object
	 */
	public DeviceClassObjectInternal getDCOInternal() {
		return dcoInternal;
	}
	
	/**
	 * Get the initial UID of device class object
	 * @return the initial UID of device class object
	 */
	public String getInitialUID() {
		final DeviceClassObjectSpiInternal dcoSpiInternal;
		dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		
		return DAApiUtility.createInitialDCOUID(dcoSpiInternal.getDeviceSpiInternal(), 
				dcoSpiInternal.getDCInterface().getName());
	}
	
	/**
	 * @return the UID of device class object
	 */
	public String getUID() {
		return uid;
	}
	
	/**
	 * Set internally the UID of device class object
	 * @param uid the UID of device class object
	 */
	public void setUIDInternal(String uid) {
		this.uid = uid;
	}
	
	// name management
	
	/**
	 * @return the name of device class object
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the name of device class object
	 * @param name the name of device class object
	 */
	public void setName(String name) {
		// With security on, the functional item write permission for "name" is checked first, and
		// only for functional items; the change then runs privileged through code 204, which ends
		// in setNameSecure.
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite((FunctionalItem) item, "name");
			}
			
			final DAApiDeviceManager apiManager;
			apiManager = device.getApiDeviceManager();
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = apiManager.getSecurityImpl();
			
			secImpl.privileged(DAApiDevicesSecurityImpl.DI_SET_NAME, this, name);
		} else {
			setNameSecure(name);
		}
	}
	
	/**
	 * Set the name of device class object
	 * @param name the name of device class object
	 */
	public void setNameSecure(String name) {
		final DeviceItemNameChange nameChange;
		nameChange = new DeviceItemNameChange(device, this, name);
		// The change is passed to the device manager, which may create a task; when one exists the
		// caller blocks until it finishes, so the change has been applied before setName returns.
		device.getDeviceManager().devicePropertyChange(nameChange);
		
		final ModifyDeviceItemTask task;
		task = nameChange.getTask();
		
		if(task != null) {
			FIMManagerImpl.waitTask(task);
		}
	}
	
	/**
	 * Set internally the name of device class object
	 * @param name the name of device class object
	 */
	public void setNameInternal(String name) {
		this.name = name;
	}
	
	// tags management
	
	/**
	 * @return gets the tags of device class object
	 */
	public Set<String> getTags() {
		return tags;
	}
	
	/**
	 * Set the tags of device class object
	 * @param tags set of the tags
	 */
	public void setTags(Set<String> tags) {
		// Same pattern as setName, with the permission target "tags" and privileged code 205.
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite((FunctionalItem) item, "tags");
			}
			
			final DAApiDeviceManager apiManager;
			apiManager = device.getApiDeviceManager();
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = apiManager.getSecurityImpl();
			
			secImpl.privileged(DAApiDevicesSecurityImpl.DI_SET_TAGS, this, tags);
		} else {
			setTagsSecure(tags);
		}
	}
	
	/**
	 * Set the tags of device class object
	 * @param tags set of the tags
	 */
	public void setTagsSecure(Set<String> tags) {
		// Null tags are rejected with an IllegalArgumentException; otherwise tags are verified and
		// made unmodifiable before the change is sent.
		if (tags == null) {
			Utility.throwIllegalArgumentException("An application set 'null' tags" + //$NON-NLS-1$
					" for FunctionalItem '" + uid + '\'',
					DAApiLog.DEVICES);
		} else {
			tags = TagsVerifier.verify(tags, LogInternal.log, DAApiLog.DEVICES).getUnmodifiableTags();
			
			final DeviceItemTagsChange tagsChange;
			tagsChange = new DeviceItemTagsChange(device, this, tags);
			device.getDeviceManager().devicePropertyChange(tagsChange);
			
			final ModifyDeviceItemTask task;
			task = tagsChange.getTask();
			
			if(task != null) {
				FIMManagerImpl.waitTask(task);
			}
		}
	}
	
	/**
	 * Set the tags of device class object
	 * @param tags set of the tags
	 */
	public void setTagsInternal(Set<String> tags) {
		this.tags = tags;
	}
	
	/**
	 * Get the device class of device class object
	 * @return the device class of device class object
	 */
	public String getDeviceClass() {
		return dcoInternal.getDeviceClassObjectSpiInternal().getDeviceClass();
	}
	
	/**
	 * Get the property names of device class object
	 * @return the property names of device class object
	 */
	public String[] getPropertyNames() {
		return dcoInternal.getDeviceClassObjectSpiInternal().getPropertyNames();
	}
	
	/**
	 * Get the operation names of device class object
	 * @return the operation names of device class object
	 */
	public String[] getOperationNames() {
		return dcoInternal.getDeviceClassObjectSpiInternal().getOperationNames();
	}
	
	/**
	 * Get/set a property or call operation
	 * @param index the index of method in index maps
	 * @param argument the argument of property or operation
	 * @param arguments the optional arguments for an operation
	 * @param hasToValidate flag whether Object Classes with argument has to be validated when setting a property or invoking an operation
	 * @return the resulted value in case of operation invocation or the current value of a property in case of property get
	 * @throws Throwable any thrown error or exception in the invocation
	 */
	public Object methodUnsecure(int index, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		final DeviceClassObjectSpiInternal dcoSpiInternal;
		dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		
		final String dcName;
		dcName = dcoSpiInternal.getDeviceClass();
		
		final DAApiDeviceManager apiManager;
		apiManager = device.getApiDeviceManager();
		
		final DAApiIndexes indexes;
		indexes = apiManager.getApiLoaderManager().getApiLoader(item).getIndexes(dcName);
		
		String property;
		String operation;
		
		// Lookup order matters: regular getter, setter and operation indexes are tried first, then
		// the "other" indexes, and finally any remaining index goes to the generic other-method
		// path.
		property = indexes.getPropertyGetter(index);
		if(property != null) {
			return getPropertyUnsecure(property);
		}
		
		property = indexes.getPropertySetter(index);
		if(property != null) {
			setPropertyUnsecure(index, property, argument, hasToValidate);
			return null;
		}
		
		operation = indexes.getOperation(index);
		if(operation != null) {
			return invokeOperationUnsecure(index, operation, argument, arguments, hasToValidate);
		}
		
		property = indexes.getOtherPropertyGetter(index);
		if(property != null) {
			
			// An "other" getter whose property the object really has is served as a normal
			// property read; otherwise the matching getter method is invoked by name.
			if(CommonUtility.containsString(dcoSpiInternal.getPropertyNames(), property)) {
				return getPropertyUnsecure(property);
			}
			
			final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal;
			dcInternal = apiManager.getDA().getDeviceClassDataManager().getDeviceClassInternal(dcName);
			
			final String methodName;
			methodName = dcInternal.getOtherPropertyGetters().get(property).getName();
			
			return otherMethodUnsecure(index, methodName, argument, arguments, hasToValidate);
		}
		
		property = indexes.getOtherPropertySetter(index);
		if(property != null) {
			
			if(CommonUtility.containsString(dcoSpiInternal.getPropertyNames(), property)) {
				setPropertyUnsecure(index, property, argument, hasToValidate);
				return null;
			}
			
			final DeviceClassInternal<DeviceClassDataManagerCore> dcInternal;
			dcInternal = apiManager.getDA().getDeviceClassDataManager().getDeviceClassInternal(dcName);
			
			final String methodName;
			// The first setter method registered for the property is used; this assumes at least
			// one is present.
			methodName = dcInternal.getOtherPropertySetters().get(property).iterator().next().getName();
			
			return otherMethodUnsecure(index, methodName, argument, arguments, hasToValidate);
		}
		
		operation = indexes.getOtherOperation(index);
		if(operation != null) {
			
			if(CommonUtility.containsString(dcoSpiInternal.getOperationNames(), operation)) {
				return invokeOperationUnsecure(index, operation, argument, arguments, hasToValidate);
			}
			
			// Unknown operations go to the other-method path, which fails for mapped items.
			return otherMethodUnsecure(index, operation, argument, arguments, hasToValidate);
		}
		
		return otherMethodUnsecure(index, argument, arguments, hasToValidate);
	}
	
	/**
	 * Get the property by given name
	 * @param property the name of property
	 * @return the current value of property
	 * @throws Throwable a Throwable error in case of invalid state, timeout of reading the property or any other throwable error for the property
	 */
	private Object getPropertyUnsecure(String property) throws Throwable {
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessRead((FunctionalItem) item, property);
			}
			
			// Privileged codes select the action run inside the security implementation: 200 get,
			// 201 set, 202 operation, 203 other method, 204 name, 205 tags.
			return device.getApiDeviceManager().getSecurityImpl().privilegedThrowable(DAApiDevicesSecurityImpl.DI_GET, this, property);
		} else {
			return getPropertySecure(property);
		}
	}
	
	/**
	 * Get the property by given name
	 * @param property the name of property
	 * @return the current value of property
	 * @throws Throwable a Throwable error in case of invalid state, timeout of reading the property or any other throwable error for the property
	 */
	public Object getPropertySecure(String property) throws Throwable {
		try {
			return dcoInternal.getDeviceClassObjectSpiInternal().getPropertyInternal(property);
		} catch(HomeDeviceInternalException ex) {
			throw DAApiUtility.createIllegalStateException(ex);
		}
	}
	
	/**
	 * Set a property, with security checks when security is enabled.
	 * @param index the index of method in index maps
	 * @param property the name of property
	 * @param value the value of property
	 * @param hasToValidate flag whether Object Classes with argument has to be validated when setting a property
	 * @throws Throwable any thrown error or exception when setting the property
	 */
	private void setPropertyUnsecure(int index, String property, Object value, boolean hasToValidate) throws Throwable {
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite((FunctionalItem) item, property);
			}
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = device.getApiDeviceManager().getSecurityImpl();
			
			secImpl.privilegedThrowable(DAApiDevicesSecurityImpl.DI_SET, this, property, value, null, hasToValidate, index);
		} else {
			setPropertySecure(index, property, value, hasToValidate);
		}
	}
	
	/**
	 * Set a property directly or through the mapping manager for mapped device items.
	 * @param index the index of method in index maps
	 * @param property the name of property
	 * @param value the value of property
	 * @param hasToValidate flag whether Object Classes with argument has to be validated when setting a property
	 * @throws Throwable any thrown error or exception when setting the property
	 */
	public void setPropertySecure(int index, String property, Object value, boolean hasToValidate) throws Throwable {
		final DeviceClassObjectSpiInternal dcoSpiInternal;
		dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		
		try {
			dcoSpiInternal.checkAccessSet(property);
		} catch(HomeDeviceInternalException ex) {
			throw DAApiUtility.createIllegalStateException(ex);
		}
		
		// Items without mapping data are invoked directly by index; mapped items go through the
		// mapping manager by property name.
		if(dcoSpiInternal.getMappingDCOSpiDataInternal() == null) {
			item.methodSecure(index, value, null);
		} else {
			final DAApiMappingManager apiMappingManager;
			apiMappingManager = device.getApiDeviceManager().getApiManager().getApiMappingManager();
			
			apiMappingManager.setProperty(dcoInternal, property, value);
		}
	}
	
	/**
	 * Set a property internally without validation
	 * @param property the property name
	 * @param value the value of property
	 * @throws Throwable a Throwable error in case of invalid state or any other throwable error for the property
	 */
	public void setPropertyInternal(String property, Object value) throws Throwable {
		
		final String dcName;
		dcName = getDeviceClass();
		
		final DAApiIndexes indexes;
		indexes = device.getApiDeviceManager().getApiLoaderManager().getApiLoader(item).getIndexes(dcName);
		
		// The setter index is looked up from name and value, and validation is skipped because
		// this is an internal call.
		setPropertySecure(indexes.getPropertySetter(property, value), property, value, false);
	}
	
	/**
	 * Call an operation and obtain its result, with security checks when security is enabled.
	 * @param index the index of method in index maps
	 * @param operation the name of operation
	 * @param argument the argument for the operation
	 * @param arguments the optional arguments for the operation
	 * @param hasToValidate flag whether Object Classes with argument and arguments has to be validated when invoking an operation
	 * @return the result from the operation else null if not available
	 * @throws Throwable any thrown error or exception when calling the operation and obtain its result
	 */
	private Object invokeOperationUnsecure(int index, String operation, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec((FunctionalItem) item, operation);
			}
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = device.getApiDeviceManager().getSecurityImpl();
			
			return secImpl.privilegedThrowable(DAApiDevicesSecurityImpl.DI_OPERATION, this, operation, argument, arguments, hasToValidate, index);
		} else {
			return invokeOperationSecure(index, operation, argument, arguments, hasToValidate);
		}
	}
	
	/**
	 * Call an operation directly or through the mapping manager for mapped device items and obtain its result.
	 * @param index the index of method in index maps
	 * @param operation the name of operation
	 * @param argument the argument for the operation
	 * @param arguments the optional arguments for the operation
	 * @param hasToValidate flag whether Object Classes with argument and arguments has to be validated when invoking an operation
	 * @return the result from the operation else null if not available
	 * @throws Throwable any thrown error or exception when calling the operation and obtain its result
	 */
	public Object invokeOperationSecure(int index, String operation, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		
		final DeviceClassObjectSpiInternal dcoSpiInternal;
		dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		
		try {
			dcoSpiInternal.checkAccessOperation(operation);
		} catch(HomeDeviceInternalException ex) {
			throw DAApiUtility.createIllegalStateException(ex);
		}
		
		if(dcoSpiInternal.getMappingDCOSpiDataInternal() == null) {
			return item.methodSecure(index, argument, arguments);
		} else {
			final DAApiMappingManager apiMappingManager;
			apiMappingManager = device.getApiDeviceManager().getApiManager().getApiMappingManager();
			
			return apiMappingManager.invokeOperation(dcoInternal, operation, argument, arguments);
		}
	}
	
	/**
	 * Invoke an operation internally without validation
	 * @param operation the operation name
	 * @param argument the argument for the operation
	 * @param arguments the optional arguments for the operation
	 * @return the result from the operation else null if not available
	 * @throws Throwable a Throwable error in case of invalid state or any other throwable error for the operation
	 */
	public Object invokeOperationInternal(String operation, Object argument, Object[] arguments) throws Throwable {
		
		final String dcName;
		dcName = getDeviceClass();
		
		final DAApiIndexes indexes;
		indexes = device.getApiDeviceManager().getApiLoaderManager().getApiLoader(item).getIndexes(dcName);
		
		// The operation index is picked from name and arguments; validation is skipped as in
		// setPropertyInternal.
		return invokeOperationSecure(indexes.getOperation(operation, argument, arguments), 
				operation, argument, arguments, false);
	}
	
	/**
	 * Invokes method concerned with property or operation
	 * @param index the index of method in index maps
	 * @param methodName name of method concerned with property or operation 
	 * @param argument the argument for the operation
	 * @param arguments the optional arguments for the operation
	 * @param hasToValidate flag whether Object Classes with argument and arguments has to be validated when invoking an operation
	 * @return the value that is result of method invocation
	 * @throws Throwable if method invocation is not successful or value is not set
	 */
	private Object otherMethodUnsecure(int index, String methodName, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		if(BaseSecurity.hasSecurity()) {
			if(isFI) {
				DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec((FunctionalItem) item, methodName);
			}
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = device.getApiDeviceManager().getSecurityImpl();
			
			return secImpl.privilegedThrowable(
					DAApiDevicesSecurityImpl.DI_OTHER, this, methodName, argument, arguments, hasToValidate, index);
		} else {
			return otherMethodSecure(index, methodName, argument, arguments, hasToValidate);
		}
	}
	
	/**
	 * Invokes a method not concerned with a known property or operation
	 * @param index the index of method in index maps
	 * @param argument the argument for the method
	 * @param arguments the optional arguments for the method
	 * @param hasToValidate flag whether Object Classes with argument and arguments has to be validated when invoking an operation
	 * @return the value that is result of method invocation
	 * @throws Throwable if method invocation is not successful
	 */
	private Object otherMethodUnsecure(int index, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		// No permission check here because there is no method name to check against; only the
		// privileged call is made.
		if(BaseSecurity.hasSecurity()) {
			
			final DAApiDevicesSecurityImpl secImpl;
			secImpl = device.getApiDeviceManager().getSecurityImpl();
			
			return secImpl.privilegedThrowable(
					DAApiDevicesSecurityImpl.DI_OTHER, this, null, argument, arguments, hasToValidate, index);
		} else {
			return otherMethodSecure(index, null, argument, arguments, hasToValidate);
		}
	}
	
	/**
	 * Get/set a property or call operation
	 * @param index the index of method in index maps
	 * @param methodName the name of method used for set/get property or call operation
	 * @param argument the argument for the setter, or the index for the indexed part of the getter method given as null otherwise
	 * @param arguments the optional arguments for the setter
	 * @param hasToValidate flag whether Object Classes with argument has to be validated when setting a property
	 * @return the property if operation is get/set property, the result from the operation if some value is returned, or null if value is not set
	 * @throws Throwable if method invocation is not successful
	 */
	public Object otherMethodSecure(int index, String methodName, Object argument, Object[] arguments, boolean hasToValidate) throws Throwable {
		final DeviceClassObjectSpiInternal dcoSpiInternal;
		dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();

		// Other methods work only on non-mapped items; mapped items always throw a
		// RuntimeException.
		if (dcoSpiInternal.getMappingDCOSpiDataInternal() == null) {
			return item.methodSecure(index, argument, arguments);
		} else if (methodName == null) {
			throw new RuntimeException("Can not invoke FI other method on mapping target device item '" + uid + '\'');
		} else {
			throw new RuntimeException("Can not invoke FI other method '" + methodName +
					"' on mapping target device item '" + uid + '\'');
		}
	}
	
	/**
	 * Handle Throwable by respect its type
	 * @param t any thrown error or exception
	 */
	public static void handleThrowable(Throwable t) {
		// Unchecked throwables are rethrown as they are; only checked ones are wrapped, so callers
		// can rely on getting an unchecked exception.
		if(t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else if(t instanceof Error) {
			throw (Error) t;
		} else {
			// checked throwable is wrapped in a runtime exception
			Utility.throwRuntimeException("Unknown error: " //$NON-NLS-1$
					+ t.getMessage(), t, DAApiLog.DEVICES);
		}
	}
	
	/**
	 * @return true if device class object has real SPI
	 */
	public boolean hasRealDCOSpi() {
		return dcoInternal.getDeviceClassObjectSpiInternal().hasRealDCOSpi();
	}
	
	/**
	 * Check whether the property has no write access.
	 * @param propertyName the name of property that is checked
	 * @return true if device class object property has no write access 
	 * @throws HomeDeviceInternalException in case of property access check in invalid state
	 */
	public boolean hasPropertyNoWriteAccess(String propertyName) throws HomeDeviceInternalException {
		return dcoInternal.getDeviceClassObjectSpiInternal().hasPropertyNoWriteAccess(propertyName);
	}
	
	/**
	 * @return the device class object SPI
	 * @throws Throwable a Throwable error thrown by the device implementation
	 */
	public Object getRealSpi() throws Throwable {
		try {
			return dcoInternal.getDeviceClassObjectSpiInternal().getDeviceClassObjectSpi();
		} catch(HomeDeviceInternalException ex) {
			throw DAApiUtility.createIllegalStateException(ex);
		}
	}

	/**
	 * Closes this kernel and unregisters the functional item service
	 */
	public final void close() {
		// Set before unregistering so that a registerFI running at the same time sees the close in
		// its second locked check and drops its own registration.
		isClosed = true;
		if(isFI) {
			unregisterFI();
		}
	}
	
	/**
	 * Check whether device class object is ready for registration
	 * @return true if it is functional Item && it has spi && it is initialized
	 */
	public boolean isReadyForRegistration() {
		// check is it functional Item, has spi and is initialized
		DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal
				.getDeviceClassObjectSpiInternal();
		// All three must hold: a functional item that is not strict-valid, has no real SPI or is
		// not yet initialized is not registered.
		return isFI && dcoSpiInternal.hasRealDCOSpi() && dcoSpiInternal.isInitialized();
	}
	
	/**
	 * Registers the functional item as OSGi service
	 */
	public void registerFI() {
		// get deviceManager from device
		DeviceManager deviceManager = device.getDeviceManager();
		
		// in synchronized block check is device or this device class object closed, 
		// already registered or ready for registration
		final String uid;
		final Hashtable<String, Object> properties;
		synchronized(deviceManager.getLock()) {
			// Checks run under the device manager lock so that close and registration cannot
			// interleave between the check and reading uid and properties.
			if(deviceManager.isClosed() || isClosed) {
				return;
			}
			else if(isFIRegistered) {
				return;
			}
			else if(!isReadyForRegistration()) {
				return;
			}
			
			// uid and properties are copied under the lock so the registration uses a consistent
			// snapshot even if they change afterwards.
			uid = this.uid;
			properties = DAApiUtility.getFIMProperties(this);
			isFIRegistered = true;
		}
		
		// isFIRegistered is set inside the lock and before registerService, so a concurrent
		// registerFI sees true and returns instead of registering the same item twice; it is reset
		// on failure or when a close happens during registration.
		
		final String[] registrationClasses;
		registrationClasses = objectClasses.toArray(new String[objectClasses.size()]);
		final ServiceRegistration<?> dcoServiceReg;
		try {
			// The service is registered outside the device manager lock, so the registry call and
			// any service listeners it fires run without holding that lock.
			dcoServiceReg = device.getApiDeviceManager().getActivator().getBundleContext()
			.registerService(registrationClasses, item, properties);
		} catch (Throwable t) {
			// Resetting the flag lets a later registerFI call try again after a failed
			// registration.
			isFIRegistered = false;
			// Failures are logged only while still open, because registration can fail simply due
			// to a close that happened at the same time.
			if(!deviceManager.isClosed() && !isClosed) {
				DAApiLog.errorFIM("Unable to register OSGi service for device item" +  //$NON-NLS-1$
						" '" + uid + "' with class '" + //$NON-NLS-1$ //$NON-NLS-2$
						dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName()
						+ '\'', t);
			}
			return;
		}
		
		// Closing may have happened while the service was being registered; only when neither the
		// device manager nor this kernel is closed is the registration kept and the device told
		// that the item is registered.
		synchronized(deviceManager.getLock()) {
			if(!deviceManager.isClosed() && !isClosed) {
				isFIRegistrationFinished = true;
				
				this.dcoServiceReg = dcoServiceReg;
				
				device.deviceItemRegistered();
				
				return;
			}
		}
		
		// device or dco is closed
		isFIRegistered = false;
		
		try {
			dcoServiceReg.unregister();
		} catch(Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Unregisters the functional item OSGi service
	 */
	public void unregisterFI() {
		// Cleared before the lock is taken so that registerFI's post-registration path and
		// modifyFI treat the item as unregistered as soon as possible.
		isFIRegistered = false;
		final ServiceRegistration<?> reg;
		synchronized(device.getDeviceManager().getLock()) {
			isFIRegistrationFinished = false;
			
			// The registration is taken and cleared under the lock so only one caller ever
			// unregisters it; unregister itself runs outside the lock.
			reg = dcoServiceReg;
			dcoServiceReg = null;
		}
		if(reg != null) {
			try {
				reg.unregister();
			} catch(Throwable t) {
				// ignored
			}
		}
	}
	
	/**
	 * @return true whenever device class object is functional item
	 */
	public boolean isFI() {
		return isFI;
	}
	
	/**
	 * @return true if device item is registered as OSGi service
	 */
	public boolean isFIRegistered() {
		return isFIRegistered;
	}
	
	/**
	 * True only between a registration that completed while open and the next unregisterFI.
	 */
	public boolean isFIRegistrationFinished() {
		return isFIRegistrationFinished;
	}
	
	/**
	 * Modifies the properties the functional item
	 */
	public void modifyFI() {
		// get deviceManager from device
		final DeviceManager deviceManager = device.getDeviceManager();
		
		final String uid;
		final Hashtable<String, Object> properties;
		final ServiceRegistration<?> dcoServiceReg;
		
		// in synchronized block get uid, properties and ServiceRegistration
		// only if not closed and isFIRegistered = true
		synchronized(deviceManager.getLock()) {
			if(deviceManager.isClosed() || isClosed) {
				return;
			}
			else if(!isFIRegistered) {
				return;
			}
			uid = this.uid;
			properties = DAApiUtility.getFIMProperties(this);
			// The registration is read under the same lock as the isFIRegistered check; it can
			// still be null when registerFI has set the flag but not yet stored the registration,
			// and the resulting NullPointerException is caught below.
			dcoServiceReg = this.dcoServiceReg;
		}
		
		try {
			dcoServiceReg.setProperties(properties);
		} catch(Throwable t) {
			// A failure is ignored when the kernel or device was closed, or when the registration
			// was replaced or cleared in the meantime, because setProperties on a stale
			// registration is expected to fail.
			if(deviceManager.isClosed() || isClosed || dcoServiceReg != this.dcoServiceReg) {
				return;
			}
			DAApiLog.errorFIM("Unable to modify OSGi service properties of device item " +  //$NON-NLS-1$
					"'" + uid + "' with class '" +  //$NON-NLS-1$ //$NON-NLS-2$
					dcoInternal.getDeviceClassObjectSpiInternal().getDCInterface().getName() + '\'', t);
		}
	}
	
	/**
	 * @return the object class list of FI-www annotations
	 */
	public List<String> getObjectClass() {
		return objectClasses;
	}
	
	/**
	 * @return the Item Metadata of device class object
	 */
	public ItemMetadata getItemMetadata() {
		return itemMetadata;
	}
	
	/**
	 * Sets the API attributes of device class object
	 * @param apiAttributes the API attributes of device class object
	 */
	public void setApiAttributes(DAPropertyArray<Object> apiAttributes) {
		this.apiAttributes = apiAttributes;
	}
	
	/**
	 * @return the API attributes of device class object
	 */
	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}
	
	/**
	 * Sets the attributes of device class object
	 * @param attributes the attributes
	 */
	public void setAttributes(DAPropertyArray<Object> attributes) {
		this.attributes = attributes;
	}
		
	/**
	 * @return the attributes of device class object
	 */
	public DAPropertyArray<Object> getAttributesInternal() {
		return attributes;
	}
	
	/**
	 * Get the value of attribute by given name
	 * @param attribute the name of attribute
	 * @return the value of attribute
	 */
	public Object getAttribute(String attribute) {
		final DeviceManager deviceManager = device.getDeviceManager();
		Object value;
		synchronized(deviceManager.getLock()) {
			// An attribute that is missing or null falls back, for "device.uid" only, to the
			// device UID; every other missing attribute gives null.
			int index = attributes.indexOf(attribute);
			value = index == -1 ? null : attributes.getValue(index);
		}
		return value != null ? value : attribute.equals("device.uid") ? 
				device.getUID() : null;
	}
	
	/**
	 * @return the unmodifiable Map of attributes of device class object
	 */
	public Map<String, Object> getAttributes() {
		final DeviceManager deviceManager = device.getDeviceManager();
		HashMap<String, Object> result;
		synchronized(deviceManager.getLock()) {
			// The map is filled under the lock so the copy is consistent, and it is returned
			// unmodifiable.
			result = new HashMap<String, Object>(attributes.size());
			putAllAttributesInternal(result);
		}
		return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Puts all attributes to given map
	 * @param attributesMap the map to which the attributes are put
	 */
	public void putAllAttributesInternal(Map<String, Object> attributesMap) {
		attributes.toMap(attributesMap);
		// "device.uid" is always set last, so it overrides any attribute stored under the same
		// key.
		attributesMap.put("device.uid", 
				device.getUID()); 
	}
}
