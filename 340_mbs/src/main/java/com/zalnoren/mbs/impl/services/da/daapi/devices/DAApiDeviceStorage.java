package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.services.db.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Storage of device data for the device access abstraction layer.
 * <p>
 * This class manages:
 * <ul>
 * <li>the storage of the device administration data;</li>
 * <li>the storage of the Device API data of Devices;</li>
 * <li>the storage of the Device API data of device items;</li>
 * </ul>
 * Device classes, for which {@link #isNotFunctionalItem(String)} returns true, get no initial data in the storage.
 * <p>
 * The <b>item UIDs</b> created while synchronizing are composed of the prefix 'da:item:', the adapter name, ':', the path of the parent
 * device spi UIDs, the device spi UID, ':' and the short device class name. If such an item UID is already taken, a consecutive number
 * followed by ':' is put before the short device class name, where the consecutive number starts from 1.
 */
public class DAApiDeviceStorage {

	/**
	 * Device Access Core.
	 */
	private DACore					da;

	/**
	 * Common handler for operations with devices and their items when Device API is used.
	 */
	private DAApiDeviceManager		apiDeviceManager;

	/**
	 * Path of the device administration data in the data base.
	 */
	private String[]				pathAdmin;

	/**
	 * Path of devices in the data base.
	 */
	private String[]				pathDevice;

	/**
	 * Path of the device item in the data base.
	 */
	private String[]				pathItem;

	/**
	 * Externalizable wrapper for externalization of device administration data.
	 */
	private ExternalizableDeviceAdmin	extAdmin;

	/**
	 * Externalizable wrapper for externalization of Device API data of a device.
	 */
	private ExternalizableDevice	extDevice;

	/**
	 * Externalizable wrapper for externalization of Device API data of a device item.
	 */
	private ExternalizableItem		extItem;

	/**
	 * Data base with device items, devices and administration data.
	 */
	private DB						db;

	/**
	 * The needed synchronization lock.
	 */
	private Object					lock;

	/**
	 * Creates a new <code>DAApiDeviceStorage</code> object.
	 * <p>
	 * @param da - Device Access Core.
	 * @param propertyManager - DA properties manager.
	 * @param lock - the needed synchronization lock.
	 */
	public DAApiDeviceStorage(DACore da, DAPropertyManager propertyManager, Object lock) {
		this.da = da;
		this.lock = lock;

		pathAdmin = new String[] { "HDM", "DA_API", "DeviceAdmin" };
		pathDevice = new String[] { "HDM", "DA_API", "Devices", "" };
		pathItem = new String[] { "HDM", "DA_API", "Items", "" };

		extAdmin = new ExternalizableDeviceAdmin();
		extDevice = new ExternalizableDevice(propertyManager);
		extItem = new ExternalizableItem(propertyManager);
	}

	/**
	 * Sets the data base with device items, devices and administration data.
	 * <p>
	 * @param db data base with device items, devices and administration data.
	 */
	public void setDB(DB db) {
		this.db = db;
	}

	/**
	 * Sets the common handler for operations with devices and their items when Device API is used.
	 * <p>
	 * @param apiDeviceManager the new common handler for operations with devices and their items when Device API is used.
	 */
	public void setDAApiDeviceManager(DAApiDeviceManager apiDeviceManager) {
		this.apiDeviceManager = apiDeviceManager;
	}

	/**
	 * Synchronizes the stored devices and device items with the available device data.
	 * <p>
	 * The necessary preconditions for this call:
	 * <ul>
	 * <li>the DACore and the data access storage are available</li>
	 * </ul>
	 * <p>
	 * @param internalExtDevices the map with existing external device internal initial data, where the keys are the initial uids and the
	 *        values are the device internal data.
	 * @param spiExtDevices the map with existing exclusively device spi-specific initial data of external devices, where the keys are the
	 *        initial uids and the values are the device spi data.
	 * @throws Throwable thrown while synchronizing initial DCO data.
	 */
	public void synchronizeDB(HashMap<String, ExternalizableDeviceInternal21> internalExtDevices,
					   HashMap<String, ExternalizableHomeDeviceSpi19> spiExtDevices) throws Throwable {
		// Only root device spis start a device here; children are reached through their parent's
		// child list in synchronizeItems, so a device is never built from a child.
		for (Map.Entry<String, ExternalizableHomeDeviceSpi19> extDeviceSpiEntry : spiExtDevices.entrySet()) {
			ExternalizableHomeDeviceSpi19 extDeviceSpi = extDeviceSpiEntry.getValue();
			if (extDeviceSpi.getParentInitialUID() != null) {
				continue;
			}

			String initialUID = extDeviceSpiEntry.getKey();
			ExternalizableDeviceInternal21 extDeviceInternal = internalExtDevices.get(initialUID);
			// A device spi with no internal data under the same initial uid gets no Device entry
			// in the storage.
			if (extDeviceInternal == null) {
				continue;
			}

			synchronizeDevice(initialUID, extDeviceSpi, spiExtDevices);
		}
	}

	/**
	 * Synchronizes a certain device.
	 * <p>
	 * @param initialUID the synchronized device's initial uid.
	 * @param extDeviceSpi the synchronized device's device spi data.
	 * @param spiExtDevices all devices external device spi data, where the keys are the initial uids and the values are the device spi data.
	 * @throws Throwable thrown while synchronizing initial DCO data.
	 */
	private void synchronizeDevice(String initialUID,
								   ExternalizableHomeDeviceSpi19 extDeviceSpi,
								   HashMap<String, ExternalizableHomeDeviceSpi19> spiExtDevices) throws Throwable {
		// Get the adapter name and the device spi uid from the device spi data
		String adapterName = extDeviceSpi.getAdapterName();
		String deviceSpiUID = extDeviceSpi.getSpiUID();
		String deviceUID = DAApiUtility.createDeviceUID(adapterName, deviceSpiUID);

		HashMap<String, String> itemUIDs = new HashMap<String, String>(8);
		// The items are synchronized first because the Device record stored below embeds the
		// collected item uid map.
		synchronizeItems(null, null, adapterName, extDeviceSpi, itemUIDs, spiExtDevices);

		Set<String> spiTags = extDeviceSpi.getSpiTags();
		Set<String> deviceTags = spiTags == null ? CommonUtility.<String> emptySet() : spiTags;

		extDevice.set(deviceUID, false, deviceTags, null, itemUIDs, null);

		// pathDevice is a shared array whose last element is overwritten on each call, so it must
		// not be used by two threads at once.
		pathDevice[3] = initialUID;
		// The value 20 is passed as the last argument on every setValue call in this class.
		db.setValue(pathDevice, extDevice, (byte) 20);

		if (DAApiLog.getDebugStorage()) {
			DAApiLog.debugStorage("The Device '" + deviceUID + "' is stored");
		}
	}

	/**
	 * Synchronizes the items of a certain device spi and of its child device spis.
	 * <p>
	 * @param parentPathItemUID the parent path devices spi the items of which are needed.
	 * @param parentDeviceSpiUID the parent device spi the items of which are needed.
	 * @param adapterName the currently needed adapter name.
	 * @param extDeviceSpi the data of the device spi, the items of which are synchronized.
	 * @param itemUIDs the item uids, where the keys are the initial DCO uids and the values are the item uids.
	 * @param spiExtDevices all devices spi external data, where the keys are the initial uids and the values are the device spi data.
	 * @throws Throwable thrown while synchronizing initial child DCO data.
	 */
	private void synchronizeItems(String parentPathItemUID,
								  String parentDeviceSpiUID,
								  String adapterName,
								  ExternalizableHomeDeviceSpi19 extDeviceSpi,
								  HashMap<String, String> itemUIDs,
								  HashMap<String, ExternalizableHomeDeviceSpi19> spiExtDevices) throws Throwable {
		String deviceSpiUID = extDeviceSpi.getSpiUID();
		// A root device spi starts with an empty path, so its item uids have no parent segment.
		if (parentDeviceSpiUID == null) {
			parentPathItemUID = "";
		} else {
			// If the last parent uid is added to the path the appropriate colon must be added
			if (DAApiUtility.hasToAddParentDeviceSpiUID(parentDeviceSpiUID, deviceSpiUID)) {
				// The parent uid is added only when DAApiUtility agrees, and it carries its own
				// ':' so the device spi uid can follow straight after it.
				parentPathItemUID += parentDeviceSpiUID + ':';
			}
		}

		// First add items of the currently needed device
		synchronizeItems(parentPathItemUID, deviceSpiUID, adapterName, extDeviceSpi, itemUIDs);

		// The local parameter extDeviceSpi is reused for each child below, so the spi uids must be
		// read before this point.
		ArrayList<String> childInitialUIDs = extDeviceSpi.getChildInitialUIDs();
		if (childInitialUIDs == null) {
			return;
		}

		// Then add items of say child devices with their parent device spi uid in their path
		int size = childInitialUIDs.size();
		for (int i = 0; i < size; i++) {
			extDeviceSpi = spiExtDevices.get(childInitialUIDs.get(i));
			// A child uid missing from the map is skipped silently, together with its whole
			// subtree.
			if (extDeviceSpi != null) {
				synchronizeItems(parentPathItemUID, deviceSpiUID, adapterName, extDeviceSpi, itemUIDs, spiExtDevices);
			}
		}
	}

	/**
	 * Synchronizes the items of a certain device spi.
	 * <p>
	 * @param parentPathItemUID the parent path devices spi the items of which are needed.
	 * @param deviceSpiUID the uid of the device spi the items of which are needed.
	 * @param adapterName the currently needed adapter name.
	 * @param extDeviceSpi the data of the device spi, the items of which are synchronized.
	 * @param itemUIDs the item uids, where the keys are the initial DCO uids and the values are the item uids.
	 * @throws Throwable thrown while synchronizing initial DCO data.
	 */
	private void synchronizeItems(String parentPathItemUID,
								  String deviceSpiUID,
								  String adapterName,
								  ExternalizableHomeDeviceSpi19 extDeviceSpi,
								  HashMap<String, String> itemUIDs) throws Throwable {
		ExternalizableDCOSpi19[] extDCOSpis = extDeviceSpi.getDCO();
		if (extDCOSpis == null) {
			return;
		}

		String deviceSpiName = extDeviceSpi.getSpiName();
		// Example: adapter "zb", no parent path, spi uid "12" give the prefix "da:item:zb:12:".
		String itemUIDPrefix = "da:item:" + adapterName + ':' + parentPathItemUID + deviceSpiUID + ':';
		for (int i = 0; i < extDCOSpis.length; i++) {
			String dc = extDCOSpis[i].getDeviceClass();
			// Classes that load but have no FunctionalItem metadata are left out and get no item
			// uid in the map.
			if (isNotFunctionalItem(dc)) {
				if (DAApiLog.getDebugStorage()) {
					DAApiLog.debugStorage("The class " + dc + " is not FunctionalItem and initial data will not be created in DA API storage");
				}
				continue;
			}

			String initialDCOUID = DAApiUtility.createInitialDCOUID(adapterName, deviceSpiUID, dc);
			String itemUID = createItemUID(itemUIDPrefix, dc, itemUIDs);

			// The item uid goes in before the next DCO is handled, so the next createItemUID call
			// sees it as taken.
			itemUIDs.put(initialDCOUID, itemUID);

			Set<String> dcoSpiTags = extDCOSpis[i].getTags();
			Set<String> itemTags = dcoSpiTags == null ? CommonUtility.<String> emptySet() : dcoSpiTags;

			extItem.set(deviceSpiName, itemTags, null);

			// pathItem is a shared array like pathDevice; its last element holds the current item
			// uid.
			pathItem[3] = itemUID;
			db.setValue(pathItem, extItem, (byte) 20);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The device item '" + itemUID + "' is stored");
			}
		}
	}

	/**
	 * Checks if the passed device class corresponds to a functional item.
	 * <p>
	 * @param dc the checked device class.
	 * @return true if the passed device class doesn't correspond to a functional item, else false.
	 */
	private boolean isNotFunctionalItem(String dc) {
		Class<?> clazz;
		try {
			// The class is loaded through the device class loader of the core rather than the
			// loader of this class.
			clazz = da.getDeviceClassDataManager().getDeviceClassLoader().loadClass(dc);
		} catch (Throwable t) {
			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage(t.getMessage(), t);
			}

			// A device class that cannot be loaded is treated as a functional item
			return false;
		}

		// An item counts as not functional only when the class loads and the helper returns null
		// metadata for it.
		return da.getFIHelper().getItemMetadata(clazz, LogInternal.log, DAApiLog.FIM) == null;
	}

	/**
	 * Creates an item uid from the passed item uid prefix, device class and taken uids.
	 * <p>
	 * @param itemUIDPrefix the prefix of the uid of the item, that will be returned.
	 * @param dc the device class, the short name of which ends the uid.
	 * @param itemUIDs the item uids already taken by other items.
	 * @return an item uid from the passed item uid prefix, device class and taken uids.
	 */
	private static String createItemUID(String itemUIDPrefix, String dc, HashMap<String, String> itemUIDs) {
		// Only the simple name after the last '.' is kept; a name with no '.' is kept whole
		// because lastIndexOf gives -1.
		dc = dc.substring(dc.lastIndexOf('.') + 1);
		String itemUID = itemUIDPrefix + dc;

		// Change the generated uid until it is unique
		int counter = 1;
		// Example: if "p:Switch" is taken, "p:1:Switch" is tried, then "p:2:Switch". containsValue
		// scans all values, so each check costs time linear in the size of the map.
		while (itemUIDs.containsValue(itemUID)) {
			itemUID = itemUIDPrefix + String.valueOf(counter) + ':' + dc;
			counter++;
		}

		return itemUID;
	}

	/**
	 * Loads the data for device administration from the data base.
	 * <p>
	 * The necessary preconditions for this call:
	 * <ul>
	 * <li>the DACore is available</li>
	 * </ul>
	 * <p>
	 * In the successful execution, this method reads and sets appropriate data to a certain DeviceAdmin.
	 * <p>
	 * @return true if the needed method loading of devices should be cancelled, else false.
	 */
	public boolean loadDeviceAdmin() {
		// The whole read and the following manager call run under the shared lock so that they
		// cannot overlap with a close of the core.
		synchronized (lock) {
			if (da.isClosed()) {
				if (DAApiLog.getDebugStorage()) {
					DAApiLog.debugStorage("The Device Access is stopped and DeviceAdmin loading is stopped");
				}
				return true;
			}

			if (db == null) {
				DAApiLog.warningStorage("The Device Access storage is not available and DeviceAdmin loading is stopped");
				return true;
			}

			// The db lock is released in finally on every exit path, including the early return
			// when no admin data is present.
			db.lock();
			String name;
			Set<String> tags;
			try {
				if (!db.isPresent(pathAdmin)) {
					// Having no stored admin data is not an error: false is returned and loadAdmin
					// is never called.
					return false;
				}

				db.getValue(pathAdmin, extAdmin);
				name = extAdmin.getName();
				tags = extAdmin.getTags();
			} catch (Throwable t) {
				DAApiLog.errorStorage("The DeviceAdmin cannot be read", t);
				// A read failure returns true so that the caller cancels loading the devices.
				return true;
			} finally {
				db.unlock();
			}

			// The manager is called after db.unlock, so it does not run while the data base lock
			// is held.
			apiDeviceManager.loadAdmin(name, tags);
		}

		if (DAApiLog.getDebugStorage()) {
			DAApiLog.debugStorage("DeviceAdmin is loaded");
		}

		return false;
	}

	/**
	 * Stores the data for a certain DeviceAdmin in the data base.
	 * <p>
	 * The necessary precondition for this call:
	 * <ul>
	 * <li>the data access storage is available</li>
	 * </ul>
	 * <p>
	 * @param deviceAdmin the stored DeviceAdmin.
	 */
	public void storeDeviceAdmin(DeviceAdminImpl deviceAdmin) {
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the DeviceAdmin is not stored");
			return;
		}

		// The externalizable wrapper is shared, so this store must not overlap with
		// loadDeviceAdmin, which fills the same object.
		extAdmin.setDeviceAdmin(deviceAdmin);

		try {
			db.setValue(pathAdmin, extAdmin, (byte) 20);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The DeviceAdmin is stored");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot store the DeviceAdmin", t);
		}
	}

	/**
	 * Loads the device API specific data of certain device according to its device spi from the data base.
	 * <p>
	 * The necessary preconditions for this call:
	 * <ul>
	 * <li>the DACore is available</li>
	 * </ul>
	 * <p>
	 * In the successful execution, this method creates a new <code>DeviceApiDataLoaded</code> object for the passed device internal,
	 * sets the stored data to it and calls <code>DeviceApiDataLoaded.create()</code>.
	 * <p>
	 * @param deviceInternal represents device internal logic.
	 * @return a new <code>DeviceApiDataLoaded</code> object for the passed device internal and appropriate data, if such has been found,
	 * else null.
	 */
	public DeviceApiDataLoaded loadDevice(HomeDeviceInternal deviceInternal) {
		HomeDeviceSpiInternal deviceSpiInternal = deviceInternal.getDeviceSpiInternal();
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the Device for device spi '" +
									deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is not loaded");
			return null;
		}

		DeviceApiDataLoaded deviceApiDataLoaded = new DeviceApiDataLoaded();

		String initialUID = deviceSpiInternal.getInitialUID();
		// The Device record is keyed by the initial uid of the device spi, not by the Device uid.
		pathDevice[3] = initialUID;

		db.lock();
		try {
			// Returning here still releases the db lock, because the unlock is in finally.
			if (!db.isPresent(pathDevice)) {
				return null;
			}

			db.getValue(pathDevice, extDevice);

			deviceApiDataLoaded.set(extDevice.getUID(),
									extDevice.isUserUID(),
									extDevice.getApiTags(),
									extDevice.getApiAttributes(),
									extDevice.getItemUIDs(),
									extDevice.getConfigurationInfo());

			// The rest of the loaded device data is created here
			DAPropertyManager propertyManager = da.getDAPropertyManager();
			// Any failure in create is caught below, which logs it and returns null instead of a
			// partly built object.
			deviceApiDataLoaded.create(propertyManager, deviceInternal);
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot load the Device for device spi '" + deviceSpiInternal.getSpiUID() +
								  "' of adapter '" + deviceSpiInternal.getAdapterName() + "\'", t);
			return null;
		} finally {
			db.unlock();
		}

		return deviceApiDataLoaded;
	}

	/**
	 * Stores the device representation of a certain Device in the data base.
	 * <p>
	 * The necessary precondition for this call:
	 * <ul>
	 * <li>the data access storage is available</li>
	 * </ul>
	 * <p>
	 * @param device the stored Device.
	 */
	public void storeDevice(DeviceImpl device) {
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the Device is not stored");
			return;
		}

		// The same initial uid key as in loadDevice and synchronizeDevice is used, so the stored
		// entry overwrites the one made by synchronization.
		String initialUID = device.getDeviceInternal().getDeviceSpiInternal().getInitialUID();
		pathDevice[3] = initialUID;

		extDevice.setDevice(device);

		try {
			db.setValue(pathDevice, extDevice, (byte) 20);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The Device '" + device.getUID() + "' is stored");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot store the Device '" + device.getUID() + '\'', t);
		}
	}

	/**
	 * Loads the data for a certain device item according to its uid.
	 * <p>
	 * The necessary preconditions for this call:
	 * <ul>
	 * <li>the DACore is available</li>
	 * </ul>
	 * <p>
	 * In the successful execution, this method creates a new <code>DeviceItemApiDataLoaded</code> object for the passed uid, sets the
	 * stored data to it and calls <code>DeviceItemApiDataLoaded.createItemAttributes()</code>.
	 * <p>
	 * @param itemUID the needed item uid.
	 * @param deviceSpiInternal represents device spi internal logic.
	 * @param dcoSpiInternal represents DCO spi internal logic.
	 * @param itemUIDs the item uids, where the keys are the initial DCO uids and the values are the item uids.
	 * @return a new <code>DeviceItemApiDataLoaded</code> object for the passed device spi and appropriate data, if such has been found,
	 * else null.
	 */
	public DeviceItemApiDataLoaded loadItem(String itemUID,
											HomeDeviceSpiInternal deviceSpiInternal,
											DeviceClassObjectSpiInternal dcoSpiInternal,
											HashMap<String, String> itemUIDs) {
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the device item '" + itemUID + "' is not loaded");
			return null;
		}

		DeviceItemApiDataLoaded itemApiDataLoaded = new DeviceItemApiDataLoaded(da.getDAPropertyManager(), deviceSpiInternal, dcoSpiInternal, itemUIDs);
		db.lock();
		try {
			// The path is set after the db lock is taken, so no other reader holding the same lock
			// can change it between the isPresent check and the read.
			pathItem[3] = itemUID;
			if (!db.isPresent(pathItem)) {
				return null;
			}

			db.getValue(pathItem, extItem);

			itemApiDataLoaded.set(itemUID, extItem.getName(), extItem.getTags(), extItem.getApiAttributes());

			// The item attributes are created from the loaded data here
			itemApiDataLoaded.createItemAttributes();
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot load the device item '" + itemUID + '\'', t);
			return null;
		} finally {
			db.unlock();
		}

		return itemApiDataLoaded;
	}

	/**
	 * Removes the device representation of a certain Device from the data base.
	 * <p>
	 * The necessary precondition for this call:
	 * <ul>
	 * <li>the data access storage is available</li>
	 * </ul>
	 * <p>
	 * @param uid the uid of the removed Device.
	 * @param initialUID the initial uid of the removed Device.
	 */
	public void removeDevice(String uid, String initialUID) {
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the Device '" + uid + "' is not removed from the storage");
			return;
		}

		try {
			pathDevice[3] = initialUID;
			// The record is deleted by initial uid; uid is used only in the log messages.
			db.delete(pathDevice);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The Device '" + uid + "' is removed from the Device Access storage");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot delete Device '" + uid + "' from the Device Access storage", t);
		}
	}

	/**
	 * Stores the data for a certain FunctionalItem in the data base.
	 * <p>
	 * The necessary precondition for this call:
	 * <ul>
	 * <li>the data access storage is available</li>
	 * </ul>
	 * <p>
	 * @param kernel the kernel of the stored FunctionalItem.
	 */
	public void storeItem(FunctionalItemKernel kernel) {
		String itemUID = kernel.getUID();
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the device item '" + itemUID + "' is not stored");
			return;
		}

		// The shared extItem is overwritten with the kernel's data before the write, and any
		// earlier contents are replaced.
		extItem.setItemKernel(kernel);
		pathItem[3] = itemUID;

		try {
			db.setValue(pathItem, extItem, (byte) 20);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The device item '" + itemUID + "' is stored");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot store the device item '" + itemUID + '\'', t);
		}
	}

	/**
	 * Removes the data for a certain FunctionalItem from the data base.
	 * <p>
	 * The necessary precondition for this call:
	 * <ul>
	 * <li>the data access storage is available</li>
	 * </ul>
	 * <p>
	 * @param itemUID the UID of the removed FunctionalItem.
	 */
	public void removeItem(String itemUID) {
		if (db == null) {
			DAApiLog.warningStorage("The Device Access storage is not available and the device item '" + itemUID +
									"' is not removed from the storage");
			return;
		}

		try {
			pathItem[3] = itemUID;
			db.delete(pathItem);

			if (DAApiLog.getDebugStorage()) {
				DAApiLog.debugStorage("The device item '" + itemUID + "' is removed from the Device Access storage");
			}
		} catch (Throwable t) {
			DAApiLog.errorStorage("Cannot delete device item '" + itemUID + "' from the Device Access storage", t);
		}
	}
}
