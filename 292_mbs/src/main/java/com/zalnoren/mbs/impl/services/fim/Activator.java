package com.zalnoren.mbs.impl.services.fim;

import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that sets up security, the managed log and the per-bundle EventAdmin tracker
 * registry, and provides helpers that log at debug level before throwing.
 */
public class Activator implements BundleActivator {

  private static final String PROPERTY_VALIDATION = "mbs.fim.validation.enable";

  public static boolean validationEnabled = false;

  private EventAdminTrackers eventAdminTracker;

  public void start(BundleContext bundleContext) throws Exception {
    // Security setup runs before the log opens, because the log's configuration callback checks
    // BaseSecurity.
    BaseSecurity.init();
    Log.open(bundleContext);

    // This is read once at start, so a later change to the property has no effect until the bundle
    // is restarted.
    validationEnabled = PropertyUtils.getBoolean(bundleContext, PROPERTY_VALIDATION);
    if (Log.getDebugValidation()) {
      Log.debugValidation("Validation mode is " + (validationEnabled ? "enabled." : "disabled"));
    }
    // The tracker registry is created after the log, so its debug calls find an open log.
    eventAdminTracker = new EventAdminTrackers(bundleContext);
  }

  public void stop(BundleContext bundleContext) throws Exception {
    // The bundle listener is removed before the log closes, so no tracker events are logged
    // against a closed log.
    eventAdminTracker.close(bundleContext);
    Log.closeLog();
  }

  /**
   * Logs the message as debug and throws <code>IllegalArgumentException</code> with
   * the corresponding message.
   *
   * @param message
   *          debug message and <code>IllegalArgumentException</code> text.
   */
  public static void throwIllegalArgumentException(String message, ManagedLogObject logProperty) {
    // The debug check goes through Log, which returns false while the log is not open, so these
    // helpers can still be used before start and after stop.
    if (Log.getPropertyDebug(logProperty)) {
      Log.debug(logProperty, message, null);
    }
    throw new IllegalArgumentException(message);
  }

  /**
   * Logs the message as debug and throws <code>RuntimeException</code> with
   * the corresponding message.
   *
   * @param message
   *          debug message and <code>RuntimeException</code> text.
   */
  public static void throwRuntimeException(String message, ManagedLogObject logProperty) {
    if (Log.getPropertyDebug(logProperty)) {
      Log.debug(logProperty, message, null);
    }
    throw new RuntimeException(message);
  }

  /**
   * Logs the message as debug and throws <code>IllegalStateException</code> with
   * the corresponding message.
   *
   * @param message
   *          debug message and <code>IllegalStateException</code> text.
   */
  public static void throwIllegalStateException(String message, ManagedLogObject logProperty) {
    if (Log.getPropertyDebug(logProperty)) {
      Log.debug(logProperty, message, null);
    }
    throw new IllegalStateException(message);
  }

  /**
   * Logs the message as debug and throws <code>IllegalStateException</code>
   * with the corresponding message and the given cause.
   *
   * @param message
   *          debug message and <code>IllegalStateException</code> text.
   */
  public static void throwIllegalStateException(String message, Throwable t,
      ManagedLogObject logProperty) {
    // The cause is not passed to the debug log; it only travels with the thrown exception.
    if (Log.getPropertyDebug(logProperty)) {
      Log.debug(logProperty, message, null);
    }

    IllegalStateException ex = new IllegalStateException(message);
    // The cause is attached through initCause on the new exception, which sets it once.
    ex.initCause(t);
    throw ex;
  }

}
