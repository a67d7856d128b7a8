package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.mapping.HDMSpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceRemovingList;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceSpiRemovingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateAdapterAdded;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateAuto;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemove;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemoveAuto;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.NotRemovedException;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Service-side device manager for protocol adapters. It keeps the existing devices by initial UID,
 * delegates devices still in their adding phase to the DeviceAddingManager, and tracks adapter
 * calls so that an adapter can be removed only after its add and remove calls have finished. Most
 * state changes happen under the shared SPI lock.
 */
public class HDMSpiDeviceManager implements SpiDeviceManager {
	/**
	 * Search the device in the device adding manager only
	 */
	public static final byte GET_INITIAL_UID_ADDING = 1;
	/**
	 * Search the device in the existing devices only
	 */
	public static final byte GET_INITIAL_UID_EXISTING = 2;
	/**
	 * Search the device in the device adding manager first, then in the existing devices
	 */
	public static final byte GET_INITIAL_UID_ADDING_EXISTING = 3;
	/**
	 * Search the device in the existing devices first, then in the device adding manager
	 */
	public static final byte GET_INITIAL_UID_EXISTING_ADDING = 4;

	//**********Variables**********
	//The DA core
	private DACore da;
	//The Device Manager
	private DeviceManager manager;
	//Logger for messages
	private HDMSpiLog spiLog;
	//Device Manager Mapping SPI
	private HDMSpiMappingManager spiMappingManager;
	//Device manager storage SPI
	private HDMSpiStorage spiStorage;
	//Meta data container
	private MetaData metaData;

	//The SPI lock
	private Object lock;

	//***Device manager adapters***
	//The search manager
	private SearchManagerSpi searchManager;
	//The storage
	private ProtocolAdapterStorage protocolAdapterStorage;
	
	//Device implementation of HomeDeviceSecurity
	private HDMSpiDeviceSecurityImpl secImpl;
	//The device adding manager
	private DeviceAddingManager deviceAddingManager;
	
	//Home devices SPI - all devices from storage and added during adapter opening
	//Contains the device initial UID and the device
	private HashMap<String, HomeDeviceSpiImpl> deviceInitialMap;
	//Lock for the adapter calls and the calling threads
	private Object addingRemovingLock;
	//All adapters calls 
	//The value 1 when only one call is processing
	//The value 2 or more when two and more call are processing at once 
	private HashMap<String, Integer> adapterCalls;
	//List of threads that adds \ removes home device
	//Used to detect recursive call on adding \ removing home device
	private LinkedList<Thread> callingThreads;
	/**
	 * The number of devices which has missing device class objects
	 */
	private long devicesWithMissingDC;

	private TimerManager timerManager;

	//**********Constructors and initialization methods**********
	/**
	 * Create the HDMSpiDeviceManager
	 * 
	 * @param activator the SPI activator
	 * @param bc bundle context
	 * @param threadPoolManager thread pool manager, used by the timer manager
	 * @param timer timer, used by the timer manager
	 * @param da DA core
	 * @param spiLog SPI logger
	 * @param spiStorage SPI storage
	 * @param lock the locker
	 */
	public HDMSpiDeviceManager(Activator activator, BundleContext bc, ThreadPoolManager threadPoolManager, 
			Timer timer, DACore da, HDMSpiLog spiLog, HDMSpiStorage spiStorage, Object lock) {
		this.da = da;
		this.lock = lock;
		this.spiLog = spiLog;
		this.spiStorage = spiStorage;
		this.metaData = new MetaData(bc);
		//The manager that processes adding of devices during adapter notifications
		this.deviceAddingManager = new DeviceAddingManager(activator, this);
		//The storage that works with protocol adapters
		this.protocolAdapterStorage = new ProtocolAdapterStorage(activator, bc, this, da.getPoolManager(), lock, deviceAddingManager);
		
		// Load factor 1 means the map rehashes only after 160 entries, not at the default 75
		// percent.
		this.deviceInitialMap = new HashMap<String, HomeDeviceSpiImpl>(160, 1F);
		this.searchManager = new SearchManagerSpi(activator, lock);
		this.addingRemovingLock = new Object();
		this.adapterCalls = new HashMap<String, Integer>(4);
		this.callingThreads = new LinkedList<Thread>();
		
		// The field stays null when no security is present; getSecurityImpl returns that null to
		// its callers.
		this.secImpl = BaseSecurity.hasSecurity() ? new HDMSpiDeviceSecurityImpl(da.getPoolManager()) : null;
		
		this.devicesWithMissingDC = 0;

		this.timerManager = new TimerManager(threadPoolManager, timer);
	}

	/**
	 * Set the Device Manager
	 */
	public void setDeviceManager(DeviceManager deviceManager) {
		this.manager = deviceManager;
	}

	/**
	 * Set the SPI for mapping of the Device Manager
	 * 
	 * @param spiMappingManager the SPI for managing of device mappings
	 */
	public void setHDMSpiMappingManager(HDMSpiMappingManager spiMappingManager) {
		this.spiMappingManager = spiMappingManager;
	}

	/**
	 * Initialize the SPI of the Device Manager
	 */
	public void init() {
		this.metaData.init();
	}

	//**********Protocol adapters methods**********
	
	@Override
	public void openProtocolAdapters(long openTimeout) {
		if(da.isClosed()) {
			return;
		}
		// Opening can take up to openTimeout, and DA can be closed during that time. It is checked
		// again afterwards so that adapters opened after the close are shut down again.
		this.protocolAdapterStorage.open(openTimeout);
		if(da.isClosed()) {
			this.protocolAdapterStorage.close();
		}
	}	

	/**
	 * Close the meta data, the protocol adapters and the device adding manager
	 */
	public void close() {
		metaData.close();
		protocolAdapterStorage.close();
		deviceAddingManager.close();
	}

	/**
	 * Stop polling of all devices and release the internal data
	 */
	public void closeInternal() {
		// The null check makes a second call safe, because the map is set to null below. After
		// this call every method that reads deviceInitialMap will fail.
		if(deviceInitialMap != null) {
			for(HomeDeviceSpiImpl deviceSpiImpl: deviceInitialMap.values()) {
				deviceSpiImpl.stopPolling(true);
			}
		}
		devicesWithMissingDC = 0;
		deviceInitialMap = null;
		searchManager.close();
		protocolAdapterStorage.closeInternal();
		deviceAddingManager.closeInternal();
	}

	/**
	 * Get adder adapters internal
	 * 
	 * @param adapterInternals the set which is filled with the adapters as internals
	 */
	public void getAdapterInternals(HashSet<AdapterInternal> adapterInternals) {
		protocolAdapterStorage.getAdapterSpiInternals(adapterInternals);
	}

	/**
	 * Get adapter internal by the protocol adapter name blocking and 
	 * wait for adapter methods call
	 * 
	 * @param adapterName the protocol adapter name to search device
	 * @return The AdapterInternal or null for unknown name
	 */
	public AdapterInternal getAdapterInternalBlocking(String adapterName) {
		return protocolAdapterStorage.getAdapterSpiInternalBlocking(adapterName);
	}

	/**
	 * Get the AdapterInternal
	 * 
	 * @param adapterName the protocol adapter name to search adapter
	 * @return the AdapterInternal or null for not existing adapter
	 */
	public AdapterInternal getAdapterInternal(String adapterName) {
		return protocolAdapterStorage.getAdapterSpiInternal(adapterName);
	}

	/**
	 * Get the AdapterSpiInternal
	 * 
	 * @param adapterName the protocol adapter name to search adapter
	 * @return the AdapterSpiInternal or null for not existing adapter
	 */
	public AdapterSpiInternal getAdapterSpiInternal(String adapterName) {
		return protocolAdapterStorage.getAdapterSpiInternal(adapterName);
	}

	/**
	 * Get the AdminSpiImpl
	 * 
	 * @param adapterName the protocol adapter name to search adapter
	 * @return the AdminSpiImpl or null for not existing adapter
	 */
	public AdminSpiImpl getAdminSpi(String adapterName) {
		return protocolAdapterStorage.getAdminSpi(adapterName);
	}

	/**
	 * Does exist protocol adapter
	 * 
	 * @param adapterName the protocol adapter name to search adapter
	 * @return true if adapter exists, false otherwise
	 */
	public boolean hasProtocolAdapter(String adapterName) {
		return protocolAdapterStorage.hasProtocolAdapter(adapterName);
	}

	/**
	 * Get the notification about a protocol adapter
	 * 
	 * @param adapterName the protocol adapter name to find notification
	 * @return the notification about protocol adapter or null if it doesn't exist
	 */
	public ProtocolAdapterAddingElement getNotifyAdapter(String adapterName) {
		return deviceAddingManager.getNotifyAdapter(adapterName);
	}

	//**********Home device SPI methods**********
	/**
	 * Load a device from the storage
	 * 
	 * @param initialUID the initial UID of the device
	 * @return the loaded device
	 */
	public HomeDeviceSpiImpl loadDevice(String initialUID) {
		return spiStorage.loadDevice(this, initialUID);
	}

	/**
	 * A device is loaded from the storage
	 * 
	 * @param initialUID the initial UID of the device
	 * @param deviceSpiImpl the loaded device
	 * @param loadedDCOsSpi the loaded device class objects
	 */
	public void deviceLoaded(String initialUID, HomeDeviceSpiImpl deviceSpiImpl, ExternalizableDCOSpi[] loadedDCOsSpi) {
		// The empty DCOs are created before the check, because hasMissingDC reflects the DCOs just
		// created. Each loaded device with missing classes adds exactly 1 to the counter.
		deviceSpiImpl.createEmptyDCO(loadedDCOsSpi);
		if(deviceSpiImpl.hasMissingDC()) {
			devicesWithMissingDC++;
		}
		deviceInitialMap.put(initialUID, deviceSpiImpl);
	}

	/**
	 * Get the HomeDeviceInternal which is configuring the device
	 * 
	 * @param deviceSpiImpl the device
	 * @return the configuring HomeDeviceInternal
	 */
	public static HomeDeviceInternal getConfiguringDeviceInternal(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getConfiguringDeviceInternal(deviceSpiImpl);
	}

	/**
	 * A property of the HomeDeviceSpi is changed
	 * 
	 * @param deviceSpiImpl the changed device
	 */
	public void deviceSpiPropertyChanged(HomeDeviceSpiImpl deviceSpiImpl) {
		//Update in storage only if the device is accepted by the user
		if(deviceSpiImpl.isAccepted()) {
			spiStorage.storeDevice(deviceSpiImpl, false);
		}
	}

