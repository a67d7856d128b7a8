package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Capability manager that can keep capabilities changes while <code>RemoteCapabilitiesManager</code> service is not available
 * and send the already kept changes to the added <code>RemoteCapabilitiesManager</code> service.
 * <p><b>Note: Only the changes made while no <code>RemoteCapabilitiesManager</code> is set are kept and sent to the newly added one.</b>
 */
public final class ForwardingCapabilitiesManager implements RemoteCapabilitiesManager {
  private RemoteCapabilitiesManager delegate;
  /**
   * Kept changes are replayed in the order they were made. Repeated changes to the same capability
   * are all kept, not merged.
   */
  private final List pendingCapabilities = new ArrayList();
    
  private class CapabilityChange {
    public final String capability;
    public final Object value;
    
    public CapabilityChange(final String capability, final Object value) {
      this.capability = capability;
      this.value= value;
    }
  }

  public void setCapability(final String capability, final Object value) {
    synchronized (this) { 
      if (delegate != null) {
        delegate.setCapability(capability, value);
      } else {
        // Changes are kept only while no delegate is set. Once a delegate is set, each call goes
        // straight through to it.
        pendingCapabilities.add(new CapabilityChange(capability, value));
      }
    }
  }

  public Map getCapabilities() {
    throw new UnsupportedOperationException();
  }

  public synchronized long getRemoteServiceID() {
    if (delegate != null) {
      return delegate.getRemoteServiceID();
    } else {
      // -1 means no delegate is currently set.
      return -1;
    }
  }
  
  /**
   * Note: All kept capability changes are sent to the newly added <code>RemoteCapabilitiesManager</code>
   * and then discarded.
   */
  public void capabilitiesManagerRegistered(final RemoteCapabilitiesManager manager) {
    synchronized (this) { 
      // Registering the same manager again replays nothing. Passing null clears the delegate, so
      // later changes are kept again.
      if (delegate == manager) {
        return;
      }
      this.delegate = manager;
      if (delegate != null) {
        // The replay runs under the same lock as setCapability, so a concurrent change cannot
        // reach the delegate ahead of older kept ones.
        for (final Iterator iterator = pendingCapabilities.iterator(); iterator.hasNext();) {
          final CapabilityChange capabilityChange = (CapabilityChange) iterator.next();
          delegate.setCapability(capabilityChange.capability, capabilityChange.value);
          iterator.remove();
        }
      }
    }
  }
}
