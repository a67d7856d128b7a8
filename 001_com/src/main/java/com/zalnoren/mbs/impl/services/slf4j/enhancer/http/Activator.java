package com.zalnoren.mbs.impl.services.slf4j.enhancer.http;

import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;

/**
 * OSGi compliant service activator in order to register log filter and 
 * the such's HTTP context.
 */
public class Activator implements BundleActivator, HttpContext {

	//http filter which sets MDC properties
	private final LogFilter filter = new LogFilter();

	//http context service registration 
	private ServiceRegistration<HttpContext> httpContextReg;
	
	//http filter service registration
	private ServiceRegistration<Filter> httpFilterReg;
			
	//http context identifier to be used 
	private static final String CONTEXT_ID = "slf4j.http.enhancer";
	
	/*  (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		
		//register the http context service
		properties.put("contextId", CONTEXT_ID);
		// The same context object may be looked up by other bundles under this id, so registering
		// it as shared lets them join it.
		properties.put("context.shared", Boolean.TRUE);
		this.httpContextReg = context.registerService(
				HttpContext.class, this, properties);
		
		//register the filter service
		properties = new Hashtable<String, Object>();
		properties.put("contextId", CONTEXT_ID);
		properties.put("pattern", ".*");
		// Highest possible ranking so this filter runs before any other filter on the context and
		// the MDC is set for everything downstream.
		properties.put("service.ranking", new Integer(Integer.MAX_VALUE));
		this.httpFilterReg = context.registerService(
				Filter.class, this.filter, properties);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		//stop the http context service
		if(null != this.httpContextReg) {
			// Unregistering before nulling the field keeps stop safe to call twice, since a second
			// call sees null and skips.
			this.httpContextReg.unregister();
			this.httpContextReg = null;
		}
		
		//stop the filter service
		if(null != this.httpFilterReg) {
			this.httpFilterReg.unregister();
			this.httpFilterReg = null;
		}
	}

	/**
	 * @see org.osgi.service.http.HttpContext#handleSecurity(
	 *     javax.servlet.http.HttpServletRequest, 
	 *     javax.servlet.http.HttpServletResponse)
	 */
	public boolean handleSecurity(final HttpServletRequest req, 
			final HttpServletResponse res) throws IOException {
		// Every request is let through; this context exists only to attach the logging filter, not
		// to guard access.
		return true;
	}

	/**
	 * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
	 */
	public URL getResource(String name) {
		// No resources are served from this context, so every lookup yields nothing.
		return null;
	}

	/**
	 * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
	 */
	public String getMimeType(String name) {
		return null;
	}

}
