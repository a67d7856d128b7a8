package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiStorage;
import com.zalnoren.mbs.impl.services.da.hdmapi.loader.HDMApiIndexes;
import com.zalnoren.mbs.impl.services.da.hdmapi.loader.HDMApiLoader;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceSpiRemovingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceDescriptorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDevicePropertyChange;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.InternalException;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAccept;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationCreateManual;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationRemove;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusCodeInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Implementation of the device manager related methods for HDM API.
 */
public class HDMApiDeviceManager implements ApiDeviceManager {
	
	/**
	 * The activator.
	 */
	private Activator activator;
	
	/**
	 * The Device Access manager.
	 */
	private DACore da;
	
	/**
	 * The device manager.
	 */
	private DeviceManager manager;
	
	/**
	 * The HDM API manager.
	 */
	private HDMApiManager apiManager;
	
	/**
	 * The security implementation for HDM API.
	 */
	private HDMApiDeviceSecurityImpl secImpl;
	
	/**
	 * The loader for HDM API.
	 */
	private HDMApiLoader apiLoader;
	
	/**
	 * The device and device class object storage manager for HDM API.
	 */
	private HDMApiDeviceStorage apiDeviceStorage;
	
	/**
	 * The map of the devices for a UID.
	 */
	private HashMap<String, HomeDeviceImpl> deviceMap;
	
	/**
	 * The map of the devices for a device internal.
	 */
	private HashMap<HomeDeviceInternal, HomeDeviceImpl> apiDevices;
	
	/**
	 * The HomeDeviceAdmin service provided by the HDM API implementation.
	 */
	private HomeDeviceAdminImpl homeDeviceAdmin;
	
	/**
	 * The synchronization lock.
	 */
	private Object lock;
	
	/**
	 * The configuration for device event types generation in HDM API implementation.
	 */
	private ConfigDeviceEventsImpl deviceEventsConfig;
	
	/**
	 * Creates manager for the devices for HDM API.
	 */
	public HDMApiDeviceManager(Activator activator, BundleContext bc, DACore da, HDMApiManager apiManager, 
			HDMApiLoader apiLoader, HDMApiStorage apiStorage, Object lock) {
		this.activator = activator;
		this.da = da;
		this.lock = lock;
		this.apiManager = apiManager;
		this.apiLoader = apiLoader;
		// Only the device part of the storage is kept.
		this.apiDeviceStorage = apiStorage.getDeviceStorage();
		// The maps start with 160 slots and a load factor of 1.0, so they are not resized until
		// they hold 160 entries.
		this.deviceMap = new HashMap<String, HomeDeviceImpl>(160, 1.0f);
		this.apiDevices = new HashMap<HomeDeviceInternal, HomeDeviceImpl>(160, 1.0f);
		// The security helper exists only when security is active; otherwise it is null here and
		// in the event config.
		this.secImpl = BaseSecurity.hasSecurity() ? new HDMApiDeviceSecurityImpl(da) : null;
		this.homeDeviceAdmin = new HomeDeviceAdminImpl(this);
		this.deviceEventsConfig = new ConfigDeviceEventsImpl(bc, this.secImpl);
	}
	
	/**
	 * Updates the device manager component.
	 */
	public void setDeviceManager(DeviceManager deviceManager) {
		this.manager = deviceManager;
	}
	
	/**
	 * Opens the event types generation configuration.
	 */
	public void openEventsConfig(BundleContext bc) {
		// When DA is closed before initialization, the config is never initialized.
		if (this.da.isClosed()) {
			return;
		}
		
		this.deviceEventsConfig.initialize(bc);
		// If DA closed while initialization was running, the config is closed again right away so
		// it does not stay open.
		if (this.da.isClosed()) {
			this.deviceEventsConfig.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void close() {
		// close devices events config
		this.deviceEventsConfig.close();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void closeInternal() {
		// free loaded devices
		this.deviceMap = null;
		this.apiDevices = null;
	}
	
	public void protocolAdapterAdded(String adapterName, AdapterInternal adapterInternal) {
		// nothing to do
	}
	
	public void protocolAdapterRemoved(String adapterName) {
		// nothing to do
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceLoaded(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal) {
		// load the device UID and device configuration
		ExternalizableHomeDevice externalizableHomeDevice = this.apiDeviceStorage.loadDevice(deviceSpiInternal);
		
		// make the device added for the API
		deviceAddedInternal(deviceInternal, deviceSpiInternal, null, externalizableHomeDevice, true);
	}
	
	/**
	 * Returns available home devices by secure implementation except application permission checks.
	 * @param filter the filter that shall be satisfied by the returned home devices
	 * @return available home devices by secure implementation except application permission checks
	 * @throws InvalidSyntaxException if the filter is not valid
	 */
	public ArrayList<HomeDeviceImpl> getHomeDevicesUnsecure(String filter) throws InvalidSyntaxException {
		// With security active, the list comes through the security layer and is then reduced to
		// the devices accessible through this DA. Without security, the secure variant is used
		// directly.
		if (BaseSecurity.hasSecurity()) {
			ArrayList<HomeDeviceImpl> devices = (ArrayList<HomeDeviceImpl>) 
					this.secImpl.privilegedSyntax(HDMApiDeviceSecurityImpl.HDA_GET_DEVICES, this, filter);
			// A null list, meaning no device matched, is passed on as null without any further
			// accessibility filtering.
			return devices == null ? null : HDMApiDeviceSecurityImpl.getAccessibleHomeDevices(this.da, devices);
		}
		
		return getHomeDevicesSecure(filter);
	}
	
	/**
	 * The same as HomeDeviceAdmin.getHomeDevices() but this method doesn't checks for permissions.
	 * @param filter the filter that shall be satisfied by the returned home devices
	 * @return available home devices by secure implementation and without application permission checks
	 * @throws InvalidSyntaxException if the filter is not valid
	 */
	public ArrayList<HomeDeviceImpl> getHomeDevicesSecure(String filter) throws InvalidSyntaxException {
		// parse the filter
		Filter ldapFilter = this.activator.createFilter(filter, HDMApiLog.DEVICES);
		
		// get home devices
		ArrayList<HomeDeviceImpl> devices = getHomeDevicesInternal();
		return devices == null ? null : 
				filter(devices, ldapFilter, this.da.getPoolManager().getHomeDevicePropertiesPool());
	}
	
	/**
	 * Filter specified home devices with specified filter.
	 * @param allDevices the home devices for filtering
	 * @param ldapFilter the filter that shall be satisfied by the returned home devices
	 * @param homeDevicePropertiesPool the pool of HomeDeviceProperties for HomeDevice properties supply
	 * @return home devices that satisfies the specified filter
	 */
	private static ArrayList<HomeDeviceImpl> filter(ArrayList<HomeDeviceImpl> allDevices, 
			Filter ldapFilter, HomeDevicePropertiesPool homeDevicePropertiesPool) {
		// A null filter returns the same list instance that was passed in, without copying it.
		if (ldapFilter == null) {
			return allDevices;
		}
		
		ArrayList<HomeDeviceImpl> devices = new ArrayList<HomeDeviceImpl>(allDevices.size());
		for (HomeDeviceImpl device : allDevices) {
			// get the HD properties for device
			HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, homeDevicePropertiesPool);
			try {
				// test the home device properties with the filter
				if (ldapFilter.matchCase(properties)) {
					devices.add(device);
				}
			} finally {
				// release the HD properties
				homeDevicePropertiesPool.release(properties);
			}
		}
		
		// An empty result is returned as null, so callers check for null rather than for
		// emptiness.
		return devices.isEmpty() ? null : devices;
	}
	
	/**
	 * Returns internal, not filtered list of accessible HomeDevice objects.
	 * @return internal, not filtered list of accessible HomeDevice objects
	 */
	private ArrayList<HomeDeviceImpl> getHomeDevicesInternal() {
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				return null;
			}
			
			// Null stands for both "closed" and "no devices", and the filter callers pass it
			// through unchanged.
			if (this.apiDevices.isEmpty()) {
				return null;
			}
			
			ArrayList<HomeDeviceImpl> devices = new ArrayList<HomeDeviceImpl>(this.apiDevices.size());
			for (HomeDeviceImpl device : this.apiDevices.values()) {
				// Devices that are not visible are kept in apiDevices but are never returned by
				// the lookup methods.
				if (device.getDeviceInternal().isVisible()) {
					devices.add(device);
				}
			}
			return devices.isEmpty() ? null : devices;
		}
	}
	
	/**
	 * The same as HomeDeviceAdmin.getHomeDevices(String adapterName, String filter) but this method also doesn't checks permissions.
	 * @param adapterName the SPI name of the protocol adapter
	 * @param filter the filter that shall be satisfied by the returned home devices
	 * @return available home devices provided by specified adapter by secure method
	 * @throws InvalidSyntaxException if the filter is not valid
	 */
	public ArrayList<HomeDeviceImpl> getHomeDevicesSecure(String adapterName, String filter) throws InvalidSyntaxException {

		// parse the filter
		Filter ldapFilter = this.activator.createFilter(filter, HDMApiLog.DEVICES);
		ArrayList<HomeDeviceImpl> devices;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				return null;
			}
			
			// An unknown adapter yields null rather than an empty list.
			if (!this.manager.hasAdapterInternal(adapterName)) {
				return null;
			}
			
			devices = getHomeDevicesInternal(adapterName);
			// getHomeDevicesInternal(adapterName) never returns null, so only the empty case has
			// to be mapped to null here.
			if (devices.isEmpty()) {
				return null;
			}
		}
		
