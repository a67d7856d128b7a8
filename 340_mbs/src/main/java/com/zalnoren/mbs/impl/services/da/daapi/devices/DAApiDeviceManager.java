/*
 * Maps the device access layer's internal devices onto API-level DeviceImpl objects and their
 * functional items. It keeps three lookups in step: deviceMap by device UID, apiDevices by
 * internal device, and deviceItemUIDs for item UIDs. Callbacks from the internal DeviceManager
 * create, refresh and remove DeviceImpl objects. Data is saved through DAApiDeviceStorage only
 * when the internal device is visible, and registration, update, unregistration and event work is
 * queued as tasks on FIMManagerImpl. A child device spi gets no DeviceImpl of its own: its device
 * class objects become items of the top parent's DeviceImpl, or go into nonFIs when they are not
 * functional items. Registration tasks are queued only after registerServices has set
 * isManagerInitialized.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.DeviceAttributesVerifier;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiManager;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiStorage;
import com.zalnoren.mbs.impl.services.da.daapi.fim.EventTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.EventTaskPool;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.ModifyDeviceTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.RegisterDeviceItemTaskPool;
import com.zalnoren.mbs.impl.services.da.daapi.fim.RegisterDeviceTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.UnregisterDeviceTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceAdminTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceItemTask;
import com.zalnoren.mbs.impl.services.da.daapi.fim.UpdateDeviceTask;
import com.zalnoren.mbs.impl.services.da.daapi.loader.DAApiIndexes;
import com.zalnoren.mbs.impl.services.da.daapi.loader.DAApiLoaderManager;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.ApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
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
import com.zalnoren.mbs.impl.services.da.internal.devices.StatusInternal;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.services.da.DeviceError;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Implements ApiDeviceManager. registerServices, close, getAdapterInfo, dcoPropertyChanged,
 * getDCOSpiValue, setDCOSpiValue and invokeDCOSpiOperation synchronize on the shared lock
 * themselves; the remaining methods take no lock of their own.
 */
public class DAApiDeviceManager implements ApiDeviceManager {
	private Activator activator;
	private DACore da;
	private DAPropertyManager propertyManager;
	private DeviceManager deviceManager;
	private DAApiManager apiManager;
	private DAApiDeviceStorage apiDeviceStorage;
	private FIMManagerImpl fimManager;
	private DAApiDevicesSecurityImpl secImpl;
	private DAApiLoaderManager apiLoaderManager;
	/**
	 * Adapter name to adapter info, filled by protocolAdapterAdded and emptied by
	 * protocolAdapterRemoved; a second add with the same name replaces the earlier entry.
	 */
	private HashMap<String, AdapterInfoImpl> adapterInfos;
	/**
	 * Device UID to DeviceImpl. deviceAddedInternal puts an entry only for devices it creates, so
	 * child spis never appear here; checkUID and isIncorrectUID use it to reject a new UID that
	 * collides with an existing device.
	 */
	private HashMap<String, DeviceImpl> deviceMap;
	/**
	 * Internal device to DeviceImpl, keyed only by top-level internal devices; children are
	 * resolved through their top parent in getDevice.
	 */
	private HashMap<HomeDeviceInternal, DeviceImpl> apiDevices;
	/**
	 * Generated objects for device class objects that are not functional items, keyed by their
	 * device class object spi.
	 */
	private NonFIs nonFIs;
	private DeviceAdminImpl deviceAdmin;

	/**
	 * Item UIDs taken from each device's getItemUIDs values; filled in deviceLoaded, cleared per
	 * device in deviceRemovedInternal, and checked for collisions alongside deviceMap.
	 */
	private HashSet<String> deviceItemUIDs;
	/**
	 * Stays false until registerServices finishes the initial admin update; while false, add and
	 * initialization callbacks queue no registration tasks.
	 */
	private boolean isManagerInitialized;

	/**
	 * Shared monitor object, also handed to DeviceAdminImpl.
	 */
	private Object lock;

	/**
	 * Links itself back to the device storage before anything else uses it. deviceManager is not
	 * set here, so setDeviceManager must be called before setDeviceName, setDeviceVendor,
	 * setDeviceVersion, setDeviceTags or the attribute config methods, all of which call it.
	 */
	public DAApiDeviceManager(Activator activator, DACore da, DAPropertyManager propertyManager,
		DAApiManager apiManager, DAApiStorage apiStorage, FIMManagerImpl fimManager,
		DAApiLoaderManager apiLoaderManager, Object lock) {
		this.activator = activator;
		this.da = da;
		this.propertyManager = propertyManager;
		this.apiManager = apiManager;
		this.apiDeviceStorage = apiStorage.getApiDeviceStorage();
		this.apiDeviceStorage.setDAApiDeviceManager(this);
		this.apiLoaderManager = apiLoaderManager;
		this.lock = lock;
		this.fimManager = fimManager;

		adapterInfos = new HashMap<String, AdapterInfoImpl>(8);
		// HashMap rounds 160 up to a 256-slot table, and with load factor 1.0 the threshold is
		// also 256, so the table does not resize until it holds more than 256 devices.
		deviceMap = new HashMap<String, DeviceImpl>(160, 1.0f);
		apiDevices = new HashMap<HomeDeviceInternal, DeviceImpl>(160, 1.0f);
		nonFIs = new NonFIs();
		// Null when BaseSecurity reports no security, so callers of getSecurityImpl must accept
		// null.
		secImpl = BaseSecurity.hasSecurity() ? new DAApiDevicesSecurityImpl(da) : null;
		deviceAdmin = new DeviceAdminImpl(activator.getBundleContext(), da, this,
			apiDeviceStorage, lock);
		// The backing map rounds 320 up to 512 slots with threshold 512, so it does not resize
		// before 512 item UIDs.
		deviceItemUIDs = new HashSet<String>(320, 1.0f);
		this.isManagerInitialized = false;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	/**
	 * Queues an initial, synchronous admin update and blocks until it is done. Then, under the
	 * lock, it marks the manager initialized and queues a registration task for every visible
	 * device, plus registration of its items. If the admin task is refused, the method returns and
	 * the flag stays false. If one device task is refused, the loop stops and later devices are
	 * not registered, although the flag is already true.
	 */
	public void registerServices() {
		UpdateDeviceAdminTask task = addUpdateDeviceAdminTask(true, true);
		if (task == null) {
			return;
		}
		// The wait happens before the lock is taken, so the lock is not held while blocked.
		FIMManagerImpl.waitTask(task);

		synchronized (lock) {
			// DA may have closed during the wait; checking again here avoids registering into a
			// closed service.
			if (da.isClosed()) {
				return;
			}

			// Set before the loop, so add callbacks that run after the lock is released queue
			// their own registration tasks instead of depending on this loop.
			isManagerInitialized = true;

			for (Map.Entry<HomeDeviceInternal, DeviceImpl> entry :
				apiDevices.entrySet()) {
				// Invisible devices are kept in apiDevices but never registered.
				if (entry.getKey().isVisible()) {
					DeviceImpl device = entry.getValue();
					RegisterDeviceTask registerDeviceTask =
						fimManager.getRegisterDeviceTaskPool().get(device, false);
					// A refused task ends the whole method, not just this device.
					if (!fimManager.addFIMTask(registerDeviceTask)) {
						return;
					}
					device.getDeviceItems().registerItems(fimManager);
				}
			}
		}
	}

	/**
	 * Takes a snapshot of the devices under the lock, then closes the admin and each device
	 * outside it, so DeviceImpl.close runs without holding the lock.
	 */
	public void close() {
		DeviceImpl[] devices = null;

		synchronized (lock) {
			// apiDevices is null once closeInternal has run; in that case only the admin is
			// closed.
			if (apiDevices != null) {
				devices = new DeviceImpl[apiDevices.size()];
				apiDevices.values().toArray(devices);
			}
		}

		deviceAdmin.close();

		if (devices != null) {
			// Counts down from length-1 to 0; with three devices it closes indexes 2, 1 and 0.
			for (int i = devices.length; i-- > 0;) {
				devices[i].close();
			}
		}
	}

	/**
	 * Drops the three maps; close tolerates this by checking apiDevices for null, while
	 * deviceItemUIDs and nonFIs are left as they are.
	 */
	public void closeInternal() {
		adapterInfos = null;
		deviceMap = null;
		apiDevices = null;
	}

	/**
	 * Records the adapter, tells the admin that the adapter set changed, and queues an
	 * asynchronous, non-initial admin update; a refused task is not reported.
	 */
	public void protocolAdapterAdded(String adapterName,
		AdapterInternal adapterInternal) {
		AdapterInfoImpl adapterInfo = new AdapterInfoImpl(adapterInternal);
		adapterInfos.put(adapterName, adapterInfo);
		deviceAdmin.protocolAdaptersChanged();
		addUpdateDeviceAdminTask(false, false);
	}

	/**
	 * Unknown names return early, so neither the admin is notified nor a task queued.
	 */
	public void protocolAdapterRemoved(String adapterName) {
		if (adapterInfos.remove(adapterName) == null) {
			return;
		}

		deviceAdmin.protocolAdaptersChanged();
		addUpdateDeviceAdminTask(false, false);
	}

	/**
	 * Returns the live values view of the map, with no lock taken and no copy made.
	 */
	public Collection<AdapterInfoImpl> getAdapterInfos() {
		return adapterInfos.values();
	}

	/**
	 * Returns null both when DA is closed and when the name is unknown.
	 */
	public AdapterInfoImpl getAdapterInfo(String adapterName) {
		synchronized (lock) {

			if (da.isClosed()) {
				return null;
			}

			return adapterInfos.get(adapterName);
		}
	}

	/**
	 * Returns the task only when the FIM manager accepted it; null means it was refused, which
	 * registerServices treats as a reason to stop.
	 */
	private UpdateDeviceAdminTask addUpdateDeviceAdminTask(boolean isInitial, boolean isSync) {
		UpdateDeviceAdminTask task = fimManager.getUpdateDeviceAdminTaskPool().get(this, isInitial, isSync);
		return fimManager.addFIMTask(task)? task: null;
	}

	public void loadAdmin(String name, Set<String> tags) {
		deviceAdmin.loadAdmin(name, tags);
	}

	/**
	 * Rebuilds API objects for a device restored at load time. A child spi is attached to its
	 * existing parent device through OperationLoadChildDevice and gets items only if that load
	 * succeeded. A parent spi gets a new DeviceImpl built from the loaded data without
	 * registration, and its item UIDs are added to deviceItemUIDs; only this branch adds item
	 * UIDs.
	 */
	public void deviceLoaded(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal) {
		if (deviceSpiInternal.hasParent()) {
			OperationLoadChildDevice operationLoad = new OperationLoadChildDevice(this);
			operationLoad.load(deviceSpiInternal);
			if (operationLoad.isLoaded()) {
				generateItem(operationLoad.getDevice(), operationLoad);
			}
		} else {
			OperationLoadParentDevice operationLoad = new OperationLoadParentDevice(this, propertyManager);
			operationLoad.load(deviceInternal, deviceSpiInternal, true);
			DeviceApiData deviceApiData = operationLoad.getDeviceApiData();
			// A null spi sends deviceAddedInternal down its create branch and makes it generate
			// items from operationLoad; hasToRegister false means nothing is registered here,
			// since registerServices does that later.
			DeviceImpl device = deviceAddedInternal(null, deviceInternal, null, operationLoad, deviceApiData, false);
			if (device != null) {
				// getItemUIDs maps an initial position UID to an item UID; only the item UIDs, the
				// values, are recorded.
				for (Map.Entry<String, String> entry : device.getDeviceItems().getItemUIDs().entrySet()) {
					deviceItemUIDs.add(entry.getValue());
				}
			}
		}
	}

	/**
	 * Walks up to the top parent spi; returns null when there is none, and callers treat that as
	 * no device.
	 */
	private static HomeDeviceInternal getHomeDeviceInternal(HomeDeviceSpiInternal deviceSpiInternal) {
		deviceSpiInternal = deviceSpiInternal.getTopParentDeviceSpiInternal();
		return deviceSpiInternal == null ? null : deviceSpiInternal.getDeviceInternal();
	}

	/**
	 * Looks up by device UID whatever the visibility; compare getVisibleDevice.
	 */
	public HomeDeviceInternal getHomeDeviceInternal(String uid) {
		DeviceImpl device = deviceMap.get(uid);
		return device == null ? null : device.getDeviceInternal();
	}

	/**
	 * Stores only for visible devices and queues no FIM task.
	 */
	public void deviceApiPropertyChanged(DeviceImpl device) {
		if (device.getDeviceInternal().isVisible()) {
			apiDeviceStorage.storeDevice(device);
		}
	}

	/**
	 * An item's visibility is taken from the internal device that owns its device class object.
	 */
	public void itemApiPropertyChanged(FunctionalItemKernel kernel) {
		HomeDeviceInternal deviceInternal = kernel.getDCOInternal().getDeviceInternal();
		if (deviceInternal.isVisible()) {
			apiDeviceStorage.storeItem(kernel);
		}
	}

	/**
	 * Sends the change through the DeviceManager. The DeviceNameChange object picks up the
	 * ModifyDeviceTask that deviceNameChanged sets on it, and the call then blocks until that task
	 * ends. If no task was set, for example when the device is invisible, unregistered or the task
	 * was refused, it returns at once.
	 */
	public void setDeviceName(DeviceImpl device, String name) {
		DeviceNameChange nameChange = new DeviceNameChange(device, name);
		deviceManager.devicePropertyChange(nameChange);

		ModifyDeviceTask task = nameChange.getTask();
		if (task != null) {
			FIMManagerImpl.waitTask(task);
		}
	}

	/**
	 * Internal devices with no DeviceImpl, such as child spis, are ignored.
	 */
	public void deviceNameChanged(HomeDevicePropertyChange<String> nameChange, HomeDeviceInternal deviceInternal,
		String oldName, String newName) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		deviceNameChanged(nameChange, device, oldName, newName);
	}

