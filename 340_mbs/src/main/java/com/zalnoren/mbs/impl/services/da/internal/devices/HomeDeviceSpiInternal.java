package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * This is the core class of the home device management system. The adapter partner implements device class
 * objects in a different manner, depending on the specific device. This class represents the internal
 * structure of the implemented home device and provides all the functionalities required by the home
 * device management system.
 * 
 *
 */
public abstract class HomeDeviceSpiInternal {
	
	/**
	 * These generic base type names are rejected by getDCOSpiInternal, because a lookup by them
	 * would match every actuator, sensor or object.
	 */
	private static final String CLASS_ACTUATOR = "com.zalnoren.mbs.services.hdm.Actuator";
	private static final String CLASS_SENSOR = "com.zalnoren.mbs.services.hdm.Sensor";
	private static final String CLASS_OBJECT = Object.class.getName();
	/**
	 * The corresponding device internal structure
	 */
	protected HomeDeviceInternal deviceInternal;
	//the initial device UID
	protected final String initialUID;
	//the SPI device UID
	protected final String spiUID;
	//the name of the corresponding adapter
	protected final String adapterName;
	//the version of the corresponding adapter
	protected final String adapterVersion;
	//the time when this device has been added to the system
	protected final Long timestampAdded;
	 
	/**
	 * All identity fields are final; only the wrapping device can change after construction.
	 */
	protected HomeDeviceSpiInternal(String initialUID, String spiUID, String adapterName, String adapterVersion,
		Long timestampAdded) {
		super();
		
		this.initialUID = initialUID;
		this.spiUID = spiUID;
		this.adapterName = adapterName;
		this.adapterVersion = adapterVersion;
		this.timestampAdded = timestampAdded;
	}


	/**
	 * Sets the device internal structure.
	 * 
	 * @param deviceInternal the corresponding internal device object.
	 */
	public final void setDevice(HomeDeviceInternal deviceInternal) {		
		this.deviceInternal = deviceInternal;
	}

	/**
	 * Gets the device internal structure.
	 * @return the corresponding internal device object.
	 */
	public final HomeDeviceInternal getDeviceInternal() {
		return deviceInternal;
	}

	/**
	 * Gets the initial device UID provided by the adapter.
	 * @return the initial device UID.
	 */
	public final String getInitialUID() {		
		return initialUID;
	}
	
	/**
	 * Gets the device UID
	 * @return The SPI device UID 
	 */	
	public final String getSpiUID() {		
		return spiUID;
	}
	
	/**
	 * Gets the name of the correspondng adapter.
	 * @return the name of the correspondng adapter.
	 */
	public final String getAdapterName() {
		return adapterName;
	}
	
	/**
	 * Gets the version of the correspondng adapter.
	 * @return the version of the correspondng adapter.
	 */
	public final String getAdapterVersion() {		
		return adapterVersion;
	}
	
	/**
	 * Gets the time when this device has been added to the system (set during the creation of the device).
	 * @return the time when this device has been added to the system.
	 */	
	public final Long getTimestampAdded() {		
		return timestampAdded;
	}
	
	/**
	 * Gets the device manager (the system functionalities with dependencies of the services).
	 * @return the device manager.
	 */
	public abstract DeviceManager getDeviceManager();
	
	/**
	 * Whether the device is placed as a child device or is a single device (has no parent)
	 * @return true if has parent
	 */
	public abstract boolean hasParent();
	
	/**
	 * Gets the uid of the parent device.
	 * @return the initial UID of the parent device.
	 */
	public abstract String getParentInitialUID();
	
	/**
	 * Gets the UIDs of all current child devices.
	 * @return the initial UIDs of the children devices.
	 */	
	public abstract ArrayList<String> getChildInitialUIDs();
	
	/**
	 * Gets corresponding home device spi internal of the parent device.
	 * @return the corresponding home device spi internal of the parent device.
	 */
	public abstract HomeDeviceSpiInternal getParentDeviceSpiInternal();
	
	/**
	 * Gets the parent device that is being added.
	 * 
	 * @return the adding parent device.
	 */
	public abstract HomeDeviceSpiInternal getAddingParentDeviceSpiInternal();
	
	/**
	 * Gets the top parent device.
	 * @return the top parent device.
	 */
	public abstract HomeDeviceSpiInternal getTopParentDeviceSpiInternal();
	
	/**
	 * Whether there is a child device that is being added.
	 * @return true if there is a child device that is being added, false otherwise.
	 */
	public abstract boolean hasAddingChild();
	
	/**
	 * Gets the corresponding home device spi internal of all current child devices.
	 * @return the corresponding home device spi internal of all current child devices.
	 */
	public abstract ArrayList<HomeDeviceSpiInternal> getChildDeviceSpiInternals();
	
	/**
	 * Checks whether there are missing device classes implemented by the device.
	 * @return whether there are missing device classes implemented by the device.
	 */
	public abstract boolean hasMissingDC();
	
	/**
	 * Gets the names of all device classes implemented by the device.
	 * @return the names of all device classes implemented by the device.
	 */
	public abstract ArrayList<String> getAllDCNames();
	
	/**
	 * Gets all the device class objects implemented by the device.
	 * @return the device class objects implemented by the device.
	 */
	public abstract ArrayList<? extends DeviceClassObjectSpiInternal> getDCOSpiInternals();
	
