package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;

import java.util.ArrayList;

/**
 * The internal structure that holds data and provides functionality specific for a home device
 *
 */
public final class HomeDeviceInternal {
	//CONFIG_STATUS_WAIT_TO_CONFIGURE
	public static final byte CONFIG_STATUS_WAIT_TO_CONFIGURE = 100;
	//CONFIG_STATUS_CONFIGURING
	public static final byte CONFIG_STATUS_CONFIGURING = 101;
	//CONFIG_STATUS_CONFIGURED
	public static final byte CONFIG_STATUS_CONFIGURED = 102;
	//CONFIG_STATUS_NOT_CONFIGURED
	public static final byte CONFIG_STATUS_NOT_CONFIGURED = 103;
	//CONFIG_STATUS_NOT_APPLIED
	public static final byte CONFIG_STATUS_NOT_APPLIED = 104;
	//CONFIG_STATUS_NOT_VALID
	public static final byte CONFIG_STATUS_NOT_VALID = 105;
	//the specific partner implementation of this device
	private HomeDeviceSpiInternal deviceSpiInternal;
	//the device class objects
	private ArrayList<DeviceClassObjectInternal> dcoInternals;
	//the name set by an application
	private String apiName;
	//the vendor set by an application
	private String apiVendor;
	//the version set by an application
	private String apiVersion;
	//the type set by an application
	private String apiType;
	//the properties set by an application
	private DAPropertyArray<String> apiProperties;
	//the main status set either by an adapter or internally
	private StatusInternal mainStatus;
	//whether the device is visible
	private boolean isVisible;
	/**
	 * status that handles the device configuration
	 */
	private byte configStatus;
	private DeviceManager manager;
	/**
	 * Creates a new device when another device already exists(when add adapter is called).
	 * @param manager the device handling functionalities
	 * @param deviceSpiInternal the adapter device implementation object
	 * @param name the device name set from the application
	 * @param vendor the device vendor set from the application
	 * @param version the device version set from the application
	 * @param type the device type set from the application
	 * @param properties the device properties set from the application
	 * @param isVisible is visible
	 * @param isConfigured is configured
	 */
	public HomeDeviceInternal(DeviceManager manager, HomeDeviceSpiInternal deviceSpiInternal,
		String name, String vendor, String version, String type, DAPropertyArray<String> properties,
		boolean isVisible, boolean isConfigured) {
		
		// The adapter device is attached last, after every api field and both statuses are set,
		// because it also rebuilds the device class object list from the adapter.
		this.manager = manager;
		this.apiName = name;
		this.apiVendor = vendor;
		this.apiVersion = version;
		this.apiType = type;
		this.apiProperties = properties;
		this.mainStatus = StatusInternal.INITIALIZING;
		this.isVisible = isVisible;
		// A device that is already configured keeps that state; any other device starts out
		// waiting to be configured.
		this.configStatus = isConfigured? CONFIG_STATUS_CONFIGURED : CONFIG_STATUS_WAIT_TO_CONFIGURE;
		
		setHomeDeviceSpiInternal(deviceSpiInternal);
	}
	
	/**
	 * Creates a new device when this device must be restored in offline mode
	 * @param manager the device handling functionalities
	 * @param name the device name set from the application
	 * @param vendor the device vendor set from the application
	 * @param version the device version set from the application
	 * @param type the device type set from the application
	 * @param properties the device properties set from the application
	 * @param configStatus the configuration status
	 */
	public HomeDeviceInternal(DeviceManager manager, String name, String vendor, String version,
		String type, DAPropertyArray<String> properties, byte configStatus) {
		
		this.manager = manager;
		// An offline restored device has no adapter device, so every method that reaches the
		// adapter (getName with a null api name, getStatus, the status and config setters) must
		// not be called on it until setHomeDeviceSpiInternal attaches one.
		this.deviceSpiInternal = null;
		this.dcoInternals = null;
		this.apiName = name;
		this.apiVendor = vendor;
		this.apiVersion = version;
		this.apiType = type;
		this.apiProperties = properties;
		// Offline restored devices are always visible and start with the no-adapter offline
		// status.
		this.mainStatus = StatusInternal.OFFLINE_NO_ADAPTER;
		this.isVisible = true;
		this.configStatus = configStatus;
	}
	