	/**
	 * Acts only for visible, FI-registered devices. The property event is skipped while the
	 * platform stops, but the modify task is still queued. A DeviceNameChange marks an API call:
	 * the task is created synchronous and handed back to the change object so setDeviceName can
	 * wait on it.
	 */
	private void deviceNameChanged(HomeDevicePropertyChange<String> nameChange, DeviceImpl device,
		String oldName, String newName) {
		if (device.getDeviceInternal().isVisible()) {
			if (device.isFIRegistered()) {
				if (!da.isPlatformStopping()) {
					Event event = FunctionalItemEvent.propertyChangedEvent(device, "name", newName,
						oldName);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}

				boolean isApiCall = nameChange instanceof DeviceNameChange;
				ModifyDeviceTask task = fimManager.getModifyDeviceTaskPool().get(device, isApiCall);
				if (fimManager.addFIMTask(task)) {
					if (isApiCall) {
						((DeviceNameChange)nameChange).setTask(task);
					}
				}
			}
		}
	}

	/**
	 * Unlike setDeviceName and setDeviceTags, this does not wait for any task.
	 */
	public void setDeviceVendor(DeviceImpl device, String vendor) {
		DeviceVendorChange vendorChange = new DeviceVendorChange(device, vendor);
		deviceManager.devicePropertyChange(vendorChange);
	}