	/**
	 * Gets the device class object implemented by the device that is of the given device class type.
	 * @param deviceClass the device class type.
	 * 
	 * @return the device class object implemented by the device. 
	 */
	public final DeviceClassObjectSpiInternal getDCOSpiInternal(String deviceClass) {
		// null and the generic base types are rejected
		if(deviceClass == null || CLASS_ACTUATOR.equals(deviceClass)
			|| CLASS_SENSOR.equals(deviceClass) || CLASS_OBJECT.equals(deviceClass)) {
				
			// Null and the generic base types are refused before any class loading takes place.
			LogInternal.warningDevices("The specified device class '" + deviceClass + "' is incorrect");
			return null;
		}
		
		DeviceManager deviceManager = getDeviceManager();
		Class<?> deviceClazz;
		// Any Throwable during loading, including linkage errors, is logged and turns into null,
		// so callers never see a loading failure.
		try {
			deviceClazz = deviceManager.getDA().getDeviceClassLoader().loadDeviceClass(deviceClass);
		} catch (Throwable e) {
			LogInternal.warningDevices("The specified device class '" + deviceClass + "' is not found", e);
			return null;
		}
		// The class is loaded outside the manager lock; only the search of the device class
		// objects runs under it.
		synchronized (deviceManager.getLock()) {
			ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = getDCOSpiInternals();
			if(dcoSpiInternals == null) {
				return null;
			}
			// The search runs from the end of the list, so with several matches the last one wins.
			// A subtype interface also matches the requested class.
			for(int i = dcoSpiInternals.size(); i-- > 0;) {
				DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);
				if(deviceClazz.isAssignableFrom(dcoSpiInternal.getDCInterface())) {
					return dcoSpiInternal;
				}
			}
			return null;
		}
	}
	
	/**
	 * Gets the device name provided by the adapter.
	 * @return the device name.
	 */
	public abstract String getSpiName();
	
	/**
	 * Refreshes the device name provided by the adapter.
	 */
	public abstract void refreshSpiName();
	
	/**
	 * Gets the vendor name provided by the adapter.
	 * @return the vendor name.
	 */
	public abstract String getSpiVendor();
	
	/**
	 * Refreshes the device vendor provided by the adapter.
	 */
	public abstract void refreshSpiVendor();
	
	/**
	 * Gets the version provided by the adapter.
	 * @return the version.
	 */
	public abstract String getSpiVersion();
	
	/**
	 * Refreshes the device version provided by the adapter.
	 */
	public abstract void refreshSpiVersion();
	
	/**
	 * Gets the type provided by the adapter.
	 * @return the type.
	 */
	public abstract String getSpiType();
	
	/**
	 * Refreshes the device type provided by the adapter.
	 */
	public abstract void refreshSpiType();
	
	/**
	 * Gets all tags set by the adapter.
	 * @return all tags set by the adapter.
	 */
	public abstract Set<String> getSpiTags();
	
	/**
	 * Gets all attributes of the device set by the adapter.
	 * @return all attributes of the device set by the adapter.
	 */
	public abstract DAPropertyArray<Object> getSpiAttributes();
	
	/**
	 * Gets the device status returned by the adapter.
	 * @return the device status returned by the adapter.
	 */
	public abstract StatusInternal getSpiStatus();
	
	/**
	 * Returns the persistence reason why this device is not accessible. If the persistence
	 * reason is null, the device has been persisted and is accessible.
	 * @return the spi device persistence error
	 */
	public abstract StatusErrorInternal getPersistenceError();
	
	/**
	 * Gets all properties of the device that are returned by the adapter.
	 * @return all properties of the device that are returned by the adapter. 
	 */
	public abstract DAPropertyArray<String> getSpiProperties();
	
	/**
	 * Sets the properties of the device in accordance with the changed device properties.
	 * @param spiUID spi uid to set cache static properties
	 * @param properties the changed values
	 * @param staticAttributes the static attributes
	 * @param adapter the adapter where the push is received
	 */
	public abstract void setSpiProperties(String spiUID, HashMap<String, String> properties, 
		ArrayList<Object> staticAttributes, AdapterInternal adapter);
	
	/**
	 * Sets a property of the device.
	 * @param spiUID spi uid to set cache static properties
	 * @param properties the pushed properties
	 * @param property the name of the changed property
	 * @param values the values that has to be set to the property
	 * @param adapter the adapter where the push is received
	 */
	public abstract void setSpiProperty(String spiUID, HashMap<String, String> properties,
		String property, String[] values, AdapterInternal adapter);
	
	/**
	 * Sets the specific partner implementation of this device in case of spi device is added, removed
	 * or mappings are updated
	 * @param addDeviceSpiInternal the new adapter device implementation object
	 * @param mappings the new address mappings of the device
	 * @param events cumulated events
	 * @param isAdding is adding
	 */
	public abstract void setAddingDeviceSpi(HomeDeviceSpiInternal addDeviceSpiInternal, 
		MappingCreateDataInternal[] mappings, ArrayList<Event> events, boolean isAdding);
	
	/**
	 * Invalidates the device.
	 */
	public abstract void invalidateDevice();
	
	/**
	 * Whether the device is invalidated.
	 */
	public abstract boolean isInvalidated();
	
	/**
	 * Fill initial cache values.
	 */
	public abstract void fillCacheInitially();
	/**
	 * Force polling of the device.
	 */
	public abstract void forcePolling();	
	
	/**
	 * Whether the cache is initialized.
	 */
	public abstract boolean isCacheInitialized();
	
	/**
	 * Whether this device is fully initialized.
	 * @return whether this device is fully initialized
	 */
	public abstract boolean isInitialized();
	
	/**
	 * Whether the next status received from the spi device is online.
	 * @return whether the next spi device status is online.
	 */
	public abstract boolean isNextSpiStatusOnline();
	
	/**
	 * Whether there are initializing cache or properties update tasks running for the device. 
	 * @return whether there are initializing cache of properties update running for the device.
	 */
	public abstract boolean hasInitializingTask();
	
	/**
	 * Gets the spi device manager.
	 * @return spi device manager.
	 */
	public abstract SpiDeviceManager getSpiDeviceManager();
}
