/*
 * Tracks one HTTP service and one BackupAdmin service through an OSGi service listener, and
 * registers the backup web console plugin once both are held. start first feeds already-registered
 * matching services into addingService, then subscribes with the same filter so later
 * registrations and unregistrations reach addingService and removedService. stop releases both
 * held references and removes the listener. The held references, service objects and plugin are
 * state shared by these paths; serviceChanged is synchronized while start and stop are not.
 */
package com.zalnoren.mbs.impl.services.core.web.console.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator, ServiceListener {
  private static final String HTTP_CLASS = HttpService.class.getName();
  private static final String SERVICE_CLASS = BackupAdmin.class.getName();
  /**
   * A service matches when its objectClass includes either interface, so one listener and one
   * lookup cover both kinds.
   */
  private static final String SERVICE_FILTER = "(|(objectClass="
      + HTTP_CLASS + ")(" + Constants.OBJECTCLASS + '=' + SERVICE_CLASS + "))";

  private BundleContext bc;
  private ServiceReference refHTTP;
  private ServiceReference refService;
  private HttpService http;
  private BackupAdmin service;
  
  private SimpleWebConsolePlugin webConsolePlugin;
  
  public void start(BundleContext context) throws Exception {
    bc = context;
    // With a null class name the filter alone selects references; the result is null when nothing
    // matches, which the loop guard allows for.
    ServiceReference[] refs = context.getServiceReferences((String) null, SERVICE_FILTER);
    for (int i = 0; refs != null && i < refs.length; i++) {
      addingService(refs[i]);
    }
    
    // Added after the initial scan, so only services registered from here on arrive through
    // serviceChanged.
    bc.addServiceListener(this, SERVICE_FILTER);
  }
  
  public void stop(BundleContext context) throws Exception {
    // removedService returns early on null, so stopping before either service arrived only removes
    // the listener.
    removedService(refHTTP);
    removedService(refService);
    
    bc.removeServiceListener(this);
    bc = null;
  }
  
  /**
   * service event listener
   */
  public synchronized void serviceChanged(ServiceEvent event) {
    switch (event.getType()) {
      case ServiceEvent.REGISTERED:
        addingService(event.getServiceReference());
        break;
      case ServiceEvent.UNREGISTERING:
        removedService(event.getServiceReference());
        break;
      default:
        // ignore event...
    }
  }
  
  private final void addingService(ServiceReference ref) {
    boolean registerServlet = false;
    // Only the first HTTP service is kept; others are ignored until it is removed and refHTTP is
    // cleared.
    if (refHTTP == null && isService(ref, HTTP_CLASS)) {
      http = (HttpService)bc.getService(ref);
      refHTTP = ref;
      registerServlet = true;
    }
    
    // The BackupAdmin reference is claimed only when getService yields an object, so a failed
    // lookup leaves the slot open for a later registration.
    if (refService == null && isService(ref, SERVICE_CLASS)) {
      service = (BackupAdmin)bc.getService(ref);
      if (service != null) {
        refService = ref;
        registerServlet = true;
      }
    }
    
    // The plugin is registered only when this call claimed a service and both are now held; for
    // example, HTTP arriving first leaves the flag false until BackupAdmin arrives.
    registerServlet = registerServlet && refHTTP != null && refService != null;
    if (registerServlet) {
      registerServlet();
    }
  }
  
  private final void removedService(ServiceReference ref) {
    if (null == ref) {
      return;
    }
    
    boolean unregisterServlet = false;
    HttpService oldHttp = http;
    // References are compared by identity with the held ones; a reference matching neither skips
    // unregistering but still reaches ungetService.
    if (ref == refHTTP) {
      refHTTP = null;
      http = null;
      unregisterServlet = true;
    } else if (ref == refService) {
      service = null;
      refService = null;
      unregisterServlet = true;
    }
    
    if (unregisterServlet) {
      unregisterServlet(oldHttp);
    }
    bc.ungetService(ref);
  }

  private final void registerServlet() {
    if (null == webConsolePlugin) {
      try { 
        // A registration failure is swallowed and leaves webConsolePlugin null, so a later
        // registerServlet call tries again.
        webConsolePlugin = new WebConsolePlugin(bc, service).register(bc);
      } catch (Exception e) {
      }
    }
  }
  
  private final void unregisterServlet(HttpService httpService) {
    if (webConsolePlugin != null) {
      webConsolePlugin.unregister();
      webConsolePlugin = null;
    }
  }
  
  private static final boolean isService(ServiceReference ref, String serviceName) {
    // The framework sets objectClass on every registered service, so the array is present for
    // references it hands out.
    String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);
    int size = classes.length;
    for (int i = 0; i < size; i++) {
      if (serviceName.equals(classes[i])) {
        return true;
      }
    }
    return false;
  }
}
