/*
 * Waits until HttpService, HttpHelper, SimpleLogin, UserAdmin and DBManager are all tracked, then
 * builds the login servlet, an error handler, a default HTTP context and a request filter. It
 * publishes them according to the flags in HttpExtenderConfiguration. addingService keeps the
 * first instance of each type plus every HttpService; setup runs once when the set is complete,
 * and removedService withdraws everything when any one is lost. The four flags start false, so
 * nothing is published until configuration turns them on; updated() reapplies them through
 * securityUtil.doPrivileged, which calls back dispatchPrivileged and so updateServices.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.http.RequestFilter;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/** Tracks the required services and registers the login servlet and the HTTP extension services. */
public class Activator implements	BundleActivator,
									ServiceTrackerCustomizer,
									ManagedService,
									PrivilegedDispatcher {
	private BundleContext  bundleContext;
	static Log log;
	private final Configuration configuration = new Configuration();
	private ServiceRegistration<ManagedService> regConfiguration;
	private ServiceRegistration<ManagedService> regHttpxConfiguration;
	private ServiceRegistration<HttpErrorHandler> regErrorHandler;
	private ServiceRegistration<HttpContext> regHttpContext;
	private ServiceRegistration<RequestFilter> regReqFilter;
	/**
	 * True once all five services are present and the extension objects exist; removedService
	 * resets it when any of them is lost.
	 */
	private boolean initDone;
	Servlet servlet;
	/**
	 * Whether /system/http is currently registered on the tracked HttpServices.
	 */
	boolean servletRegistered = false;
	HttpErrorHandler erroHandler;
	HttpContext defaultHttpContext;
	RequestFilter requestFilter;
	HttpExtenderConfiguration httpxConfiguration;
	private ServiceTracker tracker;
	private ServiceTracker<Object, Object> platformStateTracker;
	private HttpService http;
	/**
	 * Every tracked HttpService in arrival order; http is one of them and is replaced by the first
	 * remaining entry when it leaves.
	 */
	private ArrayList httpServices = new ArrayList();
	private HttpHelper httpHelper;
	private SimpleLogin simpleLogin;
	private UserAdmin userAdmin;
	private DBManager dbManager;
	/**
	 * An OR of objectClass tests for the five service types, so a single tracker feeds
	 * addingService and removedService for all of them.
	 */
	private static final String SERVICE_FILTER = "(|"
		+ '(' + Constants.OBJECTCLASS + '=' + HttpService.class.getName() + ')'
		+ '(' + Constants.OBJECTCLASS + '=' + HttpHelper.class.getName() + ')'
		+ '(' + Constants.OBJECTCLASS + '=' + SimpleLogin.class.getName() + ')'
		+ '(' + Constants.OBJECTCLASS + '=' + UserAdmin.class.getName() + ')'
		+ '(' + Constants.OBJECTCLASS + '=' + DBManager.class.getName() + ')'
		+ ')';
	
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		bundleContext = context;
		log = new Log(context);
		// Read once at start into a static field.
		useradmin_caseInsensitive = PropertyUtils.getBoolean(context, "mbs.useradmin.caseInsensitive");
		securityUtil =  new SecurityUtil(true);
		Hashtable<String, String> props = new Hashtable<>();
		// The login Configuration is published under this PID so Configuration Admin delivers its
		// properties to Configuration.updated.
		props.put(Constants.SERVICE_PID, "mbs.http.login.configuration");
		regConfiguration = context.registerService(ManagedService.class, configuration, props);
		Map<String, Object> init = new HashMap<>();
		init.put("registerRequestFilter", Boolean.FALSE);
		init.put("registerHttpErrorHandler", Boolean.FALSE);
		init.put("registerDefaultHttpContext", Boolean.FALSE);
		init.put("registerLoginServlet", Boolean.FALSE);
		// Built before the tracker opens, because opening it can run addingService, and through it
		// updateServices, which reads these flags, at once for services already present.
		httpxConfiguration = Configurable.createConfigurable(HttpExtenderConfiguration.class, init);
		// Tracks the platform-state service by class name with no customizer; the tracker itself
		// is later handed to the request filter.
		platformStateTracker = new ServiceTracker<Object, Object>(context, "com.zalnoren.mbs.services.platform.PlatformState", null);
		platformStateTracker.open();
		tracker = new ServiceTracker(context, context.createFilter(SERVICE_FILTER), this);
		tracker.open();
		props = new Hashtable<>();
		props.put(Constants.SERVICE_PID, HttpExtenderConfiguration.class.getName());
		// The activator itself is the ManagedService for the extender PID, registered through
		// SecurityDelegate.wrap.
		regHttpxConfiguration = context.registerService(ManagedService.class, 
				SecurityDelegate.wrap(ManagedService.class, this, null, context), props);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// ServiceTracker.close calls removedService for each tracked service, which withdraws the
		// servlet and published services, so it runs before the log and context are cleared.
		if (null != tracker) {
			tracker.close();
			tracker = null;
		}
		if (null != platformStateTracker) {
			platformStateTracker.close();
			platformStateTracker = null;
		}
		if (null != regConfiguration) {
			regConfiguration.unregister();
			regConfiguration = null;
		}
		if (null != log) {
			log.close();
			log = null;
		}
		bundleContext = null;
		securityUtil = null;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public synchronized Object	addingService(ServiceReference reference) {
		// The service is returned even if setup throws, so the tracker keeps tracking it; setup
		// errors are only logged.
		Object service = bundleContext.getService(reference);
		try {
			if (service instanceof HttpService) {
				if (null == http)
					http = (HttpService) service;
				// While the login servlet is registered, each HttpService that arrives later gets it
				// straight away.
				if (initDone && servletRegistered) {
					((HttpService) service).registerServlet("/system/http", servlet, null, servlet);
				}
				httpServices.add(service);
			}
			// Only the first service of each type is kept; later duplicates are tracked but
			// ignored, apart from extra HttpServices, which join httpServices.
			if (null == simpleLogin && service instanceof SimpleLogin)
				simpleLogin = (SimpleLogin) service;
			if (null == userAdmin && service instanceof UserAdmin)
				userAdmin = (UserAdmin) service;
			if (null == dbManager && service instanceof DBManager)
				dbManager = (DBManager) service;
			if (null == httpHelper && service instanceof HttpHelper)
				httpHelper = (HttpHelper) service;
			// Setup runs once, on whichever arrival completes the set; for example, if DBManager
			// comes last, that call builds all four objects and applies the flags.
			if (!initDone && null != http && null != simpleLogin && null != userAdmin && null != dbManager && null != httpHelper) {
				servlet = new Servlet(configuration, simpleLogin, userAdmin, dbManager, httpHelper, new SessionAuthManager());
				erroHandler = new HttpErrorHandlerImpl(servlet);
				defaultHttpContext = new CustomizedHttpContext(bundleContext, http.createDefaultHttpContext(), servlet);
				// The tracker holds no reference while that service is not registered.
				requestFilter = new RequestFilterImpl(platformStateTracker, httpHelper, servlet);
				updateServices();
				initDone = true;
			}
		} catch (Throwable e) {
			log.error("[HTTP EXT] Error registering extension services", e);
		}
		return service;
	}

	/**
	 * Brings registrations in line with the four flags: each object is registered when its flag is
	 * on and it is not yet registered, and unregistered when the flag is off and it is registered.
	 * The servlet goes onto every tracked HttpService at /system/http, and a failure on one is
	 * logged while the others are still tried. It is only called after setup, so the objects it
	 * publishes exist.
	 */
	private void updateServices() {
		if (httpxConfiguration.registerLoginServlet()) {
			if (servlet != null && !servletRegistered) {
				for (int i = 0; i < httpServices.size(); i++)
					try {
						((HttpService) httpServices.get(i)).registerServlet("/system/http", servlet, null, servlet);
					} catch (Throwable e) {
						log.error("[HTTP EXT] Error registering extension services", e);
					}
				servletRegistered = true;
			}
		} else
			if (servletRegistered) {
				for (int i = 0; i < httpServices.size(); i++) {
					try {
						((HttpService) httpServices.get(i)).unregister("/system/http");
					} catch (Throwable e) {
						log.error("[HTTP EXT] Error registering extension services", e);
					}
					servletRegistered = false;
				}
			}
		if (httpxConfiguration.registerHttpErrorHandler()) {
			if (regErrorHandler == null)
				regErrorHandler = bundleContext.registerService(HttpErrorHandler.class, erroHandler, null);
		} else
			if (regErrorHandler != null) {
				regErrorHandler.unregister();
				regErrorHandler = null;
			}
		if (httpxConfiguration.registerDefaultHttpContext()) {
			if (regHttpContext == null) {
				Hashtable<String, String> props = new Hashtable<>(1);
				props.put("role", "default_context");
				// The default context is published with the property role=default_context.
				regHttpContext = bundleContext.registerService(HttpContext.class, defaultHttpContext, props);
			}
		} else
			if (regHttpContext != null) {
				regHttpContext.unregister();
				regHttpContext = null;
			}
		if (httpxConfiguration.registerRequestFilter()) {
			if (regReqFilter == null) {
				regReqFilter = bundleContext.registerService(RequestFilter.class, requestFilter, null);
			}
		} else
			if (regReqFilter != null) {
				regReqFilter.unregister();
				regReqFilter = null;
			}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public synchronized void removedService(ServiceReference reference, Object service) {
		// A departing HttpService has /system/http removed first; a failure is logged as a warning
		// except while bundle 0 is stopping.
		if(service instanceof HttpService){
			try{
				((HttpService) service).unregister("/system/http");
			} catch (Throwable t){
				if(bundleContext == null || bundleContext != null && bundleContext.getBundle(0).getState() != Bundle.STOPPING )
				    log.warning("[HTTP EXT] Error registering system servlet", t);
			}
			httpServices.remove(service);
			// If the primary service leaves, the next in arrival order takes over; with services A
			// and B and A leaving, http becomes B, and with none left it becomes null.
			if (service == http)
				http = httpServices.size() > 0 ? (HttpService) httpServices.get(0) : null;
		}
		if (service == simpleLogin)
			simpleLogin = null;
		if (service == userAdmin)
			userAdmin = null;
		if (service == dbManager)
			dbManager = null;
		if (service == httpHelper)
			httpHelper = null;
		// Losing any of the five after setup tears everything down: the servlet is dropped and
		// unregistered from the remaining HttpServices, and the three registrations are withdrawn.
		// A later arrival that completes the set rebuilds all of it from scratch.
		if (initDone && (null == http || null == simpleLogin || null == userAdmin || null == dbManager || null == httpHelper)) {
			initDone = false;
			if (servlet != null) {
				servlet = null;
				servletRegistered = false;
				for (int i = 0; i < httpServices.size(); i++){
					try{
						((HttpService) httpServices.get(i)).unregister("/system/http");
					} catch (Throwable t){
						log.warning("[HTTP EXT] Error registering system servlet", t);
					}
				}
			}
			if (null != regErrorHandler) {
				regErrorHandler.unregister();
				regErrorHandler = null;
			}
			if (null != regHttpContext) {
				regHttpContext.unregister();
				regHttpContext = null;
			}
			if (regReqFilter != null) {
				regReqFilter.unregister();
				regReqFilter = null;
			}
		}
		// Balances the getService call made in addingService.
		bundleContext.ungetService(reference);
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary<String, ?> props) throws ConfigurationException {
		// Configuration that comes before setup is kept, and setup applies it.
		httpxConfiguration.updated(props);
		// After setup the flags are reapplied through doPrivileged with action 0; any exception is
		// only logged.
		if (initDone) {
			try {
				securityUtil.doPrivileged(this, 0, null);
			} catch (Exception e) {
				if(log != null)
					log.error("Error updating services", e);
			}
		}
	}
	
	static boolean useradmin_caseInsensitive = false;
	
	static SecurityUtil securityUtil;

	/**
	 * Ignores the action and its arguments and only reapplies the flags.
	 */
	public Object dispatchPrivileged(int action, Object arg1, Object arg2,
			Object arg3, Object arg4) throws Exception {
		updateServices();
		return null;
	}

}