	/**
	 * Get home device internal information of the HomeDeviceSpi or null if HomeDeviceSpi was removed
	 * 
	 * @param adapterSpiInternal the adapter to search device 
	 * @param adapterName the adapter name to search device 
	 * @param deviceSpi the HomeDeviceSpi to get information
	 */
	public HomeDeviceSpiImpl getHomeDevice(AdapterSpiInternal adapterSpiInternal, String adapterName, HomeDeviceSpi deviceSpi) {
		String spiUID = deviceSpi.getUID();
		// The adapter may have been unregistered while the notification was in flight. In that
		// case the device is not looked up and null is returned.
		if(protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The protocol adapter '" + adapterName +
						"' is already unregistered and processing of HomeDeviceSpi '" + spiUID + "' is failed");
			}
		} else {
			//Search on notifying devices
			HomeDeviceSpiImpl deviceSpiImpl = deviceAddingManager.getHomeDevice(adapterName, spiUID);
			if(deviceSpiImpl != null) {
				return deviceSpiImpl;
			}

			//Search the HomeDeviceSpi in internal map of the already added HomeDeviceSpi
			deviceSpiImpl = protocolAdapterStorage.getDeviceSpiImpl(adapterName, spiUID);
			if(deviceSpiImpl != null) {
				return deviceSpiImpl;
			}
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("There is no HomeDeviceSpi '" + spiUID + "' of protocol adapter '" + adapterName + '\'', null);
			}
		}
		return null;
	}

	/**
	 * Get existing home devices
	 * 
	 * @return existing home devices or null if there are no such devices
	 */
	public ArrayList<HomeDeviceSpiImpl> getHomeDevicesExisting() {
		// Returns null, not an empty list, when there are no devices. Callers must check for null.
		if(deviceInitialMap.isEmpty()) {
			return null;
		}
		return new ArrayList<HomeDeviceSpiImpl>(deviceInitialMap.values());
	}

	//**********Properties management**********
	/**
	 * Validate and return all SPI properties
	 * 
	 * @param spiUID the spi UID of the device the properties belong to
	 * @param spiProperties the properties to return or exception
	 * @param adapterName the adapter for which we validate the properties
	 * @param toThrowRE should throw RuntimeException
	 * @param toThrowIAE should throw IllegalArgumentException
	 * @return DAPropertyArray&lt;String> if HomeDeviceSpi properties are correct
	 */
	public DAPropertyArray<String> getCorrectDeviceSpiProperties(String spiUID, Map<String, String> spiProperties, String adapterName,
			AdapterSpiInternal adapterSpiInternal, boolean toThrowRE, boolean toThrowIAE) {
		ArrayList<Object> errorProps = new ArrayList<Object>(2);
		HomeDeviceDescriptorSpi descriptor = new HomeDeviceDescriptorSpi(da, adapterSpiInternal, spiProperties, errorProps);
		DAPropertyArray<String> deviceSpiProperties = descriptor.getSpiProperties();
		//Adapter properties
		DAPropertyArray<String> additionalProps = descriptor.getAdditionalProperties();
		if(additionalProps != null) {
			HDMSpiLog.warningDevices("The properties of HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + 
	    		"' contains properties not defined as adapter properties by ProtocolAdapterInfo.getProperties: " + additionalProps);
			// The adapter properties are merged into the SPI properties. When the descriptor
			// returned no SPI properties, the adapter properties are used on their own.
			if(deviceSpiProperties == null) {
				deviceSpiProperties = additionalProps;
			} else {
				deviceSpiProperties.putAll(additionalProps);
			}
		}
		// Returns null when any property is invalid. Depending on the two flags this call may
		// throw instead.
		if(Utility.haveErrorProperties(spiUID, adapterName, errorProps, false, toThrowRE, toThrowIAE)) {
			return null;
		}
		return deviceSpiProperties;
	}

	/**
	 * Set properties of an HomeDeviceSpi
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its properties.
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param deviceSpiProperties the properties, changed
	 * @param toThrowRE should throw RuntimeException
	 * @param toThrowIAE should throw IllegalArgumentException
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiProperties(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, 
			Map<String, String> deviceSpiProperties, boolean toThrowRE, boolean toThrowIAE, boolean isSetSpiByHDM) {
		DAPropertyArray<String> spiProperties = null;
		// A null or empty map skips validation and passes null on as the property set.
		if(deviceSpiProperties != null && deviceSpiProperties.size() > 0) {
			String adapterName = deviceSpiImpl.getAdapterName();
			AdapterSpiInternal adapterSpiInternal = protocolAdapterStorage.getAdapterSpiInternal(adapterName);
			if(adapterSpiInternal == null) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The HomeDeviceSpi '" + deviceSpiImpl.getSpiUID() + "' properties are processing, " +
							"but the protocol adapter '" + adapterName + "' is not available");
				}
				//The HomeDeviceSpi properties cannot be set because the adapter is already removed
				return false;
			}
			//Get correct HomeDeviceSpi properties
			spiProperties = getCorrectDeviceSpiProperties(deviceSpiImpl.getSpiUID(), deviceSpiProperties, 
					adapterName, adapterSpiInternal, toThrowRE, toThrowIAE);
			if(spiProperties == null) {
				return false;
			}
		}
		return setDeviceSpiProperties(deviceSpiImpl, deviceCache, spiProperties, isSetSpiByHDM);
	}

	//Set HomeDeviceSpi properties
	private boolean setDeviceSpiProperties(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, 
			DAPropertyArray<String> spiProperties, boolean isSetSpiByHDM) {
		HomeDeviceSpiPropertiesChange spiPropertiesChange = new HomeDeviceSpiPropertiesChange(deviceSpiImpl, deviceCache, 
				spiProperties, isSetSpiByHDM);
		manager.devicePropertyChange(spiPropertiesChange);
		// The change object reports whether the caller has to read the values again. The return
		// value is that flag, not whether the change was applied.
		return spiPropertiesChange.hasToGetAgain();
	}

	/**
	 * Set properties of an HomeDeviceSpi with no customizing of the original properties object.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI PROPERTIES 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its properties.
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param spiProperties the properties, changed
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiPropertiesInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache,
			DAPropertyArray<String> spiProperties, boolean isSetSpiByHDM) {
		HomeDeviceSpiPropertiesChange spiPropertiesChange = new HomeDeviceSpiPropertiesChange(deviceSpiImpl, deviceCache, 
				spiProperties, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(spiPropertiesChange);
	}

	/**
	 * Home device SPI properties are changed
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose properties changed 
	 * @param oldSpiProperties old properties
	 * @param spiProperties new properties
	 */
	public void deviceSpiPropertiesChanged(HomeDeviceSpiImpl deviceSpiImpl, DAPropertyArray<String> oldSpiProperties,
			DAPropertyArray<String> spiProperties) {
		manager.deviceSpiPropertiesChanged(deviceSpiImpl, oldSpiProperties, spiProperties);
	}

	//**********Name management**********
	/**
	 * The device SPI name is changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param name the new name
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiName(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String name,
			boolean isSetSpiByHDM) {
		HomeDeviceSpiNameChange nameChange = new HomeDeviceSpiNameChange(deviceSpiImpl, deviceCache, name, isSetSpiByHDM);
		manager.devicePropertyChange(nameChange);
		return nameChange.hasToGetAgain();
	}

	/**
	 * Set the device SPI name with no customization of the original property.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI NAME 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * The property change is without customization of the original property object.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its name
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param name the changed property
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiNameInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String name,
			boolean isSetSpiByHDM) {
		HomeDeviceSpiNameChange nameChange = new HomeDeviceSpiNameChange(deviceSpiImpl, deviceCache, name, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(nameChange);
	}

	/**
	 * Get the name of a home device functional item.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose name will be returned.
	 * @return the name of the home device functional item in the cache
	 */
	public static String getDeviceName(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getDeviceName(deviceSpiImpl);
	}

	/**
	 * Device name changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed 
	 * @param oldName old name 
	 * @param name new name
	 */
	public void deviceNameChanged(HomeDeviceSpiImpl deviceSpiImpl, String oldName, String name) {
		manager.deviceNameChanged(deviceSpiImpl, oldName, name);
	}

	//**********Vendor management**********
	/**
	 * The device SPI vendor is changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param vendor the new vendor
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiVendor(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String vendor,
			boolean isSetSpiByHDM) {
		HomeDeviceSpiVendorChange vendorChange = new HomeDeviceSpiVendorChange(deviceSpiImpl, deviceCache, vendor, isSetSpiByHDM);
		manager.devicePropertyChange(vendorChange);
		return vendorChange.hasToGetAgain();
	}

	/**
	 * Set the device SPI vendor with no customization of the original property.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI VENDOR 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * The property change is without customization of the original property object.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its vendor
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param vendor the changed property
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiVendorInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String vendor,
			boolean isSetSpiByHDM) {
		HomeDeviceSpiVendorChange vendorChange = new HomeDeviceSpiVendorChange(deviceSpiImpl, deviceCache, vendor, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(vendorChange);
	}

	/**
	 * Get the vendor of a home device functional item.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose vendor will be returned.
	 * @return the vendor of the home device functional item in the cache
	 */
	public static String getDeviceVendor(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getDeviceVendor(deviceSpiImpl);
	}

	/**
	 * Device vendor changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed 
	 * @param oldVendor old vendor 
	 * @param vendor new vendor
	 */
	public void deviceVendorChanged(HomeDeviceSpiImpl deviceSpiImpl, String oldVendor, String vendor) {
		manager.deviceVendorChanged(deviceSpiImpl, oldVendor, vendor);
	}

	//**********Version management**********
	/**
	 * The device SPI version is changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param version the new version
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiVersion(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, 
			String version, boolean isSetSpiByHDM) {
		HomeDeviceSpiVersionChange versionChange = new HomeDeviceSpiVersionChange(deviceSpiImpl, deviceCache, version, isSetSpiByHDM);
		manager.devicePropertyChange(versionChange);
		return versionChange.hasToGetAgain();
	}

	/**
	 * Set the device SPI version with no customization of the original property.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI VERSION 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * The property change is without customization of the original property object.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its version
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param version the changed property
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiVersionInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, 
			String version, boolean isSetSpiByHDM) {
		HomeDeviceSpiVersionChange versionChange = new HomeDeviceSpiVersionChange(deviceSpiImpl, deviceCache, version, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(versionChange);
	}

	/**
	 * Get the version of a home device functional item.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose version will be returned.
	 * @return the version of the home device functional item in the cache
	 */
	public static String getDeviceVersion(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getDeviceVersion(deviceSpiImpl);
	}

	/**
	 * Device version changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed 
	 * @param oldVersion old version 
	 * @param version new version
	 */
	public void deviceVersionChanged(HomeDeviceSpiImpl deviceSpiImpl, String oldVersion, String version) {
		manager.deviceVersionChanged(deviceSpiImpl, oldVersion, version);
	}

	//**********Type management**********
	/**
	 * The device SPI type is changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param type the new type 
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiType(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String type, 
			boolean isSetSpiByHDM) {
		HomeDeviceSpiTypeChange typeChange = new HomeDeviceSpiTypeChange(deviceSpiImpl, deviceCache, type, isSetSpiByHDM);
		manager.devicePropertyChange(typeChange);
		return typeChange.hasToGetAgain();
	}

	/**
	 * Set the device SPI type with no customization of the original property.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI TYPE 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * The property change is without customization of the original property object.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its type
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param type the changed property
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiTypeInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, String type, 
			boolean isSetSpiByHDM) {
		HomeDeviceSpiTypeChange typeChange = new HomeDeviceSpiTypeChange(deviceSpiImpl, deviceCache, type, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(typeChange);
	}

	/**
	 * Get the type of a home device functional item.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose type will be returned.
	 * @return the type of the home device functional item in the cache
	 */
	public static String getDeviceType(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getDeviceType(deviceSpiImpl);
	}

	/**
	 * Device type changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed 
	 * @param oldType old type 
	 * @param type new type
	 */
	public void deviceTypeChanged(HomeDeviceSpiImpl deviceSpiImpl, String oldType, String type) {
		manager.deviceTypeChanged(deviceSpiImpl, oldType, type);
	}

	//**********Status management**********
	/**
	 * The HomeDeviceSpi status is changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param spiStatus the new status
	 * @param spiError the new status error
	 * @param hasToRefresh true if the device has to be polled after the status change
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 * @return true if the property is set
	 */
	public boolean setDeviceSpiStatus(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, int spiStatus, 
			HomeDeviceError spiError, boolean hasToRefresh, boolean isSetSpiByHDM) {
		StatusErrorInternal spiStatusErrorInternal = HDMSpiUtility.getErrorInternal(spiError);
		StatusInternal spiStatusInternal = HDMSpiUtility.getStatusInternal(spiStatus, spiStatusErrorInternal);
		HomeDeviceSpiStatusChange statusChange = new HomeDeviceSpiStatusChange(deviceSpiImpl, deviceCache, spiStatusInternal, 
				hasToRefresh, isSetSpiByHDM);
		manager.devicePropertyChange(statusChange);
		// When the caller has to read the values again, true is returned and no refresh is done
		// here.
		if(statusChange.hasToGetAgain()) {
			return true;
		}
		if(statusChange.hasToStopStatusSet()) {
			return false;
		}
		// The change may have swapped the cache, so the refresh uses the cache taken from the
		// change rather than the one passed in.
		deviceCache = statusChange.getDeviceSpiCache();
		refreshCacheAfterStatusChange(deviceSpiImpl, deviceCache, hasToRefresh);
		return false;
	}

	private static void refreshCacheAfterStatusChange(HomeDeviceSpiImpl deviceSpiImpl,
			HomeDeviceCache deviceCache, boolean hasToRefresh) {
		// Polling only makes sense after the cache is initialized; before that, the refresh
		// request is dropped.
		if(hasToRefresh && deviceCache.isInitialized()) {
			//Refresh by calling poll and refresh
			deviceSpiImpl.processPolling(true, true, true, false);
		}
	}

	/**
	 * Set the device SPI status with no customization of the original property.
	 * THIS METHOD SHOULD BE CALLED ONLY TO SET INITIAL DEVICE SPI STATUS 
	 * FROM <code>addHomeDevice</code> method of functional interface.
	 * The property change is without customization of the original property object.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its status
	 * @param deviceCache HomeDeviceCache used by the caller
	 * @param spiStatus the new status
	 * @param hasToRefresh true if the device has to be polled after the status change
	 * @param isSetSpiByHDM it is true if operation is processed by the implementation before actual change of property
	 */
	public static void setDeviceSpiStatusInternal(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache deviceCache, 
			StatusInternal spiStatus, boolean hasToRefresh, boolean isSetSpiByHDM) {
		HomeDeviceSpiStatusChange statusChange = new HomeDeviceSpiStatusChange(deviceSpiImpl, deviceCache, 
				spiStatus, hasToRefresh, isSetSpiByHDM);
		DeviceManager.propertyChangeInternal(statusChange);
	}

	/**
	 * Get the status of a home device functional item.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose status will be returned.
	 * @return the status of the home device functional item in the cache
	 */
	public static StatusInternal getDeviceStatus(HomeDeviceSpiImpl deviceSpiImpl) {
		return DeviceManager.getDeviceStatus(deviceSpiImpl);
	}

	/**
	 * Home device status changed
	 * 
	 * @param deviceSpiImpl device SPI impl, changed
	 * @param oldSpiStatus old status
	 */
	public void deviceSpiStatusChanged(HomeDeviceSpiImpl deviceSpiImpl, StatusInternal oldSpiStatus) {
		manager.deviceSpiStatusChanged(deviceSpiImpl, oldSpiStatus);
	}

	//**********Setting and getting properties from application**********

	/**
	 * Sets properties of a HomeDeviceSpi.
	 *
	 * @param uid the UID of the HomeDeviceSpi to set its properties
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its the properties
	 * @param deviceSpiProperties the properties of the HomeDeviceSpi, changed
	 * @param errorProps Collection with invalid properties for the HomeDeviceSpi. Empty Collection is returned if all property names are valid.
	 * @param adapterSpiInternal AdapterSpiInternal to get extended information
	 */
	public void setDeviceSpiAdditionalProperties(String uid, HomeDeviceSpiImpl deviceSpiImpl, HashMap<String, String> deviceSpiProperties,
			ArrayList<Object> errorProps, AdapterSpiInternal adapterSpiInternal) {
		HomeDeviceCache cache;
		DAPropertyArray<String> spiProperties;
		HomeDeviceSpi deviceSpi;
		//Start synchronized block
		synchronized(lock) {
			if(da.isClosed() || deviceSpiImpl.isRemoved()) {
				return;
			}
			cache = deviceSpiImpl.getCache();
			spiProperties = cache.getSpiProperties();
			deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
		}
		//End synchronized block
		if(deviceSpi == null) {
			Utility.throwIllegalStateException("The method setProperties is invoked for home device '" + uid + 
					"'. There are adapter properties but there is no HomeDeviceSpi", HDMSpiLog.DEVICES);
			return;
		} 

		//Collect the properties which are allowed to be set
		HashMap<String, String> updateDeviceSpiProperties = new HashMap<String, String>(deviceSpiProperties.size(), 1F);
		for(Map.Entry<String, String> entry: deviceSpiProperties.entrySet()) {
			String property = entry.getKey();
			String value = entry.getValue();
			if(adapterSpiInternal.hasAccessToSetDeviceSpiProperty(uid, spiProperties, property, value, errorProps)) {
				updateDeviceSpiProperties.put(property, value);
			}
		}

		// When nothing is allowed, null is passed to updateAddingProperties below so that no
		// adding properties change.
		if(updateDeviceSpiProperties.isEmpty()) {
			updateDeviceSpiProperties = null;
		} else {
			manager.validateProperties(deviceSpiImpl, updateDeviceSpiProperties);
			//Set and check the properties of the device
			if(!setDeviceSpiProperties(uid, cache, deviceSpi, updateDeviceSpiProperties, false)) {
				//Update the invalid properties names
				for(String errorProperty: updateDeviceSpiProperties.keySet()) {
					errorProps.add(errorProperty);
				}
				updateDeviceSpiProperties = null;
			}
		}

		//Start synchronized block
		synchronized (lock) {
			if(da.isClosed() || deviceSpiImpl.isRemoved()) {
				return;
			}
			//Update in storage only if the device is accepted by the user
			if(deviceSpiImpl.updateAddingProperties(updateDeviceSpiProperties)) {
				if(deviceSpiImpl.isAccepted()) {
					spiStorage.storeDevice(deviceSpiImpl, false);
				}
			}
		}
		//End synchronized block
	}

	/**
	 * Sets property of a HomeDeviceSpi.
	 * 
	 * @param uid the UID of the HomeDeviceSpi to set its properties
	 * @param deviceSpiImpl HomeDeviceSpiImpl to configure its its the properties
	 * @param updateDeviceSpiProperties the correct property and its value
	 * @param property the changed property
	 * @param correctProperty the correct property and its value defined as adapter property
	 * @param adapterSpiInternal AdapterSpiInternal to get extended information
	 */
	public void setDeviceSpiAdditionalProperty(String uid, HomeDeviceSpiImpl deviceSpiImpl,
			HashMap<String, String> updateDeviceSpiProperties, String property, String[] correctProperty,
			AdapterSpiInternal adapterSpiInternal) {
		HomeDeviceCache cache;
		DAPropertyArray<String> spiProperties;
		HomeDeviceSpi deviceSpi;
		//Start synchronized block
		synchronized(lock) {
			if(da.isClosed() || deviceSpiImpl.isRemoved()) {
				return;
			}
			cache = deviceSpiImpl.getCache();
			spiProperties = cache.getSpiProperties();
			deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
		}
		//End synchronized block
		if(deviceSpi == null) {
			Utility.throwIllegalStateException("The method setProperty is invoked with property '" + property + 
					"' for home device '" + uid + "'. It is adapter property but there is no HomeDeviceSpi", HDMSpiLog.DEVICES);
			return;
		} 

		// Only the property named in correctProperty, as a name and value pair, is checked for
		// access. The whole updateDeviceSpiProperties map is then applied.
		if(adapterSpiInternal.hasAccessToSetDeviceSpiProperty(uid, spiProperties, correctProperty[0],
				correctProperty[1], null)) {
			//Set the property of the device
			setDeviceSpiProperties(uid, cache, deviceSpi, updateDeviceSpiProperties, true);
			//Start synchronized block
			synchronized (lock) {
				if(da.isClosed() || deviceSpiImpl.isRemoved()) {
					return;
				}
				//Update in storage only if the device is accepted by the user
				if(deviceSpiImpl.updateAddingProperties(updateDeviceSpiProperties)) {
					if(deviceSpiImpl.isAccepted()) {
						spiStorage.storeDevice(deviceSpiImpl, false);
					}
				}
			}
			//End synchronized block
		}
	}

	//Set and check properties of the device
	private static boolean setDeviceSpiProperties(String uid, HomeDeviceCache cache, HomeDeviceSpi deviceSpi, 
			HashMap<String, String> updateDeviceSpiProperties, boolean hasToThrowException) {
		try {
			deviceSpi.updateProperties(updateDeviceSpiProperties);
			cache.refresh(false);
			return true;
		} catch(RuntimeException ex) {
			if(hasToThrowException) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("For home device '" + uid + "' it's not possible to update the properties " + updateDeviceSpiProperties, ex);
				}
				//Forwards the exception
				throw ex;
			}
			HDMSpiLog.errorDevices(ex.getMessage(), ex);
		} catch (Error er) {
			if(hasToThrowException) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("For home device '" + uid + "' it's not possible to update the properties " + updateDeviceSpiProperties, er);
				}
				//Forwards the error
				throw er;
			}
			HDMSpiLog.errorDevices(er.getMessage(), er);
		}
		return false;
	}

	//**********Adding of homes devices during adapter activation**********

	/**
	 * The protocol adapter is activated
	 * 
	 * @param adapterSpiInternal the activated adapter, its properties can be requested
	 * @param adapterName the adapter name
	 */
	public void protocolAdapterAdded(AdapterSpiInternal adapterSpiInternal, String adapterName) {
		boolean hasOperationAdd;
		if(!Utility.hasCreateOperation(adapterSpiInternal)) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The protocol adapter '" + adapterName + "' doesn't support operation ADD");
			}
			hasOperationAdd = false;
		} else {
			hasOperationAdd = true;
		}

		HashMap<HomeDeviceSpiImpl, Boolean> deviceSpiImpls;
		//Start synchronized block
		synchronized (lock) {
			if(da.isClosed()) {
				return;
			}
			// The map is created only when the adapter supports ADD, because only then are devices
			// added again below.
			deviceSpiImpls = hasOperationAdd ? new HashMap<HomeDeviceSpiImpl, Boolean>(deviceInitialMap.size(), 1F) : null;
			for(HomeDeviceSpiImpl deviceSpiImpl: deviceInitialMap.values()) {
				if(adapterName.equals(deviceSpiImpl.getAdapterName())) {
					//Notify the device manager for the devices without HomeDeviceSpi
					if(deviceSpiImpl.getHomeDeviceSpi() == null) {
						manager.protocolAdapterAdded(deviceSpiImpl);
					}
					// Only root devices that the user added and that have no live HomeDeviceSpi
					// are added again; their children are handled by the recursion in addDevice.
					if(hasOperationAdd && deviceSpiImpl.getParentInitialUID() == null &&
							deviceSpiImpl.isAddedByUser() && deviceSpiImpl.getHomeDeviceSpi() == null) {
						//Remember whether the device or one of its children is in the adding manager
						boolean isInAddingManager = isDeviceInAddingManager(deviceSpiImpl, deviceSpiImpl.getInitialUID());
						// The value decides how the device is added: if the device or any of its
						// descendants is already in the adding manager, it is forwarded there;
						// otherwise it is attached to the existing device.
						deviceSpiImpls.put(deviceSpiImpl, isInAddingManager ? Boolean.TRUE : Boolean.FALSE);
					}
				}
			}
		}
		//End synchronized block
		if(!hasOperationAdd) {
			return;
		}
		int size = deviceSpiImpls.size();
		if(size == 0) {
			return;
		}
		//Add all device which were added by user
		for(Map.Entry<HomeDeviceSpiImpl, Boolean> entry: deviceSpiImpls.entrySet()) {
			HomeDeviceSpiImpl deviceSpiImpl = entry.getKey();
			boolean hasToForwardAM = entry.getValue().booleanValue();
			addDevice(adapterSpiInternal, adapterName, deviceSpiImpl, deviceSpiImpl.getInitialUID(), !hasToForwardAM, hasToForwardAM);
		}
	}

	/**
	 * Searches the subtree depth first, starting with the adding manager, then the device and its
	 * children. A null device is looked up among the existing devices by its UID. The recursion
	 * has no guard against cycles in the child UIDs.
	 */
	private boolean isDeviceInAddingManager(HomeDeviceSpiImpl deviceSpiImpl, String initialUID) {
		//Check up in DM AM
		HomeDeviceSpiImpl addingDeviceSpiImpl = getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_ADDING);
		if(addingDeviceSpiImpl != null) {
			return true;
		}
		//Check up in the existing devices
		if(deviceSpiImpl == null) {
			deviceSpiImpl = getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			if(deviceSpiImpl == null) {
				return false;
			}
		}
		//Check children
		ArrayList<String> childInitialUIDs = deviceSpiImpl.getChildInitialUIDs();
		if(childInitialUIDs == null) {
			return false;
		}
		for(int i = childInitialUIDs.size();i-- > 0;) {
			String childInitialUID = childInitialUIDs.get(i);
			if(isDeviceInAddingManager(null, childInitialUID)) {
				return true;
			}
		}
		return false;
	}

	private void addDevice(AdapterSpiInternal adapterSpiInternal, String adapterName,
			HomeDeviceSpiImpl existingDeviceSpiImpl, String initialUID, boolean hasToAttach, boolean hasToForwardAM) {
		HashMap<String, Object> addingProperties = null;
		HomeDeviceSpiImpl addingDeviceSpiImpl;
		String[] childInitialUIDs;
		//Start synchronized block
		synchronized(lock) {
			//Check state
			if(da.isClosed() || protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
				return;
			}
			// The existing device is preferred. The device from the adding manager is used only
			// when no existing device is found.
			existingDeviceSpiImpl =  (existingDeviceSpiImpl != null) ? existingDeviceSpiImpl : 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			addingDeviceSpiImpl =  getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_ADDING);
			HomeDeviceSpiImpl deviceSpiImpl = (existingDeviceSpiImpl == null) ? addingDeviceSpiImpl : existingDeviceSpiImpl;
			if(deviceSpiImpl == null || deviceSpiImpl.isRemoved()) {
				//Already removed or doesn't exist
				return;
			}
			ArrayList<String> tempChildInitialUIDs = deviceSpiImpl.getChildInitialUIDs();
			if(tempChildInitialUIDs == null) {
				childInitialUIDs = null;
			} else {
				// The child UIDs are copied to an array under the lock, so the recursion below,
				// which runs outside the lock, iterates over a stable list.
				childInitialUIDs = new String[tempChildInitialUIDs.size()];
				tempChildInitialUIDs.toArray(childInitialUIDs);
			}

			if(deviceSpiImpl.getHomeDeviceSpi() == null) {
				addingProperties = deviceSpiImpl.getAddingProperties();
				// The properties are cloned so that adding "UID" does not change the device's own
				// adding properties.
				addingProperties = (addingProperties == null) ? new HashMap<String, Object>(1, 1F) : (HashMap<String, Object>) addingProperties.clone();
				if(addingProperties.get("UID") == null) {
					addingProperties.put("UID", deviceSpiImpl.getSpiUID());
				}
			}
		}
		//End synchronized block
		if(addingDeviceSpiImpl == null) {
			//There is no such device in AM
			OperationCreateAdapterAdded operationCreateAdapterAdded = new OperationCreateAdapterAdded(manager, this, hasToAttach, hasToForwardAM);
			operationCreateAdapterAdded.addHomeDevice(adapterSpiInternal, adapterName, addingProperties, addingProperties);
		}
		//Recursive call to add children
		if(childInitialUIDs == null) {
			return;
		}
		for(int i = 0, size = childInitialUIDs.length; i < size; i++) {
			//Add each child
			addDevice(adapterSpiInternal, adapterName, null, childInitialUIDs[i], hasToAttach, hasToForwardAM);
		}
	}

	/**
	 * The protocol adapter is activated and is added in Device Manager storage
	 * 
	 * @param adapterName the adapter name
	 * @param adapterSpiInternal the activated adapter, its properties can be requested
	 */
	public void protocolAdapterAdded(String adapterName, AdapterSpiInternal adapterSpiInternal) {
		manager.protocolAdapterAdded(adapterName, adapterSpiInternal);
	}

	/**
	 * The protocol adapter is deactivated and its notifications are removed
	 * 
	 * @param adapterName the adapter name
	 */
	public void protocolAdapterRemoved(String adapterName) {
		manager.protocolAdapterRemoved(adapterName);
		deviceAddingManager.protocolAdapterRemoved(adapterName);
	}

	/**
	 * The protocol adapter is deactivated and its devices are invalidated
	 * 
	 * @param deviceSpiImpls the adapter devices
	 */
	public void protocolAdapterRemoved(HashMap<String, HomeDeviceSpiImpl> deviceSpiImpls) {
		//Invalidate all devices
		for(HomeDeviceSpiImpl deviceSpiImpl: deviceSpiImpls.values()) {
			invalidateDevice(deviceSpiImpl, true);
		}
	}

	/**
	 * The protocol adapter is deactivated and the AdminSpi is closed
	 * 
	 * @param adminSpiImpl the AdminSpiImpl of the adapter, may be null
	 * @param adapterName the adapter name
	 */
	public void protocolAdapterRemoved(AdminSpiImpl adminSpiImpl, String adapterName) {
		//Start synchronized block
		synchronized(addingRemovingLock) {
			//Close the AdminSpi
			if(adminSpiImpl != null) {
				adminSpiImpl.close();
			}
			//Remove the adapter calls
			Integer counter = adapterCalls.remove(adapterName);
			if(counter != null) {
				//There are an adapter calls now - to notify
				addingRemovingLock.notifyAll();
			}
		}
		//End synchronized block
	}

	/**
	 * Invalidate a home device
	 * @param adminSpi the AdminSpi from which home device is invalidated
	 * @param adapterSpiInternal the AdapterSpiInternal for which home device is invalidated
	 * @param adapterName the protocol adapter name
	 * @param spiUID the HomeDeviceSpi UID
	 * @param deviceSpi the invalidated HomeDeviceSpi
	 */
	public void invalidateDevice(AdminSpiImpl adminSpi, AdapterSpiInternal adapterSpiInternal, 
			String adapterName, String spiUID, HomeDeviceSpi deviceSpi) {
		HomeDeviceSpiImpl deviceSpiImpl;
		//Start synchronized block
		synchronized(lock) {
			if(da.isClosed()) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The Device Access is stopped and the HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName
							+ "' cannot be invalidated");
				}
				return;
			}

			// The current admin task is removed even when the adapter turns out to be already
			// unregistered below.
			adminSpi.removeCurrentTask();
			//Check the correctness of the notification - the adapter must be registered
			if(protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
				HDMSpiLog.errorDevices("Home device with spi uid '" + spiUID +
						"' will not be invalidated. The home protocol adapter '" +
						adapterName + "' is already unregistered", null);
				return;
			}

			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("Start invalidating device '" + spiUID + "' of protocol adapter '" + adapterName + '\'');
			}

			//Invalidate the device in the device adding manager
			deviceAddingManager.invalidateDevice(adapterName, spiUID, deviceSpi);
			//Remove the device from protocol adapter storage
			deviceSpiImpl = protocolAdapterStorage.removeDeviceSpiImpl(adapterName, spiUID);
			if(deviceSpiImpl == null) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The HomeDeviceSpi '" + spiUID + "' of home protocol adapter '" + 
							adapterName + "' is already removed");
				}
				return;
			}

			invalidateDevice(deviceSpiImpl, false);
		}
		//End synchronized block
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			mappingManager.invalidateHomeDeviceSpiInternal(deviceSpiImpl);
		}
	}

	//Invalidate the HomeDeviceSpi impl
	private void invalidateDevice(HomeDeviceSpiImpl deviceSpiImpl, boolean isAdapterRemoved) {
		// The device is written back to storage only when the user has accepted it.
		manager.invalidateDevice(deviceSpiImpl.getDeviceInternal(), deviceSpiImpl, isAdapterRemoved);
		if(deviceSpiImpl.isAccepted()) {
			//Update the home device storage
			spiStorage.storeDevice(deviceSpiImpl, false);
		}
	}

	/**
	 * Get home device by its initial UID
	 * @param initialUID the initial UID
	 * @param get where to find the device
	 */
	public HomeDeviceSpiImpl getHomeDeviceByInitialUID(String initialUID, byte get) {
		// The ADDING_EXISTING and EXISTING_ADDING modes search the same two places in opposite
		// order, returning the first match. An unknown value returns null.
		switch(get) {
		case GET_INITIAL_UID_ADDING:
			return deviceAddingManager.getHomeDeviceByInitialUID(initialUID);
		case GET_INITIAL_UID_EXISTING:
			return deviceInitialMap.get(initialUID);
		case GET_INITIAL_UID_ADDING_EXISTING:
			HomeDeviceSpiImpl addingDeviceSpiImpl = deviceAddingManager.getHomeDeviceByInitialUID(initialUID);
			if(addingDeviceSpiImpl != null) {
				return addingDeviceSpiImpl;
			}
			return deviceInitialMap.get(initialUID);
		case GET_INITIAL_UID_EXISTING_ADDING:
			HomeDeviceSpiImpl existingDeviceSpiImpl = deviceInitialMap.get(initialUID);
			if(existingDeviceSpiImpl != null) {
				return existingDeviceSpiImpl;
			}
			return deviceAddingManager.getHomeDeviceByInitialUID(initialUID);
		default:
			break;
		}
		return null;
	}

	/**
	 * Get parent of a home device
	 * @param initialUID the initial UID of the device
	 * @param get where to find the device
	 */
	public HomeDeviceSpiImpl getHomeDeviceByChildInitialUID(String initialUID, byte get) {
		switch(get) {
		case GET_INITIAL_UID_ADDING:
			return deviceAddingManager.getHomeDeviceByChildInitialUID(initialUID);
		case GET_INITIAL_UID_EXISTING:
			// The search visits every existing device in turn. If none matches, control falls
			// through to default and null is returned.
			for(HomeDeviceSpiImpl existingDeviceSpiImpl: deviceInitialMap.values()) {
				ArrayList<String> childInitialUIDs = existingDeviceSpiImpl.getChildInitialUIDs();
				if(childInitialUIDs != null) {
					if(childInitialUIDs.contains(initialUID)) {
						return existingDeviceSpiImpl;
					}
				}
			}
		default:
			break;
		}
		return null;
	}

	//**********Multithreading**********
	/**
	 * Wait until no adapter calls
	 * @param adapterName the protocol adapter name for which there must be no calls
	 */
	public void waitAdapterCalls(String adapterName) {
		//Start synchronized block
		synchronized(addingRemovingLock) {
			//Wait while there is adapter call
			try {
				// Loops on wait() because notifyAll wakes every waiter, and the entry may still be
				// present or be re-added by another thread before this one runs. An interrupt ends
				// the wait early and is only logged, so the caller can return while calls for the
				// adapter are still running.
				while(adapterCalls.containsKey(adapterName)) {
					addingRemovingLock.wait();
				}
			} catch (InterruptedException ex) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices('[' + adapterName + "] " + ex.getMessage());
				}
			}
		}
		//End synchronized block
	}

	/**
	 * Check for currently added devices
	 * @param adapterName the protocol adapter name which is checked for currently added devices
	 * @return true if there are currently added devices, otherwise false
	 */
	public boolean hasAdapterCall(String adapterName) {
		boolean containsKey = false;
		//Start synchronized block
		synchronized(addingRemovingLock) {
			containsKey = adapterCalls.containsKey(adapterName);
		}
		//End synchronized block
		return containsKey;
	}

	/**
	 * Begin operation of adding \ removing device
	 * @param adapterName the protocol adapter name for which device is added \ removed
	 * @exception RuntimeException if the same thread has already begin operation adding \ removing device
	 */
	public void addingRemovingDeviceBegin(String adapterName) {
		//Check for loop - the same thread calls add or remove
		Thread currentThread = Thread.currentThread();
		//Start synchronized block
		synchronized(addingRemovingLock) {
			// A thread already in the list is one that re-entered adding or removing from inside a
			// protocol adapter callback. The exception is thrown before the thread is added again
			// and before the counter changes, so the bookkeeping stays consistent.
			if(callingThreads.indexOf(currentThread) > -1) {
				//The same thread has already begin adding \ removing device
				throwRuntimeExceptionAddingRemoving();
			}
			//Add the thread
			callingThreads.add(currentThread);
			// Counts the concurrent calls per adapter: 1 for a single call, and each further call
			// raises it by one. The entry exists only while the count is at least 1.
			Integer adapterCallsCount = adapterCalls.get(adapterName);
			if(adapterCallsCount == null) {
				adapterCalls.put(adapterName, 1);
			} else {
				adapterCalls.put(adapterName, adapterCallsCount + 1);
			}
		}
		//End synchronized block
	}

	/**
	 * Finish operation of adding \ removing device
	 * @param adapterName the protocol adapter name for which device is added \ removed
	 */
	public void addingRemovingDeviceFinish(String adapterName) {
		//Start synchronized block
		synchronized(addingRemovingLock) {
			//Remove it
			callingThreads.remove(Thread.currentThread());
			// The entry is null when protocolAdapterRemoved dropped it while the call was running.
			// In that case the waiters were already notified, so only the calling thread is
			// removed here.
			Integer adapterCallsCount = adapterCalls.get(adapterName);
			if(adapterCallsCount == null) {
				//The adapter is removed
				return;
			}
			// Example: a count of 2 becomes 1 and is stored back. A count of 1 becomes 0, and the
			// entry is removed so that waitAdapterCalls and hasAdapterCall see no call.
			int adapterCallsCountInt = adapterCallsCount.intValue() - 1;
			if(adapterCallsCountInt == 0) {
				//Remove the call
				adapterCalls.remove(adapterName);
				//Notify the waiting threads
				addingRemovingLock.notifyAll();
			} else if(adapterCallsCountInt > 0) {
				//Set counter
				adapterCalls.put(adapterName, adapterCallsCountInt);
			}
		}
		//End synchronized block
	}

	/**
	 * The adapter adds or removes devices in the thread in which the Device Access adds or removes device
	 */
	private static void throwRuntimeExceptionAddingRemoving() {
		String message = "Bug in home protocol adapter. It adds or removes home device(s) in the same thread in which Device Access adds / removes home device";
		//Fatal exception
		RuntimeException ex = new RuntimeException(message);
		HDMSpiLog.errorDevices(message, ex);
		throw ex;
	}

	//**********Manual manager**********

	/**
	 * Add a HomeDevice to a protocol adapter without the adding mechanism of DA.
	 * THE METHOD IS INVOKED ONLY BY THE IMPLEMENTATION.
	 * 
	 * @param adapterInternal protocol adapter whose home device will be created
	 * @param adapterName the protocol adapter name to add the home device
	 * @param deviceSpiProperties the Map, added to the HomeDeviceSpi
	 * @param deviceProperties the properties, set to the HomeDevice (customized)
	 * @return the operation SPI whose getHomeDeviceSpi() must return the HomeDeviceSpi
	 */
	public OperationAddSpi addHomeDevice(AdapterInternal adapterInternal, String adapterName,
			HashMap<String, ?> deviceSpiProperties, Map<String, ?> deviceProperties) {
		// This cast requires that every AdapterInternal passed in is an AdapterSpiInternal.
		AdapterSpiInternal adapterSpiInternal = (AdapterSpiInternal) adapterInternal;
		HomeDeviceSpi deviceSpi = addHomeDevice(adapterSpiInternal, adapterName,  deviceSpiProperties, deviceProperties);

		String spiName = deviceSpi.getName();
		String spiVendor = deviceSpi.getVendor();
		String spiVersion = deviceSpi.getVersion();
		String spiType = deviceSpi.getType();
		Map<String, String> rawSpiProperties = deviceSpi.getProperties();
		//Check for null value
		DAPropertyArray<String> spiProperties = (rawSpiProperties == null || rawSpiProperties.size() == 0) ? null : 
			getCorrectDeviceSpiProperties(deviceSpi.getUID(), rawSpiProperties, adapterName, adapterSpiInternal, false, false);

		Set<String> spiTags = null;
		DAPropertyArray<Object> spiAttributes = null;
		if(deviceSpi instanceof FunctionalItem) {
			FunctionalItem deviceSpiItem = (FunctionalItem) deviceSpi;
			String spiUID = deviceSpi.getUID();
			spiTags = HDMSpiUtility.getSpiTags(deviceSpiItem, true, spiUID, null, adapterName);
			spiAttributes = HDMSpiUtility.getSpiAttributes(da, deviceSpiItem, true, spiUID, null, adapterName);
		}
		// The operation is created with mode 1. Mode 2 is the one given special handling in
		// deviceAdded and in parentChildDevicesAdded.
		return createOperationAddSpi(adapterSpiInternal, adapterName, deviceSpi, spiName, spiVendor, spiVersion, spiType,
				spiProperties, spiTags, spiAttributes, 1);
	}

	//Creates the OperationAddSpi
	private static OperationAddSpiImpl createOperationAddSpi(AdapterSpiInternal adapterSpiInternal, String adapterName,
			HomeDeviceSpi deviceSpi, String spiName, String spiVendor, String spiVersion, String spiType,
			DAPropertyArray<String> spiProperties, Set<String> spiTags, DAPropertyArray<Object> spiAttributes,
			int mode) {
		OperationAddSpiImpl operationAddSpiImpl = new OperationAddSpiImpl();
		operationAddSpiImpl.setAdapterSpiInternal(adapterSpiInternal);
		operationAddSpiImpl.setAdapterName(adapterName);
		operationAddSpiImpl.setHomeDeviceSpi(deviceSpi);
		operationAddSpiImpl.setSpiUID(deviceSpi.getUID());

		//Set the SPI attributes
		operationAddSpiImpl.setSpiName(spiName);
		operationAddSpiImpl.setSpiVendor(spiVendor);
		operationAddSpiImpl.setSpiVersion(spiVersion);
		operationAddSpiImpl.setSpiType(spiType);
		operationAddSpiImpl.setSpiProperties(spiProperties);
		//Functional item tags and attributes
		operationAddSpiImpl.setSpiTags(spiTags);
		operationAddSpiImpl.setSpiAttributes(spiAttributes);

		operationAddSpiImpl.setMode(mode);
		return operationAddSpiImpl;
	}

	private static HomeDeviceSpi addHomeDevice(AdapterSpiInternal adapterSpiInternal, String adapterName,  
			HashMap<String, ?> deviceSpiProperties, Map<String, ?> deviceProperties) {
		if(HDMSpiLog.getDebugDevices()) {
			StringBuffer buffer = new StringBuffer(64);
			buffer.append("Add device to protocol adapter '").append(adapterName);
			buffer.append("' with properties ").append(deviceSpiProperties);
			//Add DC to debug
			String[] dc = (deviceSpiProperties == null) ? null : (String[]) deviceSpiProperties.get("device.classes");
			if(dc != null) {
				buffer.append(" and device classes ");
				for(int i = 0; i < dc.length; i++) {
					if(i > 0) {
						buffer.append(", ");
					}
					buffer.append(dc[i]);
				}
			}
			HDMSpiLog.debugDevices(buffer.toString());
		}
		HomeDeviceSpi deviceSpi;
		try {
			deviceSpi = adapterSpiInternal.addHomeDevice(deviceSpiProperties);
		} catch(RuntimeException ex) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The home device cannot be added to protocol adapter '" + 
						adapterName + "'. The device properties are " + deviceProperties, ex);
			}
			throw ex;
		} catch(Error er) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The home device cannot be added to protocol adapter '" + 
						adapterName + "'. The device properties are " + deviceProperties, er);
			}
			throw er;
		}
		// A null HomeDeviceSpi from the adapter is turned into an IllegalArgumentException raised
		// through Utility.
		if(deviceSpi == null) {
			Utility.throwIllegalArgumentException("An application adds home device for protocol adapter '" + adapterName +
					"', but home protocol adapter returns null HomeDeviceSpi for device properties " + deviceProperties, HDMSpiLog.DEVICES);
		}
		return deviceSpi;
	}

	/**
	 * A HomeDeviceSpi is added by a protocol adapter.
	 * THE METHOD IS INVOKED ONLY BY THE IMPLEMENTATION.
	 * 
	 * @param adapterSpiInternal protocol adapter whose HomeDeviceSpi is added
	 * @param adapterName the protocol adapter name
	 * @param deviceSpi the added HomeDeviceSpi
	 * @param spiName the name of the HomeDeviceSpi
	 * @param spiVendor the vendor of the HomeDeviceSpi
	 * @param spiVersion the version of the HomeDeviceSpi
	 * @param spiType the type of the HomeDeviceSpi
	 * @param spiProperties the properties of the HomeDeviceSpi
	 * @param spiTags the tags of the added HomeDeviceSpi
	 * @param spiAttributes the attributes of the added HomeDeviceSpi
	 * @param mode the mode of the created OperationAddSpiImpl
	 */
	public void deviceAdded(AdapterSpiInternal adapterSpiInternal, String adapterName, HomeDeviceSpi deviceSpi,
			String spiName, String spiVendor, String spiVersion, String spiType, 
			DAPropertyArray<String> spiProperties, Set<String> spiTags, DAPropertyArray<Object> spiAttributes,
			int mode) {
		OperationAddSpiImpl operationAddSpiImpl = createOperationAddSpi(adapterSpiInternal, adapterName, deviceSpi, 
				spiName, spiVendor, spiVersion, spiType, spiProperties, spiTags, spiAttributes, mode);
		//Add the device
		OperationCreateAuto operationCreateAuto = new OperationCreateAuto(manager, this, adapterName, operationAddSpiImpl);
		operationCreateAuto.deviceAdded();
	}

	//**********Adding through functional interface methods**********
	/**
	 * Prepare OperationAddSpi before the device adding
	 * 
	 * @param operationAddSpi operation to prepare
	 * @param adapterName the protocol adapter name, used with DeviceManager
	 * @param itemDescriptorData DeviceItemDescriptors by their attribute names, that will be set 
	 * into HomeDeviceSpi before adding
	 */
	public void prepareDeviceAdding(OperationAddSpi operationAddSpi, String adapterName,
			Map<String, DeviceItemDescriptorCreateData> itemDescriptorData) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		HomeDeviceSpi deviceSpi = operationAddSpiImpl.getHomeDeviceSpi();
		String spiUID = operationAddSpiImpl.getSpiUID();
		ClassArray[] classArray = null;

		//Prepare DeviceClassObjectSpi
		DeviceClassObjectSpi[] dcoSpi = deviceSpi.getDeviceClassObjects();
		// An empty DCO array is treated like null, so no device class check and no mapping
		// preparation is done.
		dcoSpi = (dcoSpi == null || dcoSpi.length == 0) ? null : dcoSpi;
		String[] dc = null;
		String[] types = null;
		DeviceClassObjectSpiAddingDataImpl[] dcoSpiData = null;
		if(dcoSpi != null) {
			int len = dcoSpi.length;
			dc = new String[len];
			types = new String[len];
			dcoSpiData = new DeviceClassObjectSpiAddingDataImpl[len];
			for(int i = 0; i < len; i++) {
				dc[i] = dcoSpi[i].getDeviceClass();
				types[i] = dcoSpi[i].getType();
				dcoSpiData[i] = new DeviceClassObjectSpiAddingDataImpl(da, adapterName, spiUID, dcoSpi[i], dc[i], types[i]);
			}
		}

		//Check device classes
		if(dc != null) {
			classArray = Utility.checkDeviceClasses(da, operationAddSpiImpl.getAdapterInternal(), adapterName, 
					null, spiUID, dc, types, false, false, false);
		}

		String initialUID = HDMSpiUtility.createDeviceUID(adapterName, spiUID);
		String parentSpiUID = deviceSpi.getParentUID();
		if(HDMSpiLog.getDebugDevices()) {
			StringBuffer buffer = new StringBuffer(32);
			buffer.append("Adding HomeDeviceSpi '").append(spiUID).append("' for protocol adapter '").append(adapterName).append('\'');
			//Add the parent
			if(parentSpiUID != null) {
				buffer.append(", parent '").append(parentSpiUID).append('\'');
			}
			//Add children
			String[] children = deviceSpi.getChildUIDs();
			if(children != null) {
				buffer.append(", children ").append(children.length).append(" [");
				for(int i = 0; i < children.length; i++) {
					if(i > 0) {
						buffer.append(',');
					}
					buffer.append(children[i]);
				}
				buffer.append(']');
			}
			HDMSpiLog.debugDevices(buffer.toString());
		}

		if(dc != null) {
			//Set the checked device classes in the DCO adding data
			for(int i = dcoSpiData.length; i-- > 0;) {
				dcoSpiData[i].setClassArray(classArray[i]);
			}
		}

		//Save the UID of the parent
		operationAddSpiImpl.setParentSpiUID(parentSpiUID);
		//Set internal UID
		operationAddSpiImpl.setInitialUID(initialUID);
		//Set the DCO adding data
		operationAddSpiImpl.setDCOSpiData(dcoSpiData);
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null && dcoSpi != null && dcoSpi.length > 0) {
			//Get existing mappings for the device
			ArrayList<String> existingMappingUIDs = spiMappingManager.getExistingDeviceMappings(initialUID);
			//Prepare HomeDeviceSpi mappings
			ArrayList<MappingCreateDataInternal> mappingCreateDataInternalList = mappingManager.prepareMappingCreateData(
					adapterName, spiUID, operationAddSpiImpl, existingMappingUIDs, itemDescriptorData);
			// A null mapping list ends the preparation; the parent, initial UID and DCO data set
			// above stay on the operation.
			if(mappingCreateDataInternalList == null) {
				return;
			}
			//Prepare the DCO
			spiMappingManager.prepareMappingDCOSpi(operationAddSpiImpl, mappingCreateDataInternalList);
		}
	}

	/**
	 * Do initial check of device before adding
	 * 
	 * @param operationAddSpi operation, containing all operation data
	 */
	public void deviceAddingInitialChecks(OperationAddSpi operationAddSpi) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		AdapterSpiInternal adapterSpiInternal = operationAddSpiImpl.getAdapterInternal();
		String adapterName = operationAddSpiImpl.getAdapterName();
		String spiUID = operationAddSpiImpl.getSpiUID();
		String parentSpiUID = operationAddSpiImpl.getParentSpiUID();

		if(protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
			//The adapter doesn't exist
			Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName +
					"' is already unregistered and adding of HomeDeviceSpi '" +
					spiUID + "' is failed", HDMSpiLog.DEVICES);
		}

		//Check the parent
		if (parentSpiUID != null) {
			//Search in already existing devices
			HomeDeviceSpiImpl parentDeviceSpiImpl = 
				protocolAdapterStorage.getDeviceSpiImpl(adapterName, parentSpiUID);
			//Search in the Device Adding Manager
			parentDeviceSpiImpl = (parentDeviceSpiImpl != null) ? parentDeviceSpiImpl : 
				deviceAddingManager.getHomeDevice(adapterName, parentSpiUID);
			if(parentDeviceSpiImpl == null) {
				//There is no such parent but there is parent UID
				Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID
						+ "' is adding for protocol adapter '" + adapterName
						+ "' with parent HomeDeviceSpi '" + parentSpiUID
						+ "' that doesn't exist", HDMSpiLog.DEVICES);
			}
			operationAddSpiImpl.setParentDeviceSpiImpl(parentDeviceSpiImpl);
		}
		//Validate mappings creation
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			List<MappingCreateDataInternal> invalidMappingCreateDataInternalList = 
				mappingManager.mappingsInitialChecks(operationAddSpi);
			if(invalidMappingCreateDataInternalList != null) {
				//Remove all invalid destinations
				MappingCreateDataInternal[] mappingCreateDataInternal = operationAddSpi.getMappingCreateDataInternal();
				if(mappingCreateDataInternal != null) {
					ArrayListPool listPool = da.getPoolManager().getArrayListPool();
					// The list is borrowed from the pool and must be cleared and released. The
					// arrays set on the operation are new copies, so they stay valid after the
					// release.
					ArrayList<MappingCreateDataInternal> mappingCreateDataInternalList = listPool.getList(mappingCreateDataInternal.length, true);
					for(int i = 0; i < mappingCreateDataInternal.length; i++) {
						//Copy valid destinations only
						if(!invalidMappingCreateDataInternalList.contains(mappingCreateDataInternal[i])) {
							mappingCreateDataInternalList.add(mappingCreateDataInternal[i]);
						}
					}
					//Set only valid destinations
					operationAddSpiImpl.setMappingCreateDataInternal(
							mappingCreateDataInternalList.toArray(
									new MappingCreateDataInternal[mappingCreateDataInternalList.size()]));
					//Set invalid destinations
					operationAddSpiImpl.setInvalidMappingCreateDataInternal(
							invalidMappingCreateDataInternalList.toArray(
									new MappingCreateDataInternal[invalidMappingCreateDataInternalList.size()]));
					//Release lists
					mappingCreateDataInternalList.clear();
					listPool.release(mappingCreateDataInternalList);
				}
			}
		}
	}

	/**
	 * Request from DA configuration existing device
	 * 
	 * @param operationAddSpi operation, containing all operation data
	 * @param hasToAttach if true search for device in configuration
	 * @param hasToForwardAM if true search for device in adding manager
	 */
	public void deviceAddingGetExistingDevice(OperationAddSpi operationAddSpi,
			boolean hasToAttach, boolean hasToForwardAM) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		String adapterName = operationAddSpiImpl.getAdapterName();
		String initialUID = operationAddSpiImpl.getInitialUID();
		String spiUID = operationAddSpiImpl.getSpiUID();

		// Three ways to add: attach the HomeDeviceSpi to the existing device; forward the device
		// to the adding manager; or add normally, which drops an older adding entry that has no
		// HomeDeviceSpi.
		if(hasToAttach) {
			//Get the existing HomeDeviceSpiImpl
			HomeDeviceSpiImpl existingDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			if(existingDeviceSpiImpl == null) {
				//It is already removed
				return;
			}
			operationAddSpiImpl.setExistingHomeDeviceSpiImpl(existingDeviceSpiImpl);
			if(existingDeviceSpiImpl.getHomeDeviceSpi() != null) {
				operationAddSpiImpl.setHasExistingHomeDeviceSpi();
			} else {
				operationAddSpiImpl.setHasAddingMissingDC();
			}
		} else if(hasToForwardAM) {
			//Get the HomeDeviceSpiImpl from AM
			HomeDeviceSpiImpl addingDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_ADDING);
			if(addingDeviceSpiImpl != null) {
				operationAddSpiImpl.setAddingHomeDeviceSpiImpl(addingDeviceSpiImpl);
				if(addingDeviceSpiImpl.getHomeDeviceSpi() != null) {
					operationAddSpiImpl.setHasAddingHomeDeviceSpi();
					return;
				}
				//Remove the device from the AM
				deviceAddingManager.removeDevice(addingDeviceSpiImpl, adapterName);
			}
			//Get the existing HomeDeviceSpiImpl
			HomeDeviceSpiImpl existingDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			if(existingDeviceSpiImpl == null) {
				//It is already removed
				return;
			}
			operationAddSpiImpl.setExistingHomeDeviceSpiImpl(existingDeviceSpiImpl);
			if(existingDeviceSpiImpl.getHomeDeviceSpi() != null) {
				operationAddSpiImpl.setHasExistingHomeDeviceSpi();
			}
		} else {
			HomeDeviceSpiImpl addingDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_ADDING);
			if(addingDeviceSpiImpl != null) {
				// An add is rejected when the adding manager already holds a live HomeDeviceSpi
				// for the same initial UID.
				if(addingDeviceSpiImpl.getHomeDeviceSpi() != null) {
					//The device is already added
					Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID
							+ "' is already added for protocol adapter '" + adapterName
							+ "' and it is in adding process", HDMSpiLog.DEVICES);
				}
				operationAddSpiImpl.setAddingHomeDeviceSpiImpl(addingDeviceSpiImpl);
				deviceAddingManager.removeDevice(addingDeviceSpiImpl, adapterName);
			}

			//Get the existing HomeDeviceSpiImpl
			HomeDeviceSpiImpl existingDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			if(existingDeviceSpiImpl == null) {
				//It is already removed
				return;
			}
			operationAddSpiImpl.setExistingHomeDeviceSpiImpl(existingDeviceSpiImpl);
			if(existingDeviceSpiImpl.getHomeDeviceSpi() != null) {
				operationAddSpiImpl.setHasExistingHomeDeviceSpi();
			}
		}
	}

	/**
	 * Device is added by the current protocol adapter
	 * 
	 * @param operationAddSpi the SPI operation
	 * @param addingProperties the properties of the device, used for the device creation on the first add
	 * @param events list for new events
	 * @param hasToCreateEvent used to create event
	 * @param isAddedByUser it is true if the device is added by user
	 * @param hasToAttach if true device will be attached to the existing device
	 * @param hasToForwardAM if true device will be forwarded to DM AM
	 */
	public void deviceAdded(OperationAddSpi operationAddSpi, HashMap<String, Object> addingProperties, 
			ArrayList<Event> events, boolean hasToCreateEvent, boolean isAddedByUser, boolean hasToAttach, boolean hasToForwardAM) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		AdapterSpiInternal adapterSpiInternal = operationAddSpiImpl.getAdapterInternal();
		String adapterName = operationAddSpiImpl.getAdapterName();
		String adapterVersion = adapterSpiInternal.getAdapterVersion();
		String spiUID = operationAddSpiImpl.getSpiUID();
		HomeDeviceSpi deviceSpi = operationAddSpiImpl.getHomeDeviceSpi();
		String initialUID = operationAddSpiImpl.getInitialUID();
		DeviceClassObjectSpiAddingDataImpl[] dcoSpiData = operationAddSpiImpl.getDCOSpiData();

		//The SPI information
		String spiName = operationAddSpiImpl.getSpiName();
		String spiVendor = operationAddSpiImpl.getSpiVendor();
		String spiVersion = operationAddSpiImpl.getSpiVersion();
		String spiType = operationAddSpiImpl.getSpiType();
		DAPropertyArray<String> spiProperties = operationAddSpiImpl.getSpiProperties();
		Set<String> spiTags = operationAddSpiImpl.getSpiTags();
		DAPropertyArray<Object> spiAttributes = operationAddSpiImpl.getSpiAttributes();
		int mode = operationAddSpiImpl.getMode();

		// added
		boolean isAdded = false;
		// add to device storage
		HomeDeviceSpiImpl deviceSpiImpl = null;

		try {
			ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded = new ArrayList<HomeDeviceSpiImpl>(4);
			//Process the device
			if(isAddedByUser) {
				// Devices added by the user go straight into the existing map and into storage. A
				// second add for the same initial UID throws.
				deviceSpiImpl = deviceInitialMap.get(initialUID);
				if(deviceSpiImpl == null) {
					isAdded = true;
					deviceSpiImpl = new HomeDeviceSpiImpl(this, initialUID, spiUID, adapterName, adapterVersion, 
							true, deviceSpi, dcoSpiData, spiName, spiVendor, spiVersion, spiType, spiProperties, 
							spiTags, spiAttributes, addingProperties, true, null, deviceChildrenAdded);
					deviceAddedInternal(deviceSpiImpl, initialUID, adapterName, spiUID);
					//Initialize the device mappings
					MappingManager mappingManager = manager.getMappingManager();
					if(mappingManager != null) {
						mappingManager.initMappings(deviceSpiImpl, operationAddSpi);
					}
					//Add it to storage
					spiStorage.storeDevice(initialUID, deviceSpiImpl, true);
				} else {
					// The field is cleared before the throw, so the finally block records no
					// device on the operation for the rejected add.
					deviceSpiImpl = null;
					Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID
							+ "' for protocol adapter '" + adapterName
							+ "' is already added", HDMSpiLog.DEVICES);
				}
			} else if(hasToAttach) {
				//Set the HomeDeviceSpi in the existing device
				deviceSpiImpl = operationAddSpiImpl.getExistingHomeDeviceSpiInternal();
				deviceSpiImpl.setHomeDeviceSpi(deviceSpi, dcoSpiData, events, hasToCreateEvent);
				// The counter is lowered only when the device had missing classes before attaching
				// and has none now. Example: it had missing classes and now has none, so 3 becomes
				// 2.
				if(!deviceSpiImpl.hasMissingDC() && operationAddSpiImpl.hasAddingMissingDC()) {
					devicesWithMissingDC--;
				}
				protocolAdapterStorage.addDeviceSpiImpl(adapterName, spiUID, deviceSpiImpl);
				//Modify it in storage
				spiStorage.storeDevice(initialUID, deviceSpiImpl, false);
			} else if(hasToForwardAM) {
				//Get the existing device
				HomeDeviceSpiImpl existingDeviceSpiImpl = operationAddSpiImpl.getExistingHomeDeviceSpiInternal();
				//Add it in the device adding manager
				deviceSpiImpl = deviceAddingManager.addingDevice(initialUID, adapterName, adapterVersion, spiUID, 
						deviceSpi, dcoSpiData, spiName, spiVendor, spiVersion, spiType, spiProperties, spiTags, 
						spiAttributes, mode, existingDeviceSpiImpl, operationAddSpiImpl);
			} else {
				//Get the existing device
				HomeDeviceSpiImpl existingDeviceSpiImpl = operationAddSpiImpl.getExistingHomeDeviceSpiInternal();
				if(existingDeviceSpiImpl == null) {
					//Add it in the device adding manager as a new device
					deviceSpiImpl = deviceAddingManager.addingDevice(initialUID, adapterName, adapterVersion, spiUID, 
							deviceSpi, dcoSpiData, spiName, spiVendor, spiVersion, spiType, spiProperties, spiTags, 
							spiAttributes, mode, null, operationAddSpiImpl);
				} else {
					if(operationAddSpiImpl.hasExistingDeviceSpiReference()) {
						// Mode 2 may add the same HomeDeviceSpi object again through a copy of the
						// existing device. Any other mode, or a different object, is rejected.
						if(mode == 2) {
							//Check the HomeDeviceSpi reference
							if(existingDeviceSpiImpl.getHomeDeviceSpi() != deviceSpi) {
								Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID +
										"' for protocol adapter '" + adapterName +
										"' exists but it is different HomeDeviceSpi object", HDMSpiLog.DEVICES);
							}
							deviceSpiImpl = new HomeDeviceSpiImpl(existingDeviceSpiImpl, dcoSpiData);
							MappingManager mappingManager = manager.getMappingManager();
							if(mappingManager != null) {
								mappingManager.initMappings(deviceSpiImpl, operationAddSpiImpl);
							}
							//Add it using the existing HomeDeviceSpiImpl
							deviceAddingManager.addingDevice(deviceSpiImpl, initialUID, adapterName, spiUID, 
									2, operationAddSpiImpl);
						} else {
							Utility.throwIllegalArgumentException("The HomeDeviceSpi '" + spiUID
									+ "' is already added for protocol adapter '" + adapterName + '\'',
									HDMSpiLog.DEVICES);
						}
					} else {
						//The existing device has no HomeDeviceSpi reference
						deviceSpiImpl = deviceAddingManager.addingDevice(initialUID, adapterName, adapterVersion, spiUID, 
								deviceSpi, dcoSpiData, spiName, spiVendor, spiVersion, spiType, spiProperties, spiTags, 
								spiAttributes, mode, existingDeviceSpiImpl, operationAddSpiImpl);
					}
				}
			}
			// process children
			childrenAdded(adapterName, spiUID, deviceChildrenAdded);
		} finally {
			operationAddSpiImpl.setHomeDeviceSpiImpl(deviceSpiImpl);
			operationAddSpiImpl.setAdded(isAdded);
		}

	}

	/**
	 * Store the accepted devices whose children were changed
	 */
	private void childrenAdded(String adapterName, String spiUID, ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded) {
		if(deviceChildrenAdded.size() > 0) {
			// Only accepted devices are stored again; the other devices in the list are left as
			// they are.
			for(int i = deviceChildrenAdded.size(); i-- > 0;) {
				HomeDeviceSpiImpl tempDeviceSpiImpl = deviceChildrenAdded.get(i);
				boolean isAccepted = tempDeviceSpiImpl.isAccepted();
				if(isAccepted) {
					if(HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices("The HomeDeviceSpi '" + tempDeviceSpiImpl.getSpiUID() +
								"' has additional children devices when HomeDeviceSpi '" + spiUID +
								"' is adding and it will be updated in storage. The protocol adapter is '" +
								adapterName + "'. The parent is '" + tempDeviceSpiImpl.getParentSpiUID() +
								"'. The children are: " + CommonUtility.arrayToString(tempDeviceSpiImpl.getChildSpiUIDs()));
					}
					spiStorage.storeDevice(tempDeviceSpiImpl, false);
				}
			}	
		}
	}

	private void deviceAddedInternal(HomeDeviceSpiImpl deviceSpiImpl, String initialUID, 
			String adapterName, String spiUID) {
		this.deviceInitialMap.put(initialUID, deviceSpiImpl);
		deviceAddedInternal(deviceSpiImpl, adapterName, spiUID);
	}

	/**
	 * Device is added internally
	 * 
	 * @param deviceSpiImpl added device
	 * @param adapterName the adapter name
	 * @param spiUID the UID of HomeDeviceSpi
	 */
	public void deviceAddedInternal(HomeDeviceSpiImpl deviceSpiImpl, String adapterName, String spiUID) {
		//Add in the adapter map only if the adapter exists
		if(this.protocolAdapterStorage.hasProtocolAdapter(adapterName)) {
			this.protocolAdapterStorage.addDeviceSpiImpl(adapterName, spiUID, deviceSpiImpl);
		}
	}

	/**
	 * Device is added with errors
	 * 
	 * @param deviceInternal the HomeDeviceInternal part of the HomeDevice
	 * @param operationAddSpi the SPI operation with all methods
	 * @param hasToRemoveFromStorage indicates if to remove from storage (for errors)
	 */
	public void deviceAddedFailed(HomeDeviceInternal deviceInternal, OperationAddSpi operationAddSpi, 
			boolean hasToRemoveFromStorage) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		HomeDeviceSpiInternal deviceSpiInternal = operationAddSpiImpl.getHomeDeviceSpiInternal();
		if(deviceSpiInternal == null) {
			return;
		}
		manager.invalidateDevice(deviceInternal, deviceSpiInternal, true);

		//Get information from operation
		AdapterSpiInternal adapterSpiInternal = operationAddSpiImpl.getAdapterInternal();
		String adapterName = operationAddSpiImpl.getAdapterName();
		String spiUID = operationAddSpiImpl.getSpiUID();
		String initialUID = operationAddSpiImpl.getInitialUID();

		//Remove it from the adapter map
		if(!protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
			protocolAdapterStorage.removeDeviceSpiImpl(adapterName, spiUID);
		}
		//Remove it from the existing devices
		if(operationAddSpiImpl.isAdded()) {
			deviceInitialMap.remove(initialUID);
		}
		//Remove it from DM storage
		if(hasToRemoveFromStorage) {
			spiStorage.deviceRemoved(initialUID, spiUID, adapterName);
		}
	}

	/**
	 * Device is added
	 * 
	 * @param operationAddSpi the SPI operation with all methods
	 */
	public void deviceAddedFinished(OperationAddSpi operationAddSpi) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		HomeDeviceSpiImpl deviceSpiImpl = operationAddSpiImpl.getHomeDeviceSpiInternal();
		deviceAddingManager.addingDevice(deviceSpiImpl);
	}

	/**
	 * Check for current adding children by adapter adding manager
	 * 
	 * @param parentDeviceSpiImpl the parent device
	 * @param adapterName the protocol adapter name
	 * @return true if a child of the device is currently added
	 */
	public boolean hasAddingChild(HomeDeviceSpiImpl parentDeviceSpiImpl, String adapterName) {
		return deviceAddingManager.hasChild(parentDeviceSpiImpl, adapterName);
	}

	/**
	 * Remove a device from the adapter
	 * 
	 * @param operationAddSpi the SPI operation with all methods
	 * @param hasErrorOnAdding indicates if there are errors on adding
	 * @param ta the Throwable used if the hasErrorOnAdding is true, indicates the adding error
	 */
	public void removeDeviceFromAdapter(OperationAddSpi operationAddSpi, boolean hasErrorOnAdding, Throwable ta) {
		OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpi;
		AdapterSpiInternal adapterSpiInternal = operationAddSpiImpl.getAdapterInternal();
		String adapterName = operationAddSpiImpl.getAdapterName();
		HomeDeviceSpi deviceSpi = operationAddSpiImpl.getHomeDeviceSpi();
		removeDeviceFromAdapter(adapterSpiInternal, adapterName, deviceSpi, hasErrorOnAdding, ta);
	}

	//Remove a device from adapter
	private static void removeDeviceFromAdapter(AdapterSpiInternal adapterSpiInternal, String adapterName,
			HomeDeviceSpi deviceSpi, boolean hasErrorOnAdding, Throwable ta) {
		// When an adapter can remove only parent devices, child devices are left alone. An adapter
		// without remove support leaves every device alone; in both cases only a warning is
		// logged.
		if(adapterSpiInternal.hasRemoveParent()) {
			if(deviceSpi.getParentUID() != null) {
				//The child device cannot be removed
				if(hasErrorOnAdding) {
					HDMSpiLog.warningDevices("The home device '" + deviceSpi.getUID() + 
							"' is added for the protocol adapter '" + adapterName + 
							"' but error occurred. It is child device, but the adapter " +
							"doesn't support removing of child devices and the Device Access " +
							"will ignore the device", ta);

				}
				return;
			}
		} else if(!adapterSpiInternal.hasRemove()) {
			if(hasErrorOnAdding) {
				HDMSpiLog.warningDevices("The home device '" + deviceSpi.getUID() + 
						"' is added for the protocol adapter '" + adapterName + 
						"' but error occurred. The adapter doesn't support operation" +
						" remove and the Device Access will ignore the device", ta);
			}
			return;
		}
		if (HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("Remove HomeDeviceSpi '" + deviceSpi.getUID() + 
					"' from the protocol adapter '" + adapterName + '\'');
		}
		try {
			adapterSpiInternal.removeHomeDevice(deviceSpi);
		} catch(Throwable t) {
			if (HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.errorDevices("The home device '" + deviceSpi.getUID() + 
						"' cannot be removed from the protocol adapter '" + 
						adapterName + '\'', t);
			}
		}
	}

	/**
	 * Process the added parent and children devices
	 * 
	 * @param adapterName the protocol adapter name
	 * @param addingParentDeviceSpiImpl the parent device
	 * @param addingParentMode the parent mode
	 * @param addingDeviceSpiImpls the added devices
	 * @param operationAddSpiMap the SPI operations map
	 * @param modes the modes
	 */
	public void parentChildDevicesAdded(String adapterName, HomeDeviceSpiImpl addingParentDeviceSpiImpl, int addingParentMode,
			HomeDeviceSpiImpl[] addingDeviceSpiImpls, HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap, 
			int[] modes) {
		// A re-added parent in mode 2 that already exists is first offered to the manager hook. A
		// true from the hook skips the normal processing.
		if(addingParentDeviceSpiImpl != null && addingParentMode == 2) {
			String initialUID = addingParentDeviceSpiImpl.getInitialUID();
			HomeDeviceSpiImpl existDeviceSpiImpl = getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			if(existDeviceSpiImpl != null) {
				//The parent already exists
				if(manager.hookDeviceReAdded(existDeviceSpiImpl, addingDeviceSpiImpls, modes, operationAddSpiMap)) {
					return;
				}
			}
		}

		//Process all devices
		OperationAddingSpiDevice operation = 
			new OperationAddingSpiDevice(manager, this, addingDeviceSpiImpls, operationAddSpiMap);
		operation.spiDeviceAdded(adapterName, modes);
	}

	/**
	 * Prepare for adding home devices
	 * 
	 * @param deviceSpiInternals the adding HomeDeviceSpiImpls
	 * @param modes the modes for the HomeDeviceSpiImpl
	 * @param adapterName the adapter name of the devices
	 * @param conditions to decide what to do
	 * @param existingDeviceSpiInternals the existing HomeDeviceSpiInternal\HomeDeviceSpiImpl for each device
	 * @param hasAddingMissingDC has missing DC for each HomeDeviceSpiInternal
	 */
	public void parentChildDevicesAddedPrepare(HomeDeviceSpiInternal[] deviceSpiInternals, int[] modes, String adapterName, 
			byte[] conditions, HomeDeviceSpiInternal[] existingDeviceSpiInternals, boolean[] hasAddingMissingDC) {
		HomeDeviceSpiImpl[] addingDeviceSpiImpls = (HomeDeviceSpiImpl[])deviceSpiInternals;
		for(int i = 0; i < addingDeviceSpiImpls.length; i++) {
			// A removed device marks condition 1 and ends the method. The devices after it in the
			// array keep their old conditions and are not prepared.
			if(addingDeviceSpiImpls[i].isRemoved()) {
				conditions[i] = 1;
				return;
			}
			String initialUID = addingDeviceSpiImpls[i].getInitialUID();
			String spiUID = addingDeviceSpiImpls[i].getSpiUID();
			HomeDeviceSpi deviceSpi = addingDeviceSpiImpls[i].getHomeDeviceSpi();
			//Remove it from AM
			deviceAddingManager.removeDeviceInternal(initialUID, adapterName, spiUID);

			//Update the parent and children of the device and collect all devices which children are added
			HomeDeviceSpiImpl existDeviceSpiImpl = 
				getHomeDeviceByInitialUID(initialUID, GET_INITIAL_UID_EXISTING);
			ArrayList<HomeDeviceSpiImpl> deviceChildrenAdded = new ArrayList<HomeDeviceSpiImpl>(2);
			addingDeviceSpiImpls[i].updateParentChildren(existDeviceSpiImpl, deviceChildrenAdded);
			childrenAdded(adapterName, spiUID, deviceChildrenAdded);

			// Condition codes read by parentChildDevicesAddedFinish: 2 or 3 for a new device
			// without or with a HomeDeviceSpi. 4 to 6 for an existing device that has a
			// HomeDeviceSpi. 7 to 12 for an existing device without one, split by mode 2 and by
			// whether it has a parent.
			if(existDeviceSpiImpl == null) {
				//The device doesn't exist
				if(deviceSpi == null) {
					conditions[i] = 2;
				} else {
					conditions[i] = 3;
				}
			} else {
				existingDeviceSpiInternals[i] = existDeviceSpiImpl;
				if(existDeviceSpiImpl.getHomeDeviceSpi() != null) {
					//The existing device has HomeDeviceSpi
					if(deviceSpi == null) {
						conditions[i] = 4;
					} else if(existDeviceSpiImpl.getParentInitialUID() == null) {
						conditions[i] = 5;
					} else {
						conditions[i] = 6;
					}
				} else {
					//The existing device has no HomeDeviceSpi
					if(deviceSpi == null) {
						if(modes[i] == 2) {
							conditions[i] = 7;
						} else {
							conditions[i] = 8;
						}
					} else {
						hasAddingMissingDC[i] = existDeviceSpiImpl.hasMissingDC();
						if(existDeviceSpiImpl.getParentInitialUID() != null) {
							if(modes[i] == 2) {
								conditions[i] = 9;
							} else {
								conditions[i] = 10;
							}
						} else {
							if(modes[i] == 2) {
								conditions[i] = 11;
							} else {
								conditions[i] = 12;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finish internally adding of the existing parent and children devices.
	 * 
	 * @param addingDeviceSpiInternals the adding HomeDeviceSpiInternal for each device
	 * @param existingDeviceSpiInternals the existing HomeDeviceSpiInternal\HomeDeviceSpiImpl for each device
	 * @param hasAddingMissingDC has missing DC for each HomeDeviceSpiInternal
	 * @param conditions perform conditions for the devices
	 */
	public void parentChildDevicesAddedFinish(HomeDeviceSpiInternal[] addingDeviceSpiInternals, HomeDeviceSpiInternal[] existingDeviceSpiInternals, boolean[] hasAddingMissingDC, byte[] conditions) {
		HomeDeviceSpiImpl[] addingDeviceSpiImpls = (HomeDeviceSpiImpl[])addingDeviceSpiInternals;
		for(int i = 0; i < addingDeviceSpiImpls.length; i++) {
			boolean hasToCopyDCOProps;
			HomeDeviceSpiImpl existDeviceSpiImpl;
			String initialUID = addingDeviceSpiImpls[i].getInitialUID();
			String adapterName = addingDeviceSpiImpls[i].getAdapterName();
			String spiUID = addingDeviceSpiImpls[i].getSpiUID();
			// Codes 4, 7 and 8, and any other code, only skip the device. Codes 5, 6 and 9 to 12
			// copy the SPI properties from the adding cache into the existing cache.
			switch(conditions[i]) {
			case 2:
			case 3:
				deviceAddedInternal(addingDeviceSpiImpls[i], initialUID, adapterName, spiUID);
				continue;
			case 5:
			case 6:
				hasToCopyDCOProps = true;
				existDeviceSpiImpl = (HomeDeviceSpiImpl)existingDeviceSpiInternals[i];
				break;
			case 9:
			case 10:
			case 11:
			case 12:
				hasToCopyDCOProps = false;
				existDeviceSpiImpl = (HomeDeviceSpiImpl)existingDeviceSpiInternals[i];
				//Update in storage only if the device is accepted by the user
				if(existDeviceSpiImpl.isAccepted()) {
					spiStorage.storeDevice(existDeviceSpiImpl, false);
				}
				// The counter is lowered when the device had missing classes before the add and
				// now has none.
				if(!existDeviceSpiImpl.hasMissingDC() && hasAddingMissingDC[i]) {
					devicesWithMissingDC--;
				}
				break;
			default:
				continue;
			}
			existDeviceSpiImpl.getCache().copySpiProperties(addingDeviceSpiImpls[i].getCache());
		}
	}

	//**********Remove devices from adapters**********
	/**
	 * A HomeDeviceSpi is removed by the adapter
	 * 
	 * @param adapterSpiInternal protocol adapter for which the device will be removed
	 * @param adapterName the protocol adapter name for which the device will be removed
	 * @param spiUID the HomeDeviceSpi to remove 
	 */
	public void deviceRemoved(AdapterSpiInternal adapterSpiInternal, String adapterName, String spiUID) {
		HomeDeviceSpiImpl deviceSpiImpl;
		//Start synchronized block
		synchronized (lock) {
			if(da.isClosed()) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The Device Access is stopped and the device '" + HDMSpiUtility.createDeviceUID(adapterName, spiUID) + "' cannot be removed");
				}
				return;
			}

			//Check for protocol adapter
			if(protocolAdapterStorage.hasNoProtocolAdapter(adapterSpiInternal, adapterName)) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("HomeDeviceSpi '" + spiUID +
						"' will not be removed from the Device Access. The home protocol adapter '" +
						adapterName + "' is already unregistered", null);
				}
				//Unavailable protocol adapter
				return;
			}

			deviceSpiImpl = protocolAdapterStorage.getDeviceSpiImpl(adapterName, spiUID);
			if(deviceSpiImpl == null) {
				//Check for a device in DM AM
				deviceSpiImpl = deviceAddingManager.getHomeDevice(adapterName, spiUID);
				if(deviceSpiImpl == null) {
					if(HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices("The HomeDeviceSpi '" + spiUID + "' of protocol adapter '" + adapterName + "' doesn't exist");
					}
					return;
				}
				//Prefer the existing device
				HomeDeviceSpiImpl existingDeviceSpiImpl = deviceInitialMap.get(deviceSpiImpl.getInitialUID());
				deviceSpiImpl = (existingDeviceSpiImpl == null) ? deviceSpiImpl : existingDeviceSpiImpl;
			}

			//Create a new operation and remove the device
			OperationRemoveAuto operationRemove = new OperationRemoveAuto(manager, this);
			operationRemove.deviceRemoved(deviceSpiImpl, adapterName);
		}
		//End synchronized block

		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			mappingManager.homeDeviceRemoved(deviceSpiImpl);
		}
	}

	//Create DeviceSpiRemovingData object for device
	private DeviceSpiRemovingDataImpl createDeviceRemovingData(DeviceRemovingList removingList,
			HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl)deviceSpiInternal;

		DeviceSpiRemovingDataImpl deviceRemovingData = new DeviceSpiRemovingDataImpl(deviceSpiImpl);
		HomeDeviceSpi deviceSpi = deviceSpiImpl.getHomeDeviceSpi();
		if(deviceSpi == null) {
			//Take the HomeDeviceSpi from the AM
			HomeDeviceSpiImpl addingDeviceSpiImpl = getHomeDeviceByInitialUID(deviceSpiImpl.getInitialUID(), GET_INITIAL_UID_ADDING);
			deviceSpi = (addingDeviceSpiImpl == null) ? null : addingDeviceSpiImpl.getHomeDeviceSpi();
		}
		deviceRemovingData.setDeviceSpi(deviceSpi);
		if(removingList != null) {
			// Each call overwrites the list flag, so after the post-order walk the flag reflects
			// the last device handled, which is the root.
			removingList.setHasNoDeviceSpi(deviceSpi == null);
		}
		return deviceRemovingData;
	}

	/**
	 * Create remove device list
	 * 
	 * @param removingList the result
	 * @param deviceSpiInternal the removed device
	 */
	public void createRemoveDeviceList(DeviceRemovingList removingList, HomeDeviceSpiInternal deviceSpiInternal) {
		// Devices are added to the list in pre-order and their removing data in post-order. So in
		// the removing data the children come before their parent, and the root comes last.
		removingList.addPreOrder(deviceSpiInternal);
		//Add children
		createRemoveDeviceChildrenList(removingList, deviceSpiInternal);
		DeviceSpiRemovingDataImpl deviceRemovingData = createDeviceRemovingData(removingList, deviceSpiInternal);
		removingList.addRemovingDataPostOrder(deviceRemovingData, deviceSpiInternal);
	}

	//Recursively create a remove device list of the children
	private void createRemoveDeviceChildrenList(DeviceRemovingList removingList, HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl)deviceSpiInternal;
		ArrayList<String> children = deviceSpiImpl.getChildInitialUIDs();
		if(children != null) {
			int size = children.size();
			if(size > 0) {
				for(int i = 0; i < size; i++) {
					HomeDeviceSpiImpl childSpiImpl = 
						getHomeDeviceByInitialUID(children.get(i), GET_INITIAL_UID_EXISTING_ADDING);
					if(childSpiImpl != null) {
						createRemoveDeviceList(removingList, childSpiImpl);
					}
				}
			}
		}
	}

	/**
	 * Remove a device from the adapter
	 * 
	 * @param operationRemove the remove operation
	 * @param deviceSpiInternal the removed device
	 * @param adapterName the protocol adapter name
	 * @param hasParent indicates if the device has a parent
	 * @param toRemoveFromAdapter indicates if the device has to be removed from the adapter
	 * @param uid the UID of the removed device
	 * @param hasRemoveArguments true if the call is from remove(Map&lt;String, Integer>), false otherwise
	 * @param removeArguments the remove arguments, 0 no
	 */
	public void removeHomeDeviceFromAdapter(OperationRemove operationRemove, HomeDeviceSpiInternal deviceSpiInternal, String adapterName, boolean hasParent,
			boolean toRemoveFromAdapter, String uid, boolean hasRemoveArguments, int removeArguments) {
		AdapterSpiInternal adapterSpiInternal = protocolAdapterStorage.getAdapterSpiInternalBlocking(adapterName);
		// A missing adapter is reported with code 4 and no list of removed devices, the same
		// outcome as a full removal.
		if(adapterSpiInternal == null) {
			//The adapter doesn't exist
			operationRemove.setRemovedDevices(null);
			operationRemove.setSpiCode((byte) 4);	
			return;
		}
		// When there is no HomeDeviceSpi object, removal can only be done by UID. Without that
		// support the call is reported as code 4 and the adapter is not called.
		if(operationRemove.getDeviceRemovingList().hasNoDeviceSpi()) {
			if(adapterSpiInternal.isRemoveByUIDSupported()) {
				removeAllHomeDevicesFromAdapterSpiInternalByUID(operationRemove, adapterSpiInternal, adapterName);
			} else {
				operationRemove.setRemovedDevices(null);
				operationRemove.setSpiCode((byte) 4);	
			}
			return;
		}

		//Validate the remove
		adapterSpiInternal.validateRemove(operationRemove, uid, hasRemoveArguments, removeArguments);
		// Code 1 from validateRemove stops the removal before the adapter is called.
		if(operationRemove.getSpiCode() == 1) {
			return;
		}

		boolean isRemoveSupported = adapterSpiInternal.hasRemove();
		boolean isRemoveParentSupported = adapterSpiInternal.hasRemoveParent();
		// Code 2 means the adapter removes only parent devices, and the target is a child.
		if(isRemoveParentSupported && hasParent) {
			//Only parent devices can be removed and the device is a child
			operationRemove.setSpiCode((byte) 2);
			operationRemove.setRemovedDevices(null);
			return;
		}

		if(isRemoveParentSupported) {
			operationRemove.setRemovedDevices(null);
			removeParent(operationRemove, adapterSpiInternal, adapterName, toRemoveFromAdapter, hasRemoveArguments, removeArguments);
			return;
		}

		removeParentAndChildren(operationRemove, adapterSpiInternal, adapterName,
				isRemoveSupported, uid, toRemoveFromAdapter, hasRemoveArguments, removeArguments);
	}
	
	//Remove a parent device
	private static void removeParent(OperationRemove operationRemove, AdapterSpiInternal adapterSpiInternal,
			String adapterName, boolean toRemoveFromAdapter, boolean hasRemoveArguments, int removeArguments) {
		ArrayList<DeviceSpiRemovingData> allRemovingData = operationRemove.getDeviceRemovingList().getRemovingData();
		DeviceSpiRemovingDataImpl deviceRemovingData = 
			(DeviceSpiRemovingDataImpl) allRemovingData.get(allRemovingData.size() - 1);
		HomeDeviceSpi deviceSpi = deviceRemovingData.getDeviceSpi();
		if(deviceSpi == null) {
			if(adapterSpiInternal.isRemoveByUIDSupported()) {
				String homeDeviceSpiUID = deviceRemovingData.getDeviceSpiInternal().getSpiUID();
				removeHomeDeviceFromAdapterSpiInternalByUID(operationRemove, adapterSpiInternal, 
						homeDeviceSpiUID, adapterName);
				if(operationRemove.getSpiCode() != 0) {
					//There is an error
					return;
				}
			} 
			// Code 3 means the parent had no HomeDeviceSpi. It is set even after a successful
			// removal by UID.
			operationRemove.setSpiCode((byte) 3);
			return;
		}
		// Code 7 means the device should not be removed from the adapter.
		if(!toRemoveFromAdapter) {
			operationRemove.setSpiCode((byte) 7);
			return;
		}
		removeHomeDeviceFromAdapterSpiInternal(operationRemove, hasRemoveArguments, adapterSpiInternal,
				deviceSpi, removeArguments, deviceRemovingData, adapterName, null);
		if(operationRemove.getSpiCode() == 0) {
			//There is no error
			operationRemove.setSpiCode((byte) 4);	
		}
	}
	
	//Remove a parent device and its children
	private static void removeParentAndChildren(OperationRemove operationRemove, AdapterSpiInternal adapterSpiInternal,
			String adapterName, boolean isRemoveSupported, String uid, boolean toRemoveFromAdapter, 
			boolean hasRemoveArguments, int removeArguments) {
		ArrayList<DeviceSpiRemovingData> allRemovingData = operationRemove.getDeviceRemovingList().getRemovingData();

		int size = allRemovingData.size();
		ArrayList<DeviceSpiRemovingData> removedDevices = new ArrayList<DeviceSpiRemovingData>(size);
		// When the adapter may not be called, only devices without a HomeDeviceSpi are counted as
		// removed; the others stay in the adapter.
		boolean canRemoveFromAdapterSpiInternal = (isRemoveSupported && toRemoveFromAdapter);
		for(int i = 0; i < size; i++) {
			DeviceSpiRemovingDataImpl deviceRemovingData = 
				(DeviceSpiRemovingDataImpl) allRemovingData.get(i);
			HomeDeviceSpi deviceSpi = deviceRemovingData.getDeviceSpi();
			if(deviceSpi == null) {
				if(adapterSpiInternal.isRemoveByUIDSupported()) {
					String homeDeviceSpiUID = deviceRemovingData.getDeviceSpiInternal().getSpiUID();
					removeHomeDeviceFromAdapterSpiInternalByUID(operationRemove, adapterSpiInternal, 
							homeDeviceSpiUID, adapterName);
					if(operationRemove.getSpiCode() != 0) {
						//Set the removed devices so far
						operationRemove.setRemovedDevices(removedDevices);
						return;
					}
				}
				removedDevices.add(deviceRemovingData);
			} else if(canRemoveFromAdapterSpiInternal) {
				removeHomeDeviceFromAdapterSpiInternal(operationRemove, hasRemoveArguments, adapterSpiInternal,
						deviceSpi, removeArguments, deviceRemovingData, adapterName, removedDevices);
				byte spiCode = operationRemove.getSpiCode();
				// Code 5 (NotRemovedException) still lets the loop go on: the device is marked
				// REMOVING and stays out of the removed list.
				if((spiCode == 0) || (spiCode == 5)) {
					continue;
				}
				//Set the removed devices so far
				operationRemove.setRemovedDevices(removedDevices);
				return;
			}
		}

		// When every device is removed, the result is code 4 with a null list, not the full list.
		if(removedDevices.size() == allRemovingData.size()) {
			operationRemove.setRemovedDevices(null);
			operationRemove.setSpiCode((byte) 4);
			return;
		}

		//Set the removed devices
		operationRemove.setRemovedDevices(removedDevices);
		// Codes 10 and 7 are set only when no adapter error occurred. Code 10 means the adapter
		// has no remove support, and code 7 means the device should not be removed from the
		// adapter.
		if(operationRemove.getSpiCode() == 0) {
			if(!isRemoveSupported) {
				String message = "The protocol adapter '" + adapterName + 
				"' doesn't support operation remove and the device '" + uid + "' is not removed";
				operationRemove.setErrorMessage(message);
				operationRemove.setSpiCode((byte) 10);
			} else if(!toRemoveFromAdapter) {
				operationRemove.setSpiCode((byte) 7);	
			}
		}
	}

	//Remove home device from the adapter
	private static void removeHomeDeviceFromAdapterSpiInternal(OperationRemove operationRemove, boolean hasRemoveArguments, 
			AdapterSpiInternal adapterSpiInternal, HomeDeviceSpi deviceSpi, int removeArguments, 
			DeviceSpiRemovingDataImpl deviceRemovingData, String adapterName, 
			ArrayList<DeviceSpiRemovingData> removedDevices) {
		if (HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("Remove HomeDeviceSpi '" + 
					deviceRemovingData.getSpiUID() + "' from the home protocol adapter '" + adapterName + '\'');
		}
		// Error codes: 5 not removed yet, and the device status becomes REMOVING; 6
		// IllegalStateException; 8 other RuntimeException; 9 Error. On any of these the device is
		// not added to removedDevices.
		try {
			if(hasRemoveArguments) {
				adapterSpiInternal.removeHomeDevice(deviceSpi, removeArguments);
			} else {
				adapterSpiInternal.removeHomeDevice(deviceSpi);
			}
			if(removedDevices != null) {
				removedDevices.add(deviceRemovingData);
			}
		} catch (NotRemovedException ex) {
			String message = "The HomeDeviceSpi '" + deviceRemovingData.getSpiUID() + "' cannot be removed from the home protocol adapter '" + adapterName + '\'';
			setExceptionInfo(operationRemove, message, (byte) 5, ex);
			HomeDeviceCache deviceCache = deviceRemovingData.getDeviceSpiInternal().getCache();
			deviceCache.setSpiStatus(StatusInternal.REMOVING, false, true);
			deviceCache.refreshStatus();
		} catch (IllegalStateException ex) {
			String message = "The home protocol adapter '" + adapterName + "' does not allow the HomeDeviceSpi '" + deviceRemovingData.getSpiUID()
			+ "' to be removed";
			setExceptionInfo(operationRemove, message, (byte) 6, ex);
		} catch (RuntimeException ex) {
			String message = "The HomeDeviceSpi '" + deviceRemovingData.getSpiUID() + "' cannot be removed from the home protocol adapter '" + adapterName + '\'';
			setExceptionInfo(operationRemove, message, (byte) 8, ex);
		} catch (Error er) {
			String message = "The HomeDeviceSpi '" + deviceRemovingData.getSpiUID() + "' cannot be removed from the home protocol adapter '" + adapterName + '\'';
			setErrorInfo(operationRemove, message, (byte) 9, er);
		}
	}

	//Remove devices from the adapter by UIDs
	private static void removeAllHomeDevicesFromAdapterSpiInternalByUID(OperationRemove operationRemove, 
			AdapterSpiInternal adapterSpiInternal, String adapterName) {
		ArrayList<DeviceSpiRemovingData> allRemovingData = operationRemove.getDeviceRemovingList().getRemovingData();

		int size = allRemovingData.size();
		ArrayList<DeviceSpiRemovingData> removedDevices = new ArrayList<DeviceSpiRemovingData>(size);
		// The loop stops at the first failure. The devices before it stay in the removed list, and
		// the code from that failure is kept.
		for(int i = 0; i < size; i++) {
			DeviceSpiRemovingData deviceSpiRemovingData = allRemovingData.get(i);
			String homeDeviceSpiUID = deviceSpiRemovingData.getDeviceSpiInternal().getSpiUID();
			removeHomeDeviceFromAdapterSpiInternalByUID(operationRemove, adapterSpiInternal, homeDeviceSpiUID, adapterName);
			if(operationRemove.getSpiCode() == 0) {
				removedDevices.add(deviceSpiRemovingData);
				continue;
			}
			break;
		}

		if(removedDevices.size() == allRemovingData.size()) {
			operationRemove.setRemovedDevices(null);
			operationRemove.setSpiCode((byte) 4);
		} else {
			//Set the removed devices
			operationRemove.setRemovedDevices(removedDevices);
		}
	}

	//Remove home device from the adapter by UID
	private static void removeHomeDeviceFromAdapterSpiInternalByUID(OperationRemove operationRemove, 
			AdapterSpiInternal adapterSpiInternal, String homeDeviceSpiUID, String adapterName) {
		if (HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("Notify home protocol adapter '" + adapterName +
					"' for removing HomeDevice without HomeDeviceSpi '" + homeDeviceSpiUID + '\'');
		}
		try {
			adapterSpiInternal.removeHomeDevice(homeDeviceSpiUID);
		} catch (IllegalStateException ex) {
			String message = "The home protocol adapter '" + adapterName + "' does not allow removing of HomeDevice without HomeDeviceSpi '" + homeDeviceSpiUID + '\'';
			setExceptionInfo(operationRemove, message, (byte) 6, ex);
		} catch (RuntimeException ex) {
			String message = "Notifying home protocol adapter '" + adapterName + "' for removing of HomeDevice without HomeDeviceSpi '" + homeDeviceSpiUID + "' failed";
			setExceptionInfo(operationRemove, message, (byte) 8, ex);
		} catch (Error er) {
			String message = "Notifying home protocol adapter '" + adapterName + "' for removing of HomeDevice without HomeDeviceSpi '" + homeDeviceSpiUID + "' failed";
			setErrorInfo(operationRemove, message, (byte) 9, er);
		}
	}
	
	//Set the exception info
	private static void setExceptionInfo(OperationRemove operationRemove,
			String message, byte spiCode, RuntimeException exception) {
		setSpiCodeAndMessage(operationRemove, message, spiCode);
		operationRemove.setException(exception);
	}

	//Set the error info
	private static void setErrorInfo(OperationRemove operationRemove,
			String message, byte spiCode, Error error) {
		setSpiCodeAndMessage(operationRemove, message, spiCode);
		operationRemove.setError(error);
	}	

	//Set the error message and SPI code
	private static void setSpiCodeAndMessage(OperationRemove operationRemove, String message, byte spiCode) {
		operationRemove.setErrorMessage(message);
		operationRemove.setSpiCode(spiCode);
	}

	/**
	 * Device is removed by the corresponding adapter
	 * 
	 * @param deviceSpiInternal the HomeDeviceSpiInternal to remove
	 * @param adapterName the HomeDeviceSpiInternal adapter name
	 * @param removingData the data for that HomeDeviceSpiInternal that is removed by the adapter
	 */
	public void deviceRemovedInternal(HomeDeviceSpiInternal deviceSpiInternal, String adapterName, DeviceSpiRemovingData removingData) {
		HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl)deviceSpiInternal;
		HomeDeviceSpi currentDeviceSpi = deviceSpiImpl.getHomeDeviceSpi();
		String initialUID = deviceSpiImpl.getInitialUID();
		DeviceSpiRemovingDataImpl deviceRemovingData = (DeviceSpiRemovingDataImpl)removingData;
		//Remove it from AM
		deviceAddingManager.removeDevice(deviceSpiImpl, adapterName);

		//Remove it from the existing devices
		deviceInitialMap.remove(initialUID);
		// The device is marked removed and its polling is stopped before the storage and parent
		// updates, so concurrent checks of isRemoved stop touching it.
		deviceSpiImpl.setRemoved(true);
		deviceSpiImpl.stopPolling(false);
		if(deviceSpiImpl.hasMissingDC()) {
			devicesWithMissingDC--;
		}
		// The adapter map is updated only when some HomeDeviceSpi was known. Devices that never
		// had one were never added to that map.
		if(deviceRemovingData.getDeviceSpi() != null || currentDeviceSpi != null) {
			//Remove it from adapter storage
			protocolAdapterStorage.removeDeviceSpiImpl(adapterName, deviceRemovingData.getSpiUID());
		}

		//Remove the device from its parent and store the changed parent
		ArrayListPool listPool = da.getPoolManager().getArrayListPool();
		ArrayList<HomeDeviceSpiImpl> deviceParentChildrenChanged = listPool.getList(1, false);
		deviceSpiImpl.removeFromParentDevice(deviceParentChildrenChanged);
		// A size of 1 means the device had a parent, which lost this child and must be stored
		// again.
		if(deviceParentChildrenChanged.size() == 1) {
			HomeDeviceSpiImpl parentDeviceSpiImpl = deviceParentChildrenChanged.remove(0);
			//Update in storage only if the device is accepted by the user
			if(parentDeviceSpiImpl.isAccepted()) {
				spiStorage.storeDevice(parentDeviceSpiImpl, false);
			}
		}
		listPool.release(deviceParentChildrenChanged);
		
		//Remove it from the storage only if it is accepted by user
		if(deviceSpiImpl.isAccepted()) {
			spiStorage.deviceRemoved(initialUID, deviceSpiImpl.getSpiUID(), adapterName);
		}
	}

	/**
	 * Cancel removing of device that can be cancelled and forward it to protocol adapter
	 * 
	 * @param removingList the list with devices that are in removing process
	 * @param deviceSpiInternal the removing parent object
	 * @param adapterName the HomeDeviceSpiInternal adapter name
	 * @param hasParent is the deviceSpiInternal parent uid
	 * @param uid the UID of device which removing is canceled 
	 */
	public void cancelRemoveHomeDeviceInternal(DeviceRemovingList removingList, HomeDeviceSpiInternal deviceSpiInternal,
			String adapterName, boolean hasParent, String uid) {
		AdapterSpiInternal adapterSpiInternal = protocolAdapterStorage.getAdapterSpiInternalBlocking(adapterName);
		boolean isRemoveParentSupported;
		if(adapterSpiInternal == null) {
			//The adapter doesn't exist
			isRemoveParentSupported = false;
		} else {
			boolean isCancelRemoveSupported = adapterSpiInternal.hasCancelRemove();
			isRemoveParentSupported = adapterSpiInternal.hasRemoveParent();
			if(isRemoveParentSupported && hasParent) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The protocol adapter '" + adapterName + 
							"' supports operation to remove only parent devices. The home device '" + 
						uid + "' is child device and remove cannot be cancelled");
				}
				return;
			}
			if(!isCancelRemoveSupported) {
				String message = "The protocol adapter '" + adapterName + 
				"' doesn't support operation to cancel remove and removing of the home device '" + uid + "' is not cancelled";
				Utility.throwUnsupportedOperationException(message, HDMSpiLog.DEVICES);
				return;
			}			
		}
		// The adapter is called to cancel only when HomeDeviceSpi objects are known and the
		// adapter still exists. Otherwise the cancel applies to this side only.
		if(!removingList.hasNoDeviceSpi() && adapterSpiInternal != null) {
			ArrayList<DeviceSpiRemovingData> allRemovingData = removingList.getRemovingData();
			if(isRemoveParentSupported) {
				//Cancel remove for parent only
				cancelRemoveParent(allRemovingData, adapterSpiInternal, adapterName, uid);
			} else {
				//Cancel remove of all devices, containing the parent and the children
				cancelRemoveParentAndChildren(allRemovingData, adapterSpiInternal, adapterName, uid);
			}
		}
	}

	//Cancel remove parent and the children
	private static void cancelRemoveParentAndChildren(ArrayList<DeviceSpiRemovingData> allRemovingData,
			AdapterSpiInternal adapterSpiInternal, String adapterName, String uid) {
		int size = allRemovingData.size();
		for(int i = 0; i < size; i++) {
			DeviceSpiRemovingDataImpl deviceRemovingData = (DeviceSpiRemovingDataImpl) allRemovingData.get(i);
			HomeDeviceSpi deviceSpi = deviceRemovingData.getDeviceSpi();
			if(deviceSpi != null) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("Cancel removing of HomeDeviceSpi '" + deviceRemovingData.getSpiUID() +
							"' from the protocol adapter '" + adapterName + '\'');
				}
				try {
					adapterSpiInternal.cancelRemoveHomeDevice(deviceSpi, uid);
				} catch(RuntimeException ex) {
					if(HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices("The removing of HomeDeviceSpi '" + deviceRemovingData.getSpiUID() + 
								"' cannot be cancelled by the protocol adapter '" + adapterName + '\'', ex);
					}
					// The first failure stops the loop, and the exception goes to the caller. The
					// devices before it stay cancelled.
					throw ex;
				} catch(Error er) {
					if(HDMSpiLog.getDebugDevices()) {
						HDMSpiLog.debugDevices("The removing of HomeDeviceSpi '" + deviceRemovingData.getSpiUID() + 
								"' cannot be cancelled by the protocol adapter '" + adapterName + '\'', er);
					}
					throw er;
				}
			}
		}
	}

	//Cancel remove of the parent device only
	private static void cancelRemoveParent(ArrayList<DeviceSpiRemovingData> allRemovingData,
			AdapterSpiInternal adapterSpiInternal, String adapterName, String uid) {
		DeviceSpiRemovingDataImpl deviceRemovingData = 
			(DeviceSpiRemovingDataImpl) allRemovingData.get(allRemovingData.size() - 1);
		HomeDeviceSpi deviceSpi = deviceRemovingData.getDeviceSpi();
		if(deviceSpi == null) {
			return;
		}
		if(HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices("Cancel removing of HomeDeviceSpi '" + deviceRemovingData.getSpiUID()
					+ "' of the protocol adapter '" + adapterName + '\'');
		}
		try {
			adapterSpiInternal.cancelRemoveHomeDevice(deviceSpi, uid);
		} catch(RuntimeException ex) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The removing of home device '" + deviceRemovingData.getSpiUID() + 
						"' cannot be cancelled by the protocol adapter '" + adapterName + '\'', ex);
			}
			throw ex;
		} catch(Error er) {
			if(HDMSpiLog.getDebugDevices()) {
				HDMSpiLog.debugDevices("The removing of home device '" + deviceRemovingData.getSpiUID() + 
						"' cannot be cancelled by the protocol adapter '" + adapterName + '\'', er);
			}
			throw er;
		}
	}

	//**********Search for home devices by adapters**********
	/**
	 * Search home devices on the protocol adapters
	 * 
	 * @param adapterInternal the protocol adapter that will search home devices. If it 
	 * is null all protocol adapters perform search.
	 * @param searchProperties the Map with relevant properties for the search
	 * @param hasSearchArguments true if the call is from search(Map&lt;String, Integer>), false otherwise
	 * @param searchArguments the search arguments, 0 no
	 */
	public void searchHomeDevicesSecure(AdapterInternal adapterInternal, Map<String, String> searchProperties,
			boolean hasSearchArguments, int searchArguments) {
		if(adapterInternal == null) {
			//Get Adapters
			HashSet<AdapterSpiInternal> adapterSpiInternals = protocolAdapterStorage.getProtocolAdaptersData();
			//Start search
			searchManager.addAdapter(adapterSpiInternals, searchProperties, hasSearchArguments, searchArguments);
		} else {
			AdapterSpiInternal adapterSpiInternal = (AdapterSpiInternal)adapterInternal;
			searchManager.addAdapter(adapterSpiInternal, searchProperties, hasSearchArguments, searchArguments);
		}
	}

	//**********Polling**********
	/**
	 * The polling interval of a home device is changed
	 * 
	 * @param deviceSpiImpl the home device, updated 
	 */
	public void pollingIntervalChanged(HomeDeviceSpiImpl deviceSpiImpl) {
		//Only if the device is accepted by the user
		if(deviceSpiImpl.isAccepted()) {
			spiStorage.storeDevice(deviceSpiImpl, false);
		}
	}

	//**********DeviceClassObjectSpi related methods**********
	/**
	 * New DeviceClassObjectSpi is added
	 * 
	 * @param deviceSpiImpl the home device, updated 
	 */
	public void deviceClassObjectAdded(HomeDeviceSpiImpl deviceSpiImpl) {
		//Only if the device is accepted by the user
		if(deviceSpiImpl.isAccepted()) {
			spiStorage.storeDevice(deviceSpiImpl, false);
		}
	}

	/**
	 * One DeviceClassObjectSpi is removed
	 * 
	 * @param deviceSpiInternal the home device, updated 
	 * @param dcoSpiInternal the removed DeviceClassObjectSpi
	 */
	public void deviceClassObjectRemoved(HomeDeviceSpiInternal deviceSpiInternal,
			DeviceClassObjectSpiInternal dcoSpiInternal) {
		HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
		DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoSpiInternal;
		dcoSpiImpl.setRemoved();
		dcoSpiImpl.stopPollingMechanism();
		dcoSpiImpl.removePropertiesPendingState();

		//Only if the device is accepted by the user
		if(deviceSpiImpl.isAccepted()) {
			spiStorage.storeDevice(deviceSpiImpl, false);
		}
	}

	//**********Attributes' mappings**********
	/**
	 * Property of a device class object is changed
	 * @param dcoSpiImpl DeviceClassObjectSpiImpl whose property is changed
	 * @param propertyName the property name
	 * @param value the new value
	 */
	public void sourceDCOPropertyChanged(DeviceClassObjectSpiImpl dcoSpiImpl, String propertyName, Object value) {
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			mappingManager.sourcePropertyChanged(dcoSpiImpl, propertyName, value);
		}
	}

	/**
	 * Property of a device class object threw an exception
	 * @param dcoSpiImpl DeviceClassObjectSpiImpl whose property is changed
	 * @param propertyName the property name
	 * @param t the thrown exception
	 */
	public void sourceDCOPropertyExceptionOccurred(DeviceClassObjectSpiImpl dcoSpiImpl, String propertyName, Throwable t) {
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			mappingManager.sourcePropertyExceptionOccurred(dcoSpiImpl, propertyName, t);
		}
	}

	//**********HomeDeviceCache related methods**********
	/**
	 * The cache of HomeDeviceSpi is initialized.
	 * If the cache is not the HomeDeviceCache used by the device, this update will be ignored.
	 * 
	 * @param deviceSpiImpl HomeDeviceSpiImpl whose HomeDeviceCache was initialized.  
	 * @param cache the HomeDeviceCache initialized.
	 */
	public void deviceCacheInitialized(HomeDeviceSpiImpl deviceSpiImpl, HomeDeviceCache cache) {
		if(HDMSpiLog.getDebugDevices()) {
			HDMSpiLog.debugDevices(
					"The HomeDeviceCache is initialized of HomeDeviceSpi '" + 
							deviceSpiImpl.getSpiUID() + "' of adapter '" + 
							deviceSpiImpl.getAdapterName() + "', the HomeDeviceCache is " + cache);
		}

		// The cache can be replaced, or the device removed, between the notification and this
		// lock. Stale or uninitialized caches are ignored.
		synchronized(lock) {
			if(da.isClosed() || deviceSpiImpl.isRemoved()) {
				return;
			}
			//The cache was replaced in the meantime
			if(cache != deviceSpiImpl.getCache()) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The initialized HomeDeviceCache is not the actual cache of the HomeDevice, " +
							"the old HomeDeviceCache is " + cache);
				}
				return;
			}
			if(!deviceSpiImpl.isCacheInitialized()) {
				if(HDMSpiLog.getDebugDevices()) {
					HDMSpiLog.debugDevices("The initialized HomeDeviceCache is not initialized, " +
							"the HomeDeviceCache is " + cache);
				}
				return;
			}
		}

		manager.deviceCacheInitialized(deviceSpiImpl);
		//Force start polling
		deviceSpiImpl.processPolling(false, true, true, true);	
	}

	/**
	 * The HomeDeviceSpi is initialized
	 * @param deviceSpiImpl the initialized device
	 * @param dcoSpiImpl DeviceClassObjectSpiImpl which is initialized
	 * @param hasDCOCache if the device has DC object cache
	 */
	public void deviceSpiInitialized(HomeDeviceSpiImpl deviceSpiImpl, 
			DeviceClassObjectSpiImpl dcoSpiImpl, boolean hasDCOCache) {
		if(spiMappingManager != null) {
			spiMappingManager.dcoInitialized(deviceSpiImpl, dcoSpiImpl);
		}
		if(hasDCOCache) {
			manager.deviceInitialized(deviceSpiImpl);
		}
	}

	//DCO related methods
	/**
	 * Test the DeviceClassObjectSpi is online
	 * 
	 * @param deviceSpiImpl the device whose DeviceClassObjectSpi will be tested
	 * @return true the DeviceClassObjectSpi is online otherwise false
	 */
	public static boolean isDCOSpiOnline(HomeDeviceSpiImpl deviceSpiImpl) {
		//Use the device's own state if the Device Manager doesn't know it
		Boolean isDCOOnline = DeviceManager.isDCOOnline(deviceSpiImpl);
		// A null from DeviceManager means it does not know the state, so the device's own state is
		// used.
		return (isDCOOnline == null) ? deviceSpiImpl.isDCOOnline() : isDCOOnline.booleanValue();
	}

	/**
	 * Notify for parent HomeDeviceSpi which DCO is online
	 * 
	 * @param parentDeviceSpiInternal the parent of device
	 */
	public void parentDeviceSpiDCOOnline(HomeDeviceSpiInternal parentDeviceSpiInternal) {
		HomeDeviceSpiDCOOnlineChange dcoOnlineChange = 
			new HomeDeviceSpiDCOOnlineChange((HomeDeviceSpiImpl)parentDeviceSpiInternal);
		manager.devicePropertyChange(dcoOnlineChange);
	}

	/**
	 * Set the DeviceClassObjectSpi online status after the status has been changed
	 * 
	 * @param deviceSpiImpl the device whose DeviceClassObjectSpi is requested
	 */
	public void deviceSpiDCOOnline(HomeDeviceSpiImpl deviceSpiImpl) {
		HomeDeviceSpiDCOOnlineChange dcoOnlineChange = new HomeDeviceSpiDCOOnlineChange(deviceSpiImpl);
		manager.devicePropertyChange(dcoOnlineChange);
		//Notify also all children
		manager.childDeviceDCOOnline(deviceSpiImpl);
	}	

	/**
	 * Check for devices with missing device classes
	 * 
	 * @return true if there are devices with missing device classes
	 */
	public boolean hasMissingDeviceClasses() {
		return(devicesWithMissingDC > 0);
	}

	/**
	 * The device classes are available
	 * 
	 * @param exportPackages export packages list
	 * @param loader device class loader
	 */
	public void deviceClassesAvailable(String[] exportPackages, DeviceClassLoader loader) {
		//Collect the DCO-s for the mappings update
		HashMap<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>> deviceMappingDCOsList = 
			new HashMap<HomeDeviceSpiInternal, ArrayList<DeviceClassObjectSpiInternal>>(16, 1F);
		synchronized(lock) {
			if(isClosed()) {
				return;
			}
			for(HomeDeviceSpiImpl existingDeviceSpiImpl: deviceInitialMap.values()) {
				if(existingDeviceSpiImpl.hasMissingDC()) {
					ArrayList<DeviceClassObjectSpiInternal> mappingDCOsList = new ArrayList<DeviceClassObjectSpiInternal>(16);
					ArrayList<DeviceClassObjectSpiInternal> availableDCOSpiImplsList = 
						existingDeviceSpiImpl.deviceClassesAvailable(exportPackages, mappingDCOsList, da, loader);
					deviceMappingDCOsList.put(existingDeviceSpiImpl, mappingDCOsList);

					// Devices that still miss classes stay in the map for the mapping update, but
					// the counter and the manager are left unchanged.
					if(existingDeviceSpiImpl.hasMissingDC()) {
						//Some DC are still missing
						continue;
					}
					//No more missing DC - decrease the counter
					devicesWithMissingDC--;
					manager.deviceClassesAvailable(existingDeviceSpiImpl, mappingDCOsList, availableDCOSpiImplsList);
				}
			}
		}
		//Now process all attributes' mappings
		MappingManager mappingManager = manager.getMappingManager();
		if(mappingManager != null) {
			mappingManager.deviceClassObjectSpiImplsAvailable(deviceMappingDCOsList);
		}
	}

	/**
	 * The device classes are unavailable
	 * 
	 * @param dc the unavailable device classes
	 */
	public void deviceClassesUnavailable(ArrayList<String> dc) {
		//Collect all DCO that require attributes' mappings update
		ArrayList<DeviceClassObjectSpiImpl> allUnavailableDCOSpis = null;
		ArrayListPool listPool;
		synchronized(lock) {
			if(isClosed()) {
				return;
			}
			listPool = da.getPoolManager().getArrayListPool();
			for(HomeDeviceSpiImpl existingDeviceSpiImpl: deviceInitialMap.values()) {
				if(existingDeviceSpiImpl.getDCOSpiInternals() == null) {
					continue;
				}
				// The state is read before the update, so the counter rises only when a device
				// goes from complete to having missing classes. A device that already had missing
				// classes is not counted twice.
				boolean hasMissingDC = existingDeviceSpiImpl.hasMissingDC();
				ArrayList<DeviceClassObjectSpiImpl> unavailableTargetDCOSpis = 
					existingDeviceSpiImpl.deviceClassesUnavailable(dc, da);
				if(unavailableTargetDCOSpis.size() > 0) {
					if(allUnavailableDCOSpis == null) {
						allUnavailableDCOSpis = listPool.getList(32, false);
					} 
					allUnavailableDCOSpis.addAll(unavailableTargetDCOSpis);
				}

				if(hasMissingDC) {
					//There was missing DC
					continue;
				}
				
				if(!existingDeviceSpiImpl.hasMissingDC()) {
					continue;
				}

				//The device got missing DC - increase the counter
				devicesWithMissingDC++;
				manager.deviceClassesUnavailable(existingDeviceSpiImpl);
			}
		}
		if(allUnavailableDCOSpis == null) {
			return;
		}
		int size = allUnavailableDCOSpis.size();
		if(size > 0) {
			MappingManager mappingManager = manager.getMappingManager();
			if(mappingManager != null) {
				// The list is copied to an interface-typed list from the pool; disposing of it is
				// left to the mapping manager, which is given the pool.
				ArrayList<DeviceClassObjectSpiInternal> allUnavailableDCOSpiInternals = listPool.getList(size, true);
				allUnavailableDCOSpiInternals.addAll(allUnavailableDCOSpis);
				mappingManager.dispose(allUnavailableDCOSpiInternals, listPool);
			}
			allUnavailableDCOSpis.clear();
		}
		//Release the list
		listPool.release(allUnavailableDCOSpis);
	}

	//**********Managing of accepted devices**********
	/**
	 * Accept a device and store it
	 * 
	 * @param deviceSpiInternal the accepted device
	 */
	public void setDeviceSpiAccepted(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl)deviceSpiInternal;
		//Accept the device for storage
		deviceSpiImpl.setAccepted(true);
		//Add it in the device storage
		spiStorage.storeDevice(deviceSpiImpl, true);
	}

	//**********Getters and  setters****************
	/**
	 * Is DA closed
	 */
	public boolean isClosed() {
		return da.isClosed();
	}

	/**
	 * Get the SPI lock
	 * 
	 * @return the SPI lock
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Get the Device Manager Internal
	 * 
	 * @return the Device Manager Internal
	 */
	public DeviceManager getDeviceManager() {
		return manager;
	}

	/**
	 * Get the SPI for mapping of the Device Manager
	 * 
	 * @return the SPI for mapping of the Device Manager
	 */
	public HDMSpiMappingManager getHDMSpiMappingManager() {
		return spiMappingManager;
	}

	/**
	 * Get the device security implementation
	 * 
	 * @return the device security implementation or null if there is no security
	 */
	public HDMSpiDeviceSecurityImpl getSecurityImpl() {
		return secImpl;
	}

	/**
	 * Get the core
	 * 
	 * @return the core
	 */
	public DACore getDA() {
		return da;
	}

	/**
	 * Get the SPI logger
	 * 
	 * @return the SPI logger
	 */
	public Log getLog() {
		return spiLog;
	}

	/**
	 * Get the SPI storage
	 * 
	 * @return the SPI storage
	 */
	public HDMSpiStorage getStorage(){
		return spiStorage;
	}

	/**
	 * Get the meta data
	 * 
	 * @return the meta data
	 */
	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * Get the timer manager
	 * 
	 * @return the timer manager
	 */
	public TimerManager getTimerManager(){
		return timerManager;
	}
}
