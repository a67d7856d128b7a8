/*
 * Publishes the notifications servlet on the OSGi HttpService and builds the URL that devices send
 * events to. registerServlet creates and starts the servlet, then opens a ServiceTracker that
 * registers it when an HttpService appears, unregisters it when that service goes away, and keeps
 * the service reference. getEventServerURL reads its port from a system property or from that
 * reference, so it needs a tracked HttpService unless the property is set.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

import com.zalnoren.mbs.impl.services.onvif.Configuration;
import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.services.onvif.OnvifException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class manages the Onvif notifications HttpServlet.
 */
public class OnvifNotificationsActivator {

	private static final String SERVLET_ALIAS = "/notifications";	
	
	private static final String CONTEXT_ID = OnvifNotificationsActivator.class.getName();
	
	private ServiceRegistration servletReg;
    private ServiceRegistration contextReg;
	
    // An instance of the OnvifNotificationsServlet
	private OnvifNotificationsServlet servlet;

	// Onvif notifications helper object
	private OnvifNotificationsServer onvifNotificationsServer;

	private BundleContext context;

	private Configuration configuration;

	private ServiceTracker<HttpService, HttpService> tracker;

	private ServiceReference<HttpService> httpServiceReference;

	
	/**
	 * Creates instance of OnvifNotificationsActivator.
	 * @param context BundleContext.
	 * @param onvifNotificationsServer OnvifNotificationsServer
	 * @param configuration Configuration
	 */
	public OnvifNotificationsActivator(BundleContext context, OnvifNotificationsServer onvifNotificationsServer, Configuration configuration) {
		this.context = context;
		this.onvifNotificationsServer = onvifNotificationsServer;
		this.configuration = configuration;
	}

	/**
	 * Registers the ONVIF event servlet.
	 */
	public void registerServlet() {
		final OnvifNotificationsContext onvifHttpContext = new OnvifNotificationsContext();
		
		servlet = new OnvifNotificationsServlet(onvifNotificationsServer);
		servlet.start();
		
		tracker = new ServiceTracker<HttpService, HttpService>(context, HttpService.class, null) {
			@Override
			public HttpService addingService(ServiceReference<HttpService> reference) {
				// Stored before registering so getPort can read the port; if several HttpServices
				// are tracked, the most recently added one wins.
				httpServiceReference = reference;
				HttpService http = super.addingService(reference);
				try {
					// A failed registration is only logged; the service is still returned, so the
					// tracker keeps it.
					http.registerServlet(SERVLET_ALIAS, servlet, null, onvifHttpContext);
				} catch (Exception e) {
					Log.error("Unable to register servlets", e);
				} 
				return http;
			}

			@Override
			public void removedService(ServiceReference<HttpService> reference, HttpService service) {
				try {
					service.unregister(SERVLET_ALIAS);
				} finally {
					super.removedService(reference, service);
					// Cleared in finally, so a later getPort without the system property fails
					// with a null reference, which surfaces as an OnvifException.
					httpServiceReference = null;
				}
			}
		};
		
		tracker.open();
	}
	
	/**
	 * Unregisters the ONVIF events servlet.
	 */
	public void unregisterServlet() {
		if(servlet != null){
			servlet.stop();
		}
		if (tracker != null) {
			// Closing the tracker calls removedService for each tracked service, which unregisters
			// the alias.
			tracker.close();
			tracker = null;
		}
		if (servletReg != null) {
			servletReg.unregister();
			servletReg = null;
		}
		if (contextReg != null) {
			contextReg.unregister();
			contextReg = null;
		}
	}
	
	/**
	 * Returns the Event Server URL.
	 */
	public String getEventServerURL() throws OnvifException {
		return "http://"
				+ configuration.getNotificationsLocalAddress()
				+ ":"
				+ getPort()
				+ SERVLET_ALIAS;
	}

	/**
	 * Returns the port for the notifications servlet.
	 */
	private String getPort() throws OnvifException {
		String httpPort = null;
		try {
			
			// The system property overrides the port published by the HttpService.
			httpPort = System.getProperty("onvif.notifications.port");
			if (httpPort == null) {
				httpPort = String.valueOf((httpServiceReference).getProperty("openPort"));
			}

			return httpPort;
		} catch (Exception e) {
			throw new OnvifException("Cannot get the Http Port from the HttpService Reference!",
				e);
		} finally {
			// Runs even on failure, in which case it logs the port as null.
			Log.debug("Using Onvif Notifications Servlet Http port: " + httpPort);
		}
	}
}
