package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.daapi.fim.FIMManagerImpl;
import com.zalnoren.mbs.impl.services.da.daapi.fim.RegisterDeviceItemTaskPool;
import com.zalnoren.mbs.impl.services.da.daapi.fim.UnregisterDeviceItemTaskPool;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class keeps the functional items of a device.
 *
 */
public class DeviceItems {
	/**
	 * Maps the DCOs' UIDs to the functional items' UIDs.
	 */
	private HashMap<String, String> itemUIDs;
	
	/**
	 * Maps the DCOs to the functional items.
	 */
	private HashMap<DeviceClassObjectInternal, FunctionalItemImpl> items;
	
	/**
	 * The last set of the current functional items of the device.
	 * It is updated by the internalUpdateItems() method.
	 */
	private Set<FunctionalItem> unmodifiableItems;
	
	/**
	 * The constructor.
	 */
	public DeviceItems(HashMap<String, String> itemUIDs) {
		// A null map from the caller is replaced, so itemUIDs is never null afterwards; a non-null
		// map is kept and shared, not copied.
		this.itemUIDs = itemUIDs != null ? itemUIDs : new HashMap<String, String>(8);
		
		this.items = new HashMap<DeviceClassObjectInternal, FunctionalItemImpl>(8);
		
		// Starts empty so internalUpdateItems() can compare sizes from the first call.
		unmodifiableItems = CommonUtility.emptySet();
	}
	
	/**
	 * @return the UIDs of the device items, kept in the DB.
	 */
	public HashMap<String, String> getItemUIDs() {
		// Returns the live map, so changes made by the caller show up here and in what is stored.
		return itemUIDs;
	}
	
	public Set<FunctionalItem> getItemsSet() {
		// The set is replaced by internalUpdateItems() and never changed in place, so a caller's
		// reference stays a stable snapshot.
		return unmodifiableItems; 
	}
	
	public HashMap<DeviceClassObjectInternal, FunctionalItemImpl> getItemsInternal() {
		return items;
	}
	
	/**
	 * @param deviceManager
	 * @return a copy of the items currently added to the device, taken under the device manager lock.
	 */
	public Collection<FunctionalItemImpl> getItemsNotSynchronized(DeviceManager deviceManager) {
		synchronized (deviceManager.getLock()) {
			// The copy lets the caller iterate after the lock is released without seeing later
			// changes to items.
			return new HashSet<FunctionalItemImpl>(items.values());
		}
	}
	
	/**
	 * @param apiDeviceManager
	 * @param dcoInternal
	 * @param item
	 * @param initialDCOUID
	 * @param hasToRegister - whether the item has to be registered
	 */
	public void addItem(DAApiDeviceManager apiDeviceManager, DeviceClassObjectInternal dcoInternal,
			FunctionalItemImpl item, String initialDCOUID, boolean hasToRegister) {
		// Keyed by the initial DCO UID, so the item keeps its UID record after the DCO moves to
		// another device.
		itemUIDs.put(initialDCOUID, item.kernel.getUID());
		items.put(dcoInternal, item);
		apiDeviceManager.getDeviceItemUIDs().add(item.kernel.getUID());
		
		// Runs after all three maps are updated, so the item is fully recorded before any
		// registration task is queued.
		registerItem(item, apiDeviceManager, hasToRegister);
	}
	
	/**
	 * @param apiDeviceManager
	 * @param device
	 * @param dcoInternal
	 * @param isDCORemoved - is the device internal object permanently removed from the home device
	 * (not only moved in another device). If it is permanently removed its item UID record is removed too.
	 * @param hasToUnregister
	 * @return the removed functional item or null if no such item is found.
	 */
	public FunctionalItemImpl removeItem(DAApiDeviceManager apiDeviceManager, DeviceImpl device, DeviceClassObjectInternal dcoInternal,
			boolean isDCORemoved, boolean hasToUnregister) {
		// Returns at once on an unknown DCO, leaving the UID records and registration untouched.
		FunctionalItemImpl item = items.remove(dcoInternal);
		if(item == null) {
			return null;
		}
		
		if(isDCORemoved) {
			// remove the entry mapping to the removed item's UID
			String uid = item.kernel.getUID();
			// A linear scan by value; only the first entry holding the UID is removed.
			Iterator<Map.Entry<String, String>> it = itemUIDs.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				if(entry.getValue().equals(uid)) {
					it.remove();
					break;
				}
			}
			
			apiDeviceManager.getDeviceItemUIDs().remove(uid);
		}
		
		// Unregistration is skipped for devices that are not visible, matching registerItem, which
		// never registers them.
		if(hasToUnregister && device.getDeviceInternal().isVisible()) {
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			unregisterItem(item, fimManager.getUnregisterDeviceItemTaskPool(), fimManager);
		}
		
