/*
 * Serves this bundle's static files over the first usable OSGi HttpService and lets Configuration
 * Admin switch them between release and debug variants. A ServiceTracker opened in start calls
 * back into addingService and removedService. On the first HttpService where setup succeeds,
 * httpOn maps the /web/common alias to /web with this object as HttpContext and registers this
 * object as a ManagedService. updated then flips the ResourceProvider's mode. When that same
 * HttpService leaves, httpOff undoes both registrations.
 */
package com.zalnoren.mbs.impl.web.common;

import com.zalnoren.mbs.web.common.ResourceProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public final class Activator implements BundleActivator, ServiceTrackerCustomizer, HttpContext, ManagedService {

	private static final String PATH = "/web";
	
	private static final String ALIAS = PATH + "/common";

	private BundleContext context;

	private ServiceReference httpRef;

	private ServiceTracker tracker;
	
	private ServiceRegistration reg;
	
    /**
     * A null label means no prefix is stripped, so a request for /web/common/x.css reaches
     * getResource as /web/x.css.
     */
    private final ResourceProvider resourceProvider = new ResourceProvider(Activator.class, null);
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext pcontext) throws Exception {
		// The lock makes context visible to the synchronized tracker callbacks, which may run on
		// other threads and need it set before tracker.open below.
		synchronized (this) {
			this.context = pcontext;
		}
		
		// Start service trackers for HttpService
		this.tracker = new ServiceTracker(pcontext, HttpService.class.getName(), this);
		this.tracker.open();
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext pcontext) throws Exception {
		// Close the http service tracker.
		if (null != this.tracker) {
			this.tracker.close();
			this.tracker = null;
		}
	}
	
	public synchronized Object addingService(ServiceReference reference) {
		Object ret = this.context.getService(reference);

		// Only the first HttpService whose setup succeeds is kept. Later ones are still tracked,
		// because ret is returned, but they get no registrations.
		if ((null == this.httpRef) && (null != reference)) {
        	HttpService lHttp = (HttpService)ret;
			// If httpOn fails, httpRef stays null, so the next HttpService added gets a chance.
			if ((null != lHttp) && httpOn(lHttp)) {
				this.httpRef = reference;
			}
		}

		return ret;
	}
    
	public synchronized void removedService(ServiceReference reference,	Object service) {
		if (null == reference) {
			return;
		}
		
        // The identity check means only the service that holds our alias triggers the teardown.
        if (this.httpRef == reference) {
            this.httpRef = null;
            
    		httpOff((HttpService)service);
        }
        
    	// Release service
    	this.context.ungetService(reference);
	}

	public void modifiedService(ServiceReference reference,	Object service) {
	}
    
    private void httpOff(HttpService http) {
    	try {
			// HttpService throws IllegalArgumentException when the alias is not registered on it,
			// so a missing alias is not an error here.
			http.unregister(ALIAS);
		} catch (IllegalArgumentException e) {
			// Ignore
		}

    	if (reg != null) {
    		reg.unregister();
    		reg = null;
    	}
    }

    private boolean httpOn(HttpService http) {
    	try {
	    	// Register static resources
			http.registerResources(ALIAS, PATH, this);
			
			// Register service with the properties
			final Dictionary props = new Hashtable();
			// The PID is this class's name, so configuration under that PID is delivered to
			// updated.
			props.put(org.osgi.framework.Constants.SERVICE_PID, this.getClass().getName());
	        reg = this.context.registerService(org.osgi.service.cm.ManagedService.class.getName(), this, props);
	        
	        return true;
			
    	} catch (Throwable e) {
    		// Any failure is reported only as false, which leaves httpRef unset.
    		e.printStackTrace();
    		
    		return false;
    	}
    }
    
	public String getMimeType(String name) {
		// Returning null lets the HttpService pick the type for anything other than .css.
		return name.endsWith(".css") ? "text/css" : null;
	}

	public URL getResource(String name) {
		return this.resourceProvider.getResource(name);
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Every request is served with no check.
		return true;
	}

    public void updated(Dictionary properties) throws ConfigurationException {
    	final Object x = (null == properties) ? null : properties.get("releaseMode");

    	// Release mode is on when the properties or the key are absent, or when the value reads
    	// "true". For example, "false" or "no" selects the debug variants.
    	boolean releaseMode = (x == null) || ("true".equals(x.toString()));

        this.resourceProvider.setReleaseMode(releaseMode);
    }
}
