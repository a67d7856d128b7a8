package com.zalnoren.mbs.impl.services.fim;

import org.osgi.framework.BundleContext;

/**
 * Managed log of the FIM API.
 *
 */
public class Log extends ManagedLogExt {

  /**
   * The header is used as the prefix that each ManagedLogObject puts on its messages.
   */
  public static final String HEADER = "FIM API";

  private static final String PID = "mbs.fim.api.log";

  private static final String EVENT_ID = "fim.events";

  private static final String ITEMS_ID = "fim.items";

  private static final String VALIDATION_ID = "fim.validation";

  private static final String UTIL_ID = "fim.util";

  /**
   * These log objects are assigned in initLogObjects, which the superclass constructor calls, so
   * they are set before the log field is assigned.
   */
  public static ManagedLogObject EVENT;

  public static ManagedLogObject ITEMS;

  public static ManagedLogObject VALIDATION;

  public static ManagedLogObject UTIL;

  /** Singleton. */
  public static Log log;

  protected Log(BundleContext bc) {
    super(bc, PID);
  }

  /**
   * Creates {@link Log} instance.
   *
   * @param bc
   *          Bundle Context.
   */
  public static void open(BundleContext bc) {
    // Each call creates a new ManagedLogExt, which registers another ManagedService and Timer
    // tracker, so open should be called once per start.
    log = new Log(bc);
  }

  /**
   * Event, items, validation and util objects.
   */
  protected void initLogObjects() {
    EVENT = createLogObject(EVENT_ID);
    ITEMS = createLogObject(ITEMS_ID);
    VALIDATION = createLogObject(VALIDATION_ID);
    UTIL = createLogObject(UTIL_ID);
  }

  /**
   * Closes the log.
   */
  public static void closeLog() {
    // This throws NullPointerException if open was never called.
    log.close();
  }

  /**
   * Returns the log.
   *
   * @return the log.
   */
  public static ManagedLogExt getLog() {
    return log;
  }

  /**
   * Returns
   * <code>true</code> if the debugging is true for specific property {@link ManagedLogObject}.
   *
   * @param property
   *          log property.
   * @return <code>true</code> if the debugging is true for specific property {@link ManagedLogObject}.
   */
  public static boolean getPropertyDebug(ManagedLogObject property) {
    // The property must not be null once the log is open.
    return log != null && property.hasDebug();
  }

  /**
   * Logs the debug message.
   *
   * @param property
   *          log property.
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void debug(ManagedLogObject property, String message, Throwable t) {
    if (log != null) {
      log.logDebug(property, message, t);
    }
  }

  /**
   * @return <code>true</code> if the debugging is true.
   */
  public static boolean getDebugEvent() {
    // EVENT, ITEMS and VALIDATION are only non-null after open, and the log != null check makes
    // sure they are not read before then.
    return log != null && EVENT.hasDebug();
  }

  /**
   * Logs the debug message.
   *
   * @param message
   *          the log message.
   */
  public static void debugEvent(String message) {
    if (log != null) {
      log.logDebug(EVENT, message, null);
    }
  }

  /**
   * Logs the info message.
   *
   * @param message
   *          the log message.
   */
  public static void infoEvent(String message) {
    if (log != null) {
      log.logInfo(EVENT, message);
    }
  }

  /**
   * Logs the warning message.
   *
   * @param message
   *          the log message.
   */
  public static void warningEvent(String message) {
    if (log != null) {
      log.logWarning(EVENT, message, null);
    }
  }

  /**
   * Logs the error message.
   *
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void errorEvent(String message, Throwable t) {
    if (log != null) {
      log.logError(EVENT, message, t);
    }
  }

  /**
   * @return <code>true</code> if the debugging is true.
   */
  public static boolean getDebugItems() {
    return log != null && ITEMS.hasDebug();
  }

  /**
   * Logs the debug message.
   *
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void debugItems(String message, Throwable t) {
    if (log != null) {
      log.logDebug(ITEMS, message, t);
    }
  }

  /**
   * Logs the info message.
   *
   * @param message
   *          the log message.
   */
  public static void infoItems(String message) {
    if (log != null) {
      log.logInfo(ITEMS, message);
    }
  }

  /**
   * Logs the warning message.
   *
   * @param message
   *          the log message.
   */
  public static void warningItems(String message) {
    if (log != null) {
      log.logWarning(ITEMS, message, null);
    }
  }

  /**
   * Logs the error message.
   *
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void errorItems(String message, Throwable t) {
    if (log != null) {
      log.logError(ITEMS, message, t);
    }
  }

  /**
   * @return <code>true</code> if the debugging is true.
   */
  public static boolean getDebugValidation() {
    return log != null && VALIDATION.hasDebug();
  }

  /**
   * Logs the debug message.
   *
   * @param message
   *          the log message.
   */
  public static void debugValidation(String message) {
    if (log != null) {
      log.logDebug(VALIDATION, message, null);
    }
  }

  /**
   * Logs the debug message.
   *
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void debugValidation(String message, Throwable t) {
    if (log != null) {
      log.logDebug(VALIDATION, message, t);
    }
  }

  /**
   * Logs the info message.
   *
   * @param message
   *          the log message.
   */
  public static void infoValidation(String message) {
    if (log != null) {
      log.logInfo(VALIDATION, message);
    }
  }

  /**
   * Logs the warning message.
   *
   * @param message
   *          the log message.
   */
  public static void warningValidation(String message) {
    if (log != null) {
      log.logWarning(VALIDATION, message, null);
    }
  }

  /**
   * Logs the error message.
   *
   * @param message
   *          the log message.
   * @param t
   *          the Throwable exception.
   */
  public static void errorValidation(String message, Throwable t) {
    if (log != null) {
      log.logError(VALIDATION, message, t);
    }
  }

  /**
   * @see ManagedLogExt#getLogHeader()
   */
  protected String getLogHeader() {
    return HEADER;
  }

  /**
   * @see ManagedLogExt#getLogObject(String)
   */
  protected ManagedLogObject getLogObject(String id) {
    // Only these four ids map to the shared objects; other ids return null, and getProp then
    // builds a throwaway object whose debug flag is not kept.
    if (EVENT_ID.equals(id)) {
      return EVENT;
    } else if (ITEMS_ID.equals(id)) {
      return ITEMS;
    } else if (VALIDATION_ID.equals(id)) {
      return VALIDATION;
    } else if (UTIL_ID.equals(id)) {
      return UTIL;
    } else {
      return null;
    }
  }

  /**
   * @see ManagedLogExt#clearPropertiesDebugState()
   */
  protected void clearPropertiesDebugState() {
    // Called at the start of every configuration update, so a flag that is missing from the new
    // properties ends up disabled.
    EVENT.setDebug(false);
    ITEMS.setDebug(false);
    VALIDATION.setDebug(false);
    UTIL.setDebug(false);
  }

}
