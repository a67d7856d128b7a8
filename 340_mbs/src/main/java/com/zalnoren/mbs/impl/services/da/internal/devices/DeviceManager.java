package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.ApiManager;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.SpiManager;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.config.ConfigurationManager;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Coordinates all device management and housekeeping in DA - load, store, add, remove,
 * initializing, invalidating and property changing for devices.
 */
public class DeviceManager {
	private DeviceStorage deviceStorage;
	private DACore da;
	private ArrayList<ApiDeviceManager> apiDeviceManagers;
	private ArrayList<SpiDeviceManager> spiDeviceManagers;
	private SpiMappingManagerInternal spiMappingManagerInternal;
	private ConfigurationManager configurationManager;
	private MappingManager mappingManager;
	private Activator activator;

	// Common lock for all synchronization in DA (MBS)
	private Object lock;

	public DeviceManager(Activator activator, DACore da, ArrayList<ApiManager> apiManagers, ArrayList<SpiManager> spiManagers,
		MappingManager mappingManager, SpiMappingManagerInternal spiMappingManagerInternal, DeviceStorage deviceStorage, Object lock)
	{
		this.activator = activator;
		this.da = da;
		this.spiMappingManagerInternal = spiMappingManagerInternal;
		this.deviceStorage = deviceStorage;
		this.lock = lock;
		// Every API manager contributes a device manager. SPI managers that return none are
		// skipped, so the SPI list can be shorter than spiManagers.
		int size = apiManagers.size();
		apiDeviceManagers = new ArrayList<ApiDeviceManager>(size);
		for (int a = 0; a < size; a++) {
			ApiDeviceManager apiDeviceManager = apiManagers.get(a).getApiDeviceManager();
			apiDeviceManagers.add(apiDeviceManager);
			apiDeviceManager.setDeviceManager(this);
		}
		size = spiManagers.size();
		spiDeviceManagers = new ArrayList<SpiDeviceManager>(size);
		for (int a = 0; a < size; a++) {
			SpiDeviceManager spiDeviceManager = spiManagers.get(a).getSpiDeviceManager();
			if (spiDeviceManager != null) {
				spiDeviceManagers.add(spiDeviceManager);
				spiDeviceManager.setDeviceManager(this);
			}
		}
		this.mappingManager = mappingManager;
		// Created last, after all device managers are linked back to this instance.
		configurationManager = new ConfigurationManager(activator, da, this, apiManagers, spiManagers);
	}