	public void deviceVendorChanged(HomeDeviceInternal deviceInternal, String oldVendor, String newVendor) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		deviceVendorChanged(device, newVendor);
	}

	/**
	 * A null vendor removes the "hardware.vendor" attribute, and nothing happens if none was set.
	 * A non-null vendor is put into the attributes, and nothing happens if the previous value was
	 * equal: putting "A" over "A" returns "A" and exits. Any real change queues an update task,
	 * which addUpdateDeviceTask skips for unregistered devices.
	 */
	public void deviceVendorChanged(DeviceImpl device, String newVendor) {
		DAPropertyArray<Object> attributes = device.getAttributesInternal();
		if (newVendor == null) {
			if (attributes.remove("hardware.vendor") == null) {
				return;
			}
		} else {
			Object oldVendor = propertyManager.put(attributes, "hardware.vendor", newVendor);
			// newVendor is non-null on this branch, so equals is safe even when the old value is
			// null.
			if (newVendor.equals(oldVendor)) {
				return;
			}
		}

		addUpdateDeviceTask(device);
	}

	public void setDeviceVersion(DeviceImpl device, String version) {
		DeviceVersionChange versionChange = new DeviceVersionChange(device, version);
		deviceManager.devicePropertyChange(versionChange);
	}

	public void deviceVersionChanged(HomeDeviceInternal deviceInternal, String oldVersion, String newVersion) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		deviceVersionChanged(device, newVersion);
	}

	/**
	 * Same rules as deviceVendorChanged, applied to the "hardware.version" attribute.
	 */
	public void deviceVersionChanged(DeviceImpl device, String newVersion) {
		DAPropertyArray<Object> attributes = device.getAttributesInternal();
		if (newVersion == null) {
			if (attributes.remove("hardware.version") == null) {
				return;
			}
		} else {
			Object oldVersion = propertyManager.put(attributes, "hardware.version", newVersion);
			if (newVersion.equals(oldVersion)) {
				return;
			}
		}

		addUpdateDeviceTask(device);
	}

	/**
	 * Type changes produce no API-level update.
	 */
	public void deviceTypeChanged(HomeDeviceInternal deviceInternal, String oldType, String newType) {}

	/**
	 * The change is built with its sync flag set, so deviceTagsChanged hands back its
	 * ModifyDeviceTask, and this call waits for it when one was queued.
	 */
	public void setDeviceTags(DeviceImpl device, Set<String> tags) {
		DeviceTagsChange tagsChange = new DeviceTagsChange(device, tags, true);
		deviceManager.devicePropertyChange(tagsChange);

		ModifyDeviceTask task = tagsChange.getTask();
		if (task != null) {
			FIMManagerImpl.waitTask(task);
		}
	}

	/**
	 * tagsChange may be null, as removeApiData passes it; the modify task is then asynchronous and
	 * not handed back. Events and tasks are produced only for visible, FI-registered devices.
	 */
	public void deviceTagsChanged(DeviceTagsChange tagsChange, DeviceImpl device,
		Set<String> oldTags, Set<String> newTags) {
		if (device.getDeviceInternal().isVisible()) {
			if (device.isFIRegistered()) {
				if (!da.isPlatformStopping()) {
					Event event = FunctionalItemEvent.propertyChangedEvent(device, "tags", newTags,
						oldTags);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}

				boolean isSync = tagsChange != null? tagsChange.isSync(): false;
				ModifyDeviceTask task = fimManager.getModifyDeviceTaskPool().get(device, isSync);
				if (fimManager.addFIMTask(task)) {
					if (isSync) {
						tagsChange.setTask(task);
					}
				}
			}
		}
	}

	/**
	 * Resolves a child internal device to its top parent's DeviceImpl and returns whether the
	 * status or error actually changed; an unknown device gives false.
	 */
	public boolean deviceMainStatusChanged(HomeDeviceInternal deviceInternal,
		StatusInternal oldMainStatus, boolean isInitializedAndConfigured) {
		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return false;
		}

		return deviceStatusChanged(device, isInitializedAndConfigured, false, false);
	}

	public void deviceSpiStatusChanged(HomeDeviceInternal deviceInternal, StatusInternal oldSpiStatus) {
		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return;
		}

		deviceStatusChanged(device, false, false, false);
	}

	/**
	 * Top-level internal devices are looked up directly, while a child is replaced by its top
	 * parent's internal device; null when there is no top parent or no mapped DeviceImpl.
	 */
	private DeviceImpl getDevice(HomeDeviceInternal deviceInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		if (deviceSpiInternal.hasParent()) {
			deviceInternal = getHomeDeviceInternal(deviceSpiInternal);
			if (deviceInternal == null) {
				return null;
			}
		}

		return apiDevices.get(deviceInternal);
	}

	/**
	 * Same resolution as the private overload, starting from the spi; a top-level spi uses its own
	 * internal device.
	 */
	public DeviceImpl getDevice(HomeDeviceSpiInternal deviceSpiInternal) {
		HomeDeviceInternal deviceInternal;
		if (deviceSpiInternal.hasParent()) {
			deviceInternal = getHomeDeviceInternal(deviceSpiInternal);
			if (deviceInternal == null) {
				return null;
			}
		} else {
			deviceInternal = deviceSpiInternal.getDeviceInternal();
		}

		return apiDevices.get(deviceInternal);
	}

	/**
	 * The isAdded flag only selects the debug message when the status turns out unchanged.
	 */
	public void updateDeviceStatus(HomeDeviceSpiInternal deviceSpiInternal) {
		DeviceImpl device = getDevice(deviceSpiInternal);
		if (device == null) {
			return;
		}

		deviceStatusChanged(device, false, false, true);
	}

	/**
	 * Reads status and error, lets setStatus update them on the device, and compares before and
	 * after with isStatusDifferent. If nothing differs, it logs a debug message, choosing by the
	 * flags in the order initialized, item registered, added, else generic, and returns false.
	 * Otherwise an FI-registered device gets separate "status" and "error" property events. True
	 * is returned for any change, registered or not.
	 */
	public boolean deviceStatusChanged(DeviceImpl device, boolean isInitializedAndConfigured, boolean isItemRegistered,
		boolean isAdded) {
		DeviceStatus oldStatus = device.getStatusInternal();
		DeviceError oldError = device.getErrorInternal();

		// setStatus updates the device in place, so the reads just before and after it are the
		// only record of the change.
		device.setStatus();

		DeviceStatus newStatus = device.getStatusInternal();
		DeviceError newError = device.getErrorInternal();

		if (!DAApiUtility.isStatusDifferent(oldStatus, oldError, newStatus, newError)) {
			if (DAApiLog.getDebugDevices()) {
				if (isInitializedAndConfigured) {
					DAApiLog.debugDevices("The device '" + device.getUID() + "' is initialized and configured and "
						+ "the Device Access set spi status or main status to the device, but the Device status is not changed "
						+ "and event is not generated. Device status is " + DAApiUtility.getStatusString(newStatus, newError));
				} else if (isItemRegistered) {
					DAApiLog.debugDevices("The device '" + device.getUID() + "' status is not changed and event is not generated "
						+ "when device item is registered. Device status is " + DAApiUtility.getStatusString(newStatus, newError));
				} else if (isAdded) {
					DAApiLog.debugDevices("The device '" + device.getUID() + "' adding is finished, but the device status "
						+ "is not changed and event is not generated. Device status is "
						+ DAApiUtility.getStatusString(newStatus, newError));
				} else {
					DAApiLog.debugDevices("The Device Access set spi status or main status to the device '" + device.getUID()
						+ "', but the Device status is not changed and event is not generated. "
						+ "Device status is " + DAApiUtility.getStatusString(newStatus, newError));
				}
			}
			return false;
		}

		if (device.isFIRegistered()) {
			// The status event needs a different status reference; a change of error alone, with
			// the same status, gives only the error event.
			if (newStatus != oldStatus) {
				if (!da.isPlatformStopping()) {
					Event event = FunctionalItemEvent.propertyChangedEvent(device, "status", newStatus,
						oldStatus);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}
			}

			// Errors are compared by code, not by object: old code 3 and new code 3 give no error
			// event, and a change between null and non-null always counts as different.
			boolean isErrorDifferent;
			if (oldError == null) {
				isErrorDifferent = newError != null;
			} else {
				isErrorDifferent = newError == null || oldError.getCode() != newError.getCode();
			}

			if (isErrorDifferent) {
				if (!da.isPlatformStopping()) {
					Event event = FunctionalItemEvent.propertyChangedEvent(device, "error", newError,
						oldError);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}
			}
		}

		return true;
	}

	/**
	 * Checks the attributes with DeviceAttributesVerifier and raises IllegalArgumentException
	 * through Utility on the first error message. On success it forwards the verifier's attribute
	 * map, not the caller's, as a DeviceAttributesConfig change.
	 */
	public void deviceAttributesConfig(DeviceImpl device, HashMap<String, Object> configAttributes) {
		DeviceAttributesVerifier verifier = DeviceAttributesVerifier.verify(configAttributes, true,
			LogInternal.log, DAApiLog.DEVICES);
		String errorMessage = verifier.getErrorMessage();
		if (errorMessage != null) {
			Utility.throwIllegalArgumentException(errorMessage, DAApiLog.DEVICES);
			// Stops here even if the helper were to return without throwing.
			return;
		}
		configAttributes = verifier.getAttributes();

		DeviceAttributesConfig deviceAttributes = new DeviceAttributesConfig(propertyManager,
			device, configAttributes);
		deviceManager.devicePropertyChange(deviceAttributes);
	}

	/**
	 * Item attributes pass straight to the DeviceManager with no verifier step.
	 */
	public void deviceItemAttributesConfig(FunctionalItemImpl item, HashMap<String, Object> configAttributes) {
		DeviceItemAttributesConfig deviceAttributes = new DeviceItemAttributesConfig(propertyManager,
			item, configAttributes);
		deviceManager.devicePropertyChange(deviceAttributes);
	}

	/**
	 * Removes every event whose topic starts with the FunctionalItemEvent prefix from the caller's
	 * list and queues it as an event task; other events stay in the list, in their order.
	 */
	public void sendEvents(ArrayList<Event> events) {
		int size = events.size();
		EventTaskPool eventTaskPool = fimManager.getEventTaskPool();

		int i = 0;
		// The index moves on only when nothing was removed, since removal shifts later elements
		// left. For [fim, other, fim]: fim at 0 removed, other at 0 kept, fim at 1 removed,
		// leaving [other].
		while (i < size) {
			Event event = events.get(i);
			if (event.getTopic().startsWith("com/zalnoren/mbs/services/fim/FunctionalItemEvent/")) {
				events.remove(i);
				--size;
				fimManager.addFIMTask(eventTaskPool.get(event, null, false));
			} else {
				++i;
			}
		}
	}

	/**
	 * No validation of spi properties is done at this level.
	 */
	public void validateProperties(HomeDeviceSpiInternal deviceSpiInternal,
		HashMap<String, String> updateDeviceSpiProperties) {}

	/**
	 * If the internal device maps directly to a DeviceImpl, its attributes are rebuilt and an
	 * update is queued. Otherwise the top parent's device is looked up and only item attributes
	 * are refreshed. In both cases, each device class object of this internal device that has an
	 * item gets rebuilt attributes and an item update; non-FI objects have no item and are
	 * skipped.
	 */
	public void deviceSpiPropertiesChanged(HomeDeviceInternal deviceInternal, DAPropertyArray<String> oldSpiProperties,
		DAPropertyArray<String> newSpiProperties) {
		DeviceImpl device = apiDevices.get(deviceInternal);

		if (device == null) {
			device = getDevice(deviceInternal);
			if (device == null) {
				return;
			}
		} else {
			DeviceAttributesInternal attributes = new DeviceAttributesInternal(propertyManager, deviceInternal,
				device);
			attributes.create();
			device.setAttributes(attributes.getAttributes());

			addUpdateDeviceTask(device);
		}

		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		if (dcoInternals == null) {
			return;
		}

		DeviceItems deviceItems = device.getDeviceItems();
		for (int i = 0, size = dcoInternals.size(); i < size; i++) {
			DeviceClassObjectInternal dcoInternal = dcoInternals.get(i);
			FunctionalItemImpl item = device.getItem(dcoInternal);
			if (item != null) {
				DeviceItemAttributes attributes = new DeviceItemAttributes(propertyManager,
					deviceItems, deviceInternal, dcoInternal.getDeviceClassObjectSpiInternal(), item.kernel);
				attributes.create();
				item.kernel.setAttributes(attributes.getAttributes());

				addUpdateDeviceItemTask(item);
			}
		}
	}

	/**
	 * Rebuilds all device attributes from the internal device rather than applying the single
	 * changed property.
	 */
	public void deviceApiAdditionalPropertyChanged(HomeDeviceInternal deviceInternal, String property, String value) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		DeviceAttributesInternal deviceAttributes = new DeviceAttributesInternal(propertyManager, deviceInternal, device);
		deviceAttributes.create();
		device.setAttributes(deviceAttributes.getAttributes());

		addUpdateDeviceTask(device);
	}

	/**
	 * Rebuilds attributes from the new additional properties, keeping the device's existing API
	 * attributes.
	 */
	public void deviceApiAdditionalPropertiesChanged(HomeDeviceInternal deviceInternal,
		DAPropertyArray<String> oldProperties, DAPropertyArray<String> newProperties) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		DeviceAttributesInternal deviceAttributes = new DeviceAttributesInternal(propertyManager, deviceInternal,
			deviceInternal.getDeviceSpiInternal(), newProperties, device.getApiAttributes());
		deviceAttributes.create();
		device.setAttributes(deviceAttributes.getAttributes());

		addUpdateDeviceTask(device);
	}

	/**
	 * Visibility gates both the save and the update task.
	 */
	public void storeAndAddUpdateDeviceTask(DeviceImpl device) {
		if (device.getDeviceInternal().isVisible()) {
			apiDeviceStorage.storeDevice(device);
			addUpdateDeviceTask(device);
		}
	}

	/**
	 * Unregistered devices get no update task; their new state is picked up when they register.
	 */
	public void addUpdateDeviceTask(DeviceImpl device) {
		if (device.isFIRegistered()) {
			UpdateDeviceTask task = fimManager.getUpdateDeviceTaskPool().get(device);
			fimManager.addFIMTask(task);
		}
	}

	/**
	 * Item visibility comes from its device's internal device.
	 */
	public void storeAndAddUpdateDeviceItemTask(FunctionalItemImpl item) {
		if (item.kernel.getDevice().getDeviceInternal().isVisible()) {
			apiDeviceStorage.storeItem(item.kernel);
			addUpdateDeviceItemTask(item);
		}
	}

	public void addUpdateDeviceItemTask(FunctionalItemImpl item) {
		if (item.kernel.isFIRegistered()) {
			UpdateDeviceItemTask task = fimManager.getUpdateDeviceItemTaskPool().get(item);
			fimManager.addFIMTask(task);
		}
	}

	/**
	 * Builds API data for a manual create: parent data when the add has no parent spi, otherwise
	 * child data, which is returned only if create() succeeded and is null otherwise.
	 */
	public <D extends HomeDeviceDescriptorInternal> Object getOperationCreateManualApiData(
		OperationCreateManual<D> operationCreateManual) {
		if (operationCreateManual.getOperationAddSpi().getParentDeviceSpiInternal() == null) {
			DeviceApiDataCreateManualParent<D> parentDeviceApiData = new DeviceApiDataCreateManualParent<D>(
				propertyManager, this, operationCreateManual);
			parentDeviceApiData.create();
			return parentDeviceApiData;
		}

		DeviceApiDataCreateManualChild<D> childDeviceApiData = new DeviceApiDataCreateManualChild<D>(propertyManager,
			this, operationCreateManual);
		childDeviceApiData.create();

		return childDeviceApiData.isCreated()? childDeviceApiData: null;
	}

	/**
	 * Throws on the first conflict. Data that is not child data has its device UID checked and its
	 * adding UIDs scanned for repeats: for ["a","b","a"], index 0 has lastIndexOf 2, so "a" is
	 * reported. Every non-null item data then has its UID checked. Null apiData passes.
	 */
	public void checkOperationCreateManualApiData(Object apiData) {
		if (apiData == null) {
			return;
		}

		DeviceApiData deviceApiData = (DeviceApiData)apiData;

		if (!(deviceApiData instanceof DeviceApiDataCreateManualChild)) {
			checkUID(deviceApiData.getUID(), true);

			ArrayList<String> addingUIDs = deviceApiData.getAddingUIDs();
			for (int i = 0, size = addingUIDs.size(); i < size; i++) {
				// An element is a duplicate when a later copy exists; this check is quadratic in
				// the number of adding UIDs.
				if (i != addingUIDs.lastIndexOf(addingUIDs.get(i))) {
					Utility.throwIllegalArgumentException("The creation item properties contains duplicated UID '"
						+ addingUIDs.get(i) + '\'', DAApiLog.DEVICES);
				}
			}
		}

		HashMap<String, DeviceItemApiData> itemsApiData = deviceApiData.getItemsApiData();
		if (itemsApiData == null) {
			return;
		}

		for (DeviceItemApiData itemApiData: itemsApiData.values()) {
			if (itemApiData != null) {
				checkUID(itemApiData.getUID(), false);
			}
		}
	}

	/**
	 * Throws when a UID is used by a device or item already, or equals one of the three reserved
	 * admin UIDs; isDevice only changes the message wording.
	 */
	private void checkUID(String uid, boolean isDevice) {
		if (deviceMap.containsKey(uid)) {
			Utility.throwIllegalArgumentException("There is device with the same UID '" + uid
				+ '\'', DAApiLog.DEVICES);
		}
		if (deviceItemUIDs.contains(uid)) {
			Utility.throwIllegalArgumentException("There is device item with the same UID '" + uid
				+ '\'', DAApiLog.DEVICES);
		}
		if ("da:device:admin".equals(uid)) {
			Utility.throwIllegalArgumentException("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as DeviceAdmin UID", DAApiLog.DEVICES);
		}
		if ("da:mapping:admin".equals(uid)) {
			Utility.throwIllegalArgumentException("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as MappingAdmin UID", DAApiLog.DEVICES);
		}
		if ("fim:group:admin".equals(uid)) {
			Utility.throwIllegalArgumentException("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as GroupAdmin UID", DAApiLog.DEVICES);
		}
	}

	/**
	 * Creates the device from manual-create data with registration allowed. When the operation is
	 * an OperationCreateManualDA, the new DeviceImpl is handed back to it, and that same type lets
	 * deviceAddedInternal use a synchronous registration task.
	 */
	public <D extends HomeDeviceDescriptorInternal> void deviceAdded(
		OperationCreateManual<D> operationCreateManual, HomeDeviceInternal deviceInternal,
		HomeDeviceSpiInternal deviceSpiInternal, Object apiData, boolean isAddedToHook) {
		OperationCreateManualDA operationCreateDA = operationCreateManual instanceof OperationCreateManualDA?
			(OperationCreateManualDA)operationCreateManual: null;

		DeviceApiData deviceApiData = (DeviceApiData)apiData;
		DeviceImpl device = deviceAddedInternal(operationCreateDA, deviceInternal, deviceSpiInternal, null, deviceApiData, true);
		if (device != null && operationCreateDA != null) {
			operationCreateDA.setDevice(device);
		}
	}

	/**
	 * Chooses which API data object describes an auto-added spi. Null apiData begins a chain: a
	 * new child spi attaches to its top parent's existing device, a new top-level spi gets new
	 * auto parent data, and an existing spi wraps the DeviceImpl it already has. Non-null apiData
	 * is the data returned for the parent and picks the matching child type. Null results mean no
	 * device exists to attach to.
	 */
	public Object getOperationCreateAutoApiData(Object apiData, HomeDeviceSpiInternal deviceSpiInternal,
		OperationAddingSpiDevice operationAdding, OperationAddSpi operationAddSpi, boolean isNewDevice) {
		if (apiData == null) {
			if (isNewDevice) {
				if (deviceSpiInternal.hasParent()) {
					DeviceImpl parentDevice = getDeviceByChild(deviceSpiInternal);
					if (parentDevice == null) {
						if (DAApiLog.getDebugDevices()) {
							DAApiLog.debugDevices("There is no existing Device for top-parent device spi of adding "
								+ "HomeDeviceSpi '" + deviceSpiInternal.getSpiUID() + "' for adapter '"
								+ deviceSpiInternal.getAdapterName() + '\'');
						}
						return null;
					}

					if (DAApiLog.getDebugDevices()) {
						DAApiLog.debugDevices("Creating 'DeviceApiDataCreateAutoExistingDeviceParent' object for HomeDeviceSpi '"
							+ deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
					}
					DeviceApiDataCreateAutoExistingDeviceParent deviceApiData = new DeviceApiDataCreateAutoExistingDeviceParent(propertyManager,
						this, parentDevice, deviceSpiInternal, operationAdding, operationAddSpi);
					deviceApiData.create();
					return deviceApiData;
				}

				if (DAApiLog.getDebugDevices()) {
					DAApiLog.debugDevices("Creating 'DeviceApiDataCreateAutoParent' object for HomeDeviceSpi '"
						+ deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				DeviceApiDataCreateAutoParent deviceApiData = new DeviceApiDataCreateAutoParent(propertyManager,
					this, deviceSpiInternal, operationAdding, operationAddSpi);
				deviceApiData.create();
				return deviceApiData;
			}

			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("Creating 'DeviceApiDataExistingDevice' object for HomeDeviceSpi '"
					+ deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			// The existing device is found through the operation's first existing spi, at index 0.
			DeviceImpl device = getDevice(operationAdding, deviceSpiInternal);
			if (device == null) {
				if (DAApiLog.getDebugDevices()) {
					DAApiLog.debugDevices("There is no existing Device for top-parent device spi of adding HomeDeviceSpi '"
						+ deviceSpiInternal.getSpiUID() + "' for adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return null;
			}

			return new DeviceApiDataExistingDevice(device);
		}

		// Auto-created parent data produces child data that later reads the parent's device
		// through getParentDeviceApiData.
		if (apiData instanceof DeviceApiDataCreateAutoParent) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("Creating 'DeviceApiDataCreateAutoChild' object for HomeDeviceSpi '"
					+ deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			DeviceApiDataCreateAutoParent parentDeviceApiData = (DeviceApiDataCreateAutoParent)apiData;
			DeviceApiDataCreateAutoChild childDeviceApiData = new DeviceApiDataCreateAutoChild(
				propertyManager, this, parentDeviceApiData, deviceSpiInternal,
				operationAdding, operationAddSpi);
			childDeviceApiData.create();
			return childDeviceApiData;
		}

		if (apiData instanceof DeviceApiDataCreateAutoExistingDeviceParent) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("Creating 'DeviceApiDataCreateAutoExistingDeviceChild' object with "
					+ "'DeviceApiDataCreateAutoExistingDeviceParent' for HomeDeviceSpi '"
					+ deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}
			DeviceApiDataCreateAutoExistingDeviceParent parentDeviceApiData = (DeviceApiDataCreateAutoExistingDeviceParent)apiData;
			DeviceApiDataCreateAutoExistingDeviceChild childDeviceApiData =
				new DeviceApiDataCreateAutoExistingDeviceChild(
					propertyManager, this, parentDeviceApiData, deviceSpiInternal,
					operationAdding, operationAddSpi);
			childDeviceApiData.create();
			return childDeviceApiData;
		}

		if (DAApiLog.getDebugDevices()) {
			DAApiLog.debugDevices("Creating 'DeviceApiDataCreateAutoExistingDeviceChild' object with "
				+ "'DeviceApiDataExistingDevice' for HomeDeviceSpi '" + deviceSpiInternal.getSpiUID()
				+ "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'');
		}
		// Any other non-null data is cast to DeviceApiDataExistingDevice, so that cast needs
		// apiData to be one of the four types this method returns.
		DeviceApiDataExistingDevice parentDeviceApiData = (DeviceApiDataExistingDevice)apiData;
		DeviceApiDataCreateAutoExistingDeviceChild childDeviceApiData =
			new DeviceApiDataCreateAutoExistingDeviceChild(
				propertyManager, this, parentDeviceApiData, deviceSpiInternal,
				operationAdding, operationAddSpi);
		childDeviceApiData.create();
		return childDeviceApiData;
	}

	/**
	 * Finds the DeviceImpl of the adding spi's top parent, or null with a debug message.
	 */
	private DeviceImpl getDeviceByChild(HomeDeviceSpiInternal addingDeviceSpiInternal) {
		HomeDeviceSpiInternal parentDeviceSpiInternal = addingDeviceSpiInternal.getTopParentDeviceSpiInternal();
		HomeDeviceInternal parentDeviceInternal = parentDeviceSpiInternal == null? null:
			parentDeviceSpiInternal.getDeviceInternal();
		DeviceImpl device = parentDeviceInternal == null? null: apiDevices.get(parentDeviceInternal);

		if (device == null) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("The adding child device '" + addingDeviceSpiInternal.getSpiUID()
					+ "' of adapter '" + addingDeviceSpiInternal.getAdapterName() + "' doesn't have existing "
					+ "Device and wouldn't be added");
			}
		}

		return device;
	}

	/**
	 * Uses the operation's first existing spi, at index 0; returns null, with a debug message,
	 * when there is none or it has no DeviceImpl.
	 */
	private DeviceImpl getDevice(OperationAddingSpiDevice operation, HomeDeviceSpiInternal addingDeviceSpiInternal) {
		HomeDeviceSpiInternal existingDeviceSpiInternal = operation.getExistingDeviceSpiInternal(0);
		HomeDeviceSpiInternal deviceSpiInternal = existingDeviceSpiInternal == null? null:
			existingDeviceSpiInternal;
		HomeDeviceInternal deviceInternal = existingDeviceSpiInternal == null? null:
			deviceSpiInternal.getDeviceInternal();
		DeviceImpl device = deviceInternal == null? null: apiDevices.get(deviceInternal);

		if (device == null) {
			if (DAApiLog.getDebugDevices()) {
				DAApiLog.debugDevices("The adding device '" + addingDeviceSpiInternal.getSpiUID()
					+ "' of adapter '" + addingDeviceSpiInternal.getAdapterName() + "' doesn't have existing "
					+ "Device and wouldn't be added");
			}
		}

		return device;
	}

	/**
	 * Non-throwing twin of checkOperationCreateManualApiData for auto adds. Only auto-parent data
	 * has its device UID checked, item UIDs are checked for any DeviceApiData, and the result is
	 * true at the first conflict.
	 */
	public boolean isIncorrectOperationCreateAutoApiData(Object apiData) {
		if (apiData instanceof DeviceApiDataCreateAutoParent) {
			DeviceApiDataCreateAutoParent deviceApiData = (DeviceApiDataCreateAutoParent)apiData;
			if (isIncorrectUID(deviceApiData.getUID(), true)) {
				return true;
			}
		}

		if (apiData instanceof DeviceApiData) {
			HashMap<String, DeviceItemApiData> itemsApiData = ((DeviceApiData)apiData).getItemsApiData();
			if (itemsApiData != null) {
				for (DeviceItemApiData itemApiData: itemsApiData.values()) {
					if (itemApiData != null && isIncorrectUID(itemApiData.getUID(), false)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same tests in the same order as checkUID, but it logs an error and returns true; the else-if
	 * chain means only the first reason is logged.
	 */
	private boolean isIncorrectUID(String uid, boolean isDevice) {
		if (deviceMap.containsKey(uid)) {
			DAApiLog.errorDevices("There is device with the same UID '" + uid + '\'', null);
			return true;
		} else if (deviceItemUIDs.contains(uid)) {
			DAApiLog.errorDevices("There is device item with the same UID '" + uid + '\'', null);
			return true;
		} else if ("da:device:admin".equals(uid)) {
			DAApiLog.errorDevices("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as DeviceAdmin UID", null);
			return true;
		} else if ("da:mapping:admin".equals(uid)) {
			DAApiLog.errorDevices("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as MappingAdmin UID", null);
			return true;
		} else if ("fim:group:admin".equals(uid)) {
			DAApiLog.errorDevices("The device " + (isDevice? "": "item ") + "UID '" + uid
				+ "' is not possible to be the same as GroupAdmin UID", null);
			return true;
		}

		return false;
	}

	/**
	 * Child spis with null data are ignored, and other child spis add items to the device chosen
	 * from their data. A top-level spi gets a new registered DeviceImpl, which is stored into
	 * auto-parent data so later DeviceApiDataCreateAutoChild objects can reach it; that reference
	 * is null if creation failed.
	 */
	public void deviceAdded(HomeDeviceInternal deviceInternal, HomeDeviceSpiInternal deviceSpiInternal,
		Object apiData, boolean isAddedToHook) {
		DeviceApiData deviceApiData = (DeviceApiData)apiData;

		if (deviceSpiInternal.hasParent()) {
			if (apiData == null) {
				return;
			}

			childDeviceSpiAddedInternal(deviceSpiInternal, deviceApiData);
		} else {
			DeviceImpl device = deviceAddedInternal(null, deviceInternal, deviceSpiInternal, null, deviceApiData, true);
			if (apiData instanceof DeviceApiDataCreateAutoParent) {
				((DeviceApiDataCreateAutoParent)apiData).setDevice(device);
			}
		}
	}

	/**
	 * Finishes an add after the internal state is settled. A top-level device may queue
	 * registration when the manager is initialized and the device was just made visible, and may
	 * post a create event when the admin's FI factory is registered. New devices are saved, and
	 * for a new device every item is saved too. For a child, the parent device is saved only when
	 * the child is new and has device class objects.
	 */
	public void deviceAdded(HomeDeviceInternal deviceInternal, boolean hasToCreateEvent,
		boolean isSetDeviceVisible, boolean isNewDevice) {
		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		DeviceImpl device;
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();

		boolean hasToStoreDevice;
		if (deviceSpiInternal.hasParent()) {
			HomeDeviceInternal parentDeviceInternal = getHomeDeviceInternal(deviceSpiInternal);
			if (parentDeviceInternal == null) {
				return;
			}

			device = apiDevices.get(parentDeviceInternal);
			hasToStoreDevice = isNewDevice && dcoInternals != null;
		} else {
			device = apiDevices.get(deviceInternal);
			hasToStoreDevice = isNewDevice;

			if (isManagerInitialized) {
				if (isSetDeviceVisible) {
					RegisterDeviceTask registerDeviceTask = fimManager.getRegisterDeviceTaskPool().get(device,
						false);
					fimManager.addFIMTask(registerDeviceTask);
				}
			}

			if (hasToCreateEvent) {
				if (deviceAdmin.isFIFactoryRegistered()) {
					Event event = FunctionalItemEvent.createOperationExecutedEvent(deviceAdmin, device);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, device, false));
				}
			}
		}

		if (hasToStoreDevice) {
			apiDeviceStorage.storeDevice(device);
		}

		if (dcoInternals == null) {
			return;
		}

		// Non-FI device class objects have no item and are skipped when saving.
		if (isNewDevice) {
			int i = dcoInternals.size();
			while (i-- > 0) {
				FunctionalItemImpl item = device.getItem(dcoInternals.get(i));
				if (item != null) {
					apiDeviceStorage.storeItem(item.kernel);
				}
			}
		}
	}

	/**
	 * Core of device creation. A child spi reuses its top parent's DeviceImpl and returns null
	 * when that parent is missing; otherwise a new DeviceImpl is built. Items come from the load
	 * operation or, failing that, from the spi. Only new devices enter deviceMap and apiDevices.
	 * Registration runs only when the manager is initialized, hasToRegister is set and the device
	 * is visible: the device task only for new devices, then items for the internal device's
	 * device class objects.
	 */
	private DeviceImpl deviceAddedInternal(OperationCreateManualDA operationCreateDA, HomeDeviceInternal deviceInternal,
		HomeDeviceSpiInternal deviceSpiInternal, OperationLoadDevice operationLoad, DeviceApiData deviceApiData,
		boolean hasToRegister) {
		boolean isDeviceCreated;
		DeviceImpl device;
		if (deviceSpiInternal != null && deviceSpiInternal.hasParent()) {
			isDeviceCreated = false;
			HomeDeviceInternal parentDeviceInternal = getHomeDeviceInternal(deviceSpiInternal);
			if (parentDeviceInternal == null) {
				if (DAApiLog.getDebugDevices()) {
					DAApiLog.debugDevices("The internal parent device doesn't exist of device "
						+ "spi '" + deviceSpiInternal.getSpiUID() + "' "
						+ "for adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return null;
			}

			device = apiDevices.get(parentDeviceInternal);
			if (device == null) {
				if (DAApiLog.getDebugDevices()) {
					DAApiLog.debugDevices("There is no Device for the parent device spi '"
						+ parentDeviceInternal.getDeviceSpiInternal().getSpiUID()
						+ "' of child device spi '" + deviceSpiInternal.getSpiUID() + "' "
						+ "for adapter '" + deviceSpiInternal.getAdapterName() + '\'');
				}
				return null;
			}
		} else {
			isDeviceCreated = true;
			boolean isAddingOperation = operationCreateDA != null? true: false;
			device = new DeviceImpl(this, deviceInternal, deviceApiData, isAddingOperation);
		}

		if (operationLoad != null) {
			generateItem(device, operationLoad);
		} else if (deviceSpiInternal != null) {
			// deviceApiData and its items map must be non-null here whenever the spi has device
			// class objects, since generateItem reads the map without a null check.
			generateItem(device, deviceSpiInternal, deviceApiData.getItemsApiData(), true);
		}

		// The maps are filled only after items exist, so a lookup never sees a device without its
		// items.
		if (isDeviceCreated) {
			deviceMap.put(device.getUID(), device);
			apiDevices.put(deviceInternal, device);
		}

		if (isManagerInitialized && hasToRegister && deviceInternal.isVisible()) {
			if (isDeviceCreated) {
				// Only a manual DA operation can ask for a synchronous registration; the accepted
				// task is handed to it so the caller can wait.
				boolean isAddSync = operationCreateDA != null? operationCreateDA.isAddSync(): false;
				RegisterDeviceTask registerDeviceTask = fimManager.getRegisterDeviceTaskPool().get(device,
					isAddSync);
				if (fimManager.addFIMTask(registerDeviceTask)) {
					if (isAddSync) {
						operationCreateDA.setTask(registerDeviceTask);
					}
				}
			}

			ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
			if (dcoInternals != null) {
				device.getDeviceItems().registerItems(fimManager, dcoInternals);
			}
		}

		return device;
	}

	/**
	 * Generates items for every spi of the load without updating per spi, then updates the item
	 * list once at the end.
	 */
	private void generateItem(DeviceImpl device, OperationLoadDevice operationLoad) {
		HashMap<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>> deviceSpiInternals =
			operationLoad.getDeviceSpiInternals();
		for (Map.Entry<HomeDeviceSpiInternal, HashMap<String, DeviceItemApiData>> entry:
			deviceSpiInternals.entrySet()) {
			generateItem(device, entry.getKey(), entry.getValue(), false);
		}

		device.getDeviceItems().internalUpdateItems();
	}

	/**
	 * Each device class object whose class name has item API data becomes a functional item, and
	 * any other becomes a non-FI object. Lookup is by device class name, so two objects of the
	 * same class on one spi get the same data entry.
	 */
	private void generateItem(DeviceImpl device, HomeDeviceSpiInternal deviceSpiInternal,
		HashMap<String, DeviceItemApiData> itemsApiData, boolean hasToUpdateItems) {
		ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = deviceSpiInternal.getDCOSpiInternals();
		if (dcoSpiInternals == null) {
			return;
		}

		DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
		for (int i = 0, size = dcoSpiInternals.size(); i < size; i++) {
			DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);
			String dcName = dcoSpiInternal.getDeviceClass();
			DeviceItemApiData itemApiData = itemsApiData.get(dcName);

			if (itemApiData != null) {
				generateItem(device, itemApiData, dcoSpiInternal, dcDataManager, false);
			} else {
				generateNonFI(dcName, dcoSpiInternal, dcDataManager);
			}
		}

		if (hasToUpdateItems) {
			device.getDeviceItems().internalUpdateItems();
		}
	}

	/**
	 * Creates the generated object through the DCO's own API loader and initializes it as an item
	 * of the device.
	 */
	private FunctionalItemImpl generateItem(DeviceImpl device, DeviceItemApiData itemApiData,
		DeviceClassObjectSpiInternal dcoSpiInternal, DeviceClassDataManagerCore dcDataManager,
		boolean hasToRegister) {
		String dcName = dcoSpiInternal.getDeviceClass();
		FunctionalItemImpl item = DeviceManager.generateDCO(dcName, dcDataManager,
			apiLoaderManager.getApiLoader(dcoSpiInternal));
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		initGeneratedItem(device, item, dcoInternal, itemApiData, hasToRegister);

		return item;
	}

	/**
	 * Initializes the kernel, applies the stored UID, name, tags and attributes, processes FI
	 * data, and adds the item to the device under its initial UID.
	 */
	private void initGeneratedItem(DeviceImpl device, FunctionalItemImpl item,
		DeviceClassObjectInternal dcoInternal, DeviceItemApiData itemApiData,
		boolean hasToRegister) {
		item.kernel.init(da, device, dcoInternal, item);

		// Read before setUIDInternal replaces the UID; the initial value is the position key that
		// DeviceItems files the item under.
		String initialDCOUID = item.kernel.getInitialUID();

		item.kernel.setUIDInternal(itemApiData.getUID());
		item.kernel.setNameInternal(itemApiData.getName());
		item.kernel.setTagsInternal(itemApiData.getTags());
		item.kernel.setAttributes(itemApiData.getAttributes());
		item.kernel.setApiAttributes(itemApiData.getApiAttributes());
		item.kernel.processFI(da, true);

		device.getDeviceItems().addItem(this, dcoInternal, item,
			initialDCOUID, hasToRegister);
	}

	/**
	 * Non-FI objects are generated with the shared FI loader instead of the per-object loader,
	 * initialized as non-FI, and kept only in nonFIs.
	 */
	private void generateNonFI(String dcName, DeviceClassObjectSpiInternal dcoSpiInternal,
		DeviceClassDataManagerCore dcDataManager) {
		FunctionalItemImpl item = DeviceManager.generateDCO(dcName, dcDataManager,
			apiLoaderManager.getApiFILoader());
		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		item.kernel.initNonFI(dcoInternal);
		nonFIs.add(dcoSpiInternal, item);
	}

	/**
	 * The target device depends on the data type: the existing-device variants carry it, while
	 * auto-child data takes it from its parent data, where it is null if the parent device was
	 * never created, and then nothing is added.
	 */
	private void childDeviceSpiAddedInternal(HomeDeviceSpiInternal addingChildDeviceSpiInternal,
		DeviceApiData deviceApiData) {
		ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals = addingChildDeviceSpiInternal.
			getDCOSpiInternals();
		if (dcoSpiInternals == null) {
			return;
		}

		DeviceImpl device;
		if (deviceApiData instanceof DeviceApiDataCreateAutoExistingDeviceParent) {
			device = ((DeviceApiDataCreateAutoExistingDeviceParent)deviceApiData).getDevice();
		} else if (deviceApiData instanceof DeviceApiDataCreateAutoExistingDeviceChild) {
			device = ((DeviceApiDataCreateAutoExistingDeviceChild)deviceApiData).getDevice();
		} else {
			device = ((DeviceApiDataCreateAutoChild)deviceApiData).getParentDeviceApiData().getDevice();
			if (device == null) {
				return;
			}
		}

		HashMap<String, DeviceItemApiData> itemsApiData = deviceApiData.getItemsApiData();
		for (int i = 0, size = dcoSpiInternals.size(); i < size; i++) {
			DeviceClassObjectSpiInternal dcoSpiInternal = dcoSpiInternals.get(i);

			// The item data may be null for classes with no entry; deviceClassObjectAdded uses it
			// only when the object is a functional item.
			deviceClassObjectAdded(device, itemsApiData.get(dcoSpiInternal.getDeviceClass()), dcoSpiInternal);
		}
	}

	/**
	 * Child devices are skipped. A visible top-level device posts a recreate event when asked to
	 * and when the admin's FI factory is registered.
	 */
	public void deviceReAdded(HomeDeviceInternal deviceInternal,
		boolean hasParent, boolean hasToCreateEvent) {
		if (hasParent) {
			return;
		}

		boolean isVisible = deviceInternal.isVisible();

		if (isVisible) {
			if (hasToCreateEvent) {
				if (deviceAdmin.isFIFactoryRegistered()) {
					DeviceImpl device = apiDevices.get(deviceInternal);
					Event event = FunctionalItemEvent.recreateDeviceOperationExecutedEvent(deviceAdmin, device);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, device, false));
				}
			}
		}
	}

	/**
	 * Rebuilds device attributes and queues an update only when they differ from the current ones.
	 */
	public void setAddingDeviceSpi(HomeDeviceInternal deviceInternal) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return;
		}

		DeviceAttributesInternal attributes = new DeviceAttributesInternal(propertyManager, deviceInternal, device);
		attributes.create();
		DAPropertyArray<Object> newAttributes = attributes.getAttributes();

		if (device.getAttributesInternal().equals(newAttributes)) {
			return;
		}

		device.setAttributes(newAttributes);
		addUpdateDeviceTask(device);
	}

	/**
	 * Non-FI objects go to nonFIs; functional items are generated with registration and the item
	 * list is then updated.
	 */
	private void deviceClassObjectAdded(DeviceImpl device, DeviceItemApiData itemApiData,
		DeviceClassObjectSpiInternal dcoSpiInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
		String adapterName = deviceSpiInternal.getAdapterName();
		String spiUID = deviceSpiInternal.getSpiUID();

		if (!isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
			DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();
			generateNonFI(dcoSpiInternal.getDeviceClass(), dcoSpiInternal, dcDataManager);
			return;
		}

		generateItem(device, itemApiData, dcoSpiInternal, da.getDeviceClassDataManager(), true);
		device.getDeviceItems().internalUpdateItems();
	}

	/**
	 * A new item skips storage. An existing item is looked up in storage through the UID recorded
	 * under its initial position UID. When nothing is found, fresh data is built from the device.
	 */
	public DeviceItemApiData createDeviceItemApiData(DeviceImpl device,
		HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal,
		boolean isNewItem) {
		DeviceItems deviceItems = device.getDeviceItems();
		DeviceItemApiData itemApiData;
		if (isNewItem) {
			itemApiData = null;
		} else {
			String initialDCOUID = DAApiUtility.createInitialDCOUID(
				deviceSpiInternal, dcoSpiInternal.getDCInterface().getName());
			HashMap<String, String> spiInternalPositionUIDs = deviceItems.getItemUIDs();
			String itemUID = spiInternalPositionUIDs.get(initialDCOUID);

			itemApiData = itemUID == null? null: apiDeviceStorage.loadItem(itemUID,
				deviceSpiInternal, dcoSpiInternal, spiInternalPositionUIDs);
		}

		if (itemApiData == null) {
			itemApiData = new DeviceItemApiDataExistingDevice(this, propertyManager, device,
				deviceSpiInternal, dcoSpiInternal);
			itemApiData.create();
		}

		return itemApiData;
	}

	/**
	 * Same lookup, but starting from device API data, whose item UID map may be null; fresh data
	 * falls back to the device data.
	 */
	public DeviceItemApiData createDeviceItemApiData(DeviceApiData deviceApiData,
		HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal) {
		String initialDCOUID = DAApiUtility.createInitialDCOUID(
			deviceSpiInternal, dcoSpiInternal.getDCInterface().getName());
		HashMap<String, String> spiInternalPositionUIDs = deviceApiData.getItemUIDs();
		String itemUID = spiInternalPositionUIDs == null? null: spiInternalPositionUIDs.get(initialDCOUID);
		DeviceItemApiData itemApiData = itemUID == null? null: apiDeviceStorage.loadItem(itemUID,
			deviceSpiInternal, dcoSpiInternal, spiInternalPositionUIDs);

		if (itemApiData == null) {
			itemApiData = new DeviceItemApiDataDeviceData(this, propertyManager, deviceApiData,
				null, deviceSpiInternal, dcoSpiInternal);
			itemApiData.create();
		}

		return itemApiData;
	}

	/**
	 * Nothing is tracked per adding device here, so there is nothing to remove.
	 */
	public void removeDeviceAdding(HomeDeviceInternal addingDeviceInternal) {}

	/**
	 * Never takes over a re-add.
	 */
	public boolean hookDeviceReAdded(HomeDeviceSpiInternal deviceSpiInternal,
		HomeDeviceSpiInternal[] addingDeviceSpiInternals, int[] modes,
		HashMap<HomeDeviceSpiInternal, OperationAddSpi> operationAddSpiMap) {
		return false;
	}

	/**
	 * A top-level device is removed from apiDevices and torn down. When the internal device has no
	 * entry, it is handled as a child spi and its items are taken off the parent device instead.
	 */
	public void deviceRemovedInternal(OperationRemove operationRemove, HomeDeviceInternal deviceInternal,
		boolean hasToCreateEvent) {
		DeviceImpl device = apiDevices.remove(deviceInternal);
		if (device == null) {
			removeChildDCOs(deviceInternal);
			return;
		}

		deviceRemovedInternal(device, operationRemove, deviceInternal, hasToCreateEvent);
	}

	/**
	 * Clears the UID lookups and non-FI entries first. For a visible device it then deletes
	 * storage, unregisters items and queues an unregister task, synchronous for manual removals,
	 * optionally paired with a removal event. The accepted tasks are handed to a manual removal
	 * operation so it can track them.
	 */
	private void deviceRemovedInternal(DeviceImpl device,
		OperationRemove operationRemove, HomeDeviceInternal deviceInternal,
		boolean hasToCreateEvent) {
		deviceMap.remove(device.getUID());
		// Removes the item UIDs, the values of the position map, from the collision set.
		for (Map.Entry<String, String> entry: device.getDeviceItems().getItemUIDs().entrySet()) {
			deviceItemUIDs.remove(entry.getValue());
		}

		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		if (dcoInternals != null) {
			for (int i = dcoInternals.size(); i-- > 0;) {
				nonFIs.remove(dcoInternals.get(i).getDeviceClassObjectSpiInternal());
			}
		}

		if (deviceInternal.isVisible()) {
			apiDeviceStorage.removeDevice(device.getUID(),
				deviceInternal.getDeviceSpiInternal().getInitialUID());

			for (Map.Entry<String, String> entry: device.getDeviceItems().getItemUIDs().entrySet()) {
				apiDeviceStorage.removeItem(entry.getValue());
			}

			device.getDeviceItems().unregisterItems(fimManager);

			boolean isOperationRemoveManualFromDAApi = operationRemove instanceof OperationRemoveManualFromDAApi;
			boolean isOperationRemoveManualFromDACore = operationRemove instanceof
				OperationRemoveManualFromDACore;
			boolean isSync = isOperationRemoveManualFromDAApi || isOperationRemoveManualFromDACore;

			UnregisterDeviceTask unregisterDeviceTask =
				fimManager.getUnregisterDeviceTaskPool().get(device, isSync);
			EventTask eventTask = null;
			if (hasToCreateEvent) {
				if (deviceAdmin.isFIFactoryRegistered()) {
					Event event = FunctionalItemEvent.removeOperationExecutedEvent(deviceAdmin, device);
					// The event task is linked to the unregister task as well as queued separately
					// below.
					eventTask = fimManager.getEventTaskPool().get(event, null, true);
					unregisterDeviceTask.setEventTask(eventTask);
				}
			}

			if (fimManager.addFIMTask(unregisterDeviceTask)) {
				// The event task is queued only after the unregister task was accepted, and it is
				// handed to the operation only if it was accepted too.
				eventTask = eventTask != null && fimManager.addFIMTask(eventTask)? eventTask: null;
				if (isOperationRemoveManualFromDAApi) {
					((OperationRemoveManualFromDAApi)operationRemove).addFIMTask(unregisterDeviceTask);
					if (eventTask != null) {
						((OperationRemoveManualFromDAApi)operationRemove).addFIMTask(eventTask);
					}
				} else if (isOperationRemoveManualFromDACore) {
					((OperationRemoveManualFromDACore)operationRemove).addFIMTask(unregisterDeviceTask);
					if (eventTask != null) {
						((OperationRemoveManualFromDACore)operationRemove).addFIMTask(eventTask);
					}
				}
			}
		}
	}

	/**
	 * Removes a child spi's device class objects from the top parent device: items are taken out
	 * and, when the device is visible, deleted from storage, while non-FI objects leave nonFIs.
	 * The parent is saved and its item list updated once at the end.
	 */
	private void removeChildDCOs(HomeDeviceInternal deviceInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		if (!deviceSpiInternal.hasParent()) {
			return;
		}

		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		if (dcoInternals == null) {
			return;
		}

		DeviceImpl device = getDevice(deviceSpiInternal);
		if (device == null) {
			return;
		}

		DeviceItems deviceItems = device.getDeviceItems();
		boolean isVisible = device.getDeviceInternal().isVisible();

		for (int i = dcoInternals.size(); i-- > 0;) {
			DeviceClassObjectInternal dcoInternal = dcoInternals.get(i);
			// A null result means the object had no item, so it can only be a non-FI entry.
			FunctionalItemImpl item = deviceItems.removeItem(this, device, dcoInternal, true, true);
			if (item == null) {
				nonFIs.remove(dcoInternal.getDeviceClassObjectSpiInternal());
				continue;
			}

			String itemUID = item.getUID();
			if (isVisible) {
				apiDeviceStorage.removeItem(itemUID);
			}
		}

		if (isVisible) {
			apiDeviceStorage.storeDevice(device);
		}
		deviceItems.internalUpdateItems();
	}

	/**
	 * Clears API tags and configuration info from a device being removed. A tags change is
	 * published only for a visible device while DA is initialized or all events are created from
	 * the start, and the device is saved when anything was cleared. Always returns true, including
	 * for unknown devices.
	 */
	public boolean removeApiData(OperationRemove operationRemove,
		DeviceSpiRemovingData deviceRemovingData,
		HomeDeviceInternal deviceInternal) {
		DeviceImpl device = apiDevices.get(deviceInternal);
		if (device == null) {
			return true;
		}

		boolean hasApiData = false;
		boolean isVisible = deviceInternal.isVisible();

		Set<String> oldTags = device.getTags();
		// The boolean from setApiTags decides whether a tags change is published and saved.
		boolean hasApiTags = device.setApiTags(CommonUtility.emptySet());
		if (isVisible) {
			if (da.isInitialized() || DACore.hasToCreateAllEventsInitially) {
				if (hasApiTags) {
					hasApiData = true;
					Set<String> tags = device.getTags();
					deviceTagsChanged(null, device, oldTags, tags);
				}
			}
		}

		if (device.getConfigurationInfo() != null) {
			hasApiData = true;
			device.setConfigurationInfo(null);
		}

		if (hasApiData) {
			if (isVisible) {
				apiDeviceStorage.storeDevice(device);
			}
		}

		return true;
	}

	/**
	 * Every device class object spi is accepted.
	 */
	public boolean isDCOSpiAcceptable(DeviceClassObjectSpiInternal dcoSpiInternal) {
		return true;
	}

	/**
	 * An object counts as a functional item when its implementation implements FunctionalItem or
	 * when its interface has FIM metadata; only when both fail is it non-FI, with a debug message.
	 */
	public boolean isFunctionalItem(String adapterName, String deviceSpiUID,
		DeviceClassObjectSpiInternal dcoSpiInternal) {
		if (!dcoSpiInternal.isImplementFI()) {
			if (da.getFIHelper().getItemMetadata(dcoSpiInternal.getDCInterface(), LogInternal.log, DAApiLog.FIM) ==
				null) {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device spi '" + deviceSpiUID + "' of adapter '" + adapterName
						+ "' has class '" + dcoSpiInternal.getDCInterface().getName() + "' that "
						+ "doesn't have FIM metadata and its implementation object doesn't implement "
						+ "FunctionalItem interface. Device item will not be registered as OSGi service");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Same test as the spi overload, applied to adding data and an explicit interface.
	 */
	public boolean isFunctionalItem(String adapterName, String deviceSpiUID,
		DeviceClassObjectSpiAddingData dcoSpiData, Class dcInterface) {
		if (!dcoSpiData.isImplementFI()) {
			if (da.getFIHelper().getItemMetadata(dcInterface, LogInternal.log, DAApiLog.FIM) ==
				null) {
				if (DAApiLog.getDebugFIM()) {
					DAApiLog.debugFIM("The device spi '" + deviceSpiUID + "' of adapter '" + adapterName
						+ "' has class '" + dcInterface.getName() + "' that doesn't have FIM metadata and "
						+ "its implementation object doesn't implement FunctionalItem interface. "
						+ "Device item will not be registered as OSGi service");
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Decides by the generated object's type rather than by metadata.
	 */
	private static boolean isFunctionalItem(FunctionalItemImpl item) {
		return item instanceof FunctionalItem;
	}

	/**
	 * Sorts a newly generated object by its type: functional items are initialized and attached to
	 * the device, and everything else is kept in nonFIs.
	 */
	public void deviceClassObjectAdded(HomeDeviceInternal deviceInternal,
		DeviceClassObjectInternal dcoInternal, Object generatedDCO,
		DeviceClassObjectSpiAddedElement dcoSpiAddedElement, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasToNotifyHookManager,
		boolean isNewDCO) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();

		DeviceImpl device = getDevice(deviceSpiInternal);
		if (device == null) {
			return;
		}

		FunctionalItemImpl item = ((FunctionalItemImpl)generatedDCO);

		DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		if (isFunctionalItem(item)) {
			deviceItemAdded(device, deviceSpiInternal, dcoInternal, dcoSpiInternal, item, isNewDCO);
		} else {
			item.kernel.initNonFI(dcoInternal);
			nonFIs.add(dcoSpiInternal, item);
		}
	}

	/**
	 * Registers the device class object's item; does nothing when there is no device or the object
	 * is non-FI.
	 */
	public void deviceClassObjectSpiAdded(HomeDeviceSpiInternal deviceSpiInternal,
		DeviceClassObjectInternal dcoInternal) {
		DeviceImpl device = getDevice(deviceSpiInternal);
		if (device == null) {
			return;
		}

		FunctionalItemImpl item = device.getItem(dcoInternal);
		if (item == null) {
			return;
		}

		DeviceItems.registerItem(item, this, true);
	}

	/**
	 * Builds or restores the item data, initializes the item with registration, and updates the
	 * list; new objects of visible devices are saved, item and then device.
	 */
	private void deviceItemAdded(DeviceImpl device, HomeDeviceSpiInternal deviceSpiInternal,
		DeviceClassObjectInternal dcoInternal, DeviceClassObjectSpiInternal dcoSpiInternal,
		FunctionalItemImpl item, boolean isNewDCO) {
		DeviceItemApiData itemApiData =
			createDeviceItemApiData(device, deviceSpiInternal, dcoSpiInternal, isNewDCO);
		initGeneratedItem(device, item, dcoInternal, itemApiData, true);
		device.getDeviceItems().internalUpdateItems();
		if (device.getDeviceInternal().isVisible()) {
			if (isNewDCO) {
				apiDeviceStorage.storeItem(item.kernel);
				apiDeviceStorage.storeDevice(device);
			}
		}
	}

	/**
	 * Reconciles an object whose FI status or kind may have changed. Non-FI to non-FI does
	 * nothing. Non-FI to FI leaves nonFIs and gets a new item. FI to non-FI removes the item and
	 * makes a non-FI object. FI to FI either regenerates the item, keeping its API data, or
	 * reprocesses it and refreshes its attributes. Finally the item is registered when ready.
	 */
	public void deviceClassObjectUpdated(DeviceClassObjectInternal dcoInternal, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasSpiModifications) {
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		DeviceImpl device = getDevice(deviceInternal);

		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		DeviceClassObjectSpiInternal dcoSpiInternal = dcoInternal.getDeviceClassObjectSpiInternal();
		boolean isNewFI = isFunctionalItem(deviceSpiInternal.getAdapterName(), deviceSpiInternal.getSpiUID(), dcoSpiInternal);
		boolean isOldNonFI = nonFIs.get(dcoSpiInternal) != null;

		DeviceClassDataManagerCore dcDataManager = da.getDeviceClassDataManager();

		FunctionalItemImpl item;
		String dcName = dcoSpiInternal.getDeviceClass();

		if (isOldNonFI) {
			if (!isNewFI) {
				return;
			}

			// Removed from nonFIs even when no device exists, so the non-FI entry does not outlive
			// the change.
			nonFIs.remove(dcoSpiInternal);
			if (device == null) {
				return;
			}

			item = DeviceManager.generateDCO(dcName, dcDataManager, apiLoaderManager.getApiLoader(dcoSpiInternal));
			deviceItemAdded(device, deviceSpiInternal, dcoInternal, dcoSpiInternal, item, true);
		} else {
			if (device == null) {
				return;
			}

			if (!isNewFI) {
				// When no item was removed, no non-FI object is generated either.
				if (!deviceItemRemoved(device, dcoInternal, true)) {
					return;
				}

				generateNonFI(dcName, dcoSpiInternal, dcDataManager);
				return;
			}

			item = device.getItem(dcoInternal);
			if (item == null) {
				return;
			}

			Class<?> dcInterface = dcoSpiInternal.getDCInterface();
			boolean isNewExtendFI = FunctionalItem.class.isAssignableFrom(dcInterface);
			boolean isOldNotExtendFI = item instanceof ImplementFunctionalItemImpl;

			// True when both flags are true or both false; in either case the generated item's
			// kind no longer fits, so it is rebuilt from its existing API data.
			if (isNewExtendFI == isOldNotExtendFI) {
				deviceItemRemoved(device, dcoInternal, false);

				DeviceItemApiDataExistingDeviceItem itemApiData = new DeviceItemApiDataExistingDeviceItem(item);
				itemApiData.create();

				item = generateItem(device, itemApiData, dcoSpiInternal, dcDataManager, true);
				device.getDeviceItems().internalUpdateItems();
				if (device.getDeviceInternal().isVisible()) {
					apiDeviceStorage.storeItem(item.kernel);
					apiDeviceStorage.storeDevice(device);
				}
			} else {
				// Same kind: the item is kept, its FI data reprocessed, and an update queued only
				// when the rebuilt attributes differ.
				item.kernel.processFI(da, false);

				DeviceItemAttributes attributes = new DeviceItemAttributes(propertyManager,
					device.getDeviceItems(), deviceInternal, dcoSpiInternal, item.kernel);
				attributes.create();
				DAPropertyArray<Object> newAttributes = attributes.getAttributes();

				if (!item.kernel.getAttributesInternal().equals(newAttributes)) {
					item.kernel.setAttributes(newAttributes);
					addUpdateDeviceItemTask(item);
				}
			}
		}

		// Every branch that reaches here has a non-null device and item.
		if (isManagerInitialized) {
			if (device.getDeviceInternal().isVisible()) {
				if (item.kernel.isReadyForRegistration()) {
					RegisterDeviceItemTaskPool registerDCOTaskPool = fimManager.getRegisterDeviceItemTaskPool();
					fimManager.addFIMTask(registerDCOTaskPool.get(item));
				}
			}
		}
	}

	/**
	 * Tries to remove the item first; when there is none, the object can only be a non-FI entry.
	 */
	public void deviceClassObjectRemoved(HomeDeviceInternal deviceInternal,
		DeviceClassObjectSpiInternal dcoSpiInternal, boolean hasToCreateEvents,
		ArrayList<Event> events, boolean hasToNotifyHookManager,
		boolean hasToRemoveFromStorage) {
		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return;
		}

		DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
		if (deviceItemRemoved(device, dcoInternal, hasToRemoveFromStorage)) {
			return;
		}

		nonFIs.remove(dcoSpiInternal);
	}

	/**
	 * Returns true when an item was removed. Storage is touched only for visible devices and only
	 * when hasToRemoveFromStorage is set.
	 */
	private boolean deviceItemRemoved(DeviceImpl device, DeviceClassObjectInternal dcoInternal,
		boolean hasToRemoveFromStorage) {
		DeviceItems deviceItems = device.getDeviceItems();
		FunctionalItemImpl item = deviceItems.removeItem(this, device, dcoInternal, hasToRemoveFromStorage, true);
		if (item == null) {
			return false;
		}

		deviceItems.internalUpdateItems();

		if (device.getDeviceInternal().isVisible()) {
			if (hasToRemoveFromStorage) {
				apiDeviceStorage.removeItem(item.getUID());
				apiDeviceStorage.storeDevice(device);
			}
		}

		return true;
	}

	/**
	 * Resolves the object's device, through the top parent for children, then its item.
	 */
	private FunctionalItemImpl getItem(DeviceClassObjectInternal dcoInternal) {
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		DeviceImpl device = getDevice(deviceInternal);

		return device == null? null: device.getItem(dcoInternal);
	}

	/**
	 * Depth-first: true as soon as this spi or any descendant reports a missing device class.
	 */
	public boolean hasMissingDC(HomeDeviceSpiInternal deviceSpiInternal) {
		if (deviceSpiInternal.hasMissingDC()) {
			return true;
		}

		ArrayList<HomeDeviceSpiInternal> childDeviceSpiInternals = deviceSpiInternal.getChildDeviceSpiInternals();
		if (childDeviceSpiInternals != null) {
			for (int i = 0, size = childDeviceSpiInternals.size(); i < size; i++) {
				if (hasMissingDC(childDeviceSpiInternals.get(i))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks each array element only, without descending into children, from last to first.
	 */
	private static boolean hasMissingDC(HomeDeviceSpiInternal[] deviceSpiInternals) {
		for (int i = deviceSpiInternals.length; i-- > 0;) {
			if (deviceSpiInternals[i].hasMissingDC()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Posts a property event for a registered item unless DA is closed or the platform is
	 * stopping; the lock is held for the whole check.
	 */
	public void dcoPropertyChanged(DeviceClassObjectInternal dcoInternal, String propertyName,
		Object value, Object oldValue, boolean isDefault, boolean isPending) {
		synchronized (lock) {
			if (da.isClosed()) {
				return;
			}

			FunctionalItemImpl item = getItem(dcoInternal);
			if (item == null) {
				return;
			}

			if (item.kernel.isFIRegistered()) {
				if (!da.isPlatformStopping()) {
					// The cast holds because only functional items get FI registration.
					Event event = FunctionalItemEvent.propertyChangedEvent((FunctionalItem)item, propertyName, value,
						oldValue);
					fimManager.addFIMTask(fimManager.getEventTaskPool().get(event, null, false));
				}
			}
		}
	}

	/**
	 * Returns the value unchanged; no modification hooks are applied here.
	 */
	public Object modifyPropertyHook(DeviceClassObjectInternal dcoInternal, String propertyName, Object value) {
		return value;
	}

	public void removeDCOModifyHooks(DeviceClassObjectInternal dcoInternal) {}

	/**
	 * Under the lock, finds the item, or the non-FI object, and the getter index; it throws
	 * InternalException code 1 when DA is closed and code 2 for any missing part. The getter runs
	 * after the lock is released. Objects with mapping data read through the mapping manager
	 * instead.
	 */
	public Object getDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal, String property) throws Throwable {
		FunctionalItemImpl item;
		int getterIndex;
		DeviceClassObjectInternal dcoInternal;

		synchronized (lock) {
			if (da.isClosed()) {
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}

			HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
			String adapterName = deviceSpiInternal.getAdapterName();
			String spiUID = deviceSpiInternal.getSpiUID();

			DeviceImpl device = getDevice(deviceSpiInternal);
			if (device == null) {
				throw new InternalException((byte) 2,
					"There is no Device for device spi '" + deviceSpiInternal.getSpiUID()
						+ "' provided by adapter '" + deviceSpiInternal.getAdapterName() + '\'');
			}

			dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
			String dcName = dcoSpiInternal.getDeviceClass();

			if (isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
				item = device.getItem(dcoInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have item '" + dcName + '\'');
				}
			} else {
				item = nonFIs.get(dcoSpiInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have generated class for '"
							+ dcName + '\'');
				}
			}

			DAApiIndexes indexes = apiLoaderManager.getApiLoader(dcoSpiInternal).getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2,
					"The Device '" + device.getUID() + "' has item '" + item.getUID() + "' for '" + dcName
						+ "' but method indexes are not processed");
			}

			getterIndex = indexes.getPropertyGetter(property);
		}

		return dcoSpiInternal.getMappingDCOSpiDataInternal() == null?
			item.methodSecure(getterIndex, null, null):
			apiManager.getApiMappingManager().getProperty(dcoInternal, property);
	}

	/**
	 * Resolves the item and setter index under the lock, as getDCOSpiValue does, then calls the
	 * setter outside the lock.
	 */
	public void setDCOSpiValue(DeviceClassObjectSpiInternal dcoSpiInternal,
		String property, Object value) throws Throwable {
		FunctionalItemImpl item;
		int setterIndex;

		synchronized (lock) {
			if (da.isClosed()) {
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}

			HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
			String adapterName = deviceSpiInternal.getAdapterName();
			String spiUID = deviceSpiInternal.getSpiUID();

			DeviceImpl device = getDevice(deviceSpiInternal);
			if (device == null) {
				throw new InternalException((byte) 2,
					"There is no Device for device spi '" + spiUID
						+ "' provided by adapter '" + adapterName + '\'');
			}

			String dcName = dcoSpiInternal.getDeviceClass();

			if (isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
				DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
				item = device.getItem(dcoInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have item '" + dcName + '\'');
				}
			} else {
				item = nonFIs.get(dcoSpiInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have generated class for '"
							+ dcName + '\'');
				}
			}

			DAApiIndexes indexes = apiLoaderManager.getApiLoader(dcoSpiInternal).getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2,
					"The Device '" + device.getUID() + "' has item '" + item.getUID() + "' for '" + dcName
						+ "' but method indexes are not processed");
			}

			// The value is passed so the index lookup can choose a setter that fits it.
			setterIndex = indexes.getPropertySetter(property, value);
		}

		item.methodSecure(setterIndex, value, null);
	}

	/**
	 * Resolves the item and operation index under the lock, using the parameters in the lookup,
	 * then invokes outside the lock.
	 */
	public Object invokeDCOSpiOperation(DeviceClassObjectSpiInternal dcoSpiInternal,
		String operation, Object[] params) throws Throwable {
		FunctionalItemImpl item;
		int operationIndex;

		synchronized (lock) {
			if (da.isClosed()) {
				throw new InternalException((byte) 1, "The Device Access is stopped");
			}

			HomeDeviceSpiInternal deviceSpiInternal = dcoSpiInternal.getDeviceSpiInternal();
			String adapterName = deviceSpiInternal.getAdapterName();
			String spiUID = deviceSpiInternal.getSpiUID();

			DeviceImpl device = getDevice(deviceSpiInternal);
			if (device == null) {
				throw new InternalException((byte) 2,
					"There is no Device for device spi '" + spiUID + "' provided by adapter '" + adapterName + '\'');
			}

			String dcName = dcoSpiInternal.getDeviceClass();

			if (isFunctionalItem(adapterName, spiUID, dcoSpiInternal)) {
				DeviceClassObjectInternal dcoInternal = dcoSpiInternal.getDeviceClassObjectInternal();
				item = device.getItem(dcoInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have item '" + dcName + '\'');
				}
			} else {
				item = nonFIs.get(dcoSpiInternal);
				if (item == null) {
					throw new InternalException((byte) 2,
						"The Device '" + device.getUID() + "' doesn't have generated class for '"
							+ dcName + '\'');
				}
			}

			DAApiIndexes indexes = apiLoaderManager.getApiLoader(dcoSpiInternal).getIndexes(dcName);
			if (indexes == null) {
				throw new InternalException((byte) 2,
					"The Device '" + device.getUID() + "' has item '" + item.getUID() + "' for '"
						+ dcName + "' but method indexes are not processed");
			}

			operationIndex = indexes.getOperation(operation, params);
		}

		// A single parameter goes as the argument with params null: {5} gives argument 5. {1,2}
		// passes the array with a null argument, and null or an empty array passes through
		// unchanged.
		Object argument = null;
		if (params != null && params.length == 1) {
			argument = params[0];
			params = null;
		}
		return item.methodSecure(operationIndex, argument, params);
	}

	/**
	 * Unregisters the items of the given internal device's device class objects; the device itself
	 * stays registered.
	 */
	public void invalidateDevice(HomeDeviceInternal deviceInternal) {
		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		if (dcoInternals == null) {
			return;
		}

		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return;
		}

		device.getDeviceItems().unregisterItems(fimManager, dcoInternals);
	}

	public void invalidateDCO(DeviceClassObjectInternal dcoInternal) {
		HomeDeviceInternal deviceInternal = dcoInternal.getDeviceInternal();
		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return;
		}

		device.getDeviceItems().unregisterItem(fimManager, dcoInternal);
	}

	/**
	 * Registers the item once its object is initialized, but only after registerServices and only
	 * when the kernel reports it is ready.
	 */
	public void dcoInitialized(DeviceClassObjectInternal dcoInternal) {
		if (!isManagerInitialized) {
			return;
		}

		FunctionalItemImpl item = getItem(dcoInternal);
		if (item == null) {
			return;
		}

		if (item.kernel.isReadyForRegistration()) {
			RegisterDeviceItemTaskPool itemTaskPool = fimManager.getRegisterDeviceItemTaskPool();
			fimManager.addFIMTask(itemTaskPool.get(item));
		}
	}

	/**
	 * Registers the items of all the internal device's device class objects, as a batch, once the
	 * manager is initialized.
	 */
	public void dcosInitialized(HomeDeviceInternal deviceInternal) {
		if (!isManagerInitialized) {
			return;
		}

		ArrayList<DeviceClassObjectInternal> dcoInternals = deviceInternal.getDCOInternals();
		if (dcoInternals == null) {
			return;
		}

		DeviceImpl device = getDevice(deviceInternal);
		if (device == null) {
			return;
		}

		device.getDeviceItems().registerItems(fimManager, dcoInternals);
	}

	public void deviceConfiguredAddToHook(HomeDeviceInternal deviceInternal, OperationAccept operationAccept) {
		operationAccept.accept(apiManager);
	}

	/**
	 * Looks the device up directly, without resolving child spis to their top parent.
	 */
	public DeviceImpl getDeviceInternal(HomeDeviceInternal deviceInternal) {
		return apiDevices.get(deviceInternal);
	}

	/**
	 * Returns null for unknown UIDs and for devices whose internal device is not visible.
	 */
	public DeviceImpl getVisibleDevice(String uid) {
		DeviceImpl device = deviceMap.get(uid);
		HomeDeviceInternal deviceInternal = device == null? null: device.getDeviceInternal();

		return deviceInternal != null && deviceInternal.isVisible()? device: null;
	}

	/**
	 * Returns the live key set of apiDevices, not a copy.
	 */
	public Set<HomeDeviceInternal> getDeviceInternals() {
		return apiDevices.keySet();
	}

	public boolean containsDeviceUID(String uid) {
		return deviceMap.containsKey(uid);
	}

	public boolean containsDeviceItemUID(String uid) {
		return deviceItemUIDs.contains(uid);
	}

	/**
	 * Returns the live set, so changes by the caller affect the UID collision checks.
	 */
	public HashSet<String> getDeviceItemUIDs() {
		return deviceItemUIDs;
	}

	public boolean isInitialized() {
		return isManagerInitialized;
	}

	/**
	 * Returns the admin's storage rather than the apiDeviceStorage field.
	 */
	public DAApiDeviceStorage getApiDeviceStorage() {
		return deviceAdmin.getApiDeviceStorage();
	}

	public DeviceAdminImpl getDeviceAdmin() {
		return deviceAdmin;
	}

	public FIMManagerImpl getFIMManager() {
		return fimManager;
	}

	public DAApiDevicesSecurityImpl getSecurityImpl() {
		return secImpl;
	}

	public DAApiLoaderManager getApiLoaderManager() {
		return apiLoaderManager;
	}

	public DAApiManager getApiManager() {
		return apiManager;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public DACore getDA() {
		return da;
	}

	public Activator getActivator() {
		return activator;
	}
}
