/*
 * Binds the web console login to an HTTP service and a SimpleLogin service found in the OSGi
 * registry. The tracker customizer keeps one service of each kind. When both are present it builds
 * a SecurityProvider and registers it as the console's security provider. In form mode it is also
 * registered as a Login servlet. When either service goes away, the registrations are removed and
 * the provider is deactivated. Two more trackers, one for HttpErrorHandler services and one for
 * the default-role HttpContext, are opened in start and handed to every provider it creates. The
 * class also answers HttpContext calls by admitting every request and serving no resources or MIME
 * types.
 */
package com.zalnoren.mbs.impl.services.web.console.auth.pass;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;

import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator of the simple authorization bundle.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, HttpContext {
  /**
   * The filter to find needed tracked services.
   */
  private final static String FILTER = "(|" +
    "(" + Constants.OBJECTCLASS + "=" + HttpService.class.getName() + ")" +
    "(" + Constants.OBJECTCLASS + "=" + SimpleLogin.class.getName() + ")" +
  ")";

  /**
   * Set in start and used later by the tracker callbacks to get, unget and register services, so
   * start must run before any callback.
   */
  private BundleContext context;
  private ServiceTracker tracker;
  /**
   * Non-null means a service of that kind is bound; once both references are set, addingService
   * takes no further services.
   */
  private ServiceReference httpRef;
  private ServiceReference userAdminRef;
  private HttpService http;
  private SimpleLogin userAdmin;
  /**
   * Set by register and cleared by unregister, so it tells whether a provider is live and keeps
   * both calls from running twice.
   */
  private ServiceRegistration reg;
  private SecurityProvider provider;
  /**
   * Tracks every HttpErrorHandler service; the provider only reads its size to choose between a
   * plain 401 and a challenge or redirect.
   */
  private ServiceTracker<HttpErrorHandler,HttpErrorHandler> hasErrors;

  /**
   * Matches HttpContext services whose role property is default_context; when one is tracked, the
   * provider hands its security checks to that context.
   */
  private ServiceTracker customContextTracker;
  private static final String FILTER_HTTP_CONTEXT = 
      "(&(role=default_context)(objectclass=" + HttpContext.class.getName()+ "))";
  
  private ServiceRegistration<Servlet> securityProviderServletRegistration;


  private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

  /**
   * The helper trackers are opened first because opening the main tracker can call addingService
   * at once for services already registered, and register passes both helpers to the provider.
   */
  public void start(BundleContext context) throws Exception {
    this.context = context;
    hasErrors = new ServiceTracker(context, HttpErrorHandler.class, null);
    hasErrors.open();

    customContextTracker = new ServiceTracker(context, context.createFilter(FILTER_HTTP_CONTEXT), null);
    customContextTracker.open();

    tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
    tracker.open();
  }

  /**
   * Closing the main tracker first fires removedService for each bound service, which unregisters
   * the provider while the helper trackers are still open.
   */
  public void stop(BundleContext context) throws Exception {
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }
    if (hasErrors != null) {
      hasErrors.close();
      hasErrors = null;
    }
    if(customContextTracker!=null){
      customContextTracker.close();
      customContextTracker = null;
    }
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public synchronized Object addingService(ServiceReference reference) {
    Object ret = null;
    // Services are fetched only while one side is missing; when both are bound, addingService
    // returns null and the tracker ignores the extra service, so getService is not called for it.
    if (httpRef == null || userAdminRef == null) {
      Object service = context.getService(reference);
      if (service instanceof HttpService) {
        ret = http = (HttpService) service;
        httpRef = reference;
      }
      if (service instanceof SimpleLogin) {
        ret = userAdmin = (SimpleLogin) service;
        userAdminRef = reference;
      }
    }

    // The provider is registered once, when the second service arrives. For example, an HTTP
    // service arriving alone only sets http, and a SimpleLogin arriving later triggers register.
    if (null != http && null != userAdmin && null == reg) {
      register();
    }
    return ret;
  }

  public synchronized void removedService(ServiceReference reference, Object service) {
    if (null == reference) {
      return;
    }
    HttpService previousHttp = http;
    // References are compared by identity, so only the bound service clears its side; an untracked
    // reference never reaches this method.
    if (reference == httpRef) {
      http = null;
      httpRef = null;
    }
    if (reference == userAdminRef) {
      userAdminRef = null;
      userAdmin = null;
    }

    // Losing either service removes the live registration. A later matching service can then bind
    // again and re-register.
    if ((null == httpRef || null == userAdminRef) && null != reg) {
      unregister(previousHttp);
    }
    // Balances the getService call made in addingService for this reference.
    context.ungetService(reference);
  }

  private void register() {
    // The encoding decodes Basic credentials and defaults to ISO8859_1; basic auth stays on unless
    // the property is set to something other than exactly "true".
    final String encoding = PropertyUtils.getProperty(context, "mbs.http.encoding", "ISO8859_1");
    final boolean basicAuth = "true".equals(PropertyUtils.getProperty(context, "mbs.web.console.auth.basic", "true"));
    provider = new SecurityProvider(userAdmin, basicAuth, encoding, context, hasErrors, customContextTracker);
    provider.activate(context);
    // In form mode the provider also serves the login page; the label "Login" is the last segment
    // of the provider's ALIAS_SERVLET path.
    if (!provider.basicAuth) {
      //form authentication
      Dictionary<String, String> properties = new Hashtable<String, String>();
      properties.put("felix.webconsole.label", "Login");
      properties.put("felix.webconsole.title", "Login");
      securityProviderServletRegistration = context.registerService(Servlet.class, provider, properties);
    }

    // Registered last, so the console only sees a provider that is already activated and, in form
    // mode, already serving its login page.
    reg = context.registerService(WebConsoleSecurityProvider.class.getName(), provider, null);
  }

  private void unregister(HttpService http) {
    // Registrations are withdrawn before deactivate, so the console stops calling the provider
    // before it is shut down.
    reg.unregister();
    reg = null;
    if (securityProviderServletRegistration != null) {
      securityProviderServletRegistration.unregister();
      securityProviderServletRegistration = null;
    }
    provider.deactivate();
    provider = null;
  }

  /**
   * We do not care! We use our own logic for security :)
   *
   * @param httpservletrequest
   * @param httpservletresponse
   * @return true
   */
  @Override
  public boolean handleSecurity(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) {
    return true;
  }

  public URL getResource(String s) {
    return null;//we want to handle only authentication!
  }

  public String getMimeType(String s) {
    return null; //we want to handle only authentication!
  }
}
