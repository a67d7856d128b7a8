/*
 * Wraps one internal home device record and exposes it through the public HomeDevice API, turning
 * internal state into API values such as empty strings for missing text and API device objects for
 * parent and child links. Most mutators and several getters have two forms: the public one, when
 * BaseSecurity.hasSecurity() is true, asks the security helper to run an action code through
 * privileged(), and otherwise calls the matching *Secure method directly. Secure setters mostly
 * run the device validation hook and then hand the write to HDMApiDeviceManager, so this object
 * never stores those values itself. Reads of shared device state synchronize on the DeviceManager
 * lock, and after the manager is closed they return null. Device class objects are held in a
 * HomeDeviceApiDCOs container that starts empty and is filled through addDCO and
 * internalUpdateDCOs.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusErrorInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.Sensor;
import com.zalnoren.mbs.services.hdm.config.ConfigurationID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeDeviceImpl implements HomeDevice {
	/**
	 * Class names that getDeviceClassObjectSecure rejects; it compares them as strings because its
	 * argument is a class name, not a Class.
	 */
	private final static String CLASS_ACTUATOR = Actuator.class.getName();
	private final static String CLASS_SENSOR = Sensor.class.getName();
	private final static String CLASS_OBJECT = Object.class.getName();
	private final static String CLASS_DCO = DeviceClassObject.class.getName();
	private final static String CLASS_DCO_IMPL = DeviceClassObjectApiImpl.class.getName();
	
	/**
	 * The device manager for this home device.
	 */
	private DeviceManager manager;
	
	/**
	 * Used for the security helper, the validation hooks, the actual property writes and the
	 * mapping from internal devices to their HomeDeviceImpl objects.
	 */
	private HDMApiDeviceManager apiDeviceManager;
	
	/**
	 * The internal home device object for this home device.
	 */
	private HomeDeviceInternal deviceInternal;
	
	/**
	 * The device class objects of the current home device.
	 */
	private HomeDeviceApiDCOs dcos;
	
	/**
	 * The identity of this device.
	 */
	private String uid;
	
	/**
	 * This field indicates if this home device is added to the internal hook.
	 */
	private boolean isAddedToHook;
	
	/**
	 * The configuration identifier of this home device.
	 */
	private ConfigurationID configurationID;
	
	
	/**
	 * Only stores references and creates an empty DCO container; nothing is validated or
	 * registered here.
	 */
	public HomeDeviceImpl(HDMApiDeviceManager apiDeviceManager, DeviceManager manager, HomeDeviceInternal deviceInternal, String uid, ConfigurationID configurationID, boolean isAddedToHook) {
		this.apiDeviceManager = apiDeviceManager;
		this.manager = manager;
		this.deviceInternal = deviceInternal;
		this.uid = uid;
		this.configurationID = configurationID;
		this.isAddedToHook = isAddedToHook;
		
		this.dcos = new HomeDeviceApiDCOs();
	}
	
	
	/**
	 * Gets the internal home device object.
	 * 
	 * @return The internal home device object.
	 */
	public HomeDeviceInternal getDeviceInternal() {
		return this.deviceInternal;
	}
	
	
	
	@Override
	public String getVendor() {
		String vendor = this.deviceInternal.getVendor();
		
		// A null vendor becomes an empty string, so callers never receive null; the other text
		// getters follow the same rule.
		return vendor == null ? "" : vendor;
	}
	
	public void setVendor(String vendor) {
		// The permission check runs before the privileged call, and HD_SET_VENDOR selects the
		// operation; without security the secure variant runs with no permission check at all.
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_VENDOR, this, vendor);
		} else {
			setVendorSecure(vendor);
		}
	}
	
	/**
	 * The validation hook sees the property name "vendor", the new value and the pool manager
	 * before the API device manager is asked to store it.
	 */
	public void setVendorSecure(String vendor) {
		// validate vendor
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, "vendor", vendor, this.manager.getDA().getPoolManager());
		
		this.apiDeviceManager.setDeviceVendor(this, vendor);
	}
	
	
	
	@Override
	public String getVersion() {
		String version = this.deviceInternal.getVersion();
		
		return version == null ? "" : version;
	}
	
	public void setVersion(String version) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_VERSION, this, version);
		} else {
			setVersionSecure(version);
		}
	}
	
	public void setVersionSecure(String version) {
		// validate version
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, "version", version, this.manager.getDA().getPoolManager());
		
		this.apiDeviceManager.setDeviceVersion(this, version);
	}
	
	
	
	@Override
	public String getUID() {
		// Returns the cached uid field rather than reading deviceInternal; only setUIDInternal
		// changes this field.
		return this.uid;
	}
	
	public void setUID(String uid) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_UID, this, uid);
		} else {
			setUIDSecure(uid);
		}
	}
	
	public void setUIDSecure(String uid) {
		// validate UID
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, "UID", uid, this.manager.getDA().getPoolManager());
		
		// Does not assign the uid field itself; the cached value changes only through
		// setUIDInternal.
		this.apiDeviceManager.setDeviceUID(this, uid);
	}
	
	/**
	 * Assigns the cached UID directly, with no security check and no validation hook.
	 */
	public void setUIDInternal(String uid) {
		this.uid = uid;
	}

	
	
	@Override
	public ProtocolAdapterInfo getProtocolAdapterInfo() {
		if (BaseSecurity.hasSecurity()) {
			// Unlike the setters, the security path here makes no separate permission check before
			// the privileged call.
			return (ProtocolAdapterInfo)this.apiDeviceManager.getSecurityImpl().privileged(HDMApiDeviceSecurityImpl.HD_GET_PA_INFO, this);
		}
		
		return getProtocolAdapterInfoSecure();
	}
	
	public ProtocolAdapterInfo getProtocolAdapterInfoSecure() {
		// The adapter is looked up by the device's adapter name; when no adapter is found the
		// result is null.
		AdapterInternal adapterInternal = this.manager.getAdapterInternal(this.deviceInternal.getAdapterName());
		
		return adapterInternal == null ? null : (ProtocolAdapterInfo)adapterInternal.getRawAdapterInfo();
	}
	
	
	
	@Override
	public String getName() {
		String name = this.deviceInternal.getName();
		
		return name == null ? "" : name;
	}
	
	public void setName(String name) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_NAME, this, name);
		} else {
			setNameSecure(name);
		}
	}
	
	public void setNameSecure(String name) {
		// validate name
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, "name", name, this.manager.getDA().getPoolManager());
		
		this.apiDeviceManager.setDeviceName(this, name);
	}
	
	
	
	@Override
	public String getType() {
		String type = this.deviceInternal.getType();
		
		return type == null ? "" : type;
	}
	
	public void setType(String type) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_TYPE, this, type);
		} else {
			setTypeSecure(type);
		}
	}
	
	public void setTypeSecure(String type) {
		// validate type
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, "type", type, this.manager.getDA().getPoolManager());
		
		this.apiDeviceManager.setDeviceType(this, type);
	}
	
	
	
	@Override
	public long getTimestampAdded() {
		// Read without taking the manager lock, unlike getStatus and getError.
		return this.deviceInternal.getTimestampAdded();
	}
	
	
	
	@Override
	public int getStatus() {
		StatusInternal status;
		
		// Only the read of the internal status is done under the lock; the conversion to the API
		// integer happens after the lock is released.
		synchronized (this.manager.getLock()) {
			status = this.deviceInternal.getStatus();
		}
		
		return HDMApiUtility.getStatus(status);
	}

	
	
	@Override
	public HomeDeviceError getError() {
		StatusErrorInternal error;
		
		synchronized (this.manager.getLock()) {
			// The error is taken from the status object while the lock is held, so both come from
			// the same moment.
			error = this.deviceInternal.getStatus().getError();
		}
		
		return HDMApiUtility.getError(error);
	}

	
	
	/**
	 * Returns null both after the manager is closed and when the device has no properties, so
	 * callers never get an empty map from here.
	 */
	public Map<String, String> getProperties() {
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			int size = getAdditionalPropertiesSize();
			
			if (size == 0) {
				// null on zero
				return null;
			}
			
			// Capacity is the combined count with load factor 1.0, so that many entries fit
			// without a resize; with 3 API and 2 SPI properties the map is created for 5.
			HashMap<String, String> result = new HashMap<String, String>(size, 1.0f);
		
			putAdditionalProperties(result, true, true);
			
			return result;
		}
	}
	
	/**
	 * Adds the API and SPI counts; a key present in both arrays is counted twice, so the sum is an
	 * upper bound of the distinct keys.
	 */
	public int getAdditionalPropertiesSize() {
		DAPropertyArray<String> apiProperties = this.deviceInternal.getApiProperties();
		
		int size = apiProperties == null ? 0 : apiProperties.size();
		
		size += this.deviceInternal.getSpiPropertiesSize();
		
		return size;
	}
	

	/**
	 * Add the properties of this home device to the specified map.
	 * 
	 * @param properties the map to put the entries to
	 * @param putSpiProps true/false if the SPI properties to be put
	 * @param putApiProps true/false if the API properties to be put
	 */
	public void putAdditionalProperties(Map<String, ? super String> properties, boolean putSpiProps, boolean putApiProps) {
		// API entries are written first and SPI entries second, so the SPI value is written last
		// for any shared key.
		if (putApiProps) {
			DAPropertyArray<String> apiProperties = this.deviceInternal.getApiProperties();
			
			if (apiProperties != null) {
				apiProperties.toMap(properties);
			}
		}
		
		if (putSpiProps) {
			// SPI properties are reached through the SPI device here, while the size in
			// getAdditionalPropertiesSize comes from deviceInternal.getSpiPropertiesSize.
			DAPropertyArray<String> spiProperties = this.deviceInternal.getDeviceSpiInternal().getSpiProperties();
			
			if (spiProperties != null) {
				spiProperties.toMap(properties);
			}
		}
	}
	
	
	@Override
	public String getProperty(String property) {
		if (BaseSecurity.hasSecurity()) {
			return (String)this.apiDeviceManager.getSecurityImpl().privileged(HDMApiDeviceSecurityImpl.HD_GET_PROPERTY, this, property);
		}
		
		return getPropertySecure(property);
	}
	
	/**
	 * Lookup order is SPI exact key, SPI trimmed lowercase key, API exact key, API trimmed
	 * lowercase key; the first non-null value wins. For " Model " the exact lookups miss and
	 * "model" is tried next.
	 */
	public String getPropertySecure(String property) {
		if (property == null) {
			// The return after this call is reached only if the helper returns instead of
			// throwing.
			Utility.throwIllegalArgumentException(
					"The method getProperty is invoked with 'null' property for home device '" + this.uid + '\'',
					HDMApiLog.DEVICES);
			
			return null;
		}
		
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
		
			String lowercaseProperty = null;
			// Zero marks a hash that has not been computed yet; a key whose real hash is zero is
			// just hashed again, giving the same value.
			int hashCode = 0;
			int lowerPropertyHashCode = 0;
			
			DAPropertyArray<String> spiProperties = this.deviceInternal.getDeviceSpiInternal().getSpiProperties();
			
			if (spiProperties != null) {
				// Hashes are computed lazily and reused between the SPI and API arrays, so each
				// key form is hashed at most once per call.
				hashCode = property.hashCode();
				String result = spiProperties.get(property, hashCode);
				
				if (result == null) {
					// exact case failed, try the trimmed lowercase key
					lowercaseProperty = property.trim().toLowerCase();
					lowerPropertyHashCode = lowercaseProperty.hashCode();
					
					result = spiProperties.getLowercase(lowercaseProperty, lowerPropertyHashCode);
				}
				
				if (result != null) {
					return result;
				}
			}
		
			DAPropertyArray<String> apiProperties = this.deviceInternal.getApiProperties();
			
			if (apiProperties == null) {
				// no api properties available
				return null;
			}
			
			// The hash is computed here only when there were no SPI properties to look in.
			if (hashCode == 0) {
				hashCode = property.hashCode();
			}
			
			String result = apiProperties.get(property, hashCode);
			
			if (result != null) {
				return result;
			}
			
			// The trimmed lowercase key is built here only if the SPI lookup did not already build
			// it.
			if (lowercaseProperty == null) {
				lowercaseProperty = property.trim().toLowerCase();
				lowerPropertyHashCode = lowercaseProperty.hashCode();
			}
			
			return apiProperties.getLowercase(lowercaseProperty, lowerPropertyHashCode);
		}
	}
	
	
	public void setProperties(Map<String, String> properties) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_PROPERTIES, this, properties);
		} else {
			setPropertiesSecure(properties);
		}
	}
	
	/**
	 * Unlike setPropertySecure, no validation hook runs for a whole map; it is logged and handed
	 * to the API device manager as it is.
	 */
	public void setPropertiesSecure(Map<String, String> properties) {
		if (HDMApiLog.getDebugDevices()) {
			HDMApiLog.debugDevices(
					"The method setProperties of home device '" + this.uid + "' is invoked with properties '" + properties + '\'');
		}
		
		this.apiDeviceManager.setDeviceAdditionalProperties(this, properties);
	}
	
	
	public void setProperty(String property, String value) {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_SET_PROPERTY, this, property, value);
		} else {
			setPropertySecure(property, value);
		}
	}
	
	/**
	 * The debug log runs before validation, so rejected values are logged too.
	 */
	public void setPropertySecure(String property, String value) {
		if (HDMApiLog.getDebugDevices()) {
			HDMApiLog.debugDevices(
					"The method setProperty of home device '" + this.uid + "' is invoked with property '" +
					property + "' and value '" + value + '\'');
		}
		
		// validate property and value
		this.apiDeviceManager.getApiManager().getHookManager()
			.getDeviceValidateHookTracker()
			.validateProperty(this, property, value, this.manager.getDA().getPoolManager());
		
		// The internal device is passed along with this object so the manager can write to it
		// directly.
		this.apiDeviceManager.setDeviceAdditionalProperty(this, this.deviceInternal, property, value);
	}
	
	
	
	public void refresh() {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			secImpl.checkHomeDevicePermissionDevice(this);
			
			secImpl.privileged(HDMApiDeviceSecurityImpl.HD_REFRESH, this);
		} else {
			refreshSecure();
		}
	}
	
	/**
	 * getStatus takes the lock itself, so the lock is not held while forcePolling runs.
	 */
	public void refreshSecure() {
		// -1 is the removed status
		if (getStatus() != -1) {
			if (HDMApiLog.getDebugDevices()) {
				HDMApiLog.debugDevices("The home device '" + this.uid + "' will be refreshed");
			}
		
			this.deviceInternal.getDeviceSpiInternal().forcePolling();
		} else {
			if (HDMApiLog.getDebugDevices()) {
				HDMApiLog.debugDevices("The status of home device '" + this.uid + "' is REMOVED and refresh is skipped", null);
			}
		}
	}
	
	
	
	@Override
	public String getParentUID() {
		// Goes through getParentDeviceUnsecure, so under security a parent the caller may not
		// access is reported as null.
		HomeDeviceImpl parentInternal = getParentDeviceUnsecure();
		
		return parentInternal != null ? parentInternal.getUID() : null;
	}
	
	public HomeDevice getParent() {
		return getParentDeviceUnsecure();
	}
	
	
	/**
	 * Under security the parent is fetched through the privileged call and then returned only if
	 * the caller has permission on it; otherwise the result is null, the same as having no parent.
	 */
	private HomeDeviceImpl getParentDeviceUnsecure() {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			HomeDeviceImpl parentFull = (HomeDeviceImpl)secImpl.privileged(HDMApiDeviceSecurityImpl.HD_GET_PARENT, this);
			
			return (parentFull != null && secImpl.hasHomeDevicePermission(parentFull)) ? parentFull : null;
		} else {
			return getParentDeviceSecure();
		}
	}
	
	public HomeDeviceImpl getParentDeviceSecure() {
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			// Returns null when there is no internal parent or when the manager has no API device
			// for it.
			HomeDeviceInternal parentDeviceInternal = this.deviceInternal.getParentDeviceInternal();
			
			if (parentDeviceInternal == null) {
				return null;
			}
			
			return this.apiDeviceManager.getHomeDeviceInternal(parentDeviceInternal);
		}
	}
	
	/**
	 * Unlike getParentDeviceSecure, this takes no lock and does not check whether the manager is
	 * closed.
	 */
	public String getParentDeviceUIDInternal() {
		HomeDeviceInternal parentDeviceInternal = this.deviceInternal.getParentDeviceInternal();
		
		HomeDeviceImpl parentDevice = parentDeviceInternal == null ? null:this.apiDeviceManager.getHomeDeviceInternal(parentDeviceInternal);
	
		return parentDevice == null ? null : parentDevice.getUID();
	}
	
	public HomeDeviceImpl getTopParentDeviceInternal() {
		// The top ancestor is resolved on the SPI side and then mapped back to an internal device.
		HomeDeviceSpiInternal parentDeviceSpiInternal = this.deviceInternal.getDeviceSpiInternal().getTopParentDeviceSpiInternal();
		
		HomeDeviceInternal parentDeviceInternal = parentDeviceSpiInternal == null ? null : parentDeviceSpiInternal.getDeviceInternal();
		
		if (parentDeviceInternal == null) {
			return null;
		}
		
		// When this device is its own top ancestor it returns this without a manager lookup.
		return parentDeviceInternal == this.deviceInternal ? this : this.apiDeviceManager.getHomeDeviceInternal(parentDeviceInternal);
	}
	
	
	
	/**
	 * Returns null when there is no child list and an empty array when the list is empty.
	 */
	public String[] getChildUIDs() {
		ArrayList<HomeDeviceImpl> children = getChildDevicesUnsecure();
	
		return children == null ? null : getUIDs(children);
	}
	
	private static String[] getUIDs(ArrayList<HomeDeviceImpl> devices) {
		String[] result = new String[devices.size()];
		
		// The array keeps the order of the child list.
		for (int i = 0; i < result.length; i++) {
			result[i] = devices.get(i).getUID();
		}
		
		return result;
	}
	
	
	public HomeDevice[] getChildren() {
		ArrayList<HomeDeviceImpl> children = getChildDevicesUnsecure();
	
		return children == null ? null : HDMApiUtility.getHomeDevices(children);
	}
	
	/**
	 * Under security the privileged call yields every child, and getAccessibleHomeDevices then
	 * narrows it to the ones the caller may access.
	 */
	private ArrayList<HomeDeviceImpl> getChildDevicesUnsecure() {
		if (BaseSecurity.hasSecurity()) {
			HDMApiDeviceSecurityImpl secImpl = this.apiDeviceManager.getSecurityImpl();
			
			@SuppressWarnings("unchecked")
			ArrayList<HomeDeviceImpl> children = (ArrayList<HomeDeviceImpl>)secImpl.privileged(HDMApiDeviceSecurityImpl.HD_GET_CHILDREN, this);
			
			return children == null ? null : HDMApiDeviceSecurityImpl.getAccessibleHomeDevices(this.apiDeviceManager.getDA(), children);
		} else {
			return getChildDevicesSecure();
		}
	}
	
	public ArrayList<HomeDeviceImpl> getChildDevicesSecure() {
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			return getChildDevicesInternal();
		}
	}
	
	/**
	 * Children with no internal device or no API device are dropped, so the result may be shorter
	 * than the SPI child list; a null SPI list gives null, not an empty list.
	 */
	public ArrayList<HomeDeviceImpl> getChildDevicesInternal() {
		ArrayList<HomeDeviceSpiInternal> childDeviceSpiInternals = this.deviceInternal.getDeviceSpiInternal().getChildDeviceSpiInternals();
		
		if (childDeviceSpiInternals == null) {
			return null;
		}
		
		int size = childDeviceSpiInternals.size();
		
		ArrayList<HomeDeviceImpl> deviceChildren = new ArrayList<HomeDeviceImpl>(size);
		
		for (int i = 0; i < size; i++) {
			HomeDeviceInternal childDeviceInternal = childDeviceSpiInternals.get(i).getDeviceInternal();
			
			HomeDeviceImpl childDevice = childDeviceInternal == null ? null : this.apiDeviceManager.getHomeDeviceInternal(childDeviceInternal);
			
			// children without an API device are skipped
			if (childDevice != null) {
				deviceChildren.add(childDevice);
			}
		}
		
		return deviceChildren;
	}
	
	
	
	/**
	 * Takes no lock and makes no closed check, unlike getDeviceClassObjects.
	 */
	public DeviceClassObjectApiImpl[] getDeviceClassObjectsArray() {
		return this.dcos.getDeviceClassObjectsArray();
	}
	
	
	public void addDCO(DeviceClassObjectInternal dcoInternal, DeviceClassObjectApiImpl dco) {
		this.dcos.addDCO(dcoInternal, dco);
	}
	
	public DeviceClassObjectApiImpl removeDCO(DeviceClassObjectInternal dcoInternal) {
		return this.dcos.removeDCO(dcoInternal);
	}
	
	
	/**
	 * Internally updates DCOs api by SPI DCOs.
	 */
	public void internalUpdateDCOs() {
		// The DA instance from the API device manager is passed so the container can resolve the
		// SPI device class objects.
		this.dcos.internalUpdateDCOs(this.apiDeviceManager.getDA());
	}
	
	
	public DeviceClassObjectApiImpl getDCO(DeviceClassObjectInternal dcoInternal) {
		return this.dcos.getDCO(dcoInternal);
	}
	
	
	
	/**
	 * Returns null after the manager is closed; otherwise it takes the device class names from the
	 * DCO container while holding the lock.
	 */
	public String[] getDeviceClasses() {
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			return getDeviceClassesInternal();
		}
	}
	
	public String[] getDeviceClassesInternal() {
		return this.dcos.getDeviceClasses();
	}
	
	
	/**
	 * Same closed check and lock as getDeviceClasses, but returns the device class objects
	 * themselves.
	 */
	@Override
	public DeviceClassObject[] getDeviceClassObjects() {
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			return this.dcos.getDeviceClassObjectsArray();
		}
	}
	
	
	@Override
	public DeviceClassObject getDeviceClassObject(String deviceClass) {
		if (BaseSecurity.hasSecurity()) {
			return (DeviceClassObject)this.apiDeviceManager.getSecurityImpl().privileged(HDMApiDeviceSecurityImpl.HD_GET_DCO, this, deviceClass);
		}
		
		return getDeviceClassObjectSecure(deviceClass);
	}
	
	/**
	 * Rejects null and the generic base types by name, then loads the class outside the lock; any
	 * Throwable from loading is logged as a warning and gives null.
	 */
	public DeviceClassObjectApiImpl getDeviceClassObjectSecure(String deviceClass) {
		if (deviceClass == null || CLASS_ACTUATOR.equals(deviceClass) || CLASS_SENSOR.equals(deviceClass) || CLASS_OBJECT.equals(deviceClass) ||
				CLASS_DCO.equals(deviceClass) || CLASS_DCO_IMPL.equals(deviceClass)) {
			// null or blacklisted device class -- log a warning and return null
			HDMApiLog.warningDevices("The specified device class '" + deviceClass + "' is incorrect");
			
			return null;
		}
		
		Class<?> deviceClazz;
		
		try {
			// The device class loader turns the name into a Class, which the DCO container uses as
			// its lookup key.
			deviceClazz = getDeviceManager().getDA().getDeviceClassLoader().loadDeviceClass(deviceClass);
		} catch (Throwable t) {
			// cannot access this device class
			HDMApiLog.warningDevices("The specified device class '" + deviceClass + "' is not found", t);
			
			return null;
		}
		
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			return this.dcos.getDeviceClassObject(deviceClazz);
		}
	}
	
	
	/**
	 * Compares Class objects by identity instead of names, so no class loading is needed before
	 * the lookup.
	 */
	public <T> T getDeviceClassObject(Class<T> deviceClass) {
		if (deviceClass == null || deviceClass == Actuator.class || deviceClass == Sensor.class ||
	            deviceClass == Object.class || deviceClass == DeviceClassObject.class || deviceClass == DeviceClassObjectApiImpl.class) {
			HDMApiLog.warningDevices("The specified device class '" + (deviceClass == null ? "null" : deviceClass.getName()) + "' is incorrect");
			
			return null;
		}
		
		synchronized (this.manager.getLock()) {
			if (this.manager.isClosed()) {
				// late operation -- after stop
				return null;
			}
			
			// The container returns the object already typed as T, so callers need no cast.
			return this.dcos.getDeviceClassObjectGenerics(deviceClass);
		}
	}
	
	
	/**
	 * Gets the configuration identifier of this home device.
	 * 
	 * @return the configuration identifier of this home device
	 */
	public ConfigurationID getConfigurationID() {
		return this.configurationID;
	}
	
	/**
	 * Set the configuration identifier of this home device.
	 * 
	 * @param configurationID the configuration identifier of this home device
	 */
	public void setConfigurationID(ConfigurationID configurationID) {
		this.configurationID = configurationID;
	}
	
	
	/**
	 * Sets the value of the current home device that indicates if this device is added
	 * to the internal end devices hook.
	 * 
	 * @param isAddedToHook indicates if this home device is added to the internal end devices hook
	 */
	public void setAddedToHook(boolean isAddedToHook) {
		this.isAddedToHook = isAddedToHook;
	}
	
	/**
	 * Gets the value of the current home device that indicates if this device is added
	 * to the internal end devices hook.
	 * 
	 * @return true/false if this home device is added to the internal hook or not
	 */
	public boolean isAddedToHook() {
		return this.isAddedToHook;
	}
	
	
	/**
	 * Gets the device manager of the current home device.
	 * 
	 * @return The device manager of this home device.
	 */
	public DeviceManager getDeviceManager() {
		return this.manager;
	}
	
	/**
	 * Gets the API device manager of the current home device.
	 * 
	 * @return The API device manager of this home device.
	 */
	public HDMApiDeviceManager getApiDeviceManager() {
		return this.apiDeviceManager;
	}
}
