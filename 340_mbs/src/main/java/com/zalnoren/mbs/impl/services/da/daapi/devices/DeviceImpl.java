/*
 * Presents one home device, held as a HomeDeviceInternal, as a Device functional item, starting
 * from the UID, tags, attributes, item UIDs and configuration passed in at construction. The
 * reported status comes from the device's own internal status and those of its child SPIs, and
 * while the device is being added it stays INITIALIZING. Item lookups, OSGi registration and
 * closing read or swap shared state under the device manager's lock, but make the OSGi calls
 * outside it and check the closed flags again afterwards. When BaseSecurity is active, public
 * accessors check permissions, and setters go through the security implementation's privileged
 * call instead of calling their *Secure counterparts directly.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiSecurityImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMThread;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceError;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.ServiceRegistration;

/**
 * This class implements the FunctionalItem interface defined in the Functional Item Model specification for the Device object.
 * It also wraps the HomeDevice object internally providing access to its DeviceClassObjectImpl items. Beside that it provides the API technology access to all other Home Device information.
 */
public class DeviceImpl implements Device {

	/**
	 * Class names that getItemSet(String) rejects as too generic to select device items.
	 */
	private static final String CLASS_OBJECT = Object.class.getName();
	private static final String CLASS_FI_IMPL = FunctionalItemImpl.class.getName();
	/**
	 * Interfaces under which registerFI publishes the device as an OSGi service.
	 */
	private static final String[] REGISTRATION_CLASSES = {Device.class.getName(), FunctionalItem.class.getName()};
	
	/**
	 * Read-only view shared by every instance and returned as is by getObjectClass.
	 */
	private static List<String> objectClass = Collections.unmodifiableList(Arrays.asList(REGISTRATION_CLASSES));

	private DeviceManager deviceManager;
	private DAApiDeviceManager apiDeviceManager;
	private HomeDeviceInternal deviceInternal;
	
	private String uid;
	private boolean isUserUID;
	
	/**
	 * Replaced as a whole by setApiTags and returned directly by getTags, so callers see whatever
	 * set was last stored.
	 */
	private Set<String> apiTags;
	private DAPropertyArray<Object> apiAttributes;
	private DAPropertyArray<Object> attributes;
	private DeviceItems items;

	/**
	 * While true, setStatus reports an ONLINE or NOT_CONFIGURED device as INITIALIZING;
	 * setAddingOperationFinished clears it.
	 */
	private boolean isAddingOperation;
	private DeviceStatus status;
	private DeviceError error;
	/**
	 * Guards status and error so that the secured getters read a pair written together by
	 * setStatus(StatusInternal).
	 */
	private Object statusLock;

	/**
	 * Set under the manager lock before the OSGi call so that a concurrent registerFI returns
	 * early; reset whenever registration fails or is undone.
	 */
	private boolean isFIRegistered;
	private ServiceRegistration<?> deviceServiceReg;

	/**
	 * Set by close without the lock; registerFI and modifyFI check it both before and after their
	 * OSGi calls.
	 */
	private boolean isClosed;

	private ConfigurationInfo configurationInfo;

	/**
	 * Creates a Device wrapping the given HomeDevice and its API data.
	 */
	public DeviceImpl(DAApiDeviceManager apiDeviceManager, HomeDeviceInternal deviceInternal, DeviceApiData deviceApiData, boolean isAddingOperation) {
		this.apiDeviceManager = apiDeviceManager;
		this.deviceManager = apiDeviceManager.getDeviceManager();
		this.deviceInternal = deviceInternal;
		
		this.uid = deviceApiData.getUID();
		this.isUserUID = deviceApiData.isUserUID();
		this.apiTags = deviceApiData.getTags();
		this.apiAttributes = deviceApiData.getApiAttributes();
		this.attributes = deviceApiData.getAttributes();
		this.items = new DeviceItems(deviceApiData.getItemUIDs());
		
		this.configurationInfo = deviceApiData.getConfigurationInfo();
		
		this.isAddingOperation = isAddingOperation;
		this.isFIRegistered = false;
		this.isClosed = false;
		
		this.statusLock = new Object();
		// Runs last because it reads items and isAddingOperation; status is still null here, so
		// the INITIALIZING hold-back in setStatus() cannot apply on this first call.
		setStatus();
	}