	/**
	 * Gets the specific partner implementation of this device
	 * @return the adapter device implementation object
	 */
	public HomeDeviceSpiInternal getDeviceSpiInternal() {
		return deviceSpiInternal;
	}
	
	/**
	 * Gets the adapter name of this device
	 * @return the adapter name
	 */
	public String getAdapterName() {
		return deviceSpiInternal.getAdapterName();
	}
	
	/**
	 * Gets all device class objects of this device
	 * @return all device class objects of this device
	 */
	public ArrayList<DeviceClassObjectInternal> getDCOInternals() {
		return dcoInternals;
	}
	
	/**
	 * Adds a device class object to this device when add adapter is called
	 * @param dcoInternal the internal device class object to be added
	 */
	public void addDCO(DeviceClassObjectInternal dcoInternal) {
		// The list is created lazily, so a device with no device class objects keeps a null list
		// rather than an empty one.
		if (dcoInternals == null) {
			dcoInternals = new ArrayList<DeviceClassObjectInternal>(8);
		}
		dcoInternals.add(dcoInternal);
	}
	
	/**
	 * Removes a device class object to this device when this device is removed
	 * @param dcoInternal the internal device class object to be removed
	 */
	public void removeDCO(DeviceClassObjectInternal dcoInternal) {
		// A null list means there is nothing to remove, so this is a no-op.
		if (dcoInternals != null) {
			dcoInternals.remove(dcoInternal);
		}
	}
	
	/**
	 * Gets the device name set by an application
	 * @return the adapter device name
	 */
	public String getApiName() {
		return apiName;
	}
	
	/**
	 * Gets the device name set by an application or by the adapter
	 * @return the adapter device name
	 */
	public String getName() {
		// The application value takes precedence; the adapter value is used only while no
		// application name is set.
		String name = apiName;
		if (name != null) {
			return name;
		} else {
			return deviceSpiInternal.getSpiName();
		}
	}
	
