/*
 * Exposes an application management agent as an OSGi service whose RPC methods install, uninstall,
 * list and name service applications, returning results or Error objects instead of throwing.
 * register must run first: it stores the bundle context and agent and publishes this object under
 * the RemoteMPRMAppAdmin interface name, and unregister withdraws that registration. Each RPC
 * method catches every Throwable, so a failing agent reaches the caller as an error code with
 * message and stack trace.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent;
import com.zalnoren.mprm.gateway.appagent.ApplicationManagementException;
import com.zalnoren.mprm.gateway.appagent.ServiceApplication;
import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RemoteMPRMAppAdminImpl extends AbstractRemoteAdmin implements RemoteMPRMAppAdmin {
  /**
   * Negative codes separate three failure kinds for RPC callers: any unexpected Throwable, an
   * ApplicationManagementException from the agent, and an unknown service ID.
   */
  private static final int ERROR_MGMT_AGENT_NOT_AVAILABLE = -10000;
  private static final int ERROR_APPLICATION_EXCEPTION = -10001;
  private static final int ERROR_APP_NOT_AVAILABLE = -10002;

  /**
   * Resolves the interface class once and caches it in the static field that register also reads,
   * so both share one lookup.
   */
  private static final Class[] CLASSES = {
    RemoteMPRMAppAdminImpl.remoteMPRMAppAdminClass == null ? (RemoteMPRMAppAdminImpl.remoteMPRMAppAdminClass = classForName("com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin")) : RemoteMPRMAppAdminImpl.remoteMPRMAppAdminClass
  };

  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  //
  // RPC interface
  //

  public Object install(final InputStream appJar, final Boolean autostart) {
    // Swaps the arguments and delegates, so both parameter orders end in the same install logic.
    return install(autostart, appJar);
  }

  public Object install(final Boolean autostart, final InputStream appJar) {
    try {
      ServiceApplication app = agent.install(appJar, autostart);
      // On success the caller gets the new application's service ID string, not the application
      // object.
      return app.getServiceID();
    } catch (ApplicationManagementException e) {
      // Agent-reported install failures are kept apart from any other Throwable, which the next
      // handler reports as the agent being unavailable.
      return new Error(ERROR_APPLICATION_EXCEPTION, NLSMessages.RemoteMPRMAppAdminImpl_InstallFailed + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
    } catch (Throwable t) {
      return new Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t), DebugUtils.getStackTrace(t));
    }
  }

  public Object uninstall(final String serviceID) {
    try {
      ServiceApplication app = agent.getInstalledApplication(serviceID);
      if (app == null) {
        // An unknown service ID is reported without a stack trace, since no exception occurred.
        return new Error(ERROR_APP_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_AppNotAvail);
      } else {
        try {
          app.uninstall(true);
        } catch (ApplicationManagementException e) {
          return new Error(ERROR_APPLICATION_EXCEPTION, NLSMessages.RemoteMPRMAppAdminImpl_UninstallFailed + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
        }
      }
    } catch (Throwable t) {
      return new Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t), DebugUtils.getStackTrace(t));
    }
    // Null signals a successful uninstall.
    return null;
  }

  public Object getInstalledApplications() {
    try {
      ServiceApplication[] apps = agent.getInstalledApplications();
      // A null array and an empty one both fall through to return null, so callers never receive a
      // zero-length array.
      if (apps != null && apps.length > 0) {
        String[] result = new String[apps.length];
        for (int i = 0; i < apps.length; i++) {
          result[i] = apps[i].getServiceID();
        }
        return result;
      }
    } catch (Throwable t) {
      return new Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t), DebugUtils.getStackTrace(t));
    }
    return null;
  }

  public Object getName(final String serviceID) {
    try {
      ServiceApplication app = agent.getInstalledApplication(serviceID);
      if (app == null) {
        return new Error(ERROR_APP_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_AppNotAvail);
      } else {
        return app.getName();
      }
    } catch (Throwable t) {
      return new Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t), DebugUtils.getStackTrace(t));
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin#getServiceRegistration()
   */
  protected ServiceRegistration getServiceRegistration() {
    return registration;
  }

  //
  // Registration
  //

  public synchronized void register(final BundleContext bc, final Object mgmgAgent) {
    // Context and agent are stored before registering, so calls arriving through the new service
    // already see the agent.
    this.bc = bc;
    this.agent = (ApplicationManagementAgent) mgmgAgent;
    registration = bc.registerService((remoteMPRMAppAdminClass == null ?
        (remoteMPRMAppAdminClass = classForName("com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin") ) :
        remoteMPRMAppAdminClass)
        .getName(), this, null);
  }

  public synchronized void unregister() {
    // The null check and reset make a repeated unregister call do nothing.
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }

  //
  // Private
  //

  private BundleContext bc;
  private ServiceRegistration registration;
  private ApplicationManagementAgent agent;

  /** Cached class Class */
  static Class remoteMPRMAppAdminClass;

  /**
   * Loads the named class, reporting a missing class as NoClassDefFoundError.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
