/*
 * Exposes an ApplicationManagementAgent as a remote service that installs, uninstalls, lists and
 * names applications by service ID. register must run first: it stores the bundle context and the
 * agent, and registers this object under RemoteRMAppAdmin. No remote method throws to the caller;
 * failures come back as an Error object with a negative code and a localized message, so callers
 * must check the type of the returned Object. Agent exceptions give -10001, a missing application
 * -10002, and any other Throwable, such as one raised while the agent is unset, -10000.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent;
import com.zalnoren.mprm.gateway.appagent.ApplicationManagementException;
import com.zalnoren.mprm.gateway.appagent.ServiceApplication;
import com.zalnoren.tools.iagent.ext.rpc.RemoteRMAppAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of Remote RM Application Admin. 
 */
public class RemoteRMAppAdminImpl extends AbstractRemoteAdmin implements RemoteRMAppAdmin {

  /**
   * The classes realized by this RemoteAdmin
   */
  private static final Class[] CLASSES = new Class[] { RemoteRMAppAdmin.class }; 

  /**
   * Registration for the RemoteRMAppAdmin service
   */
  private ServiceRegistration registration;
   
  /**
   * Errors
   */
  private static final int ERROR_MGMT_AGENT_NOT_AVAILABLE = -10000;
  private static final int ERROR_APPLICATION_EXCEPTION = -10001;
  private static final int ERROR_APP_NOT_AVAILABLE = -10002;
  
  /**
   * The remote starter bundle's context
   */
  private BundleContext bc;
  
  /**
   * The ApplicationManagementAgent used to perform installations and uninstallations.
   */
  private ApplicationManagementAgent agent;
  
  /**
   * The same array is returned on each call.
   */
  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  /**
   * Overload with the arguments reversed; both orders reach the same install logic.
   */
  public Object install(final InputStream input, final Boolean start) {
    return install(start, input);
  }

  public Object install(final Boolean start, final InputStream input) {
    try {
      final ServiceApplication installedApp;
      try {
        // The inner try turns ApplicationManagementException into -10001, while the outer catch
        // turns anything else into -10000. On success the installed application's service ID is
        // returned.
        installedApp = agent.install(input, start); 
        return installedApp.getServiceID();
      } catch (final ApplicationManagementException e) {
        return new com.zalnoren.tools.iagent.Error(ERROR_APPLICATION_EXCEPTION, 
          NLSMessages.RemoteRMAppAdminImpl_InstallFailed + DebugUtils.toString(e), 
          DebugUtils.getStackTrace(e));
      }
    } catch (final Throwable e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, 
        NLSMessages.RemoteRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(e), 
        DebugUtils.getStackTrace(e));
    }
  }

  public Object uninstall(final String serviceID) {
    try {
      // A null lookup answers -10002 without trying an uninstall.
      final ServiceApplication installedApp = agent.getInstalledApplication(serviceID);
      if (installedApp == null) {
        return new com.zalnoren.tools.iagent.Error(ERROR_APP_NOT_AVAILABLE, 
          NLSMessages.RemoteRMAppAdminImpl_AppNotAvail);
      }
      try {
        // Uninstall is called with true; on success control falls through to return null, so null
        // means done.
        installedApp.uninstall(true);
      } catch (final ApplicationManagementException e) {
        return new com.zalnoren.tools.iagent.Error(ERROR_APPLICATION_EXCEPTION, 
          NLSMessages.RemoteRMAppAdminImpl_UninstallFailed + DebugUtils.toString(e), 
          DebugUtils.getStackTrace(e));
      }
    } catch (Throwable e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, 
        NLSMessages.RemoteRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(e), 
        DebugUtils.getStackTrace(e));
    }
    return null;
  }

  public Object getInstalledApplications() {
    try {
      final ServiceApplication[] installed = agent.getInstalledApplications();
      // A null and an empty list both give null, not an empty array; otherwise the result holds
      // the service IDs in the agent's order, e.g. two applications give a two-element String
      // array.
      if ((installed == null) || (installed.length <= 0)) {
        return null;
      }
      final String[] results = new String[installed.length];
      for (int i = 0; i < installed.length; i++) {
        results[i] = installed[i].getServiceID();
      }
      return results;
    } catch (Throwable e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, 
          NLSMessages.RemoteRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(e), 
          DebugUtils.getStackTrace(e));
    }
  }

  public Object getName(final String serviceID) {
    try {
      final ServiceApplication installedApp = agent.getInstalledApplication(serviceID);
      if (installedApp == null) {
        return new com.zalnoren.tools.iagent.Error(ERROR_APP_NOT_AVAILABLE, 
          NLSMessages.RemoteRMAppAdminImpl_AppNotAvail);
      }
      return installedApp.getName();
    } catch (Throwable e) {
      return new com.zalnoren.tools.iagent.Error(ERROR_MGMT_AGENT_NOT_AVAILABLE, 
          NLSMessages.RemoteRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(e), 
          DebugUtils.getStackTrace(e));
    }
  }
  
  protected ServiceRegistration getServiceRegistration() {
    return registration;
  }
  
  /**
   * Synchronized like unregister, so the registration is set and cleared under the same lock.
   */
  public synchronized void register(final BundleContext context, final Object mgmgAgent) {
    bc = context;
    this.agent = (ApplicationManagementAgent) mgmgAgent;
    registration = bc.registerService(RemoteRMAppAdmin.class.getName(),
        this, null);  
  }
  
  /**
   * Clearing the field makes a second call do nothing; the agent and the context are kept.
   */
  public synchronized void unregister() {
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }                 
}
