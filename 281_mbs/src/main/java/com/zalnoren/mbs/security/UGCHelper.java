/*
 * Listens for bundle events and, when a bundle is uninstalled, removes that bundle's groups from
 * UserGrantableCondition inside a privileged action; it also holds the shared console logging
 * helpers. bundleChanged takes the lock, stores the event in a field and calls doPrivileged on
 * itself, and run copies the event out and releases the lock before the removal.
 */
package com.zalnoren.mbs.security;

import com.zalnoren.util.common.PropertyUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/*
 * BundleListener for the UserGrantableCondition.
 * Updates of the UserGrantableCondition's internal mapping
 * happen when a bundle is uninstalled.
 */
class UGCHelper implements BundleListener, PrivilegedAction {
  
  /**
   * debug/trace
   *
   */
  public static final boolean DEBUG = 
    PropertyUtils.getBoolean(null, "mbs.ugc.debug");
  public static final String PREFIX = "[UserGrantableConditions]";
  
  public static void INFO(String msg) {
    System.out.println(PREFIX + "[INFO] " + msg);
  }
  
  public static void ERROR(String msg) {
    ERROR(msg, null);
  }
  
  public static void ERROR(String msg, Throwable t) {
    System.out.println(PREFIX + "[ERROR] " + msg);
    if (t != null) t.printStackTrace();
  }
  
  public static void DEBUG(String msg) {
    DEBUG(msg, null);
  }
  
  public static void DEBUG(String msg, Throwable t) {
    // Debug output is printed only when the mbs.ugc.debug property was true as the class loaded.
    if (DEBUG) {
      System.out.println(PREFIX + "[DEBUG] " + msg);
      if (t != null) t.printStackTrace();
    }
  }
  
  
  /* ---- BundleListener ---- */
  
  public void bundleChanged(BundleEvent event) {
    switch (event.getType()) {
      case BundleEvent.UNINSTALLED :
        // The lock is taken before the shared event field is written, so a concurrent uninstall
        // cannot overwrite it before run reads it.
        lock(BUNDLE_CHANGED);
        this.event = event;
        AccessController.doPrivileged(this);
        break;
      default :
        break;
    }
  }
  
  private boolean locked = false;
  
  private int waiting = 0;
  
  private static final int BUNDLE_CHANGED = 1;
  
  private int type;
  
  private BundleEvent event = null;
  
  synchronized void lock(int type) {
    // Loops because notifyAll wakes every waiter and only one may take the lock; an interrupt is
    // swallowed and the check repeats.
    while (locked) {
      waiting++;
      try {
        wait();
      } catch (Exception e) {
      }
      waiting--;
    }
    locked = true;
    this.type = type;
  }
  
  synchronized void unlock() {
    locked = false;
    if (waiting > 0) notifyAll();
  }
  
  public Object run() {
    int type = this.type;
    BundleEvent event = this.event;
    // Releases the lock once the fields are copied, so removeBundle and its save run without
    // holding it.
    unlock();
    switch (type) {
      case BUNDLE_CHANGED :
        UserGrantableCondition.removeBundle(event.getBundle());
        break;
    }
    return null;
  }

}
