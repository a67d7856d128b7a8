/*
 * Provides the logging channels of the HDM API layer: eight static ManagedLogObject fields, one
 * per area, each created under the layer name "HDM API" with its own id. Callers use the static
 * helpers, which forward to the shared LogInternal.log with the matching channel, usually after a
 * getDebug check so debug text is only built when needed, as HDMApiManager.registerServices does.
 * initLogObjects fills the fields, setLogData tunes one channel picked by id, and
 * clearPropertiesDebugState switches debug off everywhere; initLogObjects must run first, since
 * every channel stays null until then.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

public class HDMApiLog implements Log {

	/**
	 * Layer name shared by all eight channels; paired with each id constant it names the log
	 * object that initLogObjects creates.
	 */
	private final static String LAYER_HDM_API = "HDM API";

	/**
	 * The channel fields are public, static and reassigned by initLogObjects, so all instances
	 * share them and a later initLogObjects call replaces them for every caller. Each *_ID
	 * constant beside a field is the id that setLogData matches against.
	 */
	public static ManagedLogObject DCO_CACHE;
	private static final String DCO_CACHE_ID = "dco.cache";
	public static ManagedLogObject DEVICES;
	private static final String DEVICES_ID = "devices";
	public static ManagedLogObject DEVICE_CONFIG;
	private static final String DEVICE_CONFIG_ID = "device.configuration";
	public static ManagedLogObject EVENTS;
	private static final String EVENTS_ID = "events";
	public static ManagedLogObject HOOKS;
	private static final String HOOKS_ID = "hooks";
	public static ManagedLogObject MULTICAST;
	private static final String MULTICAST_ID = "multicast";
	public static ManagedLogObject STORAGE;
	private static final String STORAGE_ID = "storage";
	public static ManagedLogObject ZONES;
	private static final String ZONES_ID = "zones";

	/**
	 * Factory for the channels; HDMApiManager passes LogInternal.log here.
	 */
	private LogInternal logInternal;

	public HDMApiLog(LogInternal logInternal) {
		this.logInternal = logInternal;
	}

	/**
	 * Creates the eight channels; the static helpers, setLogData and clearPropertiesDebugState all
	 * dereference these fields and would throw NullPointerException before this runs.
	 */
	@Override
	public void initLogObjects() {
		DCO_CACHE = logInternal.createLogObject(LAYER_HDM_API, DCO_CACHE_ID);
		DEVICES = logInternal.createLogObject(LAYER_HDM_API, DEVICES_ID);
		DEVICE_CONFIG = logInternal.createLogObject(LAYER_HDM_API, DEVICE_CONFIG_ID);
		EVENTS = logInternal.createLogObject(LAYER_HDM_API, EVENTS_ID);
		HOOKS = logInternal.createLogObject(LAYER_HDM_API, HOOKS_ID);
		MULTICAST = logInternal.createLogObject(LAYER_HDM_API, MULTICAST_ID);
		STORAGE = logInternal.createLogObject(LAYER_HDM_API, STORAGE_ID);
		ZONES = logInternal.createLogObject(LAYER_HDM_API, ZONES_ID);
	}

	/**
	 * Calls equals on each constant rather than on id, so a null or unknown id matches no branch
	 * and the call does nothing. At most one channel changes per call, with level and stackTrace
	 * passed to ManagedLogObject.set as given.
	 */
	@Override
	public void setLogData(String id, String level, boolean stackTrace) {
		if (DCO_CACHE_ID.equals(id)) {
			HDMApiLog.DCO_CACHE.set(level, stackTrace);
		} else if (DEVICES_ID.equals(id)) {
			HDMApiLog.DEVICES.set(level, stackTrace);
		} else if (DEVICE_CONFIG_ID.equals(id)) {
			HDMApiLog.DEVICE_CONFIG.set(level, stackTrace);
		} else if (EVENTS_ID.equals(id)) {
			HDMApiLog.EVENTS.set(level, stackTrace);
		} else if (HOOKS_ID.equals(id)) {
			HDMApiLog.HOOKS.set(level, stackTrace);
		} else if (MULTICAST_ID.equals(id)) {
			HDMApiLog.MULTICAST.set(level, stackTrace);
		} else if (STORAGE_ID.equals(id)) {
			HDMApiLog.STORAGE.set(level, stackTrace);
		} else if (ZONES_ID.equals(id)) {
			HDMApiLog.ZONES.set(level, stackTrace);
		}
	}

	/**
	 * Resets debug on all eight channels at once; unlike setLogData it takes no id.
	 */
	@Override
	public void clearPropertiesDebugState() {
		DCO_CACHE.setDebug(false);
		DEVICES.setDebug(false);
		DEVICE_CONFIG.setDebug(false);
		EVENTS.setDebug(false);
		HOOKS.setDebug(false);
		MULTICAST.setDebug(false);
		STORAGE.setDebug(false);
		ZONES.setDebug(false);
	}

	/**
	 * Prefixes the label with the async-initialization and layer tags and passes the caller's
	 * startTime array to LogInternal.measure. HDMApiManager calls this after each startup step,
	 * for example with "Open trackers on hooks took: ".
	 */
	public static void measureInit(long startTime[], String src) {
		LogInternal.measure(startTime, "[DA Async Initialization] [HDM API] " + src);
	}

	/**
	 * Debug guard for this channel; each channel has one, letting callers skip building the
	 * message when debug is off.
	 */
	public static boolean getDebugDCOCache() {
		return DCO_CACHE.hasDebug();
	}

	/**
	 * The String-only debug helpers pass null as the Throwable to logDebug.
	 */
	public static void debugDCOCache(String src) {
		LogInternal.log.logDebug(DCO_CACHE, src, null);
	}

	public static void debugDCOCache(String src, Throwable t) {
		LogInternal.log.logDebug(DCO_CACHE, src, t);
	}

	public static void infoDCOCache(String src) {
		LogInternal.log.logInfo(DCO_CACHE, src);
	}

	public static void warningDCOCache(String src) {
		LogInternal.log.logWarning(DCO_CACHE, src, null);
	}
	
	/**
	 * Error helpers always take a Throwable and pass it on unchanged, including null; warning
	 * helpers pass null unless the overload takes one.
	 */
	public static void errorDCOCache(String src, Throwable t) {
		LogInternal.log.logError(DCO_CACHE, src, t);
	}

	public static boolean getDebugDevices() {
		return DEVICES.hasDebug();
	}

	public static void debugDevices(String src) {
		LogInternal.log.logDebug(DEVICES, src, null);
	}

	public static void debugDevices(String src, Throwable t) {
		LogInternal.log.logDebug(DEVICES, src, t);
	}

	public static void infoDevices(String src) {
		LogInternal.log.logInfo(DEVICES, src);
	}

	public static void warningDevices(String src) {
		LogInternal.log.logWarning(DEVICES, src, null);
	}

	/**
	 * Devices is the only channel with both warning forms; device configuration has only the
	 * Throwable form and the rest only the String form.
	 */
	public static void warningDevices(String src, Throwable t) {
		LogInternal.log.logWarning(DEVICES, src, t);
	}

	public static void errorDevices(String src, Throwable t) {
		LogInternal.log.logError(DEVICES, src, t);
	}

	public static boolean getDebugDeviceConfig() {
		return DEVICE_CONFIG.hasDebug();
	}

	public static void debugDeviceConfig(String src) {
		LogInternal.log.logDebug(DEVICE_CONFIG, src, null);
	}

	public static void infoDeviceConfig(String src) {
		LogInternal.log.logInfo(DEVICE_CONFIG, src);
	}

	public static void warningDeviceConfig(String src, Throwable t) {
		LogInternal.log.logWarning(DEVICE_CONFIG, src, t);
	}

	public static void errorDeviceConfig(String src, Throwable t) {
		LogInternal.log.logError(DEVICE_CONFIG, src, t);
	}

	public static boolean getDebugEvents() {
		return EVENTS.hasDebug();
	}

	public static void debugEvents(String src) {
		LogInternal.log.logDebug(EVENTS, src, null);
	}

	public static void debugEvents(String src, Throwable t) {
		LogInternal.log.logDebug(EVENTS, src, t);
	}

	public static void infoEvents(String src) {
		LogInternal.log.logInfo(EVENTS, src);
	}

	public static void warningEvents(String src) {
		LogInternal.log.logWarning(EVENTS, src, null);
	}

	public static void errorEvents(String src, Throwable t) {
		LogInternal.log.logError(EVENTS, src, t);
	}

	/**
	 * Like device configuration, storage and zones, the hooks channel has only the String debug
	 * helper.
	 */
	public static boolean getDebugHooks() {
		return HOOKS.hasDebug();
	}

	public static void debugHooks(String src) {
		LogInternal.log.logDebug(HOOKS, src, null);
	}

	public static void infoHooks(String src) {
		LogInternal.log.logInfo(HOOKS, src);
	}

	public static void warningHooks(String src) {
		LogInternal.log.logWarning(HOOKS, src, null);
	}

	public static void errorHooks(String src, Throwable t) {
		LogInternal.log.logError(HOOKS, src, t);
	}

	public static boolean getDebugMulticast() {
		return MULTICAST.hasDebug();
	}

	public static void debugMulticast(String src) {
		LogInternal.log.logDebug(MULTICAST, src, null);
	}

	public static void debugMulticast(String src, Throwable t) {
		LogInternal.log.logDebug(MULTICAST, src, t);
	}

	public static void infoMulticast(String src) {
		LogInternal.log.logInfo(MULTICAST, src);
	}

	public static void warningMulticast(String src) {
		LogInternal.log.logWarning(MULTICAST, src, null);
	}

	public static void errorMulticast(String src, Throwable t) {
		LogInternal.log.logError(MULTICAST, src, t);
	}

	public static boolean getDebugStorage() {
		return STORAGE.hasDebug();
	}

	public static void debugStorage(String src) {
		LogInternal.log.logDebug(STORAGE, src, null);
	}

	public static void infoStorage(String src) {
		LogInternal.log.logInfo(STORAGE, src);
	}

	public static void warningStorage(String src) {
		LogInternal.log.logWarning(STORAGE, src, null);
	}

	public static void errorStorage(String src, Throwable t) {
		LogInternal.log.logError(STORAGE, src, t);
	}

	public static boolean getDebugZones() {
		return ZONES.hasDebug();
	}

	public static void debugZones(String src) {
		LogInternal.log.logDebug(ZONES, src, null);
	}

	public static void infoZones(String src) {
		LogInternal.log.logInfo(ZONES, src);
	}

	public static void warningZones(String src) {
		LogInternal.log.logWarning(ZONES, src, null);
	}

	public static void errorZones(String src, Throwable t) {
		LogInternal.log.logError(ZONES, src, t);
	}
}
