/*
 * Sends device validation requests to registered HomeDeviceValidateHook services, each of which
 * may be limited by an OSGi filter over the device's properties. Each device-based validate method
 * works in the same order. Under the hook manager's lock it copies the inherited hook and filter
 * lists into parallel arrays, and it returns at once when no hooks are tracked. Outside the lock
 * it borrows a HomeDeviceProperties object from the pool, calls each hook whose filter is null or
 * matches, and gives the properties back to the pool in a finally block. validateAddingProperties
 * builds a property map from a descriptor instead and calls every copied hook with it.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceDescriptorAddHD;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.hooks.HomeDeviceValidateHook;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

/**
 * The tracking state (hookList, filterList, referenceList, size()) is inherited from HookTracker.
 * This subclass adds no fields and reads that state only while holding hookManager.getLock().
 */
public class DeviceValidateHookTracker extends HookTracker<HomeDeviceValidateHook> {
	
	/**
	 * Tracking begins inside the constructor, so the tracker is live as soon as HookManager.open
	 * creates it. The class name passed to super ties it to HomeDeviceValidateHook services.
	 */
	public DeviceValidateHookTracker(HookManager hookManager, BundleContext bc,
			DACore da) {
		super(hookManager, bc, da, HomeDeviceValidateHook.class.getName());
		// Start tracking the HomeDeviceValidateHook services.
		open();
	}
	
	protected String getHookName() {
		return "HomeDeviceValidateHook";
	}
	
	/**
	 * Returning true marks this hook type as one that carries a filter. Every device-based
	 * validate method below treats a null entry in filterList as matching every device.
	 */
	protected boolean isFilterHook() {
		return true;
	}
	
	/**
	 * The add, remove and tracked callbacks do nothing here, because the validate methods need
	 * only the inherited lists.
	 */
	protected void addHook(ServiceReference<HomeDeviceValidateHook> reference,
			HomeDeviceValidateHook hook, Filter filter) {}
	
	protected void removeHook(HomeDeviceValidateHook hook) {}
	
	protected void hookTracked(ServiceReference<HomeDeviceValidateHook> reference,
			HomeDeviceValidateHook hookObject) {}
	
	
	protected void hookUntracked(HomeDeviceValidateHook hook) {}
	
	
	/********************************************************************************************************
	 * INTERNAL API
	 *******************************************************************************************************/
	public void validateProperty(HomeDeviceImpl device, String deviceProperty, Object devicePropertyValue, CorePoolManager poolManager) {
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		// Copying under the lock keeps the arrays the same length and aligned by index even if
		// tracking changes at the same time. The hooks are called only after this block releases
		// the lock.
		synchronized (hookManager.getLock()) {
			int size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeDeviceValidateHook>[] refs = new ServiceReference[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
			referenceList.toArray(refs);
		}
		
		HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();
		// The properties object is borrowed from the pool and must be returned. The try starts
		// right after it so that the finally block releases it even when a hook throws.
		HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, propertiesPool);
		final String deviceUID = device.getUID();
		// Only null or String values reach the hooks, because the private helper takes a String.
		// For example, an Integer 5 makes isStringValue false, so no hook's validateProperty is
		// called for it.
		final boolean isStringValue = devicePropertyValue == null || devicePropertyValue instanceof String;
		final String stringValue = isStringValue ? (String) devicePropertyValue : null; 
		try {
			for (int i = 0; i < hooks.length; i++) {
				// filters[i] pairs with hooks[i] by index. matchCase is the case-sensitive form of
				// OSGi filter matching and tests against the device's current properties.
				if (filters[i] == null || filters[i].matchCase(properties)) {
					if (isStringValue) {
						validateProperty(hooks[i], device, deviceProperty, stringValue);
					}
					if (HDMApiLog.getDebugHooks()) {
						if (filters[i] == null) {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " without filter validates the home device '" + deviceUID + "' and property '" + deviceProperty + '\'');
						} else {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " validates the home device '" + deviceUID + "' and property '" + deviceProperty + '\'');
						}
					}
				} else {
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " doesn't match to home device '" + deviceUID + '\'');
					}
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	/**
	 * Keeps the deprecated hook call in one place, so the warning suppression covers only that
	 * call.
	 */
	@SuppressWarnings("deprecation")
	private void validateProperty(HomeDeviceValidateHook hook, HomeDeviceImpl device, String deviceProperty, String devicePropertyValue) {
		hook.validateProperty(device, deviceProperty, devicePropertyValue);
	}
	
