/*
 * Supplies the whiteboard's default servlet context at "/" and delegates security checks to an
 * HttpContext service tagged role=default_context whenever one is present. start reads the
 * anonymous-connect system property and registers a ContextPathCustomizer whose default-context
 * filter matches this helper's role property. It then opens the tracker and registers this object
 * as a service factory, so each using bundle gets its own helper instance. stop undoes these
 * registrations, and start must run before stop or getService.
 */
package com.zalnoren.mbs.impl.services.http.jetty;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.equinox.http.servlet.context.ContextPathCustomizer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.context.ServletContextHelper;
import org.osgi.util.tracker.ServiceTracker;

public class DefaultServletContextHelper implements ServiceFactory<ServletContextHelper>{
	private static final String ROLE = "role";
	private static final String DEFAULT_HELPER = "default_context_helper";
	/**
	 * Evaluates to "(role=default_context_helper)", matching the property set on the helper
	 * registration in start.
	 */
	private static final String DEFAULT_CONTEXT_FILTER = "("+ROLE+"="+DEFAULT_HELPER+")";
	private final ServiceTracker<HttpContext, HttpContext> defaultContextTracker;
	private final BundleContext bc;
	private ServiceRegistration<ServletContextHelper> contextHelperRegistration;
	private boolean anonymousConnect;
	private ServiceRegistration<ContextPathCustomizer> contextCustomizerRegistration;
	
	public DefaultServletContextHelper(BundleContext bc) throws InvalidSyntaxException{
		this.bc = bc;
		// The tracked role value is default_context, which differs from this helper's own
		// default_context_helper role.
		Filter filter = bc.createFilter("(&(objectClass="+HttpContext.class.getName()+
				")(role=default_context))");
		this.defaultContextTracker = new ServiceTracker<>(bc, filter, null);
	}

	public void start(){
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				// Boolean.getBoolean is true only when the property is the string "true" in any
				// case; if the property is absent this is false, and requests are refused when no
				// HttpContext is tracked.
				anonymousConnect = Boolean.getBoolean("mbs.useradmin.anonymousConnect");
				return null;
			}
		});
		this.contextCustomizerRegistration = this.bc.registerService(ContextPathCustomizer.class,
				new ContextPathCustomizer(){
			public String getDefaultContextSelectFilter(
					final ServiceReference<?> httpWhiteBoardService) {
				// The same filter is returned for every whiteboard service, and it matches only
				// the helper registration made below.
				return DEFAULT_CONTEXT_FILTER;
			}
		}, null);
		// Opened before the helper is registered, so the first handleSecurity call already sees
		// any existing HttpContext.
		this.defaultContextTracker.open();
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("osgi.http.whiteboard.context.name", "default");
		properties.put("osgi.http.whiteboard.context.path", "/");
		properties.put(ROLE, DEFAULT_HELPER);
		// Because this object is a ServiceFactory, the framework calls getService once per using
		// bundle.
		this.contextHelperRegistration = this.bc.registerService(ServletContextHelper.class, this, properties);
	}

	public void stop(){
		if(this.contextHelperRegistration != null){
			this.contextHelperRegistration.unregister();
			this.contextHelperRegistration = null;
		}
		this.defaultContextTracker.close();
		if(this.contextCustomizerRegistration != null){
			this.contextCustomizerRegistration.unregister();
			this.contextCustomizerRegistration = null;
		}
	}

	@Override
	public ServletContextHelper getService(Bundle bundle,
			ServiceRegistration<ServletContextHelper> registration) {
		return new ServletContextHelper(bundle){
			@Override
			public boolean handleSecurity(HttpServletRequest request,
					HttpServletResponse response) throws IOException {
				// When an HttpContext is tracked, its handleSecurity alone decides.
				HttpContext context = defaultContextTracker.getService();
				if(context != null){
					return context.handleSecurity(request, response);
				}else{
					// With no HttpContext, anonymousConnect true lets the request through; false
					// sends 401 and returns false.
					if(!anonymousConnect){
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					}
					return anonymousConnect;
				}
			}
		};

	}

	/**
	 * Helper instances hold no resources, so nothing is released.
	 */
	@Override
	public void ungetService(Bundle bundle,
			ServiceRegistration<ServletContextHelper> registration,
			ServletContextHelper service) {}
}
