/*
 * Runs a Configurator for the life of an OSGi bundle, opening a Log on start and closing it on
 * stop; the static helpers send messages to that log, or to standard output when none is open.
 */
package com.zalnoren.mbs.impl.services.network.configurator;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

  private static Log log;
  public static boolean debug;
  private Configurator configurator;

  public void start(BundleContext context) {
    log = new Log(context);
    debug = log.getDebug();
    configurator = new Configurator();
    configurator.start(context);
  }

  public void stop(BundleContext context) {
    if (configurator != null) {
      configurator.stop(context);
      configurator = null;
    }
    // Clearing the static field before closing makes later debug or error calls fall back to
    // standard output instead of using a closed log.
    Log localLog = log;
    log = null;
    localLog.close();
  }

  public static void debug(String message) {
    debug(message, null);
  }
  
  public static void debug(String message, Throwable t) {
    // Reads the field once so the null check and the call use the same instance.
    Log localLog = log;
    if (localLog != null) {
      localLog.debug(message, t);
    } else {
      System.out.println(message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  public static void error(String message) {
    error(message, null);
  }
  
  public static void error(String message, Throwable t) {
    Log localLog = log;
    if (localLog != null) {
      localLog.error(message, t);
    } else {
      System.out.println(message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

}
