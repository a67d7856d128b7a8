package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.security.PrivilegedExceptionAction;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Privileged action whose operation is selected by {@link #type}.
 * Callers take {@link #lock()} before setting the parameters; the lock is
 * released in {@link #run()} once the parameters have been read.
 */
final class PA implements PrivilegedExceptionAction<Object> {
  private BundleContext context;

  PA(BundleContext bctx){
    context = bctx;
  }

  /**
   * The operation selector is 1 for metatype PIDs, 2 for the provider, 3 for provider XML, 4 for
   * the resource bundle and 5 for the invalid-default property. Any other value returns null.
   */
  int type = 0;
  Bundle b = null;
  String s;
  String s1;
  boolean bool;
  long bid;
  boolean emptyArrayCheck;
  String[] types;
  
  /**
   * This is a hand-made mutex rather than a monitor. It lets run() release the lock partway
   * through the privileged call instead of holding it for the whole call.
   */
  private boolean locked = false;
  private int waiting = 0;
  
  synchronized void lock() {
    // Interrupts are swallowed so that a caller is guaranteed to get the lock before setting
    // parameters.
    while(locked) {
      try {
        waiting ++;
        wait();
      } catch (InterruptedException e) {
        // keep waiting for the lock
      } finally {
        waiting --;
      }
    }
    locked = true;
  }
  
  private synchronized void unlock() {
    locked = false;
    if(waiting > 0) {
      notifyAll();
    }
  }
  
  // This method must be called while the calling thread owns this action's lock
  public Object run() throws Exception {
    switch(type){
      case 1:
        // Parameters are copied to locals before unlock(), because the next holder of the lock may
        // overwrite the fields while the call below runs. References are cleared so the action
        // does not retain them.
        long bid = this.bid;
        String[] types = this.types;
        boolean names = this.bool;
        boolean emptyArrayCheck = this.emptyArrayCheck;
        this.types = null;
        unlock();
        return Activator.mdManager.getMetaTypeProvidedPids(bid, types, names, false, emptyArrayCheck);
      case 2:
        String pid = this.s;
        boolean original = this.bool;
        String[] providerTypes = this.types;
        long bundleId = this.bid;
        this.types = null;
        this.s = null;
        unlock();
        return Activator.mdManager.getProvider(pid, providerTypes, original, bundleId, false);
      case 3:
        String xmlPid = this.s;
        this.s = null;
        unlock();
        return Activator.mdManager.getMetaTypeProviderXML(xmlPid, false);
      case 4:
        String baseName = this.s;
        String locale = this.s1;
        Bundle bundle = this.b;
        this.b = null;
        this.s = null;
        unlock();
        return ResourceBundle.getBundle(baseName, locale, bundle);
      case 5:
        unlock();
        return PropertyUtils.getProperty(context, "mbs.metatype.enableInvalidDefaultADValue");
    }
    // An unknown type never unlocks, so every later lock() call would block forever.
    return null;
  }
}
