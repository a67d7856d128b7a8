/*
 * Holds the DA API log areas as static ManagedLogObject handles and offers static helpers per area
 * to test the debug state and to log. An instance built with a LogInternal fills the eight handles
 * in initLogObjects, each tagged with the "DA API" layer and an id. setLogData and
 * clearPropertiesDebugState then change those shared handles. The handles are null until
 * initLogObjects runs, so it must come before any static helper or setter. A second call assigns
 * new handles for all users.
 */
package com.zalnoren.mbs.impl.services.da.daapi;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

public class DAApiLog implements Log
{
  
  private static final String LAYER_DA_API = "DA API";

  /**
   * Shared by every caller in the process; each is assigned only in initLogObjects.
   */
  public static ManagedLogObject DCO_CACHE;
  public static ManagedLogObject DEVICES;
  public static ManagedLogObject DEVICE_CONFIG;
  /**
   * This class has no static helpers for MAPPING; it is only changed through setLogData and
   * clearPropertiesDebugState.
   */
  public static ManagedLogObject MAPPING;
  public static ManagedLogObject EVENTS;
  public static ManagedLogObject FIM;
  public static ManagedLogObject STORAGE;
  public static ManagedLogObject ZONES;
  
  /**
   * These ids are also the keys that setLogData accepts.
   */
  private static final String DCO_CACHE_ID         = "dco.cache";
  private static final String DEVICES_ID           = "devices";
  private static final String DEVICE_CONFIG_ID     = "device.configuration";
  private static final String MAPPING_ID           = "mapping";
  private static final String EVENTS_ID            = "events";
  private static final String FIM_ID               = "fim";
  private static final String STORAGE_ID           = "storage";
  private static final String ZONES_ID             = "zones";
  
  /**
   * Used only to create the handles; the logging helpers go through the static LogInternal.log
   * instead.
   */
  private LogInternal logInternal;
  
