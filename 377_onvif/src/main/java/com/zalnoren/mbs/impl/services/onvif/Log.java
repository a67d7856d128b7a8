package com.zalnoren.mbs.impl.services.onvif;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static log of the ONVIF parts. A thread may mark itself as running with a log context (the
 * online status check does so); logErrorWithContext writes errors of such a thread at debug level
 * only, so repeated checks of an unreachable camera do not fill the error log.
 */
public class Log {

  private static final Logger LOG = LoggerFactory.getLogger("mbs.onvif");

  /**
   * Holds only TRUE; no value means the thread is not in a context.
   */
  private static final ThreadLocal<Boolean> CONTEXT = new ThreadLocal<Boolean>();

  public static boolean isDebugEnabled() {
    return LOG.isDebugEnabled();
  }

  /** Writes message, filling its {} places from args; a Throwable last in args is logged with its trace. */
  public static void debug(String message, Object... args) {
    LOG.debug(message, args);
  }

  /** Writes message, filling its {} places from args; a Throwable last in args is logged with its trace. */
  public static void info(String message, Object... args) {
    LOG.info(message, args);
  }

  /** Writes message, filling its {} places from args; a Throwable last in args is logged with its trace. */
  public static void warn(String message, Object... args) {
    LOG.warn(message, args);
  }

  /** Writes message, filling its {} places from args; a Throwable last in args is logged with its trace. */
  public static void error(String message, Object... args) {
    LOG.error(message, args);
  }

  public static void setCurrentThreadLogContext(boolean inContext) {
    if (inContext) {
      CONTEXT.set(Boolean.TRUE);
    } else {
      // Removed rather than set to FALSE, so a pooled thread keeps no value.
      CONTEXT.remove();
    }
  }

  /**
   * A thread in context logs the error at debug level; any other thread logs it as an error.
   */
  public static void logErrorWithContext(String message, Throwable t) {
    if (Boolean.TRUE.equals(CONTEXT.get())) {
      LOG.debug(message, t);
    } else {
      LOG.error(message, t);
    }
  }
}
