/*
 * Static front for one shared Log that the constructor creates; while it is absent, before
 * construction or after close(), every method does nothing and isDebugOn returns false.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

public class Logger {

  static Log log;

  public Logger(BundleContext bc) {
    log = new Log(bc);
  }

  public static void close() {
    if (log != null) {
      log.close();
      log = null;
    }
  }

  public static boolean isDebugOn() {
    if (log != null) {
      // Debug output counts as on when the log level is at least 4.
      return (log.getLogLevel() >= 4) ? true : false;
    }
    return false;
  }

  public static void debug(String msg, Throwable t) {
    if (log != null) {
      log.debug(msg, null);
    }
  }

  public static void info(String msg, Throwable t) {
    if (log != null) {
      log.info(msg);
    }
  }

  public static void warning(String msg, Throwable t) {
    if (log != null) {
      log.warning(msg, null);
    }
  }

  public static void error(String msg, Throwable t) {
    if (log != null) {
      log.error(msg, t);
    }
  }
}