  public DAApiLog(LogInternal logInternal) {
    this.logInternal = logInternal;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#initLogObjects()
   */
  public void initLogObjects() {
    // Each handle is created from the shared layer name and its own id.
    DCO_CACHE     = logInternal.createLogObject(LAYER_DA_API, DCO_CACHE_ID);
    DEVICES       = logInternal.createLogObject(LAYER_DA_API, DEVICES_ID);
    DEVICE_CONFIG = logInternal.createLogObject(LAYER_DA_API, DEVICE_CONFIG_ID);
    EVENTS        = logInternal.createLogObject(LAYER_DA_API, EVENTS_ID);
    MAPPING       = logInternal.createLogObject(LAYER_DA_API, MAPPING_ID);
    FIM           = logInternal.createLogObject(LAYER_DA_API, FIM_ID);
    STORAGE       = logInternal.createLogObject(LAYER_DA_API, STORAGE_ID);
    ZONES         = logInternal.createLogObject(LAYER_DA_API, ZONES_ID);
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#setLogData(java.lang.String, java.lang.String, boolean)
   */
  public void setLogData(String logId, String level, boolean debug) {
    // An id matching none of the eight is ignored without error; e.g. "zones" reaches
    // ZONES.set(level, debug).
    if (DCO_CACHE_ID.equals(logId)) {
      DCO_CACHE.set(level, debug);
    } else if (DEVICES_ID.equals(logId)) {
      DEVICES.set(level, debug);
    } else if (DEVICE_CONFIG_ID.equals(logId)) {
      DEVICE_CONFIG.set(level, debug);
    } else if (MAPPING_ID.equals(logId)) {
      MAPPING.set(level, debug);
    } else if (EVENTS_ID.equals(logId)) {
      EVENTS.set(level, debug);
    } else if (FIM_ID.equals(logId)) {
      FIM.set(level, debug);
    } else if (STORAGE_ID.equals(logId)) {
      STORAGE.set(level, debug);
    } else if (ZONES_ID.equals(logId)) {
      ZONES.set(level, debug);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#clearPropertiesDebugState()
   */
  public void clearPropertiesDebugState() {
    // Turns the debug flag off in all eight areas, including MAPPING.
    DCO_CACHE.setDebug(false);
    DEVICES.setDebug(false);
    DEVICE_CONFIG.setDebug(false);
    MAPPING.setDebug(false);
    EVENTS.setDebug(false);
    FIM.setDebug(false);
    STORAGE.setDebug(false);
    ZONES.setDebug(false);
  }
  
  
  // --- API ---
  
  public static void measureInit(long[] start, String message) {
    // Adds a fixed prefix that tags the measurement as DA API async initialization; start is
    // passed on unchanged.
    LogInternal.measure(start, "[DA Async Initialization] [DA API] " + message);
  }
  
  
  // --- DCO_CACHE ---
  
  public static boolean getDebugDCOCache() {
    // Lets callers skip building a message when debug is off; it dereferences DCO_CACHE, so it
    // throws NullPointerException before initLogObjects.
    return DCO_CACHE.hasDebug();
  }

  /**
   * Passes a null throwable when none is given; the helpers below follow the same pattern and
   * differ only in area and level.
   */
  public static void debugDCOCache(String msg) {
    LogInternal.log.logDebug(DCO_CACHE, msg, null);
  }

  public static void debugDCOCache(String msg, Throwable t) {
    LogInternal.log.logDebug(DCO_CACHE, msg, t);
  }

  /**
   * Info messages take no throwable in any area.
   */
  public static void infoDCOCache(String msg) {
    LogInternal.log.logInfo(DCO_CACHE, msg);
  }
  
  public static void warningDCOCache(String msg) {
    LogInternal.log.logWarning(DCO_CACHE, msg, null);
  }

  public static void errorDCOCache(String msg, Throwable t) {
    LogInternal.log.logError(DCO_CACHE, msg, t);
  }
  
  
  // --- DEVICES ---
  
  public static boolean getDebugDevices() {
    // DAApiEventsManager writes device property changes and executed operations to this area at
    // info level.
    return DEVICES.hasDebug();
  }

  public static void debugDevices(String msg) {
    LogInternal.log.logDebug(DEVICES, msg, null);
  }

  public static void debugDevices(String msg, Throwable t) {
    LogInternal.log.logDebug(DEVICES, msg, t);
  }

  public static void infoDevices(String msg) {
    LogInternal.log.logInfo(DEVICES, msg);
  }
  
  public static void warningDevices(String msg) {
    LogInternal.log.logWarning(DEVICES, msg, null);
  }

  /**
   * DEVICES is the only area with warning helpers both with and without a Throwable.
   */
  public static void warningDevices(String msg, Throwable t) {
    LogInternal.log.logWarning(DEVICES, msg, t);
  }

  public static void errorDevices(String msg, Throwable t) {
    LogInternal.log.logError(DEVICES, msg, t);
  }
  
  
  // --- DEVICE_CONFIGURATION ---
  
  public static boolean getDebugDeviceConfig() {
    return DEVICE_CONFIG.hasDebug();
  }

  /**
   * Device configuration has no debug overload taking a Throwable, and its only warning helper
   * requires one.
   */
  public static void debugDeviceConfig(String msg) {
    LogInternal.log.logDebug(DEVICE_CONFIG, msg, null);
  }

  public static void infoDeviceConfig(String msg) {
    LogInternal.log.logInfo(DEVICE_CONFIG, msg);
  }

  public static void warningDeviceConfig(String msg, Throwable t) {
    LogInternal.log.logWarning(DEVICE_CONFIG, msg, t);
  }

  public static void errorDeviceConfig(String msg, Throwable t) {
    LogInternal.log.logError(DEVICE_CONFIG, msg, t);
  }
  
  /**
   * Sends null as the throwable, unlike the overload above, which forwards its own.
   */
  public static void errorDeviceConfig(String msg) {
    LogInternal.log.logError(DEVICE_CONFIG, msg, null);
  }
  
  
  // --- EVENTS ---
  
  public static boolean getDebugEvents() {
    // DAApiEventsManager checks this flag before building any "Post event" message.
    return EVENTS.hasDebug();
  }

  public static void debugEvents(String msg) {
    LogInternal.log.logDebug(EVENTS, msg, null);
  }

  public static void debugEvents(String msg, Throwable t) {
    LogInternal.log.logDebug(EVENTS, msg, t);
  }

  public static void infoEvents(String msg) {
    LogInternal.log.logInfo(EVENTS, msg);
  }

  public static void warningEvents(String msg) {
    LogInternal.log.logWarning(EVENTS, msg, null);
  }

  public static void errorEvents(String msg, Throwable t) {
    LogInternal.log.logError(EVENTS, msg, t);
  }
  
  
  // --- FIM ---

  public static boolean getDebugFIM() {
    // Guards debug output for the fim area in the same way as the other getDebug helpers.
    return FIM.hasDebug();
  }

  public static void debugFIM(String msg) {
    LogInternal.log.logDebug(FIM, msg, null);
  }

  public static void debugFIM(String msg, Throwable t) {
    LogInternal.log.logDebug(FIM, msg, t);
  }

  public static void infoFIM(String msg) {
    LogInternal.log.logInfo(FIM, msg);
  }

  public static void warningFIM(String msg) {
    LogInternal.log.logWarning(FIM, msg, null);
  }

  public static void errorFIM(String msg, Throwable t) {
    LogInternal.log.logError(FIM, msg, t);
  }
  
  
  // --- STORAGE ---

  public static boolean getDebugStorage() {
    // Reads the STORAGE handle, so it also needs initLogObjects to have run.
    return STORAGE.hasDebug();
  }

  public static void debugStorage(String msg) {
    LogInternal.log.logDebug(STORAGE, msg, null);
  }

  public static void debugStorage(String msg, Throwable t) {
    LogInternal.log.logDebug(STORAGE, msg, t);
  }

  public static void infoStorage(String msg) {
    LogInternal.log.logInfo(STORAGE, msg);
  }
  
  public static void warningStorage(String msg) {
    LogInternal.log.logWarning(STORAGE, msg, null);
  }

  public static void errorStorage(String msg, Throwable t) {
    LogInternal.log.logError(STORAGE, msg, t);
  }
  
  
  // --- ZONES ---
  
  public static boolean getDebugZones() {
    // ZONES has no debug overload taking a Throwable, unlike most other areas.
    return ZONES.hasDebug();
  }

  public static void debugZones(String msg) {
    LogInternal.log.logDebug(ZONES, msg, null);
  }

  public static void infoZones(String msg) {
    LogInternal.log.logInfo(ZONES, msg);
  }

  public static void warningZones(String msg) {
    LogInternal.log.logWarning(ZONES, msg, null);
  }

  public static void errorZones(String msg, Throwable t) {
    // Forwards the given Throwable unchanged to logError, as every error helper with a Throwable
    // parameter does.
    LogInternal.log.logError(ZONES, msg, t);
  }
  
}