	/**
	 * Changes the device name set by an application
	 * @param name the adapter device name
	 * @return true if the name is successfully set
	 */
	public boolean setApiName(String name) {
		// Returns false when nothing changes: null over null, or a name equal to the current one.
		if (name == null) {
			if (apiName == null) {
				return false;
			} else {
				// Clearing the application name makes the adapter name visible again, so the
				// adapter is asked to refresh it.
				apiName = null;
				deviceSpiInternal.refreshSpiName();
			}
		} else {
			if (!name.equals(apiName)) {
				apiName = name;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the device vendor set by an application
	 * @return the adapter device vendor
	 */
	public String getApiVendor() {
		return apiVendor;
	}
	
	/**
	 * Gets the device vendor set by an application or by the adapter
	 * @return the adapter device vendor
	 */
	public String getVendor() {
		String vendor = apiVendor;
		if (vendor != null) {
			return vendor;
		} else {
			return deviceSpiInternal.getSpiVendor();
		}
	}
	
	/**
	 * Changes the device vendor set by an application
	 * @param vendor the adapter device vendor
	 * @return true if the vendor is successfully set
	 */
	public boolean setApiVendor(String vendor) {
		// Same rules as setApiName: false when nothing changes, and clearing the value refreshes
		// the adapter vendor.
		if (vendor == null) {
			if (apiVendor == null) {
				return false;
			} else {
				apiVendor = null;
				deviceSpiInternal.refreshSpiVendor();;
			}
		} else {
			if (!vendor.equals(apiVendor)) {
				apiVendor = vendor;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the device version set by an application
	 * @return the adapter device version
	 */
	public String getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * Gets the device version set by an application or by the adapter
	 * @return the adapter device version
	 */
	public String getVersion() {
		String version = apiVersion;
		if (version != null) {
			return version;
		} else {
			return deviceSpiInternal.getSpiVersion();
		}
	}
	
	/**
	 * Changes the device version set by an application
	 * @param version the adapter device version
	 * @return true if the version is successfully set
	 */
	public boolean setApiVersion(String version) {
		// Same rules as setApiName: false when nothing changes, and clearing the value refreshes
		// the adapter version.
		if (version == null) {
			if (apiVersion == null) {
				return false;
			} else {
				apiVersion = null;
				deviceSpiInternal.refreshSpiVersion();;
			}
		} else {
			if (!version.equals(apiVersion)) {
				apiVersion = version;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the device type set by an application
	 * @return the adapter device type
	 */
	public String getApiType() {
		return apiType;
	}
	
	/**
	 * Gets the device type set by an application or by the adapter
	 * @return the adapter device type
	 */
	public String getType() {
		String type = apiType;
		if (type != null) {
			return type;
		} else {
			return deviceSpiInternal.getSpiType();
		}
	}
	
	/**
	 * Changes the device type set by an application
	 * @param type the adapter device type
	 * @return true if the type is successfully set
	 */
	public boolean setApiType(String type) {
		// Same rules as setApiName: false when nothing changes, and clearing the value refreshes
		// the adapter type.
		if (type == null) {
			if (apiType == null) {
				return false;
			} else {
				apiType = null;
				deviceSpiInternal.refreshSpiType();;
			}
		} else {
			if (!type.equals(apiType)) {
				apiType = type;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the device properties set by an application
	 * @return the adapter device properties
	 */
	public DAPropertyArray<String> getApiProperties() {
		return apiProperties;
	}
	
	/**
	 * Changes the device properties set by an application
	 * @param properties the adapter device properties set by an application and must be added to the
	 * output property array
	 * @return true if the properties are unchanged, false if they are replaced
	 */
	public boolean setApiProperties(DAPropertyArray<String> properties) {
	  
		// Only identity is compared, so an equal but different array counts as a replacement and
		// returns false.
		if (apiProperties == properties) {
			return true;
		}
		
		apiProperties = properties;
		return false;
	}
	
	/**
	 * Changes a single device property set by an application; a null value removes it
	 * @return true if the property is unchanged, false if it is changed
	 */
	public boolean setApiProperty(DAPropertyManager propertyManager, String property, String value) {
		// The return value is inverted compared with setApiName: true means nothing changed.
		if (value == null) {
			if (apiProperties != null) {
				if (apiProperties.remove(property) != null) {
					// An emptied array is dropped to null, so a device with no application
					// properties never holds an empty array.
					if (apiProperties.size() == 0) {
						apiProperties = null;
					}
					return false;
				}
			}
			return true;
		} else {
			if (apiProperties == null) {
				apiProperties = new DAPropertyArray<String>(8);
			}
			// The put result is the previous value; writing the same value again reports no
			// change.
			String oldValue = propertyManager.put(apiProperties, property, value);
			if (value.equals(oldValue)) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Gets the main status set either by an adapter or internally
	 * @return the adapter main status
	 */
	public StatusInternal getMainStatus() {
		return mainStatus;
	}
	
	/**
	 * Changes the main status set either by an adapter or internally
	 * @param mainStatus the adapter main status
	 */
	public void setMainStatus(StatusInternal mainStatus) {
		// The log message reads the adapter device, so this must not be called on a device without
		// one.
		if(LogInternal.getDebugDevices()) {
			LogInternal.debugDevices("The main status for HomeDeviceSpi '"
				+ deviceSpiInternal.getSpiUID() + "' of adapter '"
				+ deviceSpiInternal.getAdapterName() + "' is set to "
				+ Utility.getStatusString(mainStatus));
		}
		this.mainStatus = mainStatus;
	}
	
	/**
	 * Sets the main status as online, taking the config status into account
	 */
	public void setMainStatusOnline() {
		// A configuration that was not applied or not valid overrides online; every other config
		// status, including not configured, maps to online.
		switch (configStatus) {
			case CONFIG_STATUS_NOT_APPLIED: {
				setMainStatus(StatusInternal.NOT_CONFIGURED_NOT_APPLIED);
				break;
			}
			case CONFIG_STATUS_NOT_VALID: {
				setMainStatus(StatusInternal.NOT_CONFIGURED_NOT_VALID);
				break;
			}
			default: {
				setMainStatus(StatusInternal.ONLINE);
				break;						
			}
		}
	}
	
	/**
	 * Calculates and gets the device status in accordance with the main status
	 * @return the adapter device status
	 */
	public StatusInternal getStatus() {
		return getStatus(mainStatus, deviceSpiInternal.getSpiStatus());
	}
	
	/**
	 * Calculates and gets the device status in accordance with the main status
	 * @param mainStatus passed main status
	 * @return the calculated status
	 */
	public StatusInternal getStatus(StatusInternal mainStatus) {
		return getStatus(mainStatus, deviceSpiInternal.getSpiStatus());
	}
	
	/**
	 * Calculates and gets the device status in accordance with the passed main status
	 * @param mainStatus the passed main status
	 * @param spiStatus the status returned from the adapter using the spi
	 * @return the calculated device status
	 */
	public static StatusInternal getStatus(StatusInternal mainStatus, StatusInternal spiStatus) {
		// ONLINE defers fully to the adapter status. NOT_CONFIGURED shows itself only while the
		// adapter is online, so an adapter error or offline state wins. Any other main status
		// hides the adapter status.
		switch (mainStatus.getCode()) {
			case ONLINE: {
				return spiStatus;
			}
			case NOT_CONFIGURED: {
				if (spiStatus.getCode() == StatusCodeInternal.ONLINE) {
					return mainStatus;
				} else {
					return spiStatus;
				}
			}
			default: {
				return mainStatus;
			}
		}
	}	
	
	/**
	 * Creates the device offline status object based on the
	 * persistence error of the spi device 
	 * @return The device offline status object
	 */
	public StatusInternal getOfflineStatus() {
		StatusErrorInternal offlineError = getDeviceSpiInternal().getPersistenceError();
		// A null persistence error means the device was persisted, so the generic not-accessible
		// status is used instead of a status carrying the error.
		if (offlineError == null) {
			return StatusInternal.OFFLINE_NO_ACCESSIBLE;
		} else {			
			return StatusInternal.create(StatusCodeInternal.OFFLINE, offlineError);
		}
	}
	
	/**
	 * Gets calculated device status in case of error during device validation
	 * @param isAdapterRemoved whether the adapter is removed or not
	 * @return offline status
	 */
	public StatusInternal getInvalidateStatus(boolean isAdapterRemoved) {			
		// A removed adapter takes precedence over any persistence error of the adapter device.
		return isAdapterRemoved ? StatusInternal.OFFLINE_NO_ADAPTER : getOfflineStatus();
	}	
	
	/**
	 * Checks if all DCO are online
	 * @return false if a DCO of a device going online has no online cache status, true otherwise
	 */
	public boolean isDCOOnline() {
		if (dcoInternals != null) {
			// Returns false at the first device class object whose adapter device is about to go
			// online while its cache status is not yet online.
			for (int i = dcoInternals.size(); i-- > 0;) {			
				DeviceClassObjectInternal dcoInternal = dcoInternals.get(i);				
				DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();				
				if(dcoSpiInternal.getDeviceSpiInternal().isNextSpiStatusOnline() && !dcoSpiInternal.isCacheStatusOnline()) {
					return false;
				}
			}
		}
		return true;
	}

	public Long getTimestampAdded() {
		return deviceSpiInternal.getTimestampAdded();
	}
	
	public int getSpiPropertiesSize() {
		DAPropertyArray<String> push = deviceSpiInternal.getSpiProperties();
		return (push != null)? push.size() : 0;
	}
	
	/**
	 * Changes the specific partner implementation of this device and
	 * re-registers all device class objects defined by the new adapter device
	 * @param deviceSpiInternal the new adapter device implementation object
	 */
	public void setHomeDeviceSpiInternal(HomeDeviceSpiInternal deviceSpiInternal) {
		// The back reference is set before the device class objects are rebuilt, so every adapter
		// device points to the device that wraps it.
		this.deviceSpiInternal = deviceSpiInternal;
		deviceSpiInternal.setDevice(this);
		//re-create the device class objects
		ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = deviceSpiInternal.getDCOSpiInternals();
		if (dcoSpiInternals == null) {
			// Any previous device class objects are dropped, not merged; the list always mirrors
			// the new adapter device.
			dcoInternals = null;
		} else {
			int size = dcoSpiInternals.size();
			dcoInternals = new ArrayList<DeviceClassObjectInternal>(size);
			for (int i = 0; i < size; i++) {
				DeviceClassObjectInternal dcoInternal = new DeviceClassObjectInternal(this,
					dcoSpiInternals.get(i));
				dcoInternals.add(dcoInternal);
			}
		}
	}	
	
	/**
	 * A device that is still configuring counts as not configured. Waiting, configured, not
	 * applied and not valid do not.
	 */
	public boolean isNotConfigured() {
		switch (configStatus) {
			case CONFIG_STATUS_NOT_CONFIGURED:
			case CONFIG_STATUS_CONFIGURING: {
				return true;
			}
		}
		return false;
	}
	
	public byte getConfigStatus() {
		return configStatus;
	}

	/**
	 * Changes the config status
	 * @param configStatus the new configuration status. The following values are possible:
	 * CONFIG_STATUS_WAIT_TO_CONFIGURE
	 * CONFIG_STATUS_CONFIGURING
	 * CONFIG_STATUS_CONFIGURED
	 * CONFIG_STATUS_NOT_CONFIGURED
	 * CONFIG_STATUS_NOT_APPLIED
	 * CONFIG_STATUS_NOT_VALID
	 */
	public void setConfigStatus(byte configStatus) {
		// The log message reads the adapter device, so this must not be called on an offline
		// restored device without one.
		if(LogInternal.getDebugDeviceConfig()) {
			LogInternal.debugDeviceConfig("The config status for HomeDeviceSpi '"
				+ deviceSpiInternal.getSpiUID() + "' of adapter '"
				+ deviceSpiInternal.getAdapterName() + "' is changed to "
				+ getConfigStatusString(configStatus));
		}
		this.configStatus = configStatus;	
	}
	
	public String getConfigStatusString() {
		return getConfigStatusString(configStatus);
	}
	
	public static String getConfigStatusString(byte configStatus) {
		// Unknown codes are still rendered as their number, e.g. 107 gives "107".
		String message = String.valueOf(configStatus);
		switch (configStatus) {
			case CONFIG_STATUS_WAIT_TO_CONFIGURE: {
				return message + " (wait to configure)";
			}
			case CONFIG_STATUS_CONFIGURING: {
				return message + " (configuring)";
			}
			case CONFIG_STATUS_CONFIGURED: {
				return message + " (configured)";
			}
			case CONFIG_STATUS_NOT_CONFIGURED: {
				return message + " (not configured)";
			}
			case CONFIG_STATUS_NOT_APPLIED: {
				return message + " (not applied)";
			}
			case CONFIG_STATUS_NOT_VALID: {
				return message + " (not valid)";
			}
			default:
				return message;
		}
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	/**
	 * There is no way to hide the device again; visibility only goes from false to true.
	 */
	public void setVisible() {
		this.isVisible = true;
	}

	public HomeDeviceInternal getParentDevice() {
		// Returns null once the manager is closed. The check and the lookup share the manager lock
		// so that closing cannot interleave with them.
		synchronized (manager.getLock()) {
			// check the manager
			if(manager.isClosed()) {
				return null;
			}
			return getParentDeviceInternal();
		}
	}
	
	public HomeDeviceInternal getParentDeviceInternal() {
		// Parent adapter devices without a wrapping device give null.
		HomeDeviceSpiInternal parentDeviceSpiInternal = deviceSpiInternal.getParentDeviceSpiInternal();
		return parentDeviceSpiInternal == null ? null : parentDeviceSpiInternal.getDeviceInternal();
	}
	
	public ArrayList<HomeDeviceInternal> getChildDevicesInternal() {
		ArrayList<HomeDeviceSpiInternal> childDeviceSpiInternals = deviceSpiInternal.getChildDeviceSpiInternals();
		if(childDeviceSpiInternals == null) {
			return null;
		}
		int size = childDeviceSpiInternals.size();
		ArrayList<HomeDeviceInternal> childDeviceInternals = new ArrayList<HomeDeviceInternal>(size);
		for(int i = 0; i < size; i++) {
			HomeDeviceInternal childDeviceInternal = childDeviceSpiInternals.get(i).getDeviceInternal();
			// Child adapter devices without a wrapping device are skipped.
			if(childDeviceInternal != null) {
				childDeviceInternals.add(childDeviceInternal);
			}
		}
		// An empty result is returned as null, the same as having no child list.
		return childDeviceInternals.isEmpty() ? null : childDeviceInternals;
	}
	
	public void removeUserPollingIntervals() {
		if(dcoInternals != null) {
			// Only the user-set polling intervals of each device class object are cleared.
			for(int i = dcoInternals.size(); i-- > 0;) {
				DeviceClassObjectInternal dcoInternal = dcoInternals.get(i);
				dcoInternal.getDeviceClassObjectSpiInternal().removeUserPollingIntervals();
			}
		}
	}
	
	public DeviceManager getManager() {
		return manager;
	}
}