	/**
	 * This method is called during opening of the DA to open all protocol adapters.
	 */
	public void openProtocolAdapters(long openTimeout) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			spiDeviceManagers.get(a).openProtocolAdapters(openTimeout);
		}
	}

	/**
	 * This method is called during opening of the DA to open mapping manager.
	 */
	public void openMappingManager(BundleContext bc) {
		if (mappingManager != null) {
			mappingManager.open(bc);
		}
	}

	/**
	 * This method is called during closing of the DA to notify components for that.
	 */
	public void close() {
		// The components are shut down first without the lock, then their internals are released
		// under the shared lock: SPI managers first, then API managers.
		configurationManager.close();
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).close();
		}
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			spiDeviceManagers.get(a).close();
		}
		if (mappingManager != null) {
			mappingManager.close();
		}
		synchronized (lock) {
			for (int a = spiDeviceManagers.size(); a-- > 0;) {
				spiDeviceManagers.get(a).closeInternal();
			}
			for (int a = apiDeviceManagers.size(); a-- > 0;) {
				apiDeviceManagers.get(a).closeInternal();
			}
		}
	}

	public boolean isClosed() {
		return da.isClosed();
	}

	/**
	 * This method is called during the re-load of the devices from the device storage.
	 * 
	 * @return true if no SPI device manager could load the device, or false if it has been loaded
	 */
	public boolean deviceLoaded(String initialUID, HomeDeviceInternal deviceInternal) {
		// SPI managers are asked one by one in reverse order, and the first one that returns a
		// device SPI wins. The return value is inverted: true means nothing loaded the device, so
		// the caller can discard the stored entry.
		HomeDeviceSpiInternal deviceSpiInternal = null;
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			deviceSpiInternal = spiDeviceManagers.get(a).loadDevice(initialUID);
			if (deviceSpiInternal != null) {
				break;
			}
		}
		if (deviceSpiInternal == null) {
			return true;
		}
		deviceInternal.setHomeDeviceSpiInternal(deviceSpiInternal);
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceLoaded(deviceInternal, deviceSpiInternal);
		}
		// The missing-device-class status is set after the API managers have seen the loaded
		// device, and it overrides any status they set.
		if (deviceSpiInternal.hasMissingDC()) {
			deviceInternal.setMainStatus(StatusInternal.NOT_INITIALIZED_NO_ADAPTER);
		}
		return false;
	}

	/**
	 * Generates a DCO interface implementation for the given device class.
	 * 
	 * @param dcName
	 *            the name of the device class
	 * @param apiLoader
	 *            the loader for the device class for the given API scope
	 * @return a DCO interface implementation for the given device class
	 */
	public static <G> G generateDCO(String dcName, DeviceClassDataManagerCore dcDataManager, ApiLoader<G, DeviceClassDataManagerCore> apiLoader) {
		DeviceClassLoader loader = dcDataManager.getDeviceClassLoader();
		DeviceClassInternal<DeviceClassDataManagerCore> dcInternal;
		Class<G> generatedClass;
		G generatedObject;
		// Any failure, including class generation errors, is logged and rethrown unchecked, so the
		// caller never receives a half-built DCO. The indexes are built only after instantiation
		// succeeds.
		try {
			dcInternal = dcDataManager.createDeviceClassInternal(dcName);
			generatedClass = loader.generateDeviceClassObject(dcName, apiLoader);
			generatedObject = generatedClass.newInstance();
		} catch (Throwable t) {
			LogInternal.errorDevices(t.getMessage(), t);
			throw new RuntimeException(t.getMessage(), t);
		}
		apiLoader.createIndexes(generatedObject, dcName, dcInternal);
		return generatedObject;
	}

	public static HomeDeviceInternal getConfiguringDeviceInternal(HomeDeviceSpiInternal deviceSpiInternal) {
		return deviceSpiInternal.getDeviceInternal();
	}

	/**
	 * This method is called when there is a need for a device to be stored.
	 */
	public void storeDevice(HomeDeviceInternal deviceInternal) {
		deviceStorage.storeDevice(deviceInternal);
	}

	/**
	 * This method sets new device property value from home device setter.
	 */
	public <V> void devicePropertyChange(HomeDevicePropertyChange<V> propertyChange) {
		// The value is set and the event fired under the shared lock. An unchanged value returns
		// early without configuring; otherwise the device is configured outside the lock.
		synchronized (lock) {
			if (da.isClosed() || propertyChange.isNotPrepared()) {
				return;
			}
			if (propertyChangeInternal(propertyChange)) {
				return;
			}
		}
		HomeDeviceInternal deviceInternal = propertyChange.getConfiguringDeviceInternal();
		if (deviceInternal != null) {
			configureDevice(deviceInternal);
		}
	}

	/**
	 * This method sets new device property value and fires device property change event if the value
	 * has changed.
	 * 
	 * @return true, if the values are equal, or false otherwise.
	 */
	public static <V> boolean propertyChangeInternal(PropertyChange<V> propertyChange) {
		// Set new property value.
		V oldValue = propertyChange.getCurrentValue();
		propertyChange.setValue();
		V newValue = propertyChange.getCurrentValue();

		// Compare old and new values for equality.
		if (propertyChange.equals(oldValue, newValue)) {
			return true;
		}
		propertyChange.fireEvent(oldValue, newValue);
		return false;
	}

	/**
	 * This method is called when an API property has changed indirectly; a visible device is stored.
	 */
	public void deviceApiPropertyChanged(HomeDeviceInternal deviceInternal) {
		if (deviceInternal.isVisible()) {
			deviceStorage.storeDevice(deviceInternal);
		}
	}

	/**
	 * Sets the main status of the device and notifies the API device managers if the device is
	 * visible.
	 */
	public void setMainStatus(HomeDeviceInternal deviceInternal, StatusInternal newMainStatus) {
		StatusInternal oldMainStatus = deviceInternal.getMainStatus();
		deviceInternal.setMainStatus(newMainStatus);
		if (deviceInternal.isVisible()) {
			for (int a = apiDeviceManagers.size(); a-- > 0;) {
				apiDeviceManagers.get(a).deviceMainStatusChanged(deviceInternal, oldMainStatus, false);
			}
		}
	}

	public static String getDeviceName(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		return deviceInternal == null ? null : deviceInternal.getName();
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setName(String) directly and
	 * Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceNameChanged(HomeDeviceSpiInternal deviceSpiInternal, String oldName, String newName) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		deviceNameChanged(null, deviceInternal, oldName, newName);
	}

	/**
	 * This method is called when the HomeDevice.setName(String) is called and Device Access Core Services
	 * needs to create an event and fire it.
	 */
	public void deviceNameChanged(HomeDevicePropertyChange<String> nameChange, HomeDeviceInternal deviceInternal, String oldName, String newName) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceNameChanged(nameChange, deviceInternal, oldName, newName);
		}
	}

	public static String getDeviceVendor(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		return deviceInternal == null ? null : deviceInternal.getVendor();
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setVendor(String) directly and
	 * Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceVendorChanged(HomeDeviceSpiInternal deviceSpiInternal, String oldVendor, String newVendor) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		deviceVendorChanged(deviceInternal, oldVendor, newVendor);
	}

	/**
	 * This method is called when the HomeDevice.setVendor(String) is called and Device Access Core
	 * Services needs to create an event and fire it.
	 */
	public void deviceVendorChanged(HomeDeviceInternal deviceInternal, String oldVendor, String newVendor) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceVendorChanged(deviceInternal, oldVendor, newVendor);
		}
	}

	public static String getDeviceVersion(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		return deviceInternal == null ? null : deviceInternal.getVersion();
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setVersion(String) directly and
	 * Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceVersionChanged(HomeDeviceSpiInternal deviceSpiInternal, String oldVersion, String newVersion) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		deviceVersionChanged(deviceInternal, oldVersion, newVersion);
	}

	/**
	 * This method is called when the HomeDevice.setVersion(String) is called and Device Access Core
	 * Services needs to create an event and fire it.
	 */
	public void deviceVersionChanged(HomeDeviceInternal deviceInternal, String oldVersion, String newVersion) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceVersionChanged(deviceInternal, oldVersion, newVersion);
		}
	}

	public static String getDeviceType(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		return deviceInternal == null ? null : deviceInternal.getType();
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setType(String) directly and Device
	 * Access Core Services needs to create an event and fire it.
	 */
	public void deviceTypeChanged(HomeDeviceSpiInternal deviceSpiInternal, String oldType, String newType) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		deviceTypeChanged(deviceInternal, oldType, newType);
	}

	/**
	 * This method is called when the HomeDevice.setType(String) is called and Device Access Core
	 * Services needs to create an event and fire it.
	 */
	public void deviceTypeChanged(HomeDeviceInternal deviceInternal, String oldType, String newType) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceTypeChanged(deviceInternal, oldType, newType);
		}
	}

	public static StatusInternal getDeviceStatus(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		return deviceInternal == null ? null : deviceInternal.getStatus();
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setStatus(Status) directly and Device
	 * Access Core Services needs to create an event and fire it.
	 */
	public void deviceSpiStatusChanged(HomeDeviceSpiInternal deviceSpiInternal, StatusInternal oldSpiStatus) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal != null && deviceInternal.isVisible()) {
			for (int a = apiDeviceManagers.size(); a-- > 0;) {
				apiDeviceManagers.get(a).deviceSpiStatusChanged(deviceInternal, oldSpiStatus);
			}
		}
	}

	/**
	 * Notifies all API device managers to update the status of the given device.
	 */
	public void updateDeviceStatus(HomeDeviceSpiInternal deviceSpiInternal) {
		if (deviceSpiInternal == null) {
			return;
		}
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).updateDeviceStatus(deviceSpiInternal);
		}
	}

	/**
	 * Lets all API device managers validate the updated device properties.
	 */
	public void validateProperties(HomeDeviceSpiInternal deviceSpiInternal, HashMap<String, String> updateDeviceSpiProperties) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).validateProperties(deviceSpiInternal, updateDeviceSpiProperties);
		}
	}

	/**
	 * This method is called when the HomeDevice.setAdditionalProperties(DAPropertyArray) is called and
	 * Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceApiAdditionalPropertiesChanged(HomeDeviceInternal deviceInternal, DAPropertyArray<String> oldProperties,
		DAPropertyArray<String> newProperties)
	{
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceApiAdditionalPropertiesChanged(deviceInternal, oldProperties, newProperties);
		}
	}

	/**
	 * This method is called when the HomeDevice.setAdditionalProperty(String, String) is called and
	 * Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceApiAdditionalPropertyChanged(HomeDeviceInternal deviceInternal, String property, String value) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceApiAdditionalPropertyChanged(deviceInternal, property, value);
		}
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.setAdditionalProperties(DAPropertyArray)
	 * directly and Device Access Core Services needs to create an event and fire it.
	 */
	public void deviceSpiPropertiesChanged(HomeDeviceSpiInternal deviceSpiInternal, DAPropertyArray<String> oldSpiProperties, DAPropertyArray<String> spiProperties) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return;
		}
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(a);
			apiDeviceManager.deviceSpiPropertiesChanged(deviceInternal, oldSpiProperties, spiProperties);
		}
	}

	/**
	 * @return a set filled with the AdapterInternal objects of the protocol adapters of all SPI device
	 *         managers
	 */
	public Set<AdapterInternal> getAdapterInternals() {
		int size = spiDeviceManagers.size();
		// The capacity assumes about 8 adapters per SPI manager; for example, 2 managers reserve
		// 16 slots. Duplicates across managers collapse in the set.
		HashSet<AdapterInternal> adapterInternals = new HashSet<AdapterInternal>(size * 8);
		for (int a = 0; a < size; a++) {
			spiDeviceManagers.get(a).getAdapterInternals(adapterInternals);
		}
		return adapterInternals;
	}

	/**
	 * @param adapterName
	 *            the name of the protocol adapter
	 * @return the AdapterInternal object of the protocol adapter with the given name, or null if no
	 *         SPI device manager provides it
	 */
	public AdapterInternal getAdapterInternalBlocking(String adapterName) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			AdapterInternal adapterInternal = spiDeviceManagers.get(a).getAdapterInternalBlocking(adapterName);
			if (adapterInternal != null) {
				return adapterInternal;
			}
		}
		return null;
	}

	public AdapterInternal getAdapterInternal(String adapterName) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			AdapterInternal adapterInternal = spiDeviceManagers.get(a).getAdapterInternal(adapterName);
			if (adapterInternal != null) {
				return adapterInternal;
			}
		}
		return null;
	}

	/**
	 * Checks if a protocol adapter with the given name exists.
	 * 
	 * @param adapterName
	 *            the name of the protocol adapter
	 * @return true if there is a protocol adapter with such adapterName, or false otherwise
	 */
	public boolean hasAdapterInternal(String adapterName) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			if (spiDeviceManagers.get(a).hasProtocolAdapter(adapterName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a device search on the given protocol adapter, or on all protocol adapters if it is null.
	 * 
	 * @param adapterInternal
	 *            the AdapterInternal object of the requested protocol adapter, or null
	 * @param searchProperties
	 *            the search properties
	 */
	public void searchHomeDevicesSecure(AdapterInternal adapterInternal, Map<String, String> searchProperties, boolean hasSearchArguments, int searchArguments) {
		if (adapterInternal != null) {
			adapterInternal.getSpiDeviceManager().searchHomeDevicesSecure(adapterInternal, searchProperties, hasSearchArguments, searchArguments);
			return;
		}

		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			spiDeviceManagers.get(a).searchHomeDevicesSecure(null, searchProperties, hasSearchArguments, searchArguments);
		}
	}

	/**
	 * Notifies all API device managers that an existing device is overtaken by newly adding devices.
	 * 
	 * @param deviceSpiInternal
	 *            the internal object of the device which is overtaken
	 * @param addingDeviceSpiInternals
	 *            the array of overtaking device SPIs
	 * @param modes
	 *            array containing the current mode of each adding device
	 * @param operationAddSpiMap
	 *            map containing the OperationAddSpi of each adding device
	 * @return true if at least one API device manager has hooked the re-add, or false otherwise
	 */
	public boolean hookDeviceReAdded(HomeDeviceSpiInternal deviceSpiInternal, HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
		HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
		// The bitwise OR keeps calling every manager even after one has already hooked the re-add.
		boolean isHooked = false;
		for (int i = apiDeviceManagers.size(); i-- > 0;) {
			isHooked |= apiDeviceManagers.get(i).hookDeviceReAdded(deviceSpiInternal, addingDeviceSpiInternals, modes, operationAddSpiMap);
		}
		return isHooked;
	}

	/**
	 * This method is called when a protocol adapter is added.
	 * 
	 * @param adapterInternal
	 *            the AdapterInternal object of the protocol adapter
	 */
	public void protocolAdapterAdded(String adapterName, AdapterInternal adapterInternal) {
		for (int i = apiDeviceManagers.size(); i-- > 0;) {
			apiDeviceManagers.get(i).protocolAdapterAdded(adapterName, adapterInternal);
		}
	}

	/**
	 * This method is called when protocol adapter is added and if device has missing DC -
	 * NOT_INITIALIZED_NOT_ACCESSIBLE should be set.
	 */
	public void protocolAdapterAdded(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return;
		}
		// With a missing device class the device stays not accessible; otherwise it takes its
		// offline status until it initializes.
		StatusInternal newStatus = deviceSpiInternal.hasMissingDC() ? StatusInternal.NOT_INITIALIZED_NOT_ACCESSIBLE : deviceInternal.getOfflineStatus();
		setMainStatus(deviceInternal, newStatus);
	}

	public void protocolAdapterRemoved(String adapterName) {
		for (int i = apiDeviceManagers.size(); i-- > 0;) {
			apiDeviceManagers.get(i).protocolAdapterRemoved(adapterName);
		}
	}

	/**
	 * This method is called on the remove of the device.
	 * 
	 * @param operationRemove
	 *            the OperationRemove object processing the device remove
	 * @param deviceInternal
	 *            the internal object of the removed device
	 * @param hasToCreateEvent
	 *            true if an event has to be created for the remove
	 */
	public void deviceRemovedInternal(OperationRemove operationRemove, HomeDeviceInternal deviceInternal, boolean hasToCreateEvent) {
		// Only visible devices are stored, so only they have a storage entry to delete. The
		// REMOVED status is set before the API managers are notified of the removal.
		if (deviceInternal.isVisible()) {
			// Remove device from storage.
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			deviceStorage.deviceRemoved(deviceSpiInternal.getInitialUID());
		}
		setMainStatus(deviceInternal, StatusInternal.REMOVED);
		configurationManager.removeDevice(deviceInternal);
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceRemovedInternal(operationRemove, deviceInternal, hasToCreateEvent);
		}
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.addDeviceClassObject() directly and
	 * Device Access Core Services needs to create an event and fire it, and initialize added DCOs.
	 * 
	 * @param spiTaskAdmin
	 *            the interface for administration of the tasks for the current HomeDeviceSpi
	 * @param dcoSpiAddedElement
	 *            the prepared element for processing of the notification for DCO SPI interface(s) adding
	 */
	public boolean deviceClassObjectSpiAdded(SpiTaskAdmin spiTaskAdmin, DeviceClassObjectSpiAddedElement dcoSpiAddedElement) {

		// The flags are decided under the lock and acted on after it. Device initialization,
		// adding-finished notification and configuration all run outside the lock. A closed DA or
		// an unprepared element skips the DCO add but still calls
		// deviceClassObjectSpiAddingFinished, so the element is always completed.
		boolean isAdded = false, hasToProcessDCOAdd = true, hasToInitializeDevice = true;
		HomeDeviceSpiInternal deviceSpiInternal;
		HomeDeviceInternal deviceInternal = null;

		synchronized (lock) {
			if (da.isClosed()) {
				hasToProcessDCOAdd = false;
			} else if (spiTaskAdmin != null) {
				// The current SPI task is removed only while the DA is open; on a closed DA it
				// stays in place.
				spiTaskAdmin.removeCurrentTask();
			}
			if (dcoSpiAddedElement.isNotPrepared()) {
				hasToProcessDCOAdd = false;
			}
			deviceSpiInternal = dcoSpiAddedElement.getHomeDeviceSpiInternal();
			if (hasToProcessDCOAdd) {

				dcoSpiAddedElement.createDCOSpiInternal();
				deviceInternal = deviceSpiInternal.getDeviceInternal();
				isAdded = true;

				dcoSpiAddedElement.addDCOSpiInternal();

				boolean hasToInitializeDCO = dcoSpiAddedElement.hasToInitializeDCO();
				// Without a device there is nothing to initialize. When the DCO itself needs
				// initializing, the status goes to INITIALIZING and device initialization is left
				// to run after the DCO is initialized.
				if (deviceInternal == null) {
					hasToInitializeDevice = false;
				} else if (hasToInitializeDCO) {
					hasToInitializeDevice = false;
					setMainStatus(deviceInternal, StatusInternal.INITIALIZING);
				}
			}
		}

		// Runs outside the lock, because deviceInitialized takes the lock itself and may reach API
		// managers and configuration.
		if (hasToInitializeDevice && deviceSpiInternal != null) {
			deviceInitialized(deviceSpiInternal);
		}
		dcoSpiAddedElement.deviceClassObjectSpiAddingFinished();
		if (deviceInternal != null) {
			configureDevice(deviceInternal);
		}
		return isAdded;
	}

	public static void initializeAddedDeviceClassObject(DeviceClassObjectSpiAddedElement dcoSpiAddedElement) {
		if (dcoSpiAddedElement.hasToInitializeDCO()) {
			dcoSpiAddedElement.initializeDCO();
		}
	}

	/**
	 * This method is called when there is a need to generate an event after a previous DCO SPI add.
	 * 
	 * @param deviceSpiInternal
	 *            the internal object of the device of the newly added DCO
	 * @param dcoSpiInternal
	 *            the internal object of the newly added DCO
	 * @param events
	 *            a list of events which are waiting for the synchronized block end
	 * @param hasToNotifyHookManager
	 *            true to fire HookManager's method, or false otherwise
	 * @param isNewDCO
	 *            true if the DCO is newly added, or false if it is existing one for this HomeDevice
	 */
	public void deviceClassObjectAdded(HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasToNotifyHookManager, boolean isNewDCO)
	{
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		dcoSpiAddedInternal(deviceInternal, dcoSpiInternal, null, hasToCreateEvents, events, hasToNotifyHookManager, isNewDCO);
	}

	public void dcoSpiAddedInternal(HomeDeviceInternal deviceInternal, DeviceClassObjectSpiInternal dcoSpiInternal,
		DeviceClassObjectSpiAddedElement dcoSpiAddedElement, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasToNotifyHookManager, boolean isNewDCO)
	{
		if (deviceInternal == null) {
			return;
		}

		// Generate a DCO object for each API accepting the DCO SPI.
		int size = apiDeviceManagers.size();
		ArrayList<ApiManager> apiManagers = da.getApiManagers();
		Object[] generatedObject = new Object[size];
		DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
		String deviceClass = dcoSpiInternal.getDeviceClass();
		for (int a = 0; a < size; a++) {
			if (apiDeviceManagers.get(a).isDCOSpiAcceptable(dcoSpiInternal)) {
				generatedObject[a] = generateDCO(deviceClass, dcDataManager, apiManagers.get(a).getApiLoaderManager().getApiLoader(dcoSpiInternal));
			} else {
				generatedObject[a] = null;
			}
		}
		// The DCO is added to the device before any API manager is notified, so listeners already
		// find it on the device.
		DeviceClassObjectInternal dcoInternal = new DeviceClassObjectInternal(deviceInternal, dcoSpiInternal);
		deviceInternal.addDCO(dcoInternal);
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			if (generatedObject[a] != null) {
				apiDeviceManagers.get(a).deviceClassObjectAdded(deviceInternal, dcoInternal, generatedObject[a], dcoSpiAddedElement, hasToCreateEvents,
					events, hasToNotifyHookManager, isNewDCO);
			}
		}
	}

	/**
	 * This method is called when there is a need to generate an event after DCO was updated.
	 * 
	 * @param dcoSpiInternal
	 *            the internal interface for the updated DCO SPI
	 * @param hasToCreateEvents
	 *            a boolean value indicating if events should be delivered after change, or not
	 * @param events
	 *            a list of events which are waiting for synchronized block end
	 * @param hasSpiModifications
	 *            true if the there are changes for the DCO, or false if not
	 */
	public void deviceClassObjectUpdated(DeviceClassObjectSpiInternal dcoSpiInternal, boolean hasToCreateEvents, ArrayList<Event> events,
		boolean hasSpiModifications)
	{
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		if (dcoInternal == null) {
			return;
		}
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceClassObjectUpdated(dcoInternal, hasToCreateEvents, events, hasSpiModifications);
		}
	}

	/**
	 * This method is called when the Adapter calls HomeDeviceSpi.removeDeviceClassObject(...) directly
	 * and Device Access Core Services needs to create an event and fire it.
	 * 
	 * @param spiTaskAdmin
	 *            the interface for administration of the tasks for the current HomeDeviceSpi
	 * @param dcoSpiRemovedElement
	 *            the prepared element for processing the DCO SPI remove notification
	 */
	public void deviceClassObjectSpiRemoved(SpiTaskAdmin spiTaskAdmin, DeviceClassObjectSpiRemovedElement dcoSpiRemovedElement) {
		DeviceClassObjectSpiRemovedElement targetDCOSpiRemovedElement = null;
		HomeDeviceInternal deviceInternal;
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			spiTaskAdmin.removeCurrentTask();
			// Events are created once the DA is initialized, or from the start when
			// hasToCreateAllEventsInitially is set, but never while the platform is stopping.
			boolean hasToCreateEvents = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
			boolean isNotRemoved = deviceClassObjectSpiRemovedInternal(dcoSpiRemovedElement, hasToCreateEvents);
			if (isNotRemoved) {
				return;
			}
			deviceInternal = dcoSpiRemovedElement.getHomeDeviceSpiInternal().getDeviceInternal();

			// With SPI mapping enabled, the DCO mapped from the removed one is removed too, under
			// the same lock, so that source and target stay consistent.
			if (spiMappingManagerInternal != null) {
				targetDCOSpiRemovedElement = spiMappingManagerInternal.createTargetDCOSpiRemovedElement(dcoSpiRemovedElement.getHomeDeviceSpiInternal(),
					dcoSpiRemovedElement.getDeviceClassObjectSpiInternal());
				deviceClassObjectSpiRemovedInternal(targetDCOSpiRemovedElement, hasToCreateEvents);
			}
		}
		// Completion of the mapped element and configuration both run after the lock is released.
		if (targetDCOSpiRemovedElement != null) {
			targetDCOSpiRemovedElement.deviceClassObjectSpiRemovedFinished();
		}
		if (deviceInternal != null) {
			configureDevice(deviceInternal);
		}
	}

	/**
	 * @param hasToCreateEvents
	 *            true if should create future event(s)
	 * @return true if DCO is not removed, or false if it is removed
	 */
	private boolean deviceClassObjectSpiRemovedInternal(DeviceClassObjectSpiRemovedElement dcoSpiRemovedElement, boolean hasToCreateEvents) {
		dcoSpiRemovedElement.removeDCOSpiInternal();
		DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiRemovedElement.getDeviceClassObjectSpiInternal();
		if (dcoSpiInternal == null) {
			return true;
		}
		HomeDeviceSpiInternal deviceSpiInternal = dcoSpiRemovedElement.getHomeDeviceSpiInternal();
		return deviceClassObjectRemoved(deviceSpiInternal, dcoSpiInternal, hasToCreateEvents, null, true, true);
	}

	/**
	 * This method is called when a DCO SPI has been removed; it removes the related DCO from the device
	 * and notifies all API device managers.
	 * 
	 * @param deviceSpiInternal
	 *            the internal object of device that contains the removed DCO SPI
	 * @param dcoSpiInternal
	 *            the internal object of DCO SPI
	 * @param events
	 *            a list of events which are waiting for synchronized block end
	 * @param hasToNotifyHookManager
	 *            true to fire HookManager's method, or false otherwise
	 * @param hasToRemoveFromStorage
	 *            true if the removed DCO has to be removed from storage, or false if not
	 * @return true if there is no device for the DCO SPI, or false otherwise
	 */
	public boolean deviceClassObjectRemoved(HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasToNotifyHookManager, boolean hasToRemoveFromStorage)
	{
		HomeDeviceInternal deviceInternal = deviceSpiInternal == null ? null : deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return true;
		}
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		deviceInternal.removeDCO(dcoInternal);
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceClassObjectRemoved(deviceInternal, dcoSpiInternal, hasToCreateEvents, events, hasToNotifyHookManager,
				hasToRemoveFromStorage);
		}
		return false;
	}

	/**
	 * Notifies all API device managers that the DCO has been SPI added at the device.
	 * 
	 * @param deviceSpiInternal
	 *            the spi internal representation of home device
	 * @param dcoInternal
	 *            the dco
	 */
	public void deviceClassObjectSpiAdded(HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectInternal dcoInternal) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceClassObjectSpiAdded(deviceSpiInternal, dcoInternal);
		}
	}

	/**
	 * Determines if any SPI device manager has missing device classes.
	 * 
	 * @return true if at least one SPI device manager has missing device classes, or false otherwise
	 */
	public boolean hasMissingDeviceClasses() {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			if (spiDeviceManagers.get(a).hasMissingDeviceClasses()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is called when device classes have become available and notifies all SPI device
	 * managers.
	 * 
	 * @param exportPackages
	 *            the exported packages of the available device classes
	 * @param loader
	 *            the device class loader
	 */
	public void deviceClassesAvailable(String[] exportPackages, DeviceClassLoader loader) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			spiDeviceManagers.get(a).deviceClassesAvailable(exportPackages, loader);
		}
	}

	public void deviceClassesAvailable(HomeDeviceSpiInternal deviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal> mappingDCOSpiList,
		ArrayList<DeviceClassObjectSpiInternal> availableArrayList)
	{
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return;
		}
		// If there is missing DC the status won't be changed.
		if (deviceSpiInternal.hasMissingDC()) {
			return;
		}
		// When every mapped DCO is available, the device restarts initialization. Otherwise it
		// goes offline, or offline-no-adapter if its adapter is absent.
		StatusInternal newStatus = mappingDCOSpiList.size() == availableArrayList.size() ? StatusInternal.INITIALIZING
			: hasAdapterInternal(deviceInternal.getAdapterName()) ? deviceInternal.getOfflineStatus() : StatusInternal.OFFLINE_NO_ADAPTER;
		setMainStatus(deviceInternal, newStatus);
	}

	/**
	 * This method is called when device classes have become unavailable and notifies all SPI device
	 * managers.
	 * 
	 * @param dc
	 *            a list containing the names of the device classes which are no more available
	 */
	public void deviceClassesUnavailable(ArrayList<String> dc) {
		for (int a = spiDeviceManagers.size(); a-- > 0;) {
			spiDeviceManagers.get(a).deviceClassesUnavailable(dc);
		}
	}

	public void deviceClassesUnavailable(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return;
		}
		StatusInternal newStatus = hasAdapterInternal(deviceInternal.getAdapterName()) ? StatusInternal.NOT_INITIALIZED_NOT_ACCESSIBLE
			: StatusInternal.NOT_INITIALIZED_NO_ADAPTER;
		setMainStatus(deviceInternal, newStatus);
	}

	/**
	 * Configures the device of the given device SPI if there is such device and it is not configured.
	 */
	public void configureDevice(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = getConfiguringDeviceInternal(deviceSpiInternal);
		if (deviceInternal != null) {
			configureDevice(deviceInternal);
		}
	}

	/**
	 * Configures the device if it is not configured.
	 */
	public void configureDevice(HomeDeviceInternal deviceInternal) {
		if (deviceInternal.isNotConfigured()) {
			configureNotConfiguredDevice(deviceInternal);
		}
	}

	/**
	 * Passes the device to the configuration manager for configuration.
	 */
	public void configureNotConfiguredDevice(HomeDeviceInternal deviceInternal) {
		configurationManager.configure(deviceInternal);
	}

	/**
	 * Invalidates the device, sets its invalidate status and invalidates the device SPI.
	 * 
	 * @param deviceSpiInternal
	 *            the spi representation of the home device
	 */
	public void invalidateDevice(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal, boolean isAdapterRemoved) {
		if (deviceInternal != null) {
			if (deviceInternal.isVisible()) {
				for (int a = apiDeviceManagers.size(); a-- > 0;) {
					apiDeviceManagers.get(a).invalidateDevice(deviceInternal);
				}
			}
			// The API managers are notified while the device is still visible, before its status
			// changes. The SPI is invalidated even when there is no device.
			StatusInternal newStatus = deviceInternal.getInvalidateStatus(isAdapterRemoved);
			setMainStatus(deviceInternal, newStatus);
		}
		deviceSpiInternal.invalidateDevice();
	}

	/**
	 * Invalidates the DCO and its DCO SPI.
	 * 
	 * @param dcoSpiInternal
	 *            the SPI internal representation of the device class object
	 */
	public void invalidateDCO(DeviceClassObjectSpiInternal dcoSpiInternal) {
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		if (dcoInternal != null) {
			HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
			if (deviceInternal.isVisible()) {
				for (int a = apiDeviceManagers.size(); a-- > 0;) {
					apiDeviceManagers.get(a).invalidateDCO(dcoInternal);
				}
			}
		}
		dcoSpiInternal.invalidate();
	}

	/**
	 * This method is called when there is a need of DCO Property change event to be generated.
	 * 
	 * @param dcoInternal
	 *            the internal object of the device class object
	 * @param propertyName
	 *            the name of the property that has been changed
	 * @param value
	 *            the new value of the property
	 * @param oldValue
	 *            the old value of the property
	 */
	public void dcoPropertyChanged(DeviceClassObjectInternal dcoInternal, String propertyName, Object value, Object oldValue, boolean isDefault,
		boolean isPending)
	{
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).dcoPropertyChanged(dcoInternal, propertyName, value, oldValue, isDefault, isPending);
		}
	}

	/**
	 * Passes the DCO property value through the modify hooks of all API device managers.
	 */
	public Object modifyPropertyHook(DeviceClassObjectInternal dcoInternal, String propertyName, Object value) {
		// Each API manager gets the value produced by the previous one, applied in reverse list
		// order.
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			value = apiDeviceManagers.get(a).modifyPropertyHook(dcoInternal, propertyName, value);
		}
		return value;
	}

	/**
	 * This method is called when the value of the given property is needed to be collected directly from
	 * the SPI.
	 */
	public Object getDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal, String property) throws Throwable {

		// Only the first accepting API manager, in reverse order, handles the call. When none
		// accepts the DCO, InternalException code 2 is thrown.
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(a);
			if (apiDeviceManager.isDCOSpiAcceptable(dcoSpiInternal)) {
				return apiDeviceManager.getDCOSpiValue(dcoSpiInternal, property);
			}
		}

		// There is no API implementation which supports DCO.
		throw new InternalException((byte) 2, "There is no API implementation for device class '" + dcoSpiInternal.getDCInterface().getName() + '\'');
	}

	/**
	 * This method is called when the value of the given property is needed to be passed directly to the
	 * SPI.
	 */
	public void setDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal, String property, Object value) throws Throwable {

		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(a);
			if (apiDeviceManager.isDCOSpiAcceptable(dcoSpiInternal)) {
				apiDeviceManager.setDCOSpiValue(dcoSpiInternal, property, value);
				return;
			}
		}

		// There is no API implementation which supports DCO.
		throw new InternalException((byte) 2, "There is no API implementation for device class '" + dcoSpiInternal.getDCInterface().getName() + '\'');
	}

	/**
	 * This method is called when the operation for the device class object is needed to be invoked
	 * directly to the SPI.
	 */
	public Object invokeDCOSpiOperation(DeviceClassObjectSpiInternal dcoSpiInternal, String operation, Object[] params) throws Throwable {

		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			ApiDeviceManager apiDeviceManager = apiDeviceManagers.get(a);
			if (apiDeviceManager.isDCOSpiAcceptable(dcoSpiInternal)) {
				return apiDeviceManager.invokeDCOSpiOperation(dcoSpiInternal, operation, params);
			}
		}

		// There is no API implementation which supports DCO.
		throw new InternalException((byte) 2, "There is no API implementation for device class '" + dcoSpiInternal.getDCInterface().getName() + '\'');
	}

	/**
	 * Removes all DCO modify hooks for the given DCO.
	 * 
	 * @param dcoInternal
	 *            the internal object of the device class object
	 */
	public void removeDCOModifyHooks(DeviceClassObjectInternal dcoInternal) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).removeDCOModifyHooks(dcoInternal);
		}
	}

	/**
	 * This method is called when the device cache has been initialized.
	 * 
	 * @param deviceSpiInternal
	 *            the internal object of the newly added device
	 */
	public void deviceCacheInitialized(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal;
		boolean isVisible;
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			deviceInternal = deviceSpiInternal.getDeviceInternal();
			if (deviceInternal == null) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The device doesn't exist during device initialization for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID()
						+ "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return;
			}
			if (LogInternal.getDebugDevices()) {
				LogInternal.debugDevices("The main status for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '"
					+ deviceSpiInternal.getAdapterName() + "' is "
					+ Utility.getStatusString(deviceInternal.getMainStatus()) + " during device initialization");
			}

			// Only a device which is still initializing is processed.
			if (deviceInternal.getMainStatus().getCode() != StatusCodeInternal.INITIALIZING) {
				return;
			}
			if (!deviceSpiInternal.isCacheInitialized()) {
				return;
			}
			isVisible = deviceInternal.isVisible();
			// A configuration status of 100 is changed to 103 once the cache is initialized. Both
			// values are kept exactly as they stand.
			if (deviceInternal.getConfigStatus() == 100) {
				deviceInternal.setConfigStatus((byte) 103);
			}
		}
		// A visible device is configured and then finished as initialized. An invisible one is
		// passed straight to configuration, because configuring it may make it visible.
		if (isVisible) {
			configureDevice(deviceInternal);
			deviceInitializedAndConfigured(deviceInternal);
		} else {
			configureNotConfiguredDevice(deviceInternal);
		}
	}

	/**
	 * This method is called when the device has been initialized.
	 * 
	 * @param deviceSpiInternal
	 *            the internal object of the newly added device
	 */
	public void deviceInitialized(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal;
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			deviceInternal = deviceSpiInternal.getDeviceInternal();
			if (deviceInternal == null) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("The device doesn't exist during device initialization for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID()
						+ "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return;
			}
			if (LogInternal.getDebugDevices()) {
				LogInternal.debugDevices("The main status of device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '"
					+ deviceSpiInternal.getAdapterName() + "' is "
					+ Utility.getStatusString(deviceInternal.getMainStatus()) + " during device initialization");
			}

			// Only a device which is still initializing is processed.
			if (deviceInternal.getMainStatus().getCode() != StatusCodeInternal.INITIALIZING) {
				return;
			}
			// Invisible devices are finished later, through configuration and setDeviceVisible,
			// not here.
			if (!deviceInternal.isVisible()) {
				return;
			}
		}
		deviceInitializedAndConfigured(deviceInternal);
	}

	/**
	 * Processes an accept operation for the device.
	 */
	public void operationAccept(HomeDeviceInternal deviceInternal) {
		// A new OperationAccept is created for each call. It shares the lock, and the pool manager
		// runs it.
		OperationAccept operationAccept = new OperationAccept(this, lock, da.getApiManagers());
		operationAccept.process(da.getPoolManager(), deviceInternal);
	}

	/**
	 * Runs while a device is still INITIALIZING and visible: lets every API device manager
	 * initialize its DCOs, then, unless the SPI is not yet initialized or still has an
	 * initializing task, sets the final main status. Configuration runs after the lock is
	 * released, and only when some API device manager asks for it by returning true.
	 */
	public void deviceInitializedAndConfigured(HomeDeviceInternal deviceInternal) {
		boolean hasToConfigure = false;
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			// Only a device which is still initializing is processed.
			StatusCodeInternal code = deviceInternal.getMainStatus().getCode();
			if (code != StatusCodeInternal.INITIALIZING) {
				return;
			}
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			if (!deviceInternal.isVisible()) {
				if (LogInternal.getDebugDevices()) {
					LogInternal
						.debugDevices("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName()
							+ "' is not visible after apply of device configuration, there are invisible parents or children");
				}
				return;
			}
			for (int a = apiDeviceManagers.size(); a-- > 0;) {
				apiDeviceManagers.get(a).dcosInitialized(deviceInternal);
			}
			if (!deviceSpiInternal.isInitialized()) {
				return;
			}
			if (deviceSpiInternal.hasInitializingTask()) {
				if (LogInternal.getDebugDevices()) {
					LogInternal.debugDevices("There is adapter initializing task and the main status for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID()
						+ "' of adapter '" + deviceSpiInternal.getAdapterName() + "' will be changed to Online after that");
				}
			} else {
				// The old status is captured before the change so that listeners receive the
				// transition from INITIALIZING to the new status.
				StatusInternal oldMainStatus = deviceInternal.getMainStatus();

				boolean hasMissingDC = deviceSpiInternal.hasMissingDC();
				if (hasMissingDC) {
					// A missing device class keeps the device uninitialized instead of online; the
					// status then depends on whether the device's protocol adapter is present.
					StatusInternal statusInternal = hasAdapterInternal(deviceSpiInternal.getAdapterName()) ? StatusInternal.NOT_INITIALIZED_NOT_ACCESSIBLE
						: StatusInternal.NOT_INITIALIZED_NO_ADAPTER;
					deviceInternal.setMainStatus(statusInternal);
				} else {
					// Set status to Online if the initialization task is finished.
					deviceInternal.setMainStatusOnline();
				}
				for (int a = apiDeviceManagers.size(); a-- > 0;) {
					// Every manager is notified even after one has returned true, because each one
					// must see the status change.
					if (apiDeviceManagers.get(a).deviceMainStatusChanged(deviceInternal, oldMainStatus, true)) {
						hasToConfigure = true;
					}
				}
			}
		}
		if (hasToConfigure) {
			configureDevice(deviceInternal);
		}
	}

	/**
	 * @return whether the DCOs of the device are online, or null if there is no device
	 */
	public static Boolean isDCOOnline(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
		if (deviceInternal == null) {
			return null;
		}
		return deviceInternal.isDCOOnline();
	}

	/**
	 * This method is called when a DCO on child device is online in order to notify the parent device.
	 */
	public void childDeviceDCOOnline(HomeDeviceSpiInternal childDeviceSpiInternal) {
		HomeDeviceSpiInternal parentDeviceSpiInternal;
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}
			// Only devices that have a parent are forwarded. The parent is resolved through the
			// child SPI's parent SPI; a parent without a device or one that wraps the child SPI
			// itself is not notified.
			if (childDeviceSpiInternal.getParentInitialUID() == null) {
				return;
			}
			parentDeviceSpiInternal = childDeviceSpiInternal.getParentDeviceSpiInternal();
			HomeDeviceInternal parentDeviceInternal = parentDeviceSpiInternal == null ? null : parentDeviceSpiInternal.getDeviceInternal();
			if (parentDeviceInternal == null) {
				return;
			}
			parentDeviceSpiInternal = parentDeviceInternal.getDeviceSpiInternal();
			if (parentDeviceSpiInternal == childDeviceSpiInternal) {
				return;
			}
		}
		// The parent SPI manager is called outside the lock to avoid holding the shared lock
		// during adapter callbacks.
		parentDeviceSpiInternal.getSpiDeviceManager().parentDeviceSpiDCOOnline(parentDeviceSpiInternal);
	}

	/**
	 * Sets the device to not configured with the given configuration status.
	 */
	public void setToNotConfiguredDevice(HomeDeviceInternal deviceInternal, byte newConfigStatus) {
		configurationManager.setToNotConfiguredDevice(deviceInternal, newConfigStatus);
	}

	/**
	 * This method is called when the device configuration is changed.
	 */
	public void deviceConfigurationChanged(HomeDeviceInternal deviceInternal) {
		deviceStorage.storeDevice(deviceInternal);
	}

	/**
	 * Sets the device visible, stores it and notifies all API device managers for the added device.
	 */
	public void setDeviceVisible(HomeDeviceInternal deviceInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		if (LogInternal.getDebugDevices()) {
			LogInternal.debugDevices("The device for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName()
				+ "' will be set visible and added events will be generated");
		}
		// The device is made visible and stored before the SPI is accepted and the added events
		// are delivered, so the listeners see a persisted, visible device.
		deviceInternal.setVisible();
		deviceStorage.storeDevice(deviceInternal);
		deviceSpiInternal.getSpiDeviceManager().setDeviceSpiAccepted(deviceSpiInternal);

		// Uses the same event rule as DCO removal: events are suppressed before initialization
		// unless all initial events are requested, and always while the platform stops.
		boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			apiDeviceManagers.get(a).deviceAdded(deviceInternal, hasToCreateEvent, true, true);
		}
	}

	public boolean hasApiImplementation(DeviceClassObjectSpiInternal dcoSpiInternal) {
		for (int a = apiDeviceManagers.size(); a-- > 0;) {
			if (apiDeviceManagers.get(a).isDCOSpiAcceptable(dcoSpiInternal)) {
				return true;
			}
		}
		return false;
	}

	public Object getLock() {
		return lock;
	}

	public DACore getDA() {
		return da;
	}

	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public MappingManager getMappingManager() {
		return mappingManager;
	}

	public ArrayList<ApiDeviceManager> getApiDeviceManagers() {
		return apiDeviceManagers;
	}

	public void executeThread(Runnable job, String threadName) {
		activator.executeThread(job, threadName);
	}
}
