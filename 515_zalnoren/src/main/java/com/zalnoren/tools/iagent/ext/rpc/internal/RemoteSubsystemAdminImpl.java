/*
 * Exposes Subsystem install, uninstall and start as a remote service addressed by subsystem ID.
 * register stores the root subsystem and registers this object under RemoteSubsystemAdmin. Each
 * operation resolves its ID through findSubsystemById: ID 0 means the stored root, and any other
 * ID is matched against the subsystem services held by the Activator's tracker. Results are
 * returned, not thrown: an unresolved ID gives an Error with -20000, a SubsystemException an Error
 * with -20001, and success the new ID or null.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.ext.rpc.RemoteSubsystemAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.subsystem.SubsystemConstants;
import org.osgi.service.subsystem.SubsystemException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implementation of Remote Subsystem Admin
 */
public final class RemoteSubsystemAdminImpl extends AbstractRemoteAdmin
    implements RemoteSubsystemAdmin {

  /**
   * The classes realized by this RemoteAdmin
   */
  private static final Class[] CLASSES = new Class[] { RemoteSubsystemAdmin.class }; 

   
  /**
   * Errors
   */
  private static final int ERROR_SUBSYSTEMS_AGENT_NOT_AVAILABLE = -20000;
  private static final int ERROR_APPLICATION_EXCEPTION = -20001;
  
  /**
   * Service registration for the <code>RemoteSubsystemAdmin</code>
   */
  private ServiceRegistration registration;

  /**
   * The root <code>Subsystem</code> that will be exposed to remote location
   */
  private Subsystem root;
  

  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  /**
   * installerid picks the parent subsystem that the content is installed into, e.g. 0 installs
   * into the root; the new child's ID is returned as a Long.
   */
  public Object install(final long installerid, final String location, final InputStream input) {
    final Subsystem ss = findSubsystemById(installerid);
    if (ss == null) {
      return new com.zalnoren.tools.iagent.Error(ERROR_SUBSYSTEMS_AGENT_NOT_AVAILABLE, "Root subsystem is not available");  
    }
    try {
      final Subsystem installed = ss.install(location, input);
      return new Long(installed.getSubsystemId());
    } catch (final SubsystemException e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_APPLICATION_EXCEPTION, "Installation failed:" + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
    }
  }

  /**
   * Only SubsystemException becomes an Error; other runtime exceptions from uninstall reach the
   * caller.
   */
  public Object uninstall(final long id) {
    final Subsystem ss = findSubsystemById(id);
    if (ss == null) {
      return new com.zalnoren.tools.iagent.Error(ERROR_SUBSYSTEMS_AGENT_NOT_AVAILABLE, "Root subsystem is not available");
    }
    try {
      ss.uninstall();
    } catch (final SubsystemException e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_APPLICATION_EXCEPTION, "Uninstall failed:" + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
    }
    return null;
  }

  public Object start(final long id) {
    final Subsystem ss = findSubsystemById(id);
    if (ss == null) {
      return new com.zalnoren.tools.iagent.Error(ERROR_SUBSYSTEMS_AGENT_NOT_AVAILABLE, "Root subsystem is not available");
    }
    try {
      ss.start();
    } catch (final SubsystemException e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_APPLICATION_EXCEPTION, "Start failed:" + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
    }
    return null;
  }

  /**
   * root is set outside the lock; only the registration is written under it, the same lock that
   * unregister and getServiceRegistration use.
   */
  public void register(final BundleContext context, final Subsystem root) {
    this.root = root;
    synchronized (this) {
      this.registration = context.registerService(RemoteSubsystemAdmin.class.getName(), this, null);
    }
  }
  
  public synchronized void unregister() {
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }

  protected ServiceRegistration getServiceRegistration() {
    synchronized (this) {
      return this.registration;
    }
  }
  
  private final Subsystem findSubsystemById(final long id) {
    // ID 0 maps to the stored root without consulting the tracker, so it is null until register
    // has run.
    if (id == 0) {
      return root;
    }
    final ServiceTracker subsystemsTrack = Activator.getSubsystemsTracker();
    if (subsystemsTrack == null) {
      return null;
    }
    // A tracker that tracks no services returns null here, which is handled like a missing
    // tracker: no match.
    final ServiceReference[] subsystems = subsystemsTrack.getServiceReferences();
    if (subsystems == null) {
      return null;
    }
    for (int i = 0; i < subsystems.length; i++) {
      // Each reference's subsystem ID property is read as a Long and compared by value; the
      // service of the first match is obtained through the tracker.
      final Long subsystemId = (Long) subsystems[i].getProperty(SubsystemConstants.SUBSYSTEM_ID_PROPERTY);
      if (id == subsystemId.longValue()) {
        return (Subsystem) subsystemsTrack.getService(subsystems[i]);
      }
    }
    return null;
  }
}
