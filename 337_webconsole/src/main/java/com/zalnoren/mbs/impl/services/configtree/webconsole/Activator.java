/*
 * Registers the configtree web console plugin while an HttpService is available and unregisters it
 * when that service goes away. A ServiceTracker opened in start drives addingService and
 * removedService, which share the httpService and webConsolePlugin fields. start must run before
 * any callback, since the callbacks use the stored context.
 */
package com.zalnoren.mbs.impl.services.configtree.webconsole;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public final class Activator implements BundleActivator, ServiceTrackerCustomizer<HttpService, HttpService> {

	private BundleContext context;
	private ServiceTracker<HttpService, HttpService> httpTrack;
	private volatile SimpleWebConsolePlugin webConsolePlugin;
	private volatile HttpService httpService;

	public void start(BundleContext bc) throws Exception {
		this.context = bc;
		this.httpTrack = new ServiceTracker<HttpService, HttpService>(bc, HttpService.class, this);
		this.httpTrack.open();
	}

	public void stop(BundleContext bc) throws Exception {
		this.httpTrack.close();
	}

	public HttpService addingService(ServiceReference<HttpService> reference) {
		SimpleWebConsolePlugin plugin = webConsolePlugin;
		if (plugin == null) {
			httpService = context.getService(reference);
			if (httpService != null) {
				webConsolePlugin = new Plugin().register(context);
				return httpService;
			}
		}
		// Returning null tells the tracker to ignore this reference, so while a plugin is
		// registered, further HttpService arrivals are not tracked.
		return null;
	}

	public void modifiedService(ServiceReference<HttpService> reference, HttpService service) {
		// nothing to do
	}

	public void removedService(ServiceReference<HttpService> reference, HttpService service) {
		SimpleWebConsolePlugin plugin = webConsolePlugin;
		// Unregisters only when the removed service is the one captured in addingService.
		if (httpService == service && plugin != null) {
			plugin.unregister();
			webConsolePlugin = null;
		}
		context.ungetService(reference);
	}

}
