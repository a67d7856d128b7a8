/*
 * Sets up the services a shared, policy-checked HTTP context needs and registers that context.
 * Three service trackers keep the current PolicyAdmin, HttpService (with its default HttpContext)
 * and the "useradmin" IdentityProvider reference in fields. An ACCAdmin is looked up once at
 * start. PolicyHttpContext reads these fields on every request. The securityIds list serves as the
 * lock for both uaIdRef and the security IDs that PolicyHttpContext adds to ACCAdmin. When the
 * remembered useradmin provider is removed, those IDs are taken back out of ACCAdmin.
 */
package com.zalnoren.mbs.impl.services.policyadmin.http.context;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;
import com.zalnoren.util.acc.ACCAdmin;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator, ServiceTrackerCustomizer<IdentityProvider, IdentityProvider> {

  /**
   * PolicyHttpContext also uses this logger to report policy check failures.
   */
  static final org.slf4j.Logger LOG = LoggerFactory.getLogger(Activator.class);
  /**
   * Compared with IdentityProvider.getType() to choose the provider whose removal clears the
   * recorded security IDs.
   */
  static final String USERADMIN = "useradmin";

  /**
   * Registered as the service.pid of the HttpContext service.
   */
  static final String ID = "policyadmin.http.websockets";
  /**
   * Action string for the RemoteServicePermission that each request must hold.
   */
  static final String ACTION = "WS";
  /**
   * Identity type used both to look up a user's identities and to pick the identity whose UID
   * becomes the security ID.
   */
  static final String ID_TYPE_ROLE = "useradmin";

  ServiceTracker<PolicyAdmin, PolicyAdmin> policyTracker;
  /**
   * Set to the PolicyAdmin added most recently, and cleared only when that same instance is
   * removed.
   */
  PolicyAdmin pa;

  ServiceTracker<HttpService, HttpService> httpTracker;
  /**
   * Created from the current HttpService; PolicyHttpContext hands authentication to it first.
   */
  HttpContext defaultCtx;
  HttpService http;

  ServiceReference<com.zalnoren.util.acc.ACCAdmin> accRef;
  ACCAdmin accAdmin;

  /**
   * UIDs added to ACCAdmin by PolicyHttpContext; it also serves as the monitor for uaIdRef.
   */
  List<String> securityIds = new LinkedList<String>();

  ServiceTracker<IdentityProvider, IdentityProvider> idTracker;
  /**
   * The first tracked IdentityProvider of type "useradmin"; while it is null, PolicyHttpContext
   * records no security IDs.
   */
  ServiceReference<?> uaIdRef;
  BundleContext context;

  public void start(final BundleContext context) throws Exception {
    this.context = context;

    // This activator is the customizer, so addingService and removedService below handle the
    // identity providers.
    idTracker = new ServiceTracker<IdentityProvider, IdentityProvider>(context, IdentityProvider.class, this);
    idTracker.open();

        /*
         * Lets track PolicyAdmin ...
         */

    policyTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {
      public PolicyAdmin addingService(ServiceReference<PolicyAdmin> serviceReference) {
        // Each new PolicyAdmin overwrites pa, so the last one added wins.
        return pa = context.getService(serviceReference);
      }

      public void modifiedService(ServiceReference<PolicyAdmin> serviceReference, PolicyAdmin policyAdmin) {
        // NoOp
      }

      public void removedService(ServiceReference<PolicyAdmin> serviceReference, PolicyAdmin policyAdmin) {
        if (pa == policyAdmin) {
          pa = null;
        }
      }
    });

    policyTracker.open();

       /*
        * Lets track HttpService ...
        */

    httpTracker = new ServiceTracker<HttpService, HttpService>(context, HttpService.class,
      new ServiceTrackerCustomizer<HttpService, HttpService>() {
        public HttpService addingService(ServiceReference<HttpService> serviceReference) {
          HttpService httpService = context.getService(serviceReference);
          if (httpService != null) {
            // Only the first HttpService is used; any later ones are tracked but ignored until the
            // current one goes away.
            if (http == null) {
              http = httpService;
              defaultCtx = http.createDefaultHttpContext();
            }
          }
          return httpService;
        }

        public void modifiedService(ServiceReference<HttpService> serviceReference, HttpService httpService) {
          // NoOp
        }

        public void removedService(ServiceReference<HttpService> serviceReference,
                                   HttpService httpService) {
          if (http == httpService) {
            http = null;
            defaultCtx = null;
            // Falls back to another tracked HttpService, if one remains, and rebuilds the default
            // context from it.
            httpService = httpTracker.getService();
            if (httpService != null) {
              http = httpService;
              defaultCtx = http.createDefaultHttpContext();
            }
          }
        }
      });

    httpTracker.open();

    // Looked up once and not tracked; if no ACCAdmin exists at this point, accAdmin stays null for
    // the bundle's lifetime.
    accRef = context.getServiceReference(ACCAdmin.class);
    if (accRef != null) {
      accAdmin = context.getService(accRef);
    }

    Hashtable<String, Object> regProps = new Hashtable<String, Object>();
    regProps.put("service.pid", ID);
    regProps.put("context.shared", true);
    // The PolicyHttpContext constructor copies accAdmin, so this must come after the ACCAdmin
    // lookup above.
    context.registerService(HttpContext.class.getName(), new PolicyHttpContext(this), regProps);

  }//start

  public void stop(final BundleContext context) throws Exception {
    policyTracker.close();
    policyTracker = null;
    pa = null;

    httpTracker.close();
    httpTracker = null;
    http = null;
    defaultCtx = null;

    // Closing idTracker runs removedService for each tracked provider while accAdmin is still set,
    // so the recorded IDs can still be removed before ACCAdmin is released below.
    idTracker.close();
    idTracker = null;

    if (accRef != null) {
      context.ungetService(accRef);
      accRef = null;
      accAdmin = null;
    }

  }//stop

  public IdentityProvider addingService(ServiceReference<IdentityProvider> serviceReference) {

    IdentityProvider idp = context.getService(serviceReference);

    synchronized (securityIds) {
      // Only the first useradmin provider is remembered; providers of other types are tracked but
      // not remembered.
      if (uaIdRef == null && USERADMIN.equals(idp.getType())) {
        uaIdRef = serviceReference;
      }
    }

    return idp;
  }//addingService

  public void modifiedService(ServiceReference<IdentityProvider> serviceReference, IdentityProvider identityProvider) {
    // NoOp
  }//modifiedService

  public void removedService(ServiceReference<IdentityProvider> serviceReference, IdentityProvider identityProvider) {
    synchronized (securityIds) {
      // Losing the remembered provider removes every recorded ID and stops recording until another
      // useradmin provider is added.
      if (uaIdRef == serviceReference) {
        removeSecurityIds();
        uaIdRef = null;
      }
    }
    // Releases the service obtained in addingService.
    context.ungetService(serviceReference);
  }//removedService

  /**
   * Called with the securityIds lock held; if accAdmin is null, the list is left as it is.
   */
  private void removeSecurityIds() {

    ACCAdmin acc = accAdmin;
    if (acc != null) {
      for (String securityId : securityIds) {
        acc.removeSecurityId(securityId);
      }
      securityIds.clear();
    }//if

  }//removeSecurityIds
}//Activator
