/*
 * Registers the CPA web console plugin only while both an HttpService and a
 * ConditionalPermissionAdmin are available, and withdraws it when either goes away. start handles
 * services that already exist, and from then on a listener filtered on the same two object classes
 * passes registrations and unregistrations to addingService and removedService. Those two methods
 * share the held references, the service objects and the plugin handle, and only the first
 * reference of each type is tracked. stop releases both tracked services before removing the
 * listener.
 */
package com.zalnoren.mbs.impl.web.console.cpa;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.http.HttpService;

/**
 * Ensures that webconsole servlet will be registered only if there is
 * {@link HttpService} available and {@link ConditionalPermissionAdmin}.
 */

public class Activator implements BundleActivator, ServiceListener {
      
      // Private section //
      
      private static final String HTTP_CLASS = HttpService.class.getName();
      private static final String SERVICE_CLASS = ConditionalPermissionAdmin.class.getName();
      /**
       * LDAP filter matching any service registered under either class name, for example
       * (|(objectClass=...HttpService)(objectClass=...ConditionalPermissionAdmin)); the same
       * filter drives the initial lookup and the listener.
       */
      private static final String SERVICE_FILTER;
      static {
            SERVICE_FILTER = "(|(" + Constants.OBJECTCLASS + '=' + 
               HTTP_CLASS + ")(" + Constants.OBJECTCLASS + '=' + SERVICE_CLASS + "))";
      }
      private BundleContext bc;
      /**
       * First matching reference of each type; null means none is held, and while one is held,
       * further services of the same type are ignored.
       */
      private ServiceReference refHTTP;
      private ServiceReference refService;
      private HttpService http;
      private ConditionalPermissionAdmin service;
      /**
       * Handle of the registered plugin; null means nothing is registered, which both
       * registerServlet and unregisterServlet check before acting.
       */
      private SimpleWebConsolePlugin webConsolePlugin;
      
      public void start (BundleContext context) throws Exception {
            bc = context;
            // A null class name with the filter returns references under either class; when none
            // exist the result is null, which the loop condition covers.
            ServiceReference[] refs = context.getServiceReferences ((String) null, SERVICE_FILTER);
            for (int i = 0; refs != null && i < refs.length; i++) {
                  addingService (refs[i]);
            }
            // register for new events
            bc.addServiceListener (this, SERVICE_FILTER);
      }
      
      public void stop (BundleContext context) throws Exception {
            // Unregister servlet and unget the services
            removedService (refHTTP);
            removedService (refService);
            // Remove service listener
            bc.removeServiceListener (this);
            bc = null;
      }
      
      /**
       * Only REGISTERED and UNREGISTERING events are acted on; MODIFIED and other events leave the
       * held references as they are.
       */
      public synchronized void serviceChanged (ServiceEvent event) {
            switch (event.getType()) {
                  case ServiceEvent.REGISTERED : addingService (event.getServiceReference()); break;
                  case ServiceEvent.UNREGISTERING : removedService (event.getServiceReference());break;
            }
      }
      
      private final void addingService (ServiceReference ref) {
            boolean registerServlet = false;
            // The HTTP reference is kept even if getService returns null, whereas the permission
            // admin reference below is kept only once its object was obtained.
            if (refHTTP == null && isService (ref, HTTP_CLASS)) {
                  http = (HttpService) bc.getService (ref);
                  refHTTP = ref;
                  registerServlet = true;
            }
            if (refService == null && isService (ref, SERVICE_CLASS)) {
                  service = (ConditionalPermissionAdmin) bc.getService (ref);
                  if (service != null) {
                      refService = ref;
                      registerServlet = true;  
                  }
            }
            // Register only when this call took a new reference and both are now held; for
            // example, HTTP arriving while the admin is already tracked triggers registration, but
            // a second HTTP service does not.
            registerServlet = registerServlet && refHTTP != null && refService != null;
            if (registerServlet) {
                  // Register the servlet
                  registerServlet ();
            }
      }
      
      private final void removedService (ServiceReference ref) {
            // stop passes both fields, which may never have been set.
            if (null == ref) return;
            boolean unregisterServlet = false;
            HttpService oldHttp = http;
            // Identity comparison, so only the exact tracked reference clears state; any other
            // reference still reaches ungetService below.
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
                  // Unregister the servlet
                  unregisterServlet (oldHttp);
            }
            // unget the service
            bc.ungetService (ref);
      }
      
      private final void registerServlet () {
            if (null == webConsolePlugin) {
                  try {
                        // The plugin receives the admin object held at this moment; an exception
                        // leaves the field null, so a later addingService can try again.
                        webConsolePlugin = new WebConsolePlugin (service).register (bc);
                  } catch (Exception e) { }
            }
      }
      
      private final void unregisterServlet (HttpService httpService) {
            if (webConsolePlugin != null) {
                  webConsolePlugin.unregister ();
                  webConsolePlugin = null;
            }
      }
      
      private static final boolean isService (ServiceReference ref, String serviceName) {
            // objectClass holds the String[] of class names the service was registered under.
            String[] classes = (String[]) ref.getProperty (Constants.OBJECTCLASS);
            int size = classes.length;
            for (int i = 0; i < size; i++) {
                  if (serviceName.equals (classes[i])) return true;
            }
            return false;
      }
}