		return item;
	}

	/**
	 * Synchronizes "unmodifiableItems" with the state of "items" by re-creating the former (instead of continuous changes)
	 * if their sizes differ. It is invoked on items changes.
	 */
	public void internalUpdateItems() {
		int size = items.size();
		// equal sizes are taken as no change -> no need to re-create the unmodifiable collection
		if(unmodifiableItems.size() == size) {
			return;
		}
		
		if(size == 0) {
			unmodifiableItems = CommonUtility.emptySet();
			return;
		}
		
		// A load factor of 1.0 sizes the set exactly for its known final count, so it never
		// rehashes while filling.
		HashSet<FunctionalItem> items = new HashSet<FunctionalItem>(size, 1.0f);
		for(FunctionalItemImpl item : this.items.values()) {
			items.add((FunctionalItem) item);
		}
		
		this.unmodifiableItems = Collections.unmodifiableSet(items);
	}

	public FunctionalItemImpl getItem(DeviceClassObjectInternal dcoInternal) {
		return items.get(dcoInternal);
	}
	
	/**
	 * Adds to the set the items that are instances of the given class.
	 */
	public void getItem(Class objectClass, HashSet<FunctionalItemImpl> set) {
		// Both getItem overloads add to the caller's set and never clear it first.
		if(items.isEmpty()) {
			return;
		}
		
		for(FunctionalItemImpl item : items.values()) {
			if(objectClass.isInstance(item)) {
				set.add(item);
			}
		}
	}
	
	/**
	 * Generic variant of getItem(Class, HashSet).
	 */
	public <T> void getItemGenerics(Class<T> objectClass, HashSet<T> set) {
		if(items.isEmpty()) {
			return;
		}
		
		for(FunctionalItemImpl item : items.values()) {
			if(objectClass.isInstance(item)) {
				// An unchecked cast that is sound because isInstance has just passed.
				set.add((T) item);
			}
		}
	}
	
	/**
	 * Registers the items of the given DCOs; stops on the first failed task.
	 */
	public void registerItems(FIMManagerImpl fimManager, ArrayList<DeviceClassObjectInternal> dcoInternals) {
		if(items.isEmpty()) {
			return;
		}
		
		RegisterDeviceItemTaskPool taskPool = fimManager.getRegisterDeviceItemTaskPool();
		// Walks the list from its last element to its first; DCOs with no item are skipped.
		for(int i = dcoInternals.size(); i-- > 0;) {
			FunctionalItemImpl item = items.get(dcoInternals.get(i));
			if(item == null) {
				continue;
			}
			
			// A false result means the task was not accepted, so no further tasks are queued.
			if(!registerItem(item, taskPool, fimManager)) {
				return;
			}
		}
	}
	
	/**
	 * Registers all items; stops on the first failed task.
	 */
	public void registerItems(FIMManagerImpl fimManager) {
		if(items.isEmpty()) {
			return;
		}
		
		RegisterDeviceItemTaskPool taskPool = fimManager.getRegisterDeviceItemTaskPool();
		for(FunctionalItemImpl item : this.items.values()) {
			if(!registerItem(item, taskPool, fimManager)) {
				return;
			}
		}
	}
	
	public static void registerItem(FunctionalItemImpl item, DAApiDeviceManager apiDeviceManager,
			boolean hasToRegister) {
		// Registers only when asked, when the manager is initialized, and when the owning device
		// is visible.
		if(hasToRegister && apiDeviceManager.isInitialized() && item.kernel.getDevice().getDeviceInternal().isVisible()) {
			FIMManagerImpl fimManager = apiDeviceManager.getFIMManager();
			registerItem(item, fimManager.getRegisterDeviceItemTaskPool(), fimManager);
		}
	}
	
	private static boolean registerItem(FunctionalItemImpl item, RegisterDeviceItemTaskPool taskPool,
			FIMManagerImpl fimManager) {
		if(item.kernel.isReadyForRegistration()) {
			// The return value is whatever addFIMTask reports for the queued task.
			return fimManager.addFIMTask(taskPool.get(item));
		}
		
		// do nothing if the item is not ready for registration
		return true;
	}
	
	/**
	 * Unregisters the items of the given DCOs; stops on the first failed task.
	 */
	public void unregisterItems(FIMManagerImpl fimManager, ArrayList<DeviceClassObjectInternal> dcoInternals) {
		if(items.isEmpty()) {
			return;
		}
		
		UnregisterDeviceItemTaskPool taskPool = fimManager.getUnregisterDeviceItemTaskPool();
		for(int i = dcoInternals.size(); i-- > 0;) {
			FunctionalItemImpl item = items.get(dcoInternals.get(i));
			if(item == null) {
				continue;
			}
			
			if(!unregisterItem(item, taskPool, fimManager)) {
				return;
			}
		}
	}
	
	public void unregisterItem(FIMManagerImpl fimManager, DeviceClassObjectInternal dcoInternal) {
		FunctionalItemImpl item = items.get(dcoInternal);
		if(item == null) {
			return;
		}
		
		unregisterItem(item, fimManager.getUnregisterDeviceItemTaskPool(), fimManager);
	}
	
	/**
	 * Unregisters all items; stops on the first failed task.
	 */
	public void unregisterItems(FIMManagerImpl fimManager) {
		if(items.isEmpty()) {
			return;
		}
		
		UnregisterDeviceItemTaskPool taskPool = fimManager.getUnregisterDeviceItemTaskPool();
		for(FunctionalItemImpl item : this.items.values()) {
			if(!unregisterItem(item, taskPool, fimManager)) {
				return;
			}
		}
	}
	
	private static boolean unregisterItem(FunctionalItemImpl item, UnregisterDeviceItemTaskPool taskPool,
			FIMManagerImpl fimManager) {
		if(item.kernel.isFI()) {
			// Only items for which isFI() is true get an unregister task; for the rest this
			// reports success.
			return fimManager.addFIMTask(taskPool.get(item));
		}
		
		// do nothing if the item is not registered
		return true;
	}
	
	/**
	 * The size of the functional items collection.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * @param uid - the UID of the functional item
	 * @return true, if the item's UID is contained in the item UIDs collection or false otherwise.
	 */
	public boolean containsUID(String uid) {
		// Checks the values, the item UIDs, not the DCO UID keys.
		return itemUIDs.containsValue(uid);
	}
}
