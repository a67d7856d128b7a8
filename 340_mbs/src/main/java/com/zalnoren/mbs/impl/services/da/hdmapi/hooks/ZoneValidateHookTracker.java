/*
 * Validates home-zone changes by calling every tracked HomeZoneValidateHook service in ranking
 * order. Before calling any hook, it copies the base class's hook, filter and reference lists into
 * arrays while holding the HookManager lock. A hook whose filter is null is called for every zone.
 * A filtered hook is called only when its filter matches the zone's pooled HomeZoneProperties, and
 * those properties are always released in a finally block. Validation of properties for adding a
 * zone ignores filters and calls every hook. The tracking callbacks do nothing, so all state lives
 * in the base class lists.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.zones.HomeZoneImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZoneProperties;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZonePropertiesPool;
import com.zalnoren.mbs.services.hdm.hooks.HomeZoneValidateHook;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

public class ZoneValidateHookTracker
extends HookTracker<HomeZoneValidateHook> {

	protected ZoneValidateHookTracker(HookManager hookManager, BundleContext bc, DACore da) {
		super(hookManager, bc, da, HomeZoneValidateHook.class.getName());
		// Opens tracking as soon as the object is constructed, so services that are already
		// registered go through addingService before the constructor returns.
		open();
	}
	
	protected String getHookName() {
		return "HomeZoneValidateHook";
	}

	/**
	 * Always true, so every hook gets a filter built from its registration properties whenever
	 * createFilter can produce one.
	 */
	protected boolean isFilterHook() {
		return true;
	}

	protected void addHook(ServiceReference<HomeZoneValidateHook> reference,
			HomeZoneValidateHook hook, Filter filter) {
		//nothing to do
	}

	protected void removeHook(HomeZoneValidateHook hook) {
		//nothing to do
	}

	protected void hookTracked(ServiceReference<HomeZoneValidateHook> reference,
			HomeZoneValidateHook hookObject) {
		//nothing to do
	}

	protected void hookUntracked(HomeZoneValidateHook hook) {
		//nothing to do
	}
	
	/**
	 * Runs every matching hook against one zone property. The snapshot lets the hooks run without
	 * the lock, and it keeps concurrent add/remove calls from shifting the parallel lists while
	 * they are being walked.
	 */
	public void validateProperty(HomeZoneImpl zone, String zonePropertyName, Object zonePropertyValue,
			CorePoolManager poolManager) {
		final HomeZoneValidateHook[] hooks;
		final Filter[] filters;
		final ServiceReference<HomeZoneValidateHook>[] refs;
		synchronized (this.hookManager.getLock()) {
			int size = size();
			if (size == 0) { //no registered services
				logNoHomeZoneValidateHooks();
				return;
			}
			hooks = new HomeZoneValidateHook[size];
			filters = new Filter[size];
			refs = new ServiceReference[size];
			this.hookList.toArray(hooks);
			this.filterList.toArray(filters);
			this.referenceList.toArray(refs);
		}
		
		// The properties object is borrowed from the pool for filter matching and is returned in
		// finally, even when a hook throws.
		HomeZonePropertiesPool propertiesPool = poolManager.getHomeZonePropertiesPool();
		HomeZoneProperties properties = HDMApiUtility.getProperties(propertiesPool, zone);
		try {
			validateProperty(hooks, filters, refs, properties, zone, zonePropertyName, zonePropertyValue);
		} finally {
			propertiesPool.release(properties);
		}
	}

	/**
	 * Validates each map entry as a single zone property, reusing one snapshot and one pooled
	 * properties object for every entry. A null or empty map returns before any lock is taken.
	 */
	public void validateAdditionalProperties(HomeZoneImpl zone,
			Map additionalProperties, CorePoolManager poolManager) {
		if (additionalProperties == null || additionalProperties.isEmpty()) {
			if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("No additional properties to be validated for home zone '" 
				+ zone.getUID() + '\'');
			}
			return;
		}
		
		final HomeZoneValidateHook[] hooks;
		final Filter[] filters;
		final ServiceReference<HomeZoneValidateHook>[] refs;
		synchronized (this.hookManager.getLock()) {
			int size = size();
			if (size == 0) { //no registered services
				logNoHomeZoneValidateHooks();
				return;
			}
			
			hooks = new HomeZoneValidateHook[size];
			filters = new Filter[size];
			refs = new ServiceReference[size];
			this.hookList.toArray(hooks);
			this.filterList.toArray(filters);
			this.referenceList.toArray(refs);
		}
		
		HomeZonePropertiesPool propertiesPool = poolManager.getHomeZonePropertiesPool();
		HomeZoneProperties properties = HDMApiUtility.getProperties(propertiesPool, zone);
		try {
			// Entries are visited in the map's iteration order. An exception from any hook ends
			// the loop, and finally still releases the properties.
			Iterator<Map.Entry<String, Object>> it = additionalProperties.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				validateProperty(hooks, filters, refs, properties, zone, entry.getKey(), entry.getValue());
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	/**
	 * Calls the hooks in snapshot order, which is highest ranking first. Any exception a hook
	 * throws propagates and skips the hooks after it.
	 */
	private void validateProperty(HomeZoneValidateHook[] hooks, Filter[] filters, ServiceReference<HomeZoneValidateHook>[] refs, 
			HomeZoneProperties properties, HomeZoneImpl zone, String zonePropertyName, Object zonePropertyValue) {
		String zoneUID = zone.getUID();
		
		for (int i = 0; i < hooks.length; i++) {
			// A null filter means the service had no usable registration properties, or its filter
			// failed to parse, so the hook applies to every zone.
			if (filters[i] == null) { //the hook without filter
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " without filter validates zone property '" 
					+ zonePropertyName + "' with value '" + zonePropertyValue + " of home zone '" + zoneUID + '\'');
				}
				validateProperty(hooks[i], zone, zonePropertyName, zonePropertyValue);
			} else if (filters[i].matchCase(properties)) { //the hook whose filter matches the zone
				if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter '" 
					+ filters[i].toString() + "' validates zone property '" 
					+ zonePropertyName + "' with value '" + zonePropertyValue + " of home zone '" + zoneUID + '\'');
				}
				validateProperty(hooks[i], zone, zonePropertyName, zonePropertyValue);
			} else if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter '" 
						+ filters[i].toString() + "' doesn't match the home zone '" + zoneUID
						+ "' when validate zone property '" + zonePropertyName + "' with value '" 
						+ zonePropertyValue + '\'');
			}
		}
	}
	
	private void validateProperty(HomeZoneValidateHook hook, HomeZoneImpl zone, 
			String zonePropertyName, Object zonePropertyValue) {
		hook.validateProperty(zone, zonePropertyName, zonePropertyValue);
	}
	
	/**
	 * Validates the properties of a zone about to be added. No zone properties are matched, so
	 * filters are not consulted and every tracked hook is called.
	 */
	public void validateAddingProperties(String zoneUID, Map properties) {
		// Returns early only when there are no properties and also no UID. A UID with an empty or
		// null map still reaches the hooks.
		if ((properties == null || properties.isEmpty()) && (zoneUID == null)) {
			if (HDMApiLog.getDebugHooks()) {
				HDMApiLog.debugHooks("No adding properties to be validated when add home zone");
			}
			return;
		}
		
		final HomeZoneValidateHook[] hooks;
		final ServiceReference<HomeZoneValidateHook>[] refs;
		synchronized (this.hookManager.getLock()) {
			int size = size();
			if (size == 0) { //no registered services
				logNoHomeZoneValidateHooks();
				return;
			}
			hooks = new HomeZoneValidateHook[size];
			this.hookList.toArray(hooks);
			refs = new ServiceReference[size];
			this.referenceList.toArray(refs);
		}
		
		// Hooks receive a shallow copy, never the caller's map, and get null when properties is
		// null.
		HashMap cloneProps = null;
		if (properties != null) {
			cloneProps = new HashMap(properties);
			Object zoneUIDsProperty = properties.get("parents");
			// A single String value for "parents" or "devices" is wrapped into an array, so "z1"
			// becomes {"z1"}. Array values are copied as they are.
			if (zoneUIDsProperty != null && zoneUIDsProperty instanceof String) {
				cloneProps.put("parents", new String[] { (String) zoneUIDsProperty });
			}
			Object devicesProperty = properties.get("devices");
			if (devicesProperty != null && devicesProperty instanceof String) {
				cloneProps.put("devices", new String[] { (String) devicesProperty });
			}
		}
		
		for (int i = 0; i < hooks.length; i++) {
			if (HDMApiLog.getDebugHooks()) {
				if (zoneUID == null) {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] 
						+ " validates adding properties of home zone");
				} else {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] 
						+ " validates adding properties of home zone '" + zoneUID + '\'');
				}
			}
			hooks[i].validateAddingProperties(zoneUID, cloneProps);
		}
	}

	/**
	 * Applies the same snapshot, filter matching and pooled-properties flow as validateProperty,
	 * but for a property of a device class within the zone.
	 */
	public void validateDCOProperty(HomeZoneImpl zone, String deviceClass,
			String dcoPropertyName, Object dcoPropertyValue, boolean applyToChildren,
			CorePoolManager poolManager) {
		
		final HomeZoneValidateHook[] hooks;
		final Filter[] filters;
		synchronized (this.hookManager.getLock()) {
			int size = size();
			if (size == 0) { //no registered services
				logNoHomeZoneValidateHooks();
				return;
			}
			hooks = new HomeZoneValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeZoneValidateHook>[] refs = new ServiceReference[size];
			this.hookList.toArray(hooks);
			this.filterList.toArray(filters);
			this.referenceList.toArray(refs);
		}
		
		HomeZonePropertiesPool propertiesPool = poolManager.getHomeZonePropertiesPool();
		HomeZoneProperties properties = HDMApiUtility.getProperties(propertiesPool, zone);
		String zoneUID = zone.getUID();
		try {
			for (int i = 0; i < hooks.length; i++) {
				if (filters[i] == null) { //the hook without filter
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " without filter validates device class property '" 
								+ dcoPropertyName + "' of device class '" + deviceClass + "' for home zone '" + zoneUID + '\'');
					}
					validateDCOProperty(hooks[i], zone, deviceClass, dcoPropertyName, dcoPropertyValue, applyToChildren);
				} else if (filters[i].matchCase(properties)) { //the hook whose filter matches the zone
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter '" 
								+ filters[i].toString() + "' validates device class property '" 
								+ dcoPropertyName + "' of device class '" + deviceClass + "' for home zone '" + zoneUID + '\'');
					}
					validateDCOProperty(hooks[i], zone, deviceClass, dcoPropertyName, dcoPropertyValue, applyToChildren);
				} else if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter '" 
							+ filters[i].toString() + "' doesn't match home zone '" + zoneUID
							+ "' when validate device class property '" + dcoPropertyName + "' of device class '" 
							+ deviceClass + '\'');
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	private void validateDCOProperty(HomeZoneValidateHook hook, HomeZone zone, 
			String deviceClass, String dcoPropertyName, Object dcoPropertyValue, boolean applyToChildren) {
		hook.validateDCOProperty(zone, deviceClass, dcoPropertyName, dcoPropertyValue, applyToChildren);
	}
	
	/**
	 * Applies the same flow as validateDCOProperty, but for invoking an operation of a device
	 * class within the zone. The params array is passed to each hook as given.
	 */
	public void validateDCOOperation(HomeZoneImpl zone, String deviceClass,
			String dcoOperationName, Object[] params, boolean applyToChildren,
			CorePoolManager poolManager) {
		final HomeZoneValidateHook[] hooks;
		final Filter[] filters;
		synchronized (this.hookManager.getLock()) {
			int size = size();
			if (size == 0) { //no registered services
				logNoHomeZoneValidateHooks();
				return;
			}
			hooks = new HomeZoneValidateHook[size];
			filters = new Filter[size];
			ServiceReference<HomeZoneValidateHook>[] refs = new ServiceReference[size];
			this.hookList.toArray(hooks);
			this.filterList.toArray(filters);
			this.referenceList.toArray(refs);
		}
		
		HomeZonePropertiesPool propertiesPool = poolManager.getHomeZonePropertiesPool();
		HomeZoneProperties properties = HDMApiUtility.getProperties(propertiesPool, zone);
		String zoneUID = zone.getUID();
		try {
			for (int i = 0; i < hooks.length; i++) {
				if (filters[i] == null) { //the hook without filter
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " without filter validates dco operation '" 
								+ dcoOperationName + "' of device class '" + deviceClass + "' for home zone '" + zoneUID + '\'');
					}
					validateDCOOperation(hooks[i], zone, deviceClass, dcoOperationName, params, applyToChildren);
				} else if (filters[i].matchCase(properties)) { //the hook whose filter matches the zone
					if (HDMApiLog.getDebugHooks()) {
						HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter'" 
								+ filters[i].toString() + "' validates dco operation '" 
								+ dcoOperationName + "' of device class '" + deviceClass + "' for home zone '" + zoneUID + '\'');
					}
					validateDCOOperation(hooks[i], zone, deviceClass, dcoOperationName, params, applyToChildren);
				} else if (HDMApiLog.getDebugHooks()) {
					HDMApiLog.debugHooks("The HomeZoneValidateHook " + hooks[i] + " with filter '" 
							+ filters[i].toString() + "' doesn't match home zone '" + zoneUID
							+ "' when validate dco operation '" + dcoOperationName + "' of device class '" 
							+ deviceClass + '\'');
				}
			}
		} finally {
			propertiesPool.release(properties);
		}
	}
	
	private void validateDCOOperation(HomeZoneValidateHook hook, HomeZone zone, 
			String deviceClass, String dcoOperationName, Object[] params, boolean applyToChildren) {
		hook.validateDCOOperation(zone, deviceClass, dcoOperationName, params, applyToChildren);
	}
	
	/**
	 * Logs only when hook debugging is enabled. The callers return without calling any hook.
	 */
	private static void logNoHomeZoneValidateHooks() {
		if (HDMApiLog.getDebugHooks()) {
			HDMApiLog.debugHooks("There is no HomeZoneValidateHook services");
		}
	}
}