	public HomeDeviceInternal getDeviceInternal() {
		return deviceInternal;
	}

	/**
	 * Implements such of the defined in the Functional Item specification method.
	 */
	@Override
	public String getUID() {
		return uid;
	}
	
	public boolean isUserUID() {
		return isUserUID;
	}

	/**
	 * Implements such of the defined in the Functional Item specification method.
	 */
	@Override
	public String getName() {
		return deviceInternal.getName();
	}

	/**
	 * Checks write permission on "name"; with security on, the change goes through the privileged
	 * D_SET_NAME action, otherwise straight to setNameSecure.
	 */
	public void setName (String name) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite(this, "name");
			apiDeviceManager.getSecurityImpl().privileged(DAApiDevicesSecurityImpl.D_SET_NAME, this, name);
		}
		else {
			setNameSecure(name);
		}
	}
	
	/**
	 * Performs no permission check itself; the manager applies the new name.
	 */
	public void setNameSecure(String name) {
		apiDeviceManager.setDeviceName(this, name);
	}
	
	public long getTimestampCreated() {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessRead(this, "timestamp.created");
		}
		return deviceInternal.getTimestampAdded();
	}

	public void setTags (Set<String> tags) {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessWrite(this, "tags");
			apiDeviceManager.getSecurityImpl().privileged(DAApiDevicesSecurityImpl.D_SET_TAGS, this, tags);
		}
		else {
			setTagsSecure(tags);
		}
	}

	/**
	 * Null tags raise IllegalArgumentException through Utility; other sets are verified and made
	 * unmodifiable before the manager receives them.
	 */
	public void setTagsSecure(Set<String> tags) {
		if (tags == null) {
			Utility.throwIllegalArgumentException(
					"An application set 'null' tags for device '" + uid + '\'', DAApiLog.DEVICES);
		}
		else {
			tags = TagsVerifier.verify(tags, LogInternal.log, DAApiLog.DEVICES).getUnmodifiableTags();
			apiDeviceManager.setDeviceTags(this, tags);
		}
	}

	/**
	 * Compares with Set.equals, so a new set with the same contents counts as no change and
	 * returns false; a null argument throws NullPointerException.
	 */
	public boolean setApiTags(Set<String> tags) {
		if (tags.equals(apiTags)) {
			return false;
		}
		apiTags = tags;
		return true;
	}

	/**
	 * Implements such of the defined in the FIAdmin interface method.
	 */
	@Override
	public Set<String> getTags() {
		return apiTags;
	}

	public void setAddingOperationFinished() {
		isAddingOperation = false;
	}

	/**
	 * Recomputes status from the device's own status, which wins when it is a priority status,
	 * otherwise from the first priority status found among descendant SPIs. Example: own ONLINE
	 * with a child in FIRMWARE_UPDATING yields FIRMWARE_UPDATING; own REMOVING yields REMOVING at
	 * once.
	 */
	public void setStatus() {
		StatusInternal statusInternal = deviceInternal.getStatus();
		if (isPriorityStatus(statusInternal, null)) {
			setStatus(statusInternal);
			return;
		}
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		StatusInternal priorityChildStatusInternal = getPriorityChildStatus(deviceSpiInternal);
		// With no priority descendant, the device's own non-priority status is used.
		statusInternal = priorityChildStatusInternal == null ? statusInternal : priorityChildStatusInternal;
		switch (statusInternal.getCode()) {
		case ONLINE:
		case NOT_CONFIGURED:
			// While already INITIALIZING, an ONLINE or NOT_CONFIGURED device keeps that status,
			// with no change stored, until every real item is registered and no child SPI is still
			// being added.
			if (status == DeviceStatus.INITIALIZING) {
				if (isItemNotRegistered()) {
					return;
				}
				if (deviceSpiInternal.hasAddingChild()) {
					if (DAApiLog.getDebugDevices()) {
						DAApiLog.debugDevices("The device '" + uid 
							+ "' has adding child HomeDeviceSpi and the Device status is not changed and event is not generated. Device status is " 
							+ DAApiUtility.getStatusString(status, error));
					}
					return;
				}
			}
			// Even once those conditions hold, an ongoing add operation still reports
			// INITIALIZING.
			if (isAddingOperation) {
				statusInternal = StatusInternal.INITIALIZING;
			}
			break;
		default:
			break;
		}
		setStatus(statusInternal);
	}

	/**
	 * Depth-first search of the SPI tree that returns the first priority status found, either a
	 * child's own or one from its descendants. A child without a HomeDeviceInternal is skipped
	 * together with its whole subtree; a null child list yields null.
	 */
	private static StatusInternal getPriorityChildStatus(HomeDeviceSpiInternal deviceSpiInternal) {
		StatusInternal status;
		HomeDeviceInternal deviceInternal;
		ArrayList<HomeDeviceSpiInternal> arrayList = deviceSpiInternal.getChildDeviceSpiInternals();
		if (arrayList == null) {
			return null;
		}
		// Walks the list from the last index down to 0, so later children are examined first.
		for (int i = arrayList.size(); i-->0; ) {
			deviceSpiInternal = arrayList.get(i);
			deviceInternal = deviceSpiInternal.getDeviceInternal();
			if (deviceInternal == null) {
				continue;
			}
			status = deviceInternal.getStatus();
			if (isPriorityStatus(status, deviceSpiInternal)) {
				return status;
			}
			status = getPriorityChildStatus(deviceSpiInternal);
			if (status != null) {
				return status;
			}
		}
		return null;
	}

	/**
	 * OFFLINE counts as priority for the device itself (null SPI) or for a child that is not
	 * invalidated; an invalidated offline child does not override its parent.
	 */
	private static boolean isPriorityStatus(StatusInternal status, HomeDeviceSpiInternal deviceSpiInternal) {
		switch (status.getCode()) {
		case NOT_CONFIGURED:
		case INITIALIZING:
		case NOT_INITIALIZED:
		case FIRMWARE_UPDATING:
		case REMOVING:
			return true;
		case OFFLINE:
			return deviceSpiInternal == null || !deviceSpiInternal.isInvalidated();
		default:
			return false;
		}
	}

	private void setStatus(StatusInternal statusInternal) {
		synchronized (statusLock) {
			status = DAApiUtility.getStatus(statusInternal);
			error = DAApiUtility.getError(statusInternal.getError());
		}
	}

	public DeviceStatus getStatus() {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessRead(this, "status");
		}
		synchronized (statusLock) {
			return status;
		}
	}

	/**
	 * Unlike getStatus, it performs no permission check and takes no lock; the same holds for
	 * getErrorInternal.
	 */
	public DeviceStatus getStatusInternal() {
		return status;
	}

	public DeviceError getError() {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessRead(this, "error");
		}
		synchronized (statusLock) {
			return error;
		}
	}

	public DeviceError getErrorInternal() {
		return error;
	}

	/**
	 * True as soon as one item that is a functional item with a real DCO SPI is not registered or
	 * has not finished registering; this keeps setStatus in INITIALIZING.
	 */
	private boolean isItemNotRegistered() {
		for (FunctionalItemImpl item: items.getItemsInternal().values()) {
			if (item.kernel.isFI() 
				&& item.kernel.hasRealDCOSpi() 
				&& (!item.kernel.isFIRegistered() || !item.kernel.isFIRegistrationFinished())) {
				if (DAApiLog.getDebugDevices()) {
					DAApiLog.debugDevices("The device item '" + item.kernel.getUID() + "' with class '" 
						+ item.kernel.getDCInterface().getName() + "' is not registered at this moment");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only while the device is INITIALIZING does a newly registered item make the manager
	 * re-evaluate the status; in any other status the call is just logged.
	 */
	public void deviceItemRegistered() {
		if (status != DeviceStatus.INITIALIZING) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("The device '" + uid + "' status was " 
					+ DAApiUtility.getStatusString(status, error) + " when device item is registered");
			}
			return;
		}
		apiDeviceManager.deviceStatusChanged(this, false, true, false);
	}

	/**
	 * Returns an empty set once the device manager is closed; with security, the result keeps only
	 * the items the caller may get.
	 */
	public Set<FunctionalItem> getItems() {
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(this, "getItems");
		}
		Set<FunctionalItem> set;
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return CommonUtility.emptySet();
			}
			set = items.getItemsSet();
		}
		return BaseSecurity.hasSecurity() ? getItemsUnsecure(set) : set;
	}
	
	/**
	 * Builds a new set and silently drops each item whose lifecycle-get permission check throws
	 * SecurityException.
	 */
	private static Set<FunctionalItem> getItemsUnsecure(Set<FunctionalItem> items) {
		Set<FunctionalItem> newItemsSet = new HashSet<>(items.size());
		for (FunctionalItem element: items) {
			try {
				DAApiSecurityImpl.checkFunctionalItemPermissionLifecycleGet(element);
			}
			catch (SecurityException ex) {
				continue;
			}
			newItemsSet.add(element);
		}
		return newItemsSet;
	}
	
	public DeviceItems getDeviceItems() {
		return items;
	}

	/**
	 * With security on, the lookup runs as the privileged D_GET_ITEMS action and its result is
	 * then filtered per item.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Set<FunctionalItem> getItems(String objectClass) {		
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(this, "getItems");
			DAApiDevicesSecurityImpl secImpl = apiDeviceManager.getSecurityImpl();
			Set<FunctionalItem> items = (Set<FunctionalItem>)secImpl.privileged(DAApiDevicesSecurityImpl.D_GET_ITEMS, this, objectClass);
			return getItemsUnsecure(items);
		}
		return (Set) getItemsSecure(objectClass);
	}

	public HashSet<FunctionalItemImpl> getItemsSecure(String objectClass) {
		HashSet<FunctionalItemImpl> set = new HashSet<FunctionalItemImpl>(8);
		getItemSet(objectClass, set);
		return set;
	}

	/**
	 * Null and generic names such as FunctionalItem, FunctionalItemFactory, Object or
	 * FunctionalItemImpl are only logged as warnings and add nothing to the set.
	 */
	private void getItemSet(String objectClass, HashSet<FunctionalItemImpl> set) {
		if (objectClass == null || FunctionalItem.class.getName().equals(objectClass) || FunctionalItemFactory.class.getName().equals(objectClass)
			|| CLASS_OBJECT.equals(objectClass) || CLASS_FI_IMPL.equals(objectClass)) {
			DAApiLog.warningDevices("The specified object class '" + objectClass + "' is incorrect");
			return;
		}
		Class<?> objectClazz;
		try {
			// The class is loaded before the lock is taken; any Throwable, including linkage
			// errors, is logged as a missing class and leaves the set empty.
			objectClazz = deviceManager.getDA().getDeviceClassLoader().loadDeviceClass(objectClass);
		}
		catch (Throwable t) {
			DAApiLog.warningDevices("The specified object class '" + objectClass + "' is not found", t);
			return;
		}
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return;
			}
			items.getItem(objectClazz, set);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> getItems(Class<T> objectClass) {		
		if (BaseSecurity.hasSecurity()) {
			DAApiSecurityImpl.checkFunctionalItemPermissionAccessExec(this, "getItems");
		}
		HashSet<T> set = getItemSet(objectClass, new HashSet<T>(8));
		return BaseSecurity.hasSecurity() ? (Set<T>) getItemsUnsecure((Set<FunctionalItem>) set) : set;
	}

	/**
	 * Same rejection rules as the String variant, but compares Class identities, so no class
	 * loading is needed.
	 */
	private <T> HashSet<T> getItemSet(Class<T> objectClass, HashSet<T> set) {
		if (objectClass == null || objectClass == FunctionalItem.class || objectClass == FunctionalItemFactory.class
			|| objectClass == Object.class || objectClass == FunctionalItemImpl.class) {
			DAApiLog.warningDevices("The specified object class '" + (objectClass == null ? "null" : objectClass.getName()) + "' is incorrect");
			return set;
		}

		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed()) {
				return set;
			}
			items.getItemGenerics(objectClass, set);
		}
		return set;
	}

	public FunctionalItemImpl getItem(DeviceClassObjectInternal dcoInternal) {
		return items.getItem(dcoInternal);
	}

	public List<String> getObjectClass() {
		return objectClass;
	}

	/**
	 * Reads the FIM properties and claims the registration flag under the lock, registers with
	 * OSGi outside it, then stores the registration only if neither the manager nor the device was
	 * closed in between.
	 */
	@SuppressWarnings("unchecked")
	public void registerFI() {
		Hashtable<String, Object> properties;
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed() || isClosed) {
				return;
			}
			if (isFIRegistered) {
				if (DAApiLog.getDebugFIM()) {
					FIMThread.logDebug("The device '" + uid + "' is already registered", null);
				}
				return;
			}
			properties = DAApiUtility.getFIMProperties(this, deviceInternal);
			isFIRegistered = true;
		}
		// OSGi call should be done w/o lock
		ServiceRegistration<?> deviceServiceReg = null;
		RuntimeException runtimeException = null;
		Error error = null;
		try {
			deviceServiceReg = (ServiceRegistration<?>)apiDeviceManager.getActivator().getBundleContext().registerService(
					REGISTRATION_CLASSES, this, properties);
		}
		catch (RuntimeException ex) {
			runtimeException = ex;
		}
		catch (Error er) {
			error = er;
		}
		// On failure the flag is cleared; if the device or manager was closed meanwhile the
		// failure is swallowed, otherwise the original RuntimeException or Error is rethrown
		// unchanged.
		if (runtimeException != null || error != null) {
			isFIRegistered = false;
			if (deviceManager.isClosed() || isClosed) {
				return;
			}
			if (DAApiLog.getDebugFIM()) {
				FIMThread.logDebug("Unable to register OSGi service for device '" + uid + '\'',
					runtimeException != null ? (Throwable)runtimeException : (Throwable)error);
			}
			if (runtimeException != null) {
				throw runtimeException;
			}
			throw error;
		}
		synchronized (deviceManager.getLock()) {
			// check again after re-obtaining the lock
			if (!deviceManager.isClosed() && !isClosed) {
				this.deviceServiceReg = deviceServiceReg;
				if (DAApiLog.getDebugFIM()) {
					FIMThread.logDebug("The device '" + uid + "' is registered. The service registration: " + deviceServiceReg, null);
				}
				return;
			}
		}
		// Reached when a close happened during registration: the fresh service is withdrawn, and
		// any failure doing so is ignored.
		isFIRegistered = false;
		try {
			deviceServiceReg.unregister();
		}
		catch (Throwable th) {
		}
	}

	/**
	 * Takes the registration out under the lock so that only one caller unregisters it; exceptions
	 * from unregister propagate only when hasToThrowException is true.
	 */
	public void unregisterFI(boolean hasToThrowException) {
		isFIRegistered = false;
		ServiceRegistration<?> reg;
		synchronized (deviceManager.getLock()) {
			reg =  deviceServiceReg;
			deviceServiceReg = null;
		}
		if (reg != null) {
			try {
				reg.unregister();
			}
			catch (RuntimeException ex) {
				if (hasToThrowException) {
					throw ex;
				}
			}
			catch (Error ex) {
				if (hasToThrowException) {
					throw ex;
				}
			}
		}
	}

	public boolean isFIRegistered() {
		return isFIRegistered;
	}

	/**
	 * Copies the properties and the current registration under the lock, then updates the service
	 * outside it; failures are never rethrown.
	 */
	public void modifyFI() {
		Hashtable<String, Object> properties;
		ServiceRegistration<?> deviceServiceReg;
		synchronized (deviceManager.getLock()) {
			if (deviceManager.isClosed() || isClosed || !isFIRegistered) {
				return;
			}
			properties = DAApiUtility.getFIMProperties(this, deviceInternal);
			deviceServiceReg = this.deviceServiceReg;
		}
		// OSGi call should be done w/o lock
		try {
			deviceServiceReg.setProperties(properties);
		} 
		catch (Throwable t) {
			// A failure is logged only if the device is still open and the registration has not
			// been swapped or cleared since it was copied.
			if (deviceManager.isClosed() || isClosed || deviceServiceReg != this.deviceServiceReg) {
				return;
			}
			if (DAApiLog.getDebugFIM()) {
				DAApiLog.debugFIM("Unable to modify OSGi service properties of device '" + uid + '\'', t);
			}
		}
	}

	/**
	 * Marks the device closed first so concurrent registration calls back off, copies the items
	 * under the lock, closes their kernels outside it, and finally unregisters while suppressing
	 * exceptions.
	 */
	public void close() {
		isClosed = true;
		Set<FunctionalItemImpl> items;
		synchronized (deviceManager.getLock()) {
			items = new HashSet<FunctionalItemImpl>(this.items.getItemsInternal().values());
		}
		for(FunctionalItemImpl item: items) {
			item.kernel.close();
		}
		unregisterFI(false);
	}
	
	/**
	 * Implements such of the defined in the FIAdmin interface method.
	 * Doesn't include the Device tags.
	 */
	@Override
	public Map<String, Object> getAttributes() {		
		Map<String, Object> result;
		synchronized (deviceManager.getLock()) {
			// One extra slot with load factor 1 leaves room for factory.uid without a rehash; for
			// example, 3 stored attributes give a capacity of 4.
			int size = getAttributesSize() + 1;
			result = new HashMap<String, Object>(size, 1F);
			putAttributesInternal(result);
		}
		// including the factory.uid attribute in the returned attributes
		result.put("factory.uid", "da:device:admin");
		return Collections.unmodifiableMap(result);
	}

	public int getAttributesSize() {
		return attributes.size();
	}

	/**
	 * Does not include the factory.uid attribute.
	 */
	public void putAttributesInternal(Map<String, Object> attributesMap) {
		attributes.toMap(attributesMap);
	}

	/**
	 * Includes the factory.uid attribute.
	 */
	public void putAllAttributesInternal(Map<String, Object> attributesMap) {
		attributes.toMap(attributesMap);
		attributesMap.put("factory.uid", "da:device:admin");
	}
	
	public DAPropertyArray<Object> getAttributesInternal() {
		return attributes;
	}

	public DAPropertyArray<Object> getApiAttributes() {
		return apiAttributes;
	}

	public void setApiAttributes(DAPropertyArray<Object> apiAttributes) {
		this.apiAttributes = apiAttributes;
	}

	/**
	 * Returns the value of the given attribute; factory.uid falls back to the device admin factory UID.
	 */
	public Object getAttribute(String attribute) {
		synchronized (deviceManager.getLock()) {
			int index = attributes.indexOf(attribute);
			Object value = index == -1 ? null : attributes.getValue(index);
			return value != null ? value : attribute.equals("factory.uid") ? "da:device:admin" : null;
		}
	}

	/**
	 * Swaps the reference without the manager lock, while getAttribute and getAttributes read it
	 * under that lock.
	 */
	public void setAttributes(DAPropertyArray<Object> attributes) {
		this.attributes = attributes;
		if (DAApiLog.getDebugDevices()) {
			DAApiLog.debugDevices("The attributes of Device '" + uid + "' are changed to '" + attributes + '\'');
		}
	}
	
	public ConfigurationInfo getConfigurationInfo() {
		return configurationInfo;
	}

	public void setConfigurationInfo(ConfigurationInfo configurationInfo) {
		this.configurationInfo = configurationInfo;
	}

	/**
	 * Metadata is looked up for the Device interface, so it is the same for every device.
	 */
	public ItemMetadata getItemMetadata() {
		return apiDeviceManager.getDA().getFIHelper().getFIHelper().getItemMetadata(Device.class);
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public DAApiDeviceManager getApiDeviceManager() {
		return apiDeviceManager;
	}
	
}
