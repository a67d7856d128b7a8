/*
 * Activator that, on start, registers the login Configuration as a ManagedService and opens one
 * ServiceTracker for HttpService, HttpHelper, SimpleLogin, UserAdmin and DBManager. Once one of
 * each is tracked, addingService builds the Servlet and registers it at /system/http on every
 * tracked HttpService. It also publishes an error handler, a default HttpContext and a request
 * filter. When any required service goes away, removedService withdraws all of these until the set
 * is complete again. Both callbacks are synchronized, so the service fields, httpServices and
 * initDone change together.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.http.RequestFilter;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer
{
  private BundleContext bundleContext;
  /**
   * Static so HttpErrorHandlerImpl can log through Activator.log. It is null after stop, which
   * that class checks.
   */
  static Log log;
  /**
   * One instance serves the bundle's lifetime. Configuration Admin updates it, and each Servlet
   * built here receives it.
   */
  private final Configuration configuration = new Configuration();
  private ServiceRegistration regConfiguration,
                              regErrorHandler,
                              regHttpContext,
                              regReqFilter;
  /**
   * True only while the servlet and the three service registrations made in addingService exist.
   */
  private boolean initDone;
  Servlet servlet;

  private ServiceTracker tracker;
  private HttpService http;
  /**
   * Every tracked HttpService, in arrival order. The servlet is registered on each one, not just
   * on http.
   */
  private ArrayList httpServices = new ArrayList();
  private FiltersManager filters;
  private HttpHelper httpHelper;
  private SimpleLogin simpleLogin;
  private UserAdmin userAdmin;
  private DBManager dbManager;
  /**
   * Builds an OR filter over five object classes, e.g.
   * (|(objectClass=...HttpService)(objectClass=...HttpHelper)...). The first clause spells
   * objectClass literally; the others use Constants.OBJECTCLASS, which has the same value.
   */
  private static final String SERVICE_FILTER = new StringBuffer()
    .append("(|(objectClass=").append(HttpService.class.getName()).append(')')
    .append('(')
      .append(Constants.OBJECTCLASS)
      .append('=')
      .append(HttpHelper.class.getName())
    .append(')')
    .append('(')
      .append(Constants.OBJECTCLASS)
      .append('=')
      .append(SimpleLogin.class.getName())
    .append(')')
    .append('(')
      .append(Constants.OBJECTCLASS)
      .append('=')
      .append(UserAdmin.class.getName())
    .append(')')
    .append('(')
      .append(Constants.OBJECTCLASS)
      .append('=')
      .append(DBManager.class.getName())
    .append(')')
    .append(')')
  .toString();
  static boolean useradmin_caseInsensitive;

  public void start(final BundleContext context) throws Exception
  {
    // The context, log and configuration are set up before the tracker opens, because opening can
    // call addingService at once for services already registered, and that method uses them.
    this.bundleContext = context;
    this.log = new Log(context);
    this.useradmin_caseInsensitive = PropertyUtils.getBoolean(context, "mbs.useradmin.caseInsensitive");

    Hashtable props = new Hashtable();
    // Configuration Admin delivers the configuration with this PID to configuration.updated.
    props.put(
      Constants.SERVICE_PID,
      "mbs.http.login.configuration"
    );
    regConfiguration = context.registerService(
      ManagedService.class.getName(),
      configuration,
      props
    );
    
    tracker = new ServiceTracker(context, context.createFilter(SERVICE_FILTER), this);
    tracker.open();
  }

  /**
   * Closing the tracker calls removedService for each tracked service, which needs bundleContext.
   * That is why bundleContext is cleared last.
   */
  public void stop(final BundleContext context) throws Exception
  {
    if(null != tracker)
    {
      tracker.close();
      tracker = null;
    }
    if(null != regConfiguration)
    {
      regConfiguration.unregister();
      regConfiguration = null;
    }

    if(null != log)
    {
      log.close();
      log = null;
    }

    bundleContext = null;
  }

  //not used
  public void modifiedService(ServiceReference reference, Object service)
  {
  }

  /**
   * A single service object may match several of the checks below, so each check runs on its own.
   * The service is returned even after an error, so the tracker keeps tracking it and later calls
   * removedService.
   */
  public synchronized Object addingService(ServiceReference reference)
  {
    Object service = bundleContext.getService(reference);
    try
    {
      if(service instanceof HttpService)
      {
        // The first HttpService becomes http, which supplies createDefaultHttpContext.
        if(null == http) http = (HttpService)service;
        // An HttpService arriving after initialisation gets the existing servlet at once. Before
        // that, it only joins httpServices and is registered by the loop below.
        if(initDone)
        	((HttpService) service).registerServlet("/system/http", servlet, null, servlet);
        httpServices.add(service);
      }
      // Only the first service of each kind is used. Later ones are tracked but ignored while the
      // field is set.
      if(null == simpleLogin
        && service instanceof SimpleLogin
      )
      {
    	  this.simpleLogin = (SimpleLogin)service;

      }
      if(null == userAdmin
        && service instanceof UserAdmin
      )
      {
    	  this.userAdmin = (UserAdmin)service;
      }
      if(null == dbManager
        && service instanceof DBManager
      )
      {
    	  this.dbManager = (DBManager)service;
      }
      if(null == httpHelper
        && service instanceof HttpHelper
      )
      {
    	  this.httpHelper = (HttpHelper)service;
      }
      
      // Initialisation runs once, when all five services are present.
      if(!initDone
        && null != http
        && null != this.simpleLogin
        && null != this.userAdmin
        && null != this.dbManager
        && null != this.httpHelper
      )
      {
        servlet = new Servlet(
          configuration,
          this.simpleLogin,
          this.userAdmin,
          this.dbManager,
          this.httpHelper
        );

        // The current HttpService is included, since it was added to httpServices above.
        for(int i = 0;i < httpServices.size();++i){
        	((HttpService)httpServices.get(i)).registerServlet("/system/http", servlet, null, servlet);
        }
        
        //register (to the OSGi Server) the service that will handle errors
        regErrorHandler = bundleContext.registerService(
          HttpErrorHandler.class.getName(),
          new HttpErrorHandlerImpl(servlet),
          null
        );

        // The role=default_context property marks this registration as the default HttpContext.
        Hashtable props = new Hashtable(1);
        props.put("role", "default_context");
        regHttpContext = bundleContext.registerService(
          HttpContext.class.getName(),
          new CustomizedHttpContext(
            bundleContext,
            http.createDefaultHttpContext(),
            servlet
          ),
          props
        );

        // getServiceReference returns null when no PlatformState service is registered, and that
        // value is passed on as is.
        regReqFilter = bundleContext.registerService(
          RequestFilter.class.getName(),
          new RequestFilterImpl(
            bundleContext.getServiceReference(
              "com.zalnoren.mbs.services.platform.PlatformState"
            ),
            httpHelper,
            servlet
          ),
          null
        );

        // This is set only after every registration succeeds. If any step throws, the catch logs
        // the error, initDone stays false, and the block runs again on the next arrival.
        initDone = true;
      }
    } catch(Throwable e)
    {
      log.error(Messages.ERR_REG_SERVLET, e);
    }
    return service;
  }

  public synchronized void removedService(ServiceReference reference, Object service)
  {
    if(service instanceof HttpService)
    {
      try
      {
        ((HttpService)service).unregister("/system/http");
      } catch(Throwable t)
      {
        // The warning is skipped while the system bundle is stopping, when unregister failures are
        // expected during shutdown.
        if(bundleContext == null ||
                                     bundleContext.getBundle(
          Constants.SYSTEM_BUNDLE_ID).getState() != Bundle.STOPPING
        ) log.warning(Messages.ERR_UNREG_SERVLET, t);
      }
      httpServices.remove(service);
      // For example, with [A, B] tracked and http == A, removing A makes http B; removing the last
      // one makes it null.
      if(service == http) http = httpServices.size() > 0 ? (HttpService)httpServices.get(0) : null;
    }

    // The comparisons are by identity, so only removing the instance actually in use clears its
    // field.
    if(service == simpleLogin) this.simpleLogin = null;

    if(service == userAdmin) this.userAdmin = null;
    if(service == dbManager) this.dbManager = null;
    if(service == httpHelper){ 
    	this.httpHelper = null;
    }
    if(service == filters){ 
    	this.filters = null;
    }

    // Teardown happens as soon as any required service is missing.
    if(initDone
      && (null == http
        || null == this.simpleLogin
        || null == this.userAdmin
        || null == this.dbManager
        || null == this.httpHelper
      )
    )
    {
      initDone = false;

      if(servlet != null)
      {

        servlet = null;
        // The removed HttpService is already unregistered and gone from the list, so only the
        // remaining ones are visited.
        for(int i = 0;i < httpServices.size();++i)
        {
          try
          {
            ((HttpService)httpServices.get(i)).unregister("/system/http");
          } catch(Throwable t)
          {
            log.warning(Messages.ERR_UNREG_SERVLET, t);
          }
        }
      }

      if(null != regErrorHandler)
      {
        regErrorHandler.unregister();
        regErrorHandler = null;
      }

      if(null != regHttpContext)
      {
        regHttpContext.unregister();
        regHttpContext = null;
      }
      if(regReqFilter != null)
      {
        regReqFilter.unregister();
        regReqFilter = null;
      }
    }

    // This balances the getService call made in addingService.
    bundleContext.ungetService(reference);
  }
}
