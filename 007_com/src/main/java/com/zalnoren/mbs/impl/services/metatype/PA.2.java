package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.security.PrivilegedExceptionAction;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Privileged action performing the guarded call selected by its type. The caller takes the lock
 * and sets the parameters; the action releases the lock once it has read them.
 */
final class PA implements PrivilegedExceptionAction<Object> {
  private BundleContext context;

  PA(BundleContext context) {
    this.context = context;
  }
  
  int type = 0;
  Bundle b = null;
  String s;
  String s1;
  boolean bool;
  long bid;
  String[] types;
  
  /**
   * This is a hand-made mutex rather than a monitor. It lets run() release the lock partway
   * through the privileged call instead of holding it for the whole call.
   */
  private boolean locked = false;
  private int waiting = 0;
    
  synchronized void lock() {
    // Interrupts are swallowed, so the wait goes on until the lock is free.
    while (locked) {
      try {
        waiting++;
        wait();
      }
      catch (InterruptedException ex1) {
      }
      finally {
        waiting--;
      }
    }
    locked = true;
  }
  
  private synchronized void unlock() {
    locked = false;
    // Waiters are notified only when some are counted.
    if (waiting > 0) {
      notifyAll();
    }
  }
  
  // This method must be called while the calling thread owns this action's lock
  public Object run() throws Exception {
    // Each case copies its parameters into locals, clears the reference fields, then unlocks
    // before the slow call. Unlocking earlier would let another caller overwrite the parameters
    // mid-read.
    switch (type) {
    case 1:
      long bid = this.bid;
      String[] types = this.types;
      boolean names = this.bool;
      this.types = null;
      unlock();
      return Activator.mdManager.getMetaTypeProvidedPids(bid, types, names, false);

    case 2:
      String name = this.s;
      boolean flag = this.bool;
      types = this.types;
      bid = this.bid;
      this.types = null;
      this.s = null;
      unlock();
      return Activator.mdManager.getProvider(name, types, flag, bid, false);
      
    case 3:
      name = this.s;
      this.s = null;
      unlock();
      return Activator.mdManager.getMetaTypeProviderXML(name, false);
      
    case 4:
      name = this.s;
      String baseName = this.s1;
      Bundle bundle = this.b;
      this.b = null;
      this.s = null;
      unlock();
      return ResourceBundle.getBundle(name, baseName, bundle);
      
    // Case 5 reads no parameters, so it can unlock at once.
    case 5:
      unlock();
      return PropertyUtils.getProperty(context, "mbs.metatype.enableInvalidDefaultADValue");
    }
    // An unknown type never unlocks, so every later lock() call would block forever.
    return null;
  }
}