	/**
	 * A null map returns before the lock is taken. An empty map still takes the snapshot and
	 * borrows properties, but no hook receives a call.
	 */
	public void validateProperties(HomeDeviceImpl device, Map<String, String> spiProperties, CorePoolManager poolManager) {
		if (spiProperties == null) {
			return;
		}
		int size;
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		synchronized (hookManager.getLock()) {
			size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
		}
		
		HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();
		HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, propertiesPool);
		try {
			for (int i = 0; i < size; i++) {
				if (filters[i] == null || filters[i].matchCase(properties)) {
					// An exception from a hook leaves this loop, so the remaining hooks are
					// skipped, and the finally block still releases the properties.
					validateProperties(device, spiProperties, hooks[i]);
					if (HDMApiLog.getDebugHooks()) {
						if (filters[i] == null) {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " without filter validates the home device '" + device.getUID() + "' and properties '" + spiProperties + '\'');
						} else {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " validates the home device '" + device.getUID() + "' and properties '" + spiProperties + '\'');
						}
					}
				} else {
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " doesn't match to home device '" + device.getUID() + '\'');
					}
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void validateProperties(HomeDeviceImpl device, Map<String, String> spiProperties, HomeDeviceValidateHook hook) {
		for (Map.Entry<String, String> entry : spiProperties.entrySet()) {
			hook.validateProperty(device, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Same flow as the map overload, but for user properties held in a DAPropertyArray.
	 */
	public void validateProperties(HomeDeviceImpl device, DAPropertyArray<String> userProperties, CorePoolManager poolManager) {
		if (userProperties == null) {
			return;
		}
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		synchronized (hookManager.getLock()) {
			int size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
		}
		
		HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();
		HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, propertiesPool);
		try {
			for (int i = 0; i < hooks.length; i++) {
				if (filters[i] == null || filters[i].matchCase(properties)) {
					validateProperties(device, userProperties, hooks[i]);
					if (HDMApiLog.getDebugHooks()) {
						if (filters[i] == null) {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " without filter validates the home device '" + device.getUID() + "' and properties '" + userProperties + '\'');
						} else {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " validates the home device '" + device.getUID() + "' and properties '" + userProperties + '\'');
						}
					}
				} else {
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " doesn't match to home device '" + device.getUID() + '\'');
					}
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void validateProperties(HomeDeviceImpl device, DAPropertyArray<String> userProperties, HomeDeviceValidateHook hook) {
		// Walks the array by index, pairing each property's propertyName with the value at the
		// same index. The size is read once, before the loop.
		for (int i = 0, size = userProperties.size(); i < size; i ++) {
			hook.validateProperty(device, userProperties.getProperty(i).propertyName, userProperties.getValue(i));
		}
	}
	
	/**
	 * Unlike validateProperty, the value is passed on unchanged as an Object, whatever its type.
	 */
	public void validateDCOProperty(HomeDeviceImpl device, DeviceClassObjectApiImpl dco, String dcoProperty, Object dcoPropertyValue, CorePoolManager poolManager) {
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		synchronized (hookManager.getLock()) {
			int size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeDeviceValidateHook>[] refs = new ServiceReference[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
			referenceList.toArray(refs);
		}
		
		HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();
		HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, propertiesPool);
		// The UID and device class are read once, before the loop, so every debug message in this
		// call uses the same values.
		final String deviceUID = device.getUID(), deviceClass = dco.getDeviceClass();
		try {
			for (int i = 0; i < hooks.length; i++) {
				if (filters[i] == null || filters[i].matchCase(properties)) {
					hooks[i].validateDCOProperty(device, dco, dcoProperty, dcoPropertyValue);
					if (HDMApiLog.getDebugHooks()) {
						if (filters[i] == null) {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " without filter validates the home device '" + deviceUID + "' and device class '" + deviceClass + "' with property '" + dcoProperty + '\'');
						} else {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " validates the home device '" + deviceUID + "' and device class '" + deviceClass + "' with property '" + dcoProperty + '\'');
						}
					}
				} else {
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " doesn't match to home device '" + deviceUID + '\'');
					}
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	/**
	 * Same flow for an operation call. Each matching hook receives the same argument array
	 * reference, so all hooks see one shared array.
	 */
	public void validateDCOOperation(HomeDeviceImpl device, DeviceClassObjectApiImpl dco, String dcoOperation, Object[] dcoOperationArgs, CorePoolManager poolManager) {
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		synchronized (hookManager.getLock()) {
			int size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeDeviceValidateHook>[] refs = new ServiceReference[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
			referenceList.toArray(refs);
		}
		
		HomeDevicePropertiesPool propertiesPool = poolManager.getHomeDevicePropertiesPool();
		HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, propertiesPool);
		final String deviceUID = device.getUID(), deviceClass = dco.getDeviceClass();
		try {
			for (int i = 0; i < hooks.length; i++) {
				if (filters[i] == null || filters[i].matchCase(properties)) {
					hooks[i].validateDCOOperation(device, dco, dcoOperation, dcoOperationArgs);
					if (HDMApiLog.getDebugHooks()) {
						if (filters[i] == null) {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " without filter validates the home device '" + deviceUID + "' and device class '" + deviceClass + "' with operation '" + dcoOperation + '\'');
						} else {
							HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " validates the home device '" + deviceUID + "' and device class '" + deviceClass + "' with operation '" + dcoOperation + '\'');
						}
					}
				} else {
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " with filter " + filters[i].toString() + " doesn't match to home device '" + deviceUID + '\'');
					}
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}

	/**
	 * No properties pool or filter match is used here, and every hook in the snapshot is called.
	 */
	public void validateAddingProperties(ProtocolAdapterInfo adapter, HomeDeviceDescriptorAddHD descriptor) {
		HomeDeviceValidateHook[] hooks;
		Filter[] filters;
		synchronized (hookManager.getLock()) {
			int size = size();
			if (size == 0) {
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("There is no HomeDeviceValidateHook service");
				}
				return;
			}
			hooks = new HomeDeviceValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeDeviceValidateHook>[] refs = new ServiceReference[size];
			hookList.toArray(hooks);
			filterList.toArray(filters);
			referenceList.toArray(refs);
		}
		
		// Fixed keys are filled from the descriptor first, then additional properties, then SPI
		// properties. HashMap.putAll replaces entries with the same key, so a descriptor name
		// "Lamp" with an SPI entry name="X" reaches the hooks as "X".
		HashMap<String, Object> addingProperties = new HashMap<String, Object>(16);
		Utility.addNonNullValue(addingProperties, "UID", descriptor.getUID());
		Utility.addNonNullValue(addingProperties, "name", descriptor.getName());
		Utility.addNonNullValue(addingProperties, "vendor", descriptor.getVendor());
		Utility.addNonNullValue(addingProperties, "version", descriptor.getVersion());
		Utility.addNonNullValue(addingProperties, "type", descriptor.getType());
		Utility.addNonNullValue(addingProperties, "parent.UID", descriptor.getParentUID());
		Utility.addNonNullValue(addingProperties, "device.classes", descriptor.getDeviceClasses());
		
		DAPropertyArray<String> propertyArray = descriptor.getAdditionalProperties();
		if (propertyArray != null) {
			propertyArray.toMap(addingProperties);
		}
		HashMap<String, ?> deviceSpiProperties = descriptor.getSpiProperties();
		if (deviceSpiProperties != null) {
			addingProperties.putAll(deviceSpiProperties);
		}

		if (hooks.length > 0) {
			for (int i = 0; i < hooks.length; i++) {
				// All hooks receive the same HashMap instance, so a change made by one hook is
				// visible to the hooks called after it.
				hooks[i].validateAddingProperties(adapter, addingProperties);
				if (HDMApiLog.getDebugHooks() && filters[i] == null) {
					HDMApiLog.debugHooks("The HomeDeviceValidateHook " + hooks[i] + " validates adding properties '" + addingProperties + "' for protocol adapter '" + adapter.getName() + '\'');
				}
			}
		}
	}
	
}