		// filter the devices by specified filter
		return filter(devices, ldapFilter, this.da.getPoolManager().getHomeDevicePropertiesPool());
	}
	
	/**
	 * Returns internal, not filtered list of accessible HomeDevice objects provided by specified adapter.
	 * @param adapterName the name of the protocol adapter which devices are returned
	 * @return internal, not filtered list of accessible HomeDevice objects
	 */
	public ArrayList<HomeDeviceImpl> getHomeDevicesInternal(String adapterName) {
		
		// The list is sized for all devices, because how many belong to the adapter is not known
		// in advance.
		ArrayList<HomeDeviceImpl> devices = new ArrayList<HomeDeviceImpl>(this.apiDevices.size());
		for (Map.Entry<HomeDeviceInternal, HomeDeviceImpl> entry : this.apiDevices.entrySet()) {
			HomeDeviceInternal deviceInternal = entry.getKey();
			// The adapter name of each visible device must be non-null, since equals is called on
			// it.
			if (deviceInternal.isVisible() && deviceInternal.getAdapterName().equals(adapterName)) {
				devices.add(entry.getValue());
			}
		}
		
		return devices;
	}
	
	/**
	 * The same as HomeDeviceAdmin.getHomeDevice(java.lang.String) but this method doesn't checks permissions.
	 * @param uid the UID of the device
	 * @return the device that has specified UID
	 */
	public HomeDeviceImpl getHomeDeviceSecure(String uid) {
		if (uid == null) {
			// The throw helper raises an exception, so a null UID never reaches the map lookup.
			Utility.throwIllegalArgumentException("The UID of the home device which is required is null", HDMApiLog.DEVICES);
		}
		
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				return null;
			}
			
			return getVisibleHomeDevice(uid);
		}
	}
	
	/**
	 * Returns the visible HomeDevice for specified UID.
	 * @param uid the UID of the device
	 * @return the device that has specified UID
	 */
	public HomeDeviceImpl getVisibleHomeDevice(String uid) {
		HomeDeviceImpl device = this.deviceMap.get(uid);
		HomeDeviceInternal deviceInternal = device == null ? null : device.getDeviceInternal();
		// A UID mapped to a device that is not visible is reported as absent.
		return deviceInternal == null || !deviceInternal.isVisible() ? null : device;
	}
	
	/**
	 * Returns the device that corresponds to specified device internal.
	 * @param deviceInternal the internal device of which specific API device is required
	 * @return the specific API device for specified internal device
	 */
	public HomeDeviceImpl getHomeDeviceInternal(HomeDeviceInternal deviceInternal) {
		return this.apiDevices.get(deviceInternal);
	}
	
	/**
	 * Returns the device internal for specified device.
	 */
	public HomeDeviceInternal getHomeDeviceInternal(String uid) {
		// Unlike getVisibleHomeDevice, this returns the internal even for devices that are not
		// visible.
		HomeDeviceImpl device = this.deviceMap.get(uid);
		return device == null ? null : device.getDeviceInternal();
	}
	
	/**
	 * Sets name to specified HomeDevice. This method is called when the name of the device is changed by HomeDevice.setName(java.lang.String) 
	 * or by the device system properties. This method overrides the implementation from HomeDevice.setName(java.lang.String) with additional logic.
	 * @param device the device which name is required to change
	 * @param name the new name for the device
	 */
	public void setDeviceName(HomeDeviceImpl device, String name) {
		// set the device name to the REG API
		HomeDeviceApiNameChange nameChange = new HomeDeviceApiNameChange(device, name);
		this.manager.devicePropertyChange(nameChange);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceNameChanged(HomeDevicePropertyChange<String> nameChange, HomeDeviceInternal deviceInternal, 
			String oldName, String newName) {
		// normalize the device names as null is equal to empty string
		oldName = oldName == null ? "" : oldName;
		newName = newName == null ? "" : newName;
		
		// normalize the properties - the change is from equal value to other equal value
		if (oldName.equals(newName)) {
			return;
		}
		
		// The device is looked up after the equality check, so unchanged values never touch the
		// map.
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// notify from device name changed
		deviceNameChanged(device, newName);
	}
	
	/**
	 * Notifies from name change of specified HomeDevice.
	 * @param device the HomeDevice which name has changed
	 * @param newName the new name of the HomeDevice
	 */
	private void deviceNameChanged(HomeDeviceImpl device, String newName) {
		// send from event
		if (device.getDeviceInternal().isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed event
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, "name", newName, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * Sets vendor to specified HomeDevice. This method is called when the vendor of the device is changed by HomeDevice.setVendor(java.lang.String) 
	 * or by the device system properties. This method overrides the implementation from HomeDevice.setVendor(java.lang.String) with additional logic.
	 * @param device the device which vendor is required to change
	 * @param vendor the new vendor for the device
	 */
	public void setDeviceVendor(HomeDeviceImpl device, String vendor) {
		// set the device vendor to REG API
		HomeDeviceApiVendorChange vendorChange = new HomeDeviceApiVendorChange(device, vendor);
		this.manager.devicePropertyChange(vendorChange);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceVendorChanged(HomeDeviceInternal deviceInternal, String oldVendor, String newVendor) {
		// normalize the device vendors as null is equal to empty string
		oldVendor = oldVendor == null ? "" : oldVendor;
		newVendor = newVendor == null ? "" : newVendor;
		
		// normalize the properties - the change is from equal value to other equal value
		if (oldVendor.equals(newVendor)) {
			return;
		}
		
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// notify from device vendor changed
		deviceVendorChanged(device, newVendor);
	}
	
	/**
	 * Notifies from vendor change of specified HomeDevice.
	 * @param device the HomeDevice which vendor has changed
	 * @param newVendor the new vendor of the HomeDevice
	 */
	private void deviceVendorChanged(HomeDeviceImpl device, String newVendor) {
		// send from event
		if (device.getDeviceInternal().isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed event
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, "vendor", newVendor, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * Sets version to specified HomeDevice. This method is called when the version of the device is changed by HomeDevice.setVersion(java.lang.String) 
	 * or by the device system properties. This method overrides the implementation from HomeDevice.setVersion(java.lang.String) with additional logic.
	 * @param device the device which version is required to change
	 * @param version the new version for the device
	 */
	public void setDeviceVersion(HomeDeviceImpl device, String version) {
		// set the device version to REG API
		HomeDeviceApiVersionChange versionChange = new HomeDeviceApiVersionChange(device, version);
		this.manager.devicePropertyChange(versionChange);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceVersionChanged(HomeDeviceInternal deviceInternal, String oldVersion, String newVersion) {
		// normalize the device versions as null is equal to empty string
		oldVersion = oldVersion == null ? "" : oldVersion;
		newVersion = newVersion == null ? "" : newVersion;
		
		// normalize the properties - the change is from equal value to other equal value
		if (oldVersion.equals(newVersion)) {
			return;
		}
		
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// notify from device version changed
		deviceVersionChanged(device, newVersion);
	}
	
	/**
	 * Notifies from version change of the specified HomeDevice.
	 * @param device the HomeDevice which version has changed
	 * @param newVersion the new version of the HomeDevice
	 */
	private void deviceVersionChanged(HomeDeviceImpl device, String newVersion) {
		// send from event
		if (device.getDeviceInternal().isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed event
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, "version", newVersion, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * Sets type to specified HomeDevice. This method is called when the type of the device is changed by HomeDevice.setType(java.lang.String) 
	 * or by the device system properties. This method overrides the implementation from HomeDevice.setType(java.lang.String) with additional logic.
	 * @param device the device which type is required to change
	 * @param type the new type for the device
	 */
	public void setDeviceType(HomeDeviceImpl device, String type) {
		// set the device type to REG API
		HomeDeviceApiTypeChange typeChange = new HomeDeviceApiTypeChange(device, type);
		this.manager.devicePropertyChange(typeChange);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceTypeChanged(HomeDeviceInternal deviceInternal, String oldType, String newType) {
		// normalize the device types as null is equal to empty string
		oldType = oldType == null ? "" : oldType;
		newType = newType == null ? "" : newType;
		
		// normalize the properties - the change is from equal value to other equal value
		if (oldType.equals(newType)) {
			return;
		}
		
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// notify from device type changed
		deviceTypeChanged(device, newType);
	}
	
	/**
	 * Notifies from type change of specified HomeDevice.
	 * @param device the HomeDevice which type has changed
	 * @param newType the new type of the HomeDevice
	 */
	private void deviceTypeChanged(HomeDeviceImpl device, String newType) {
		// send from event
		if (device.getDeviceInternal().isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed event
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, "type", newType, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	public boolean deviceMainStatusChanged(HomeDeviceInternal deviceInternal, StatusInternal oldMainStatus, 
			boolean isInitializedAndConfigured) {
		// The previous full status is rebuilt from the old main status together with the current
		// SPI status.
		StatusInternal oldStatus = deviceInternal.getStatus(oldMainStatus);
		
		// notify from device status changed
		return deviceStatusChanged(deviceInternal, oldStatus, isInitializedAndConfigured);
	}
	
	public void deviceSpiStatusChanged(HomeDeviceInternal deviceInternal, StatusInternal oldSpiStatus) {
		// The previous full status combines the current main status with the old SPI status; a SPI
		// change is always treated as initialized and configured.
		StatusInternal oldStatus = HomeDeviceInternal.getStatus(deviceInternal.getMainStatus(), oldSpiStatus);
		
		// notify from device status changed
		deviceStatusChanged(deviceInternal, oldStatus, true);
	}
	
	/**
	 * Notifies from status change of specified HomeDevice.
	 * @param deviceInternal the internal of the HomeDevice which status changed
	 * @param oldStatus the old full status of the home device
	 * @param isInitializedAndConfigured indicates if the device is initialized and configured
	 * @return <code>true</code> if the status for the device is really changed, <code>false</code> - otherwise
	 */
	private boolean deviceStatusChanged(HomeDeviceInternal deviceInternal, StatusInternal oldStatus, boolean isInitializedAndConfigured) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// check for status really change
		StatusInternal newStatus = deviceInternal.getStatus();
		// When the combined status did not actually change, no event is sent. The debug message
		// only appears for devices that are initialized and configured.
		if (!Utility.isStatusDifferent(oldStatus, newStatus)) {
			if (isInitializedAndConfigured && HDMApiLog.getDebugDevices()) {
				HDMApiLog.debugDevices("The device '" + device.getUID() + "' is initialized and configured and the Device Access set spi status to the device, "
						+ "but the HomeDevice status is not changed and event is not generated");
			}
			
			return false;
		}
		
		// send from event
		if (!da.isPlatformStopping()) {
			HomeDeviceEventCreator eventCreator = this.apiManager.getHomeDeviceEventCreator();
			
			// send the HomeDevice property changed event
			Integer status = HDMUtility.getStatus(HDMApiUtility.getStatus(newStatus));
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, "status", status, eventCreator));
		}
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void updateDeviceStatus(HomeDeviceSpiInternal deviceSpiInternal) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void sendEvents(ArrayList<Event> events) {
		// send all of the device events
		for (int i = 0, size = events.size(); i < size; ++i) {
			Event event = events.get(i);
			
			// send the event with matching prefix to specific event
			if (event.getTopic().startsWith("com/zalnoren/mbs/services/hdm/")) {
				// remove the event and send it
				events.remove(i);
				--i;
				--size;
				
				this.da.sendEvent(event);
				continue;
			}
		}
	}
	
	/**
	 * Sets the additional properties to specified HomeDevice.
	 * This method is called by HomeDevice.setProperties(java.util.Map) method.
	 * This method overrides the implementation from HomeDevice.setProperties(java.util.Map) with additional logic.
	 * @param device the HomeDevice for which property is set
	 * @param properties the set of untyped properties that shall be set
	 */
	public void setDeviceAdditionalProperties(HomeDeviceImpl device, Map<String, String> properties) {
		
		HomeDeviceInternal deviceInternal = device.getDeviceInternal();
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		
		DAPropertyArray<String> additionalProps;
		ArrayList<Object> errorProps;
		
		// With null or empty properties, both additional properties and error properties stay
		// null, so the validate hook and the change still run and clear the additional properties.
		if (properties == null || properties.size() == 0) {
			additionalProps = null;
			
			errorProps = null;
		} else {
			// create the descriptor for set properties
			errorProps = new ArrayList<Object>(2);
			String adapterName = deviceInternal.getAdapterName();
			AdapterInternal adapterInternal = this.manager.getAdapterInternal(adapterName);
			// The throw helper ends the method when the adapter is missing, so the descriptor is
			// never built with a null adapter.
			if (adapterInternal == null) {
				Utility.throwIllegalStateException("The method setProperties is invoked for home device '" + device.getUID() + "'. "
						+ "The protocol adapter '" + adapterName + "' is not available", HDMApiLog.DEVICES);
			}
			// The descriptor splits the input into SPI properties and additional properties and
			// collects rejected entries in errorProps.
			HomeDeviceDescriptorSetProperties descriptor = new HomeDeviceDescriptorSetProperties(this.da, adapterInternal, properties, errorProps);
			
			// get the properties values for device
			HashMap<String, String> deviceSpiProperties = descriptor.getSpiProperties();
			additionalProps = descriptor.getAdditionalProperties();
			
			// set the properties to specified HomeDeviceSpi and perform the operation
			if (deviceSpiProperties != null) {
				deviceSpiInternal.setSpiProperties(device.getUID(), deviceSpiProperties, errorProps, adapterInternal);
			}
		}
		
		// validate the properties before set
		this.apiManager.getHookManager().getDeviceValidateHookTracker().validateProperties(device, additionalProps, this.da.getPoolManager());
		
		// invoke Adapter Properties API set
		HomeDeviceApiAdditionalPropertiesChange apiAdditionalPropertiesChange = new HomeDeviceApiAdditionalPropertiesChange(device, additionalProps);
		this.manager.devicePropertyChange(apiAdditionalPropertiesChange);
		
		// report the error properties
		Utility.haveErrorProperties(deviceSpiInternal.getSpiUID(), deviceSpiInternal.getAdapterName(), errorProps, true, false, true);
	}
	
	/**
	 * Sets the additional property with given name and value to specified HomeDevice. 
	 * This method is called by HomeDevice.setProperty(java.lang.String, java.lang.String) method.
	 * This method overrides the implementation from HomeDevice.setProperty(java.lang.String, java.lang.String) with additional logic.
	 * @param device the HomeDevice for which property is set
	 * @param deviceInternal the internal HomeDevice for which property is set
	 * @param property the name of the property that shall be set
	 * @param value the value of the property that shall be set
	 */
	public void setDeviceAdditionalProperty(HomeDeviceImpl device, HomeDeviceInternal deviceInternal, String property, String value) {
		
		if (property == null) {
			Utility.throwIllegalArgumentException("The method setProperty is invoked with null property for home device '" 
					+ device.getUID() + '\'', HDMApiLog.DEVICES);
			// Not reached, because the helper throws.
			return;
		}
		
		// The name is trimmed before the reserved-name check and the adapter lookup, so " name "
		// is rejected the same way as "name".
		property = property.trim();
		
		String adapterName = deviceInternal.getAdapterName();
		AdapterInternal adapterInternal = this.manager.getAdapterInternal(adapterName);
		if (adapterInternal == null) {
			Utility.throwIllegalStateException("The method setProperty is invoked with property '" + property + "' for home device '" + device.getUID() + "'. "
					+ "The protocol adapter '" + adapterName + "' is not available", HDMApiLog.DEVICES);
		}
		
		// get the adapter properties API to Adapter properties manager
		checkSpecialHomeDeviceProperty(property);
		// This two-slot array is filled by getAdapterProperty and passed on to setSpiProperty.
		String[] correctProperty = { null, null };
		HashMap<String, String> props = HDMApiUtility.getAdapterProperty(property, value, adapterInternal, 
				correctProperty, this.da.getPoolManager().getHashMapPool());
		// A non-null map means the property belongs to the adapter; it then goes to the SPI device
		// and never becomes an additional property.
		if (props != null) {
			// the property change should be translated as adapter property set by SPI adapter
			HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
			deviceSpiInternal.setSpiProperty(device.getUID(), props, property, correctProperty, adapterInternal);
			
			return;
		}
		
		// invoke Adapter Properties API setProperty
		HomeDeviceApiAdditionalPropertyChange apiAdditionalPropertyChange = new HomeDeviceApiAdditionalPropertyChange(device, property, value);
		this.manager.devicePropertyChange(apiAdditionalPropertyChange);
	}
	
	/**
	 * Checks if specified property is with special name for the home devices.
	 * @param property the property for checking
	 */
	private static void checkSpecialHomeDeviceProperty(String property) {
		// Reserved names are compared ignoring case, so "Uid" and "STATUS" are rejected too.
		if (property.equalsIgnoreCase("UID")) {
			Utility.throwIllegalArgumentException("The device UID must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("name")) {
			Utility.throwIllegalArgumentException("The device name must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("vendor")) {
			Utility.throwIllegalArgumentException("The device hardware vendor must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("version")) {
			Utility.throwIllegalArgumentException("The device hardware version must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("type")) {
			Utility.throwIllegalArgumentException("The device type must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("parent.UID")) {
			Utility.throwIllegalArgumentException("The device parent UID must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("device.classes")) {
			Utility.throwIllegalArgumentException("The device classes must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("status")) {
			Utility.throwIllegalArgumentException("The device status must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("error.code")) {
			Utility.throwIllegalArgumentException("The device error code must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("error.message")) {
			Utility.throwIllegalArgumentException("The device error message must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("adapter")) {
			Utility.throwIllegalArgumentException("The device protocol adapter name must not be set as additional property", HDMApiLog.DEVICES);
		} else if (property.equalsIgnoreCase("timestamp.added")) {
			Utility.throwIllegalArgumentException("The device time stamp must not be set as additional property", HDMApiLog.DEVICES);
		}
	}
	
	/**
	 * Validates the properties of specified internal HomeDevice through the device validate hooks.
	 * @param deviceSpiInternal the SPI internal device which properties are validated
	 * @param updateDeviceSpiProperties the properties for modifications
	 */
	public void validateProperties(HomeDeviceSpiInternal deviceSpiInternal, HashMap<String, String> updateDeviceSpiProperties) {
		
		// find the corresponding HomeDevice
		HomeDeviceImpl device;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				return;
			}
			
			HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
			// A SPI device with no internal device, or with an internal that has no API device,
			// skips validation.
			device = deviceInternal == null ? null : this.apiDevices.get(deviceInternal);
		}
		if (device == null) {
			return;
		}
		
		// validate the adapter properties
		this.apiManager.getHookManager().getDeviceValidateHookTracker().validateProperties(device, 
				updateDeviceSpiProperties, this.da.getPoolManager());
	}
	
	/**
	 * Notifies from change of device SPI properties.
	 * @param deviceInternal the internal of the HomeDevice
	 * @param oldSpiProperties the properties for the device with its value before update
	 * @param newSpiProperties the properties for the device with new values after update
	 */
	public void deviceSpiPropertiesChanged(HomeDeviceInternal deviceInternal, 
			DAPropertyArray<String> oldSpiProperties, DAPropertyArray<String> newSpiProperties) {
		// Invisible devices produce no property events at all, which is checked before the map
		// lookup.
		if (!deviceInternal.isVisible()) {
			return;
		}

		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		if ((this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed events
			sendPropertiesEvents(device, deviceInternal, oldSpiProperties, newSpiProperties);
		}
	}
	
	/**
	 * Notifies from user device property.
	 * @param deviceInternal the internal of the HomeDevice which has changed property
	 * @param property the name of the property
	 * @param value the value of the property or null when the property is removed
	 */
	public void deviceApiAdditionalPropertyChanged(HomeDeviceInternal deviceInternal, String property, String value) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// output debug information
		if (HDMApiLog.getDebugDevices()) {
			// A null value means the property was removed, and the event below then carries null
			// as well.
			if (value == null) {
				HDMApiLog.debugDevices("The user property '" + property + "' for HomeDevice " 
						+ '\'' + device.getUID() + "' is removed");
			} else {
				HDMApiLog.debugDevices("The user property '" + property + "' for HomeDevice " 
						+ '\'' + device.getUID() + "' is set with value '" + value + '\'');
			}
		}
		
		if (deviceInternal.isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed events
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, property, value, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * Notifies from all user device properties change.
	 * @param deviceInternal the internal of the HomeDevice which has changed properties
	 * @param oldProperties the user properties for the device with its value before update
	 * @param newProperties the user properties for the device with new values after update
	 */
	public void deviceApiAdditionalPropertiesChanged(HomeDeviceInternal deviceInternal, 
			DAPropertyArray<String> oldProperties, DAPropertyArray<String> newProperties) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// output debug information
		if (HDMApiLog.getDebugDevices()) {
			HDMApiLog.debugDevices("The user properties for HomeDevice '" + device.getUID() + "' "
					+ "are changed to '" + newProperties + '\'');
		}
		
		if (deviceInternal.isVisible() && 
				(this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping()) {
			// send the HomeDevice property changed events
			sendPropertiesEvents(device, deviceInternal, oldProperties, newProperties);
		}
	}
	
	/**
	 * Sends property changed events for the differences between the old and the new properties:
	 * events with null value for removed properties and events for modified and new properties.
	 * @param device the HomeDevice which properties are changed
	 * @param deviceInternal the internal of the HomeDevice which properties are changed
	 * @param oldProperties the previous device properties
	 * @param newProperties the after update properties
	 */
	private void sendPropertiesEvents(HomeDeviceImpl device, HomeDeviceInternal deviceInternal, 
			DAPropertyArray<String> oldProperties, DAPropertyArray<String> newProperties) {
		// collect the removed and the updated or new properties
		ArrayList<String> removedProperties;
		ArrayListPool listPool;
		// With no old properties there is nothing to report as removed, so no list is taken from
		// the pool.
		if (oldProperties == null) {
			removedProperties = null;
			listPool = null;
		} else {
			listPool = this.da.getPoolManager().getArrayListPool();
			// The pooled list is cleared and returned after both event batches have been sent, so
			// it must not be kept beyond this method.
			removedProperties = listPool.getList(oldProperties.size(), true);
		}
		
		HashMap<String, String> updatedNewDeviceProperties = newProperties == null ? null : 
			new HashMap<String, String>(newProperties.size(), 1.0f);
		// This fills removedProperties with keys that are gone and the map with new or changed
		// entries; unchanged entries appear in neither.
		HDMApiUtility.getChangedAdditionalProperties(oldProperties, newProperties, removedProperties, updatedNewDeviceProperties);
		
		// create the device events properties
		HashMap<String, Object> deviceEventProperties = new HashMap<String, Object>(8, 1.0f);
		// The device event properties are built once and shared by every event in this batch.
		HDMApiUtility.getPropertiesSecure(device, deviceInternal, deviceEventProperties);
		
		// send the events for removed properties
		sendRemovedAdditionalPropertiesEvents(device, removedProperties, deviceEventProperties);
		
		// send the events for updated and added new properties
		sendUpdatedNewAdditionalPropertiesEvents(device, updatedNewDeviceProperties, deviceEventProperties);
		
		// release the removed properties array
		if (removedProperties != null) {
			removedProperties.clear();
			listPool.release(removedProperties);
		}
	}
	
	/**
	 * Sends events for removed additional properties.
	 * @param device the HomeDevice which properties are changed (sets to corresponding properties of PropertyChanged Event object)
	 * @param removedProperties the array of the removed properties for sending events
	 * @param deviceEventProperties the properties of HomeDevice object for HomeDeviceEvent
	 */
	private void sendRemovedAdditionalPropertiesEvents(HomeDeviceImpl device, ArrayList<String> removedProperties, 
			HashMap<String, Object> deviceEventProperties) {
		if (removedProperties == null) {
			return;
		}
		HomeDeviceEventCreator eventCreator = this.apiManager.getHomeDeviceEventCreator();
		for (int i = 0, removedPropertiesSize = removedProperties.size(); i < removedPropertiesSize; ++i) {
			// send event for NULL value of the property
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, deviceEventProperties, 
					removedProperties.get(i), null, eventCreator));
		}
	}
	
	/**
	 * Sends events for modified and added new additional properties.
	 * @param device the HomeDevice which properties are changed (sets to corresponding properties of PropertyChanged Event object)
	 * @param updatedProperties the map of the new and updated properties for sending events
	 * @param deviceEventProperties the properties of HomeDevice object for HomeDeviceEvent
	 */
	private void sendUpdatedNewAdditionalPropertiesEvents(HomeDeviceImpl device, HashMap<String, String> updatedProperties, 
			HashMap<String, Object> deviceEventProperties) {
		if (updatedProperties == null) {
			return;
		}
		
		HomeDeviceEventCreator eventCreator = this.apiManager.getHomeDeviceEventCreator();
		for (Map.Entry<String, String> propertyEntry : updatedProperties.entrySet()) {
			// send PropertyChanged Event for non NULL value of the property
			this.da.sendEvent(HomeDeviceEvent.propertyChangedEvent(device, deviceEventProperties, 
					propertyEntry.getKey(), propertyEntry.getValue(), eventCreator));
		}
	}
	
	/**
	 * Sets UID to HomeDeviceImpl. When the passed UID is null, the adapter initial UID is used as HomeDevice UID. When 
	 * there is other device with such UID the method throws IllegalArgumentException. This method overrides the implementation from 
	 * HomeDevice.setUID(java.lang.String) with additional logic.
	 * @param device the device which UID should be changed
	 * @param uid the new UID of the device
	 */
	public void setDeviceUID(HomeDeviceImpl device, String uid) {
		HomeDeviceInternal deviceInternal = device.getDeviceInternal();
		synchronized (this.lock) {
			
			// A device whose status is REMOVED is left as it is, and configureDevice below is not
			// called for it.
			if (this.da.isClosed() || deviceInternal.getStatus().getCode() == StatusCodeInternal.REMOVED) {
				return;
			}
			
			// use the initial SPI UID when no UID is specified
			uid = uid == null ? deviceInternal.getDeviceSpiInternal().getInitialUID() : uid;
			String oldUID = device.getUID();
			// The return code is checked under the lock, but configureDevice runs only after the
			// lock is released. Case 1 returns early, so an unchanged UID does not cause a
			// reconfiguration.
			switch(setDeviceUID(device, deviceInternal, oldUID, uid)) {
				case 0: {
					// store the HomeDevice with the new UID
					if (deviceInternal.isVisible()) {
						this.apiDeviceStorage.storeDevice(device);
					}
					break;
				}
				case 1: {
					return;
				}
				case 2: {
					// The throw helper leaves this method through an exception, so configureDevice
					// below is not reached when the UID is taken.
					Utility.throwIllegalArgumentException("There is other device with UID '" + uid + '\'', HDMApiLog.DEVICES);
					break;
				}
			}
		}

		// notify the REG API
		this.manager.configureDevice(deviceInternal);
	}
	
	/**
	 * Changes the UID of specified device.
	 * @return 0 when the UID is changed, 1 when the UID is the same, 2 when there is other device with the new UID
	 */
	public byte setDeviceUID(HomeDeviceImpl device, HomeDeviceInternal deviceInternal, 
			String oldUID, String newUID) {
		// newUID must not be null here. Both callers resolve it first: setDeviceUID falls back to
		// the initial SPI UID, and removeApiData takes it from the removing data.
		if (newUID.equals(oldUID)) {
			return 1;
		}
		
		if (this.deviceMap.containsKey(newUID)) {
			return 2;
		}
		
		// generate HomeDevicePropertyChangedEvent
		Event event = null;
		boolean isVisible = deviceInternal.isVisible();
		boolean hasToCreateEvent = (this.da.isInitialized() || DACore.hasToCreateAllEventsInitially) 
				&& !da.isPlatformStopping();
		if (isVisible && hasToCreateEvent) {
			event = HomeDeviceEvent.propertyChangedEvent(device, "UID", newUID, this.apiManager.getHomeDeviceEventCreator());
		}
		
		// set the new UID to HomeDevice
		device.setUIDInternal(newUID);
		this.deviceMap.remove(oldUID);
		this.deviceMap.put(newUID, device);
		
		// Zone and API configuration updates run only for visible devices. The event is sent
		// before them, so listeners see the UID change before the zone content is moved to the new
		// UID.
		if (isVisible) {
			// send the event 
			if (event != null) {
				this.da.sendEvent(event);
			}
			
			// update zone content
			this.apiManager.getZoneManager().updateDeviceUID(oldUID, newUID, hasToCreateEvent);
			
			// update permissions and features configuration
			this.apiManager.getApiConfigurationManager().updateDeviceUID(oldUID, newUID, deviceInternal);
		}
		
		return 0;
	}
	
	/**
	 * Adds home device to the Device Access for specified operation.
	 * @param operationCreateManual the operation which is performed
	 * @param adapterInternal the internal of the protocol adapter which result adds home device
	 * @param deviceProperties the device properties with which the device should be added
	 * @param isConfigured determines if the home device for operation shall has CONFIGURED status (it is IN_PROGRESS otherwise)
	 */
	public void addHomeDeviceSecure(OperationCreateManualHDM operationCreateManual, AdapterInternal adapterInternal, 
			Map<String, ?> deviceProperties, boolean isConfigured) {
		// The return is not reached, because the helper throws.
		if (adapterInternal == null) {
			Utility.throwIllegalArgumentException("An application adds home device for null protocol adapter info", HDMApiLog.DEVICES);
			return;
		}
		
		// check for adapter support for adding devices
		String adapterName = adapterInternal.getAdapterName();
		// Adapters that do not support creation are rejected before the descriptor is built.
		if (!Utility.hasCreateOperation(adapterInternal)) {
			Utility.throwUnsupportedOperationException("The protocol adapter '" + adapterName + "' doesn't support operation add", HDMApiLog.DEVICES);
		}
		
		// get the descriptor for adding device
		HomeDeviceDescriptorAddHD descriptor = new HomeDeviceDescriptorAddHD(this.da, adapterInternal, deviceProperties);
		// Status, error code and message, adapter and added time stamp are set by the system and
		// must not come from the caller; the first one present is reported.
		if (descriptor.getStatus() != null) {
			Utility.throwIllegalArgumentException("An application adds home device but the device status '" 
					+ descriptor.getStatus() + "' must not be specified in the device properties", HDMApiLog.DEVICES);
		} else if (descriptor.getErrorCode() != null) {
			Utility.throwIllegalArgumentException("An application adds home device but the device error code '" 
					+ descriptor.getErrorCode() + "' must not be specified in the device properties", HDMApiLog.DEVICES);
		} else if (descriptor.getErrorMessage() != null) {
			Utility.throwIllegalArgumentException("An application adds home device but the device error message '" 
					+ descriptor.getErrorMessage() + "' must not be specified in the device properties", HDMApiLog.DEVICES);
		} else if (descriptor.getAdapter() != null) {
			Utility.throwIllegalArgumentException("An application adds home device but the protocol adapter name '" 
					+ descriptor.getAdapter() + "' must not be specified in the device properties", HDMApiLog.DEVICES);
		} else if (descriptor.getTimestampAdded() != null) {
			Utility.throwIllegalArgumentException("An application adds home device but the time stamp added '" 
					+ descriptor.getTimestampAdded() + "' must not be specified in the device properties", HDMApiLog.DEVICES);
		}
		// The adapter is set only after the check above, which rejected any caller-supplied
		// adapter.
		descriptor.setAdapter(adapterName);
		
		// get the SPI properties for the device
		HashMap<String, Object> deviceSpiProperties = getDeviceSpiProperties(descriptor, adapterInternal);
		
		// The closed check runs after the SPI properties are gathered; getDeviceSpiProperties
		// makes its own check only when a parent UID is given.
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.DEVICES);
			}
		}
		
		// validate the properties before set
		ProtocolAdapterInfo adapterInfo = (ProtocolAdapterInfo) adapterInternal.getRawAdapterInfo();
		this.apiManager.getHookManager().getDeviceValidateHookTracker().validateAddingProperties(adapterInfo, descriptor);
		
		// invoke Adapter Properties API add
		operationCreateManual.init(this.manager, adapterInternal.getSpiDeviceManager());
		
		// initialize the operation and add the home device
		operationCreateManual.init(descriptor, null, deviceSpiProperties, isConfigured);
		operationCreateManual.addHomeDevice(adapterInternal, deviceProperties);
	}
	
	/**
	 * Returns the SPI properties for the device that is added.
	 * @param descriptor the descriptor of the adding device
	 * @param adapterInternal the adapter internal for HomeDevice adding
	 * @return the SPI properties for the device that is added
	 */
	private HashMap<String, Object> getDeviceSpiProperties(HomeDeviceDescriptorAddHD descriptor, AdapterInternal adapterInternal) {
		
		// get the SPI properties for specified device
		HashMap<String, Object> deviceSpiProperties;
		if (descriptor.getSpiProperties() != null) {
			// The descriptor's own SPI map is reused and filled in below; it is not copied.
			deviceSpiProperties = (HashMap) descriptor.getSpiProperties();
		} else {
			deviceSpiProperties = new HashMap<String, Object>(4, 1.0f);
		}
		
		// put the SPI device UID for specified device
		if (descriptor.getUID() != null) {
			// A UID given in the descriptor is passed on as the SPI UID.
			deviceSpiProperties.put("UID", descriptor.getUID());
		}
		
		// process the parent UID
		String parentUID = descriptor.getParentUID();
		if (parentUID != null) {
			// get the parent device
			HomeDeviceImpl parentDevice;
			synchronized (this.lock) {
				if (this.da.isClosed()) {
					Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.DEVICES);
				}
				
				// The parent is looked up by API UID, including parents that are not visible.
				parentDevice = this.deviceMap.get(parentUID);
				if (parentDevice == null) {
					Utility.throwIllegalArgumentException("An application adds home device for protocol adapter '" + descriptor.getAdapter() 
							+ "' with parent home device '" + parentUID + "' that doesn't exist.", HDMApiLog.DEVICES);
					return null;
				}
			}
			
			// get the internal of the parent device
			HomeDeviceInternal parentDeviceInternal = parentDevice.getDeviceInternal();
			
			// check if the parent device internal belongs to the same protocol adapter
			String parentAdapterName = parentDeviceInternal.getAdapterName();
			// A parent must belong to the same adapter as the new device.
			if (!descriptor.getAdapter().equals(parentAdapterName)) {
				Utility.throwIllegalArgumentException("An application adds home device for protocol adapter '" + descriptor.getAdapter() 
						+ "' with parent home device '" + parentUID + "' that is from different protocol adapter '" + parentAdapterName + '\'', 
						HDMApiLog.DEVICES);
			}
			
			// check for the SPI internal of the device
			HomeDeviceSpiInternal parentDeviceSpiInternal = parentDeviceInternal.getDeviceSpiInternal();
			if (parentDeviceSpiInternal == null) {
				Utility.throwIllegalArgumentException("An application adds home device for protocol adapter '" + descriptor.getAdapter() 
						+ "' with parent home device '" + parentUID + "' but parent HomeDeviceSpi doesn't exist.", HDMApiLog.DEVICES);
				return null;
			}
			
			// propagate the parent device spi UID to the SPI properties for the device
			String parentUIDSpi = parentDeviceSpiInternal.getSpiUID();
			// The SPI properties receive the parent's SPI UID, not its API UID.
			deviceSpiProperties.put("parent.UID", parentUIDSpi);
		}
		
		// process the device classes
		String[] deviceClasses = descriptor.getDeviceClasses();
		if (deviceClasses != null) {
			// verify the device classes
			Utility.checkDeviceClasses(da, adapterInternal, descriptor.getAdapter(), deviceSpiProperties, null, deviceClasses, null, true, false, true);
			
			// put the device classes to SPI properties
			deviceSpiProperties.put("device.classes", deviceClasses);
		}
		
		return deviceSpiProperties;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public <D extends HomeDeviceDescriptorInternal> Object getOperationCreateManualApiData(OperationCreateManual<D> operationCreateManual) {
		HomeDeviceApiDataCreateManual<D> deviceApiData = new HomeDeviceApiDataCreateManual<D>(operationCreateManual);
		deviceApiData.create();
		
		return deviceApiData;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void checkOperationCreateManualApiData(Object apiData) {
		HomeDeviceApiData deviceApiData = (HomeDeviceApiData) apiData;
		
		// check if there are devices with same UID
		String uid = deviceApiData.getDeviceUID();
		// A duplicate UID makes a manual create fail with an exception, whereas the automatic path
		// below only logs it.
		if (this.deviceMap.containsKey(uid)) {
			Utility.throwIllegalArgumentException("The HomeDevice '" + uid + "' is already added", HDMApiLog.DEVICES);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public <D extends HomeDeviceDescriptorInternal> void deviceAdded(OperationCreateManual<D> operationCreateManual, HomeDeviceInternal deviceInternal, 
			HomeDeviceSpiInternal deviceSpiInternal, Object data, boolean isAddedToHook) {
		HomeDeviceApiDataCreateManual<D> apiData = (HomeDeviceApiDataCreateManual<D>) data;
		
		// perform special handling if the operation was OperationCreateManualHDM
		OperationCreateManualHDM operationCreateHDM = null;
		// For HDM operations the API properties are not copied here; instead the created device is
		// handed back to the operation.
		if (operationCreateManual instanceof OperationCreateManualHDM) {
			operationCreateHDM = (OperationCreateManualHDM) operationCreateManual;
		} else {
			// set the API properties of the device from the operation data
			DAPropertyArray<String> apiProperties = apiData.convertToProperties();
			if (apiProperties != null) {
				deviceInternal.setApiProperties(apiProperties);
			}
		}
		
		// make the device added for the API
		HomeDeviceImpl device = deviceAddedInternal(deviceInternal, deviceSpiInternal, apiData, null, isAddedToHook);
		
		if (operationCreateHDM != null) {
			// set the HomeDevice to the performed operation
			operationCreateHDM.setDevice(device);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getOperationCreateAutoApiData(Object apiData, HomeDeviceSpiInternal deviceSpiInternal, 
			OperationAddingSpiDevice operation, OperationAddSpi operationAddSpi, boolean isNewDevice) {
		
		// Only new devices get API data; a device that is added again gets null.
		if (isNewDevice) {
			HomeDeviceApiDataCreateAuto deviceApiData = new HomeDeviceApiDataCreateAuto(deviceSpiInternal);
			deviceApiData.create();
			
			return deviceApiData;
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isIncorrectOperationCreateAutoApiData(Object apiData) {
		HomeDeviceApiData deviceApiData = (HomeDeviceApiData) apiData;
		
		// check if there are devices with same UID
		String uid = deviceApiData.getDeviceUID();
		if (this.deviceMap.containsKey(uid)) {
			// A duplicate UID is logged and reported as incorrect data rather than thrown.
			HDMApiLog.errorDevices("The HomeDevice '" + uid + "' is already added", null);
			return true;
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceAdded(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal, Object apiData, boolean isAddedToHook) {
		HomeDeviceApiData deviceApiData = (HomeDeviceApiData) apiData;
		
		// make the device added for the API
		deviceAddedInternal(deviceInternal, deviceSpiInternal, deviceApiData, null, isAddedToHook);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceAdded(HomeDeviceInternal deviceInternal, boolean hasToCreateEvent, boolean isSetDeviceVisible, boolean isNewDevice) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		// notify the hook manager for the added device
		this.apiManager.getHookManager().deviceAdded(device);
		
		// store the device in the file - the device contains UID and configuration now
		if (isNewDevice) {
			this.apiDeviceStorage.storeDevice(device);
		}
		
		// send added event
		if (hasToCreateEvent) {
			this.da.sendEvent(HomeDeviceEvent.deviceAddedEvent(device, this.apiManager.getHomeDeviceEventCreator()));
		}
		
		// invoke zone manager device added
		if (isNewDevice) {
			this.apiManager.getZoneManager().deviceAdded(device, hasToCreateEvent);
		} else {
			this.apiManager.getZoneManager().deviceSpiAdded(device, deviceInternal);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean hookDeviceReAdded(HomeDeviceSpiInternal deviceSpiInternal, HomeDeviceSpiInternal[] addingDeviceSpiInternals, 
			int[] modes, HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
		
		// find the HomeDevice for the device internal
		HomeDeviceImpl device = null;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				// When DA is closed, true is returned, meaning the re-add is treated as handled.
				return true;
			}
			
			HomeDeviceInternal deviceInternal = deviceSpiInternal.getDeviceInternal();
			if (deviceInternal != null && deviceInternal.isVisible()) {
				device = this.apiDevices.get(deviceInternal);
			}
		}
		if (device != null) {
			// notify the hook for the re-added device
			this.apiManager.getHookManager().getDeviceAddHookTracker().deviceReAdded(device, addingDeviceSpiInternals, modes, operationAddSpiMap);
			// True means the hook now owns the re-add; false lets the caller finish it.
			return true;
		}
		
		// the device is re-added finally
		return false;
	}
	
	/**
	 * Internally adds specified device internal to the API.
	 * @param deviceInternal the internal device for API
	 * @param deviceSpiInternal the SPI device internal specified that will be the base of the specific device class object instances
	 * @param apiData the optional API data for the specific device
	 * that is associated with the device internal
	 * @param externalizableHomeDevice the API data supplied for loaded device
	 * @param isAddedToHook indicates if the HomeDevice added for the device is notified in the hook implementation
	 * @return the specific HomeDevice created for specified device internal
	 */
	private HomeDeviceImpl deviceAddedInternal(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal, 
			HomeDeviceApiData apiData, ExternalizableHomeDevice externalizableHomeDevice, boolean isAddedToHook) {
		// get the UID and ConfigurationID from the API data
		String uid;
		ConfigurationID configurationID;
		// When API data is present it supplies the UID and no configuration ID. When it is absent,
		// the device is being loaded from storage and externalizableHomeDevice must not be null,
		// since it supplies both the UID and the configuration ID.
		if (apiData != null) {
			uid = apiData.getDeviceUID();
			configurationID = null;
		} else {
			uid = externalizableHomeDevice.getUID();
			configurationID = externalizableHomeDevice.getConfigurationID();
		}
		
		// create a specific API device
		HomeDeviceImpl device = new HomeDeviceImpl(this, this.manager, deviceInternal, uid, configurationID, isAddedToHook);

		// generate the device class objects
		generateDCO(device, deviceSpiInternal, true);
		
		// store the device to the map by UID and device internal
		this.deviceMap.put(uid, device);
		this.apiDevices.put(deviceInternal, device);
		
		return device;
	}
	
	/**
	 * Generates specific device class objects for specified device based on its SPI internal.
	 * @param device the specific device to use during DCO instance generation and store
	 * @param deviceSpiInternal the SPI device internal specified that will be the base of the specific device class object instances
	 * @param hasToUpdateDCOs indicates whether specified specific device will be notified about DCO generation
	 */
	private void generateDCO(HomeDeviceImpl device, HomeDeviceSpiInternal deviceSpiInternal, boolean hasToUpdateDCOs) {

		// get the device class objects for specified device
		ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = deviceSpiInternal.getDCOSpiInternals();
		// A SPI device with no DCO list produces a device with no DCOs, and in that case
		// internalUpdateDCOs is not called either.
		if (dcoSpiInternals == null) {
			return;
		}
		
		// generate specific DCO instances for each DCO
		DeviceClassDataManagerCore dcDataManager = this.da.getDeviceClassDataManager();
		for (int i = 0, size = dcoSpiInternals.size(); i < size; ++i) {
			DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);
			
			// generate a DCO
			generateDCO(device, dcoSpiInternal, dcDataManager);
		}
		
		// all of the DCO are generated - notify the device from the update
		if (hasToUpdateDCOs) {
			device.internalUpdateDCOs();
		}
	}
	
	/**
	 * Generates DCO instance for specified SPI internal.
	 * @param device the device for which the DCO is generated and stored
	 * @param dcoSpiInternal the SPI internal for the DCO for specified device
	 * @param dcDataManager the device class data manager for DCO instance generation
	 */
	private void generateDCO(HomeDeviceImpl device, DeviceClassObjectSpiInternal dcoSpiInternal, DeviceClassDataManagerCore dcDataManager) {
		
		// skip the DCO which shall not be generated in HDM API implementation
		if (!isDCOSpiAcceptable(dcoSpiInternal)) {
			return;
		}
		
		// generate specific DCO from specified class name
		String deviceClass = dcoSpiInternal.getDeviceClass();
		DeviceClassObjectApiImpl dco = DeviceManager.generateDCO(deviceClass, dcDataManager, this.apiLoader);
		
		// initialize the DCO internal
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		initGeneratedDCO(device, dcoInternal, dco);
	}
	
	/**
	 * Initializes a DCO internal and DCO instance and add them to device.
	 * @param device the HomeDevice to which the DCO to be added
	 * @param dcoInternal the DCO internal
	 * @param dco the DCO to add
	 */
	private static void initGeneratedDCO(HomeDeviceImpl device, DeviceClassObjectInternal dcoInternal, DeviceClassObjectApiImpl dco) {
		// add the DCO to the HomeDevice
		device.addDCO(dcoInternal, dco);
		
		// notify the device class object from generation event 
		dco.kernel.init(device, dcoInternal, dco);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceReAdded(HomeDeviceInternal deviceInternal, boolean hasParent, boolean hasToCreateEvent) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		
		boolean isVisible = deviceInternal.isVisible();
		
		// send re-added event
		if (isVisible && hasToCreateEvent) {
			this.da.sendEvent(HomeDeviceEvent.deviceReAddedEvent(device, this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAddingDeviceSpi(HomeDeviceInternal deviceInternal) {
		// Zone and hook updates apply only to visible devices.
		if (deviceInternal.isVisible()) {
			// perform ZoneManager add change
			HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
			this.apiManager.getZoneManager().deviceSpiAdded(device, deviceInternal);
			
			// notify the hook manager
			this.apiManager.getHookManager().deviceAdded(device);
		}
	}
	
	/**
	 * Checks if adapter has obtain the DeviceClassObjectSpi that should create generated DeviceClassObject.
	 * The method returns false for FunctionalItem DCOs and DCOs with FIM metadata.
	 * @param dcoSpiInternal DeviceClassObjectSpi internal for specified adapter
	 * @return true when the DeviceClassObjectSpi provided by adapter should create generated DeviceClassObject
	 */
	public boolean isDCOSpiAcceptable(DeviceClassObjectSpiInternal dcoSpiInternal) {
		// The FunctionalItem check comes first and is cheap. The FIM metadata lookup below runs
		// only for classes that pass it.
		if (dcoSpiInternal.isImplementFI()) {
			if (HDMApiLog.getDebugDevices()) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				HDMApiLog.debugDevices("The device spi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" 
						+ deviceSpiInternal.getAdapterName() + "' has class '" + dcoSpiInternal.getDCInterface().getName() 
						+ "' extending FunctionalItem interface or its implementation object implements FunctionalItem interface. " 
						+ "The DeviceClassObject will not be created in HDM API implementation");
			}
			return false;
		}
		
		// check if the device contains FIM metadata
		if (this.da.getFIHelper().getItemMetadata(dcoSpiInternal.getDCInterface(), LogInternal.log, HDMApiLog.DEVICES) != null) {
			if (HDMApiLog.getDebugDevices()) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				HDMApiLog.debugDevices("The device spi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" 
						+ deviceSpiInternal.getAdapterName() + "' has class '" + dcoSpiInternal.getDCInterface().getName() 
						+ "' with FIM metadata. The DeviceClassObject will not be created in HDM API implementation");
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceClassObjectAdded(HomeDeviceInternal deviceInternal, DeviceClassObjectInternal dcoInternal, Object generatedDCO, 
			DeviceClassObjectSpiAddedElement dcoSpiAddedElement, boolean hasToCreateEvents, ArrayList<Event> events, 
			boolean hasToNotifyHookManager, boolean isNewDCO) {
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		DeviceClassObjectApiImpl dco = (DeviceClassObjectApiImpl) generatedDCO;
		
		// initialize the DCO
		initGeneratedDCO(device, dcoInternal, dco);
		
		// notify the device from the DCO update
		device.internalUpdateDCOs();
		
		if (deviceInternal.isVisible()) {
			// Events and hook notifications are produced only for visible devices. The device's
			// DCO set is updated regardless of visibility.
			if (hasToCreateEvents) {
				// generate DCO added event
				Event event = HomeDeviceEvent.addDeviceClassObjectEvent(device, dco, this.apiManager.getHomeDeviceEventCreator());
				// When an events list is given, the event is appended to it instead of being sent,
				// so the caller decides when the batch goes out.
				if (events == null) {
					this.da.sendEvent(event);
				} else {
					events.add(event);
				}
			}
			
			// invoke the DeviceAddHook listener for the added DCO
			if (hasToNotifyHookManager) {
				this.apiManager.getHookManager().dcoAdded(device, deviceInternal, dco);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceClassObjectRemoved(HomeDeviceInternal deviceInternal, DeviceClassObjectSpiInternal dcoSpiInternal, 
			boolean hasToCreateEvents, ArrayList<Event> events, boolean hasToNotifyHookManager, boolean hasToRemoveFromStorage) {
		
		// get the internal for removed DCO
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		
		// remove the DCO from the device
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		// A null result means this device never had an API DCO for the internal (for example, it
		// was not acceptable), so no update or event follows.
		DeviceClassObjectApiImpl dco = device.removeDCO(dcoInternal);
		if (dco == null) {
			return;
		}
		
		// internally remove specified DCO
		deviceClassObjectRemovedInternal(device, dco, deviceInternal, hasToCreateEvents, events, hasToNotifyHookManager);
	}
	
	/**
	 * Internally removes specified DCO.
	 * @param device the HomeDevice from which the DCO is removed
	 * @param dco the DCO removed
	 * @param deviceInternal the internal of the HomeDevice from which the DCO is removed
	 * @param hasToCreateEvents determines if the event for the removed DCO shall be generated or not
	 * @param events if not null, the events shall be added to this array instead of send
	 * @param hasToNotifyHookManager determines if the hook listeners from the DeviceAddHook are notified of the removed DCO
	 */
	public void deviceClassObjectRemovedInternal(HomeDeviceImpl device, DeviceClassObjectApiImpl dco, HomeDeviceInternal deviceInternal, 
			boolean hasToCreateEvents, ArrayList<Event> events, boolean hasToNotifyHookManager) {
		
		// notify the device from the DCO update
		device.internalUpdateDCOs();
		
		if (deviceInternal.isVisible()) {
			// generate the device class object removed event
			if (hasToCreateEvents) {
				Event event = HomeDeviceEvent.removeDeviceClassObjectEvent(device, dco, this.apiManager.getHomeDeviceEventCreator());
				if (events == null) {
					this.da.sendEvent(event);
				} else {
					events.add(event);
				}
			}
			
			// invoke the DeviceAddHook listener for the removed DCO
			if (hasToNotifyHookManager) {
				// Only the device internal is passed to the hook manager here, not the removed
				// DCO.
				this.apiManager.getHookManager().dcoRemoved(deviceInternal);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceClassObjectUpdated(DeviceClassObjectInternal dcoInternal, boolean hasToCreateEvents, 
			ArrayList<Event> events, boolean hasSpiModifications) {
		DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		boolean isAcceptable = isDCOSpiAcceptable(dcoSpiInternal);
		
		// find the DCO for specified DCO internal
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		DeviceClassObjectApiImpl dco = device.getDCO(dcoInternal);
		// An existing DCO is dropped when the SPI side changed or when it is no longer acceptable.
		// It is then regenerated below only if it is still acceptable, so a DCO that became
		// unacceptable ends up removed and not recreated.
		if (dco != null && (hasSpiModifications || !isAcceptable)) {
			// remove the DCO so that it is generated again for the changed DCO internal
			device.removeDCO(dcoInternal);
			
			// removed the DCO from the HDM API implementation
			deviceClassObjectRemovedInternal(device, dco, deviceInternal, hasToCreateEvents, events, false);
			// Setting dco to null makes the regeneration branch below run for a DCO that was just
			// removed.
			dco = null;
		}
		
		// no DCO for specified DCO internal exists
		if (dco == null && isAcceptable) {
			// generate specific DCO from specified class name
			String dcName = dcoSpiInternal.getDeviceClass();
			DeviceClassObjectApiImpl generatedObject = DeviceManager.generateDCO(dcName, this.da.getDeviceClassDataManager(), this.apiLoader);
			
			// initialize the generated object completely
			deviceClassObjectAdded(deviceInternal, dcoInternal, generatedObject, null, hasToCreateEvents, events, false, true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceClassObjectSpiAdded(HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectInternal dcoInternal) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeDeviceAdding(HomeDeviceInternal addingDeviceInternal) {
		HomeDeviceImpl device = this.apiDevices.get(addingDeviceInternal);
		
		// remove the device from the adding devices
		this.apiManager.getHookManager().getDeviceAddHookTracker().removeDevice(device);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceRemovedInternal(OperationRemove operationRemove, HomeDeviceInternal deviceInternal, boolean hasToCreateEvent) {
		
		// remove the device from device map by device internal
		HomeDeviceImpl device = this.apiDevices.remove(deviceInternal);
		// remove the device from device map by device UID
		this.deviceMap.remove(device.getUID());
		
		// remove the device from the adding devices of the hook
		this.apiManager.getHookManager().getDeviceAddHookTracker().removeDevice(device);
		
		// remove from storage
		if (deviceInternal.isVisible()) {
			// The storage entry is removed under both the current UID and the initial SPI UID.
			this.apiDeviceStorage.removeDevice(device.getUID(), deviceInternal.getDeviceSpiInternal().getInitialUID());
			
			// send event
			if (hasToCreateEvent) {
				HomeDeviceEventCreator eventCreator = this.apiManager.getHomeDeviceEventCreator();
				this.da.sendEvent(HomeDeviceEvent.deviceRemovedEvent(device, eventCreator));
			}
			
			// invoke the zone manager
			this.apiManager.getZoneManager().deviceRemoved(device, hasToCreateEvent);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean removeApiData(OperationRemove operationRemove, DeviceSpiRemovingData deviceRemovingData, HomeDeviceInternal deviceInternal) {
		
		// change the device UID as it is initial SPI UID
		String newUID = deviceRemovingData.getNewUID();
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		String oldUID = device.getUID();
		
		boolean hasApiData = false;
		// This reuses the UID switch logic: 0 means the UID changed, 1 means it was already equal,
		// and 2 means another device holds the target UID. Case 1 falls through with hasApiData
		// still false.
		switch (setDeviceUID(device, deviceInternal, oldUID, newUID)) {
			// the device UID is changed
			case 0: {
				hasApiData = true;
				break;
			}
			// can't remove the device as there is other device with same UID - fail the operation and continue
			case 2: {
				String message = "The device with UID '" + oldUID + "' cannot be removed. There is other device with UID '" + newUID + '\'';
				// The operation's API code and error message are overwritten only when the code is
				// currently 11; any other code already set on the operation is kept. The method
				// still returns false in every case.
				if (operationRemove.getApiCode() == 11) {
					operationRemove.setErrorMessage(message);
					operationRemove.setApiCode(17);
				}
				if (HDMApiLog.getDebugDevices()) {
					HDMApiLog.debugDevices(message);
				}
				return false;
			}
		}
		
		// remove the configuration data
		boolean isVisible = deviceInternal.isVisible();
		// A configuration ID counts as API data even when the UID did not change, so clearing it
		// alone is enough to make the device get stored again.
		if (device.getConfigurationID() != null) {
			hasApiData = true;
			device.setConfigurationID(null);
		}
		
		// update the information in the storage file
		if (hasApiData && isVisible) {
			this.apiDeviceStorage.storeDevice(device);
		}
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dcoPropertyChanged(DeviceClassObjectInternal dcoInternal, String propertyName, Object value, 
			Object oldValue, boolean isDefault, boolean isPending) {
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		synchronized (this.lock) {
			// find the API device and API DCO
			if (this.da.isClosed() || !deviceInternal.isVisible()) {
				return;
			}
			
			HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
			// Both device and DCO may be absent, for example for a DCO that was not acceptable;
			// such property changes produce no event.
			DeviceClassObjectApiImpl dco = device == null ? null : device.getDCO(dcoInternal);
			if (dco == null) {
				return;
			}
			
			// send the event from the device class object property change
			if (this.da.isPlatformStopping()) {
				return;
			}
			this.da.sendEvent(HomeDeviceEvent.dcoPropertyChangedEvent(device, dco, propertyName, value, isDefault, isPending, 
					this.apiManager.getHomeDeviceEventCreator()));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object modifyPropertyHook(DeviceClassObjectInternal dcoInternal, String propertyName, Object value) {
		DeviceClassObjectApiImpl dco;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				// When DA is closed or no DCO is found, the value is returned unchanged, so the
				// hook has no effect in those cases.
				return value;
			}
			// find the device class object and perform the operation
			dco = getDeviceClassObject(dcoInternal);
		}
		if (dco == null) {
			return value;
		}
		
		// call the operation
		return dco.kernel.modifyPropertyHook(propertyName, value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal, String property) throws Throwable {
		
		// get the internal for specified DCO
		HomeDeviceImpl device;
		DeviceClassObjectApiImpl dco;
		int getterIndex;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				// Code 1 is used only for the stopped state; the lookup failures below all use
				// code 2, so callers can tell the two cases apart by the code.
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}
			
			// find the device and DCO
			DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
			if (dcoInternal == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no internal device for device spi '" + deviceSpiInternal.getSpiUID() 
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
			device = (deviceInternal == null) ? null : this.apiDevices.get(deviceInternal);
			if (device == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no HomeDevice for device spi '" + deviceSpiInternal.getSpiUID() 
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			
			// find the DCO
			String dcName = dcoSpiInternal.getDeviceClass();
			dco = device.getDCO(dcoInternal);
			if (dco == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' doesn't have device class '" + dcName + '\'');
			}
			
			// find the indexes for the device class
			HDMApiIndexes indexes = this.apiLoader.getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' has device class '" + dcName + "' but method indexes are not processed");
			}
			// Only the getter index is looked up under the lock; the getter runs outside it, so a
			// getter that calls back into this manager does not run while this thread holds the
			// lock.
			getterIndex = indexes.getPropertyGetter(property);
		}
		
		// get the property value
		return dco.methodSecure(getterIndex, null, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal, String property, Object value) throws Throwable {
		// get the internal for specified DCO
		HomeDeviceImpl device;
		DeviceClassObjectApiImpl dco;
		int setterIndex;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}
			
			// find the device and DCO
			DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
			if (dcoInternal == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no internal device for device spi '" + deviceSpiInternal.getSpiUID() 
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
			device = (deviceInternal == null) ? null : this.apiDevices.get(deviceInternal);
			if (device == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no HomeDevice for device spi '" + deviceSpiInternal.getSpiUID()
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			
			// find the DCO
			String dcName = dcoSpiInternal.getDeviceClass();
			dco = device.getDCO(dcoInternal);
			if (dco == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' doesn't have device class '" + dcName + '\'');
			}
			
			// find the indexes for the device class
			HDMApiIndexes indexes = this.apiLoader.getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' has device class '" + dcName + "' but method indexes are not processed");
			}
			// The setter index depends on both the property name and the runtime value, so the
			// value's type takes part in choosing the setter; the setter itself runs after the
			// lock is released.
			setterIndex = indexes.getPropertySetter(property, value);
		}
		
		// set the property value
		dco.methodSecure(setterIndex, value, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object invokeDCOSpiOperation(DeviceClassObjectSpiInternal dcoSpiInternal, String operation, Object[] params) throws Throwable {
		// get the internal for specified DCO
		HomeDeviceImpl device;
		DeviceClassObjectApiImpl dco;
		int operationIndex;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}
			
			// find the device and DCO
			DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
			if (dcoInternal == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no internal device for device spi '" + deviceSpiInternal.getSpiUID() 
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
			device = (deviceInternal == null) ? null : this.apiDevices.get(deviceInternal);
			if (device == null) {
				HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
				throw new InternalException((byte) 2, "There is no HomeDevice for device spi '" + deviceSpiInternal.getSpiUID() 
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			
			// find the DCO
			String dcName = dcoSpiInternal.getDeviceClass();
			dco = device.getDCO(dcoInternal);
			if (dco == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' doesn't have device class '" + dcName + '\'');
			}
			
			// find the indexes for the device class
			HDMApiIndexes indexes = this.apiLoader.getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2, "The HomeDevice '" + device.getUID() 
						+ "' has device class '" + dcName + "' but method indexes are not processed");
			}
			// The operation index is resolved inside the lock against the loader indexes, but the
			// method itself is invoked after the lock is released, so a slow device operation
			// never blocks other threads that need the lock.
			operationIndex = indexes.getOperation(operation, params);
		}
		
		// A call with exactly one parameter is passed to methodSecure as a lone argument with
		// params set to null, so the callee gets either one argument or the full array, never a
		// one-element array. With params {5}, the call becomes methodSecure(index, 5, null); with
		// {5, 6}, it becomes methodSecure(index, null, {5, 6}).
		Object argument = null;
		// a single parameter is passed as argument
		if (params != null && params.length == 1) {
			argument = params[0];
			params = null;
		}
		
		// call the operation
		return dco.methodSecure(operationIndex, argument, params);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeDCOModifyHooks(DeviceClassObjectInternal dcoInternal) {
		// Unlike modifyPropertyHook, this lookup is not done under the lock.
		DeviceClassObjectApiImpl dco = getDeviceClassObject(dcoInternal);
		if (dco != null) {
			// remove the hooks from the DCO instance
			dco.kernel.setModifyHooks(null);
		}
	}
	
	/**
	 * Returns the proxy device class object for specified DCO internal.
	 * @param dcoInternal the internal of which proxy object is required
	 * @return the device class object for specified DCO internal
	 */
	private DeviceClassObjectApiImpl getDeviceClassObject(DeviceClassObjectInternal dcoInternal) {
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		HomeDeviceImpl device = this.apiDevices.get(deviceInternal);
		return device == null ? null : device.getDCO(dcoInternal);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void invalidateDevice(HomeDeviceInternal deviceInternal) {
		this.apiManager.getZoneManager().invalidateDevice(deviceInternal);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void invalidateDCO(DeviceClassObjectInternal dcoInternal) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dcoInitialized(DeviceClassObjectInternal dcoInternal) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dcosInitialized(HomeDeviceInternal deviceInternal) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deviceConfiguredAddToHook(HomeDeviceInternal deviceInternal, OperationAccept operationAccept) {
		// Devices that are absent or belong to a closed DA are not passed to the hook.
		HomeDeviceImpl device;
		synchronized (this.lock) {
			if (this.da.isClosed()) {
				return;
			}
			device = this.apiDevices.get(deviceInternal);
		}
		if (device == null) {
			return;
		}
		
		this.apiManager.getHookManager().getDeviceAddHookTracker().deviceConfigured(device, operationAccept);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Set<HomeDeviceInternal> getDeviceInternals() {
		// This returns the live key set of apiDevices, not a copy, so later additions and removals
		// show through it.
		return this.apiDevices.keySet();
	}
	
	/**
	 * Returns the map of the API specific devices.
	 * @return the map of the API specific devices
	 */
	public HashMap<HomeDeviceInternal, HomeDeviceImpl> getApiDevices() {
		// This returns the live map itself; callers that change it change this manager's state.
		return this.apiDevices;
	}
	
	/**
	 * Returns the device storage management object for typed values storage.
	 * @return the device storage management object for typed values storage
	 */
	public HDMApiDeviceStorage getApiDeviceStorage() {
		return this.apiDeviceStorage;
	}
	
	/**
	 * Returns the implementation of the HomeDeviceAdmin service.
	 * @return the implementation of the HomeDeviceAdmin service
	 */
	public HomeDeviceAdmin getHomeDeviceAdmin() {
		return this.homeDeviceAdmin;
	}
	
	/**
	 * Returns the device manager in NHDM.
	 * @return the device manager in NHDM
	 */
	public DeviceManager getDeviceManager() {
		return this.manager;
	}
	
	/**
	 * Returns the configuration for device event types generation.
	 * @return the configuration for device event types generation
	 */
	public ConfigDeviceEventsImpl getDevicesEventsConfig() {
		return this.deviceEventsConfig;
	}
	
	/**
	 * Returns the loader for HDM API.
	 * @return the loader for HDM API.
	 */
	public HDMApiLoader getApiLoader() {
		return this.apiLoader;
	}
	
	/**
	 * Returns the manager for HDM API.
	 * @return the manager for HDM API.
	 */
	public HDMApiManager getApiManager() {
		return this.apiManager;
	}
	
	/**
	 * Returns the security implementation.
	 * @return the security implementation
	 */
	public HDMApiDeviceSecurityImpl getSecurityImpl() {
		return this.secImpl;
	}
	
	/**
	 * Returns the Device Access manager.
	 * @return the Device Access manager
	 */
	public DACore getDA() {
		return this.da;
	}
	
	/**
	 * Returns the activator.
	 * @return the activator
	 */
	public Activator getActivator() {
		return this.activator;
	}
}
