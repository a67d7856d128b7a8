/*
 * Provides static logging methods backed by one shared ManagedLog that the constructor builds from
 * the bundle context, plus a console echo switched by the boolean property under LOG_PID. Until a
 * Logger is constructed, or after close, log is null: isDebugOn returns false, info drops messages
 * and error prints to the console instead.
 */
package com.zalnoren.mbs.services.network.utils;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedService;

public class Logger {
  /**
   * Static and set by each constructor, so the last Logger created decides console echo for every
   * caller.
   */
  private static boolean DEBUG_ON;
  
  public static final String HEADER = "NetworkManager";
  
  /**
   * Log service pid for configuration managed service.
   */
  public static final String LOG_PID = "mbs.network.debug";
  
  /**
   * Log levels.
   */
  public static final int DEFAULT_LEVEL = 1;
  public static final int EVENT_LEVEL = 2;
  public static final int OS_LEVEL = 3;
  public static final int MODIFY_LEVEL = 4;
  public static final int WLAN_LEVEL = 5;
  
  private HashIntObjNS mapping;
  private static ManagedLog log;
  
  public Logger(BundleContext bc) {
    DEBUG_ON = PropertyUtils.getBoolean(bc, LOG_PID);
    mapping = new HashIntObjNS(7);
    mapping.put(0, "DEBUG");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
    mapping.put(EVENT_LEVEL, "EVENT_LEVEL");
    mapping.put(OS_LEVEL, "OS_LEVEL");
    mapping.put(MODIFY_LEVEL, "MODIFY_LEVEL");
    mapping.put(WLAN_LEVEL, "WLAN_LEVEL");
    log = new ManagedLog(bc, mapping, LOG_PID, (ManagedService) null);
  }
  
  /**
   * True when console echo is on or the ManagedLog enables the level, but only while a log exists.
   */
  public static boolean isDebugOn(int level) {
    if (log != null) {
      return DEBUG_ON || log.getLevel(level);
    }
    return false;
  }
  
  public static void debug(int level, String msg) {
    debug(level, msg, null);
  }

  public static void info(int level, String message) {
    if (log != null) {
      log.logInfo(HEADER, level, message);
    }
  }
  
  public static void debug(int level, String msg, Throwable t) {
    if (DEBUG_ON) {
      System.out.println("[Debug] " + HEADER + ": " + msg);
      if (t != null) {
        t.printStackTrace();
      }
    }
    
    if (log != null) {
      log.logDebug(HEADER, level, msg, t);
    }
  }
  
  public static void error(int level, String msg) {
    error(level, msg, null);
  }
  
  public static void error(int level, String msg, Throwable t) {
    if (log != null) {
      log.logError(HEADER, level, msg, t);
    }
    
    // Errors also reach the console when no log exists, so they are not lost before construction
    // or after close.
    if (DEBUG_ON || (log == null)) {
      System.out.println("[Error] " + HEADER + ": " + msg);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }
  
  /**
   * Clears the static log shared by all static methods, so logging to it stops for every caller.
   */
  public void close() {
    if (log != null) {
      log.close();
      log = null;
    }
    mapping = null;
  }
}
