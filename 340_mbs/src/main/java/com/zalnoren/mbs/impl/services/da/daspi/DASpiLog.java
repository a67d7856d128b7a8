package com.zalnoren.mbs.impl.services.da.daspi;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.impl.services.da.internal.Log;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;

/**
 * DA SPI log.
 *
 */
public class DASpiLog implements Log {

  /**
   * DA SPI layer.
   */
  private static final String LAYER_DA_SPI = "DA SPI";

  /**
   * Log object with property id in metatype.
   */
  public static ManagedLogObject DEVICE_CONFIG;

  /**
   * Log object with property id in metatype.
   */
  public static ManagedLogObject MAPPING;

  /**
   * Property id in metatype.
   */
  private static final String DEVICE_CONFIG_ID = "device.configuration";

  /**
   * Property id in metatype.
   */
  private static final String MAPPING_ID = "mapping";

  /**
   * Functionality of LogInternal.
   */
  private LogInternal logInternal;

  /**
   * Constructor.
   *
   * @param logInternal
   *          Log internal.
   */
  public DASpiLog(LogInternal logInternal) {
    this.logInternal = logInternal;
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#initLogObjects()
   */
  public void initLogObjects() {
    // Log objects are static, so every instance shares them; the last call here wins. Nothing here
    // may be used before this runs.
    DEVICE_CONFIG = logInternal.createLogObject(LAYER_DA_SPI, DEVICE_CONFIG_ID);
    MAPPING = logInternal.createLogObject(LAYER_DA_SPI, MAPPING_ID);
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#setLogData(java.lang.String,
   *      java.lang.String, boolean)
   */
  public void setLogData(String id, String logPrefix, boolean debug) {
    // Unknown ids are ignored, so only the two configured property ids change log settings.
    if (DEVICE_CONFIG_ID.equals(id)) {
      DEVICE_CONFIG.set(logPrefix, debug);
    } else if (MAPPING_ID.equals(id)) {
      MAPPING.set(logPrefix, debug);
    }
  }

  /**
   *
   * @see com.zalnoren.mbs.impl.services.da.internal.Log#clearPropertiesDebugState()
   */
  public void clearPropertiesDebugState() {
    // Throws if called before initLogObjects, since both fields are still null.
    DEVICE_CONFIG.setDebug(false);
    MAPPING.setDebug(false);
  }

  /**
   * LOG INIT MEASUREMENT.
   */
  public static void measureInit(long[] time, String message) {
    // The fixed prefix tags the measurement as part of async initialization in this layer.
    LogInternal.measure(time, "[DA Async Initialization] [DA SPI] " + message);
  }

  /**
   * LOG DEVICE CONFIG.
   */
  public static boolean getDebugDeviceConfig() {
    return DEVICE_CONFIG.hasDebug();
  }

  /**
   *
   * @param message
   */
  public static void debugDeviceConfig(String message) {
    // Callers should check getDebugDeviceConfig first to avoid building messages that are not
    // logged.
    LogInternal.log.logDebug(DEVICE_CONFIG, message, null);
  }

  /**
   *
   * @param message
   */
  public static void infoDeviceConfig(String message) {
    LogInternal.log.logInfo(DEVICE_CONFIG, message);
  }

  /**
   *
   * @param message
   * @param t
   */
  public static void warningDeviceConfig(String message, Throwable t) {
    LogInternal.log.logWarning(DEVICE_CONFIG, message, t);
  }

  /**
   *
   * @param message
   * @param t
   */
  public static void errorDeviceConfig(String message, Throwable t) {
    LogInternal.log.logError(DEVICE_CONFIG, message, t);
  }

  /**
   * LOG MAPPING.
   */
  public static boolean getDebugMapping() {
    return MAPPING.hasDebug();
  }

  /**
   *
   * @param message
   */
  public static void debugMapping(String message) {
    LogInternal.log.logDebug(MAPPING, message, null);
  }

  /**
   *
   * @param message
   * @param t
   */
  public static void debugMapping(String message, Throwable t) {
    LogInternal.log.logDebug(MAPPING, message, t);
  }

  /**
   *
   * @param message
   */
  public static void infoMapping(String message) {
    LogInternal.log.logInfo(MAPPING, message);
  }

  /**
   *
   * @param message
   */
  public static void warningMapping(String message) {
    LogInternal.log.logWarning(MAPPING, message, null);
  }

  /**
   *
   * @param message
   * @param t
   */
  public static void warningMapping(String message, Throwable t) {
    LogInternal.log.logWarning(MAPPING, message, t);
  }

  /**
   *
   * @param message
   * @param t
   */
  public static void errorMapping(String message, Throwable t) {
    LogInternal.log.logError(MAPPING, message, t);
  }

}
