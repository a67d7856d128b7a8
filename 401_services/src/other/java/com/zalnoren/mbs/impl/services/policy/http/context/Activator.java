/*
 * Tracks a PolicyAdmin and an HttpService with two service trackers and keeps the current ones in
 * package-visible fields. It then registers a shared HttpContext whose security check reads those
 * fields on every request. The HTTP tracker adopts the first service it sees. When that service
 * leaves, the tracker switches to another tracked one and rebuilds the default context from it.
 * The ACCAdmin is looked up once, before the HttpContext is built, because the context copies it
 * in its constructor. Stopping closes both trackers and clears the fields, so later checks find no
 * policy or default context and refuse requests.
 */
package com.zalnoren.mbs.impl.services.policy.http.context;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.acc.ACCAdmin;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

	static final Logger LOG = LoggerFactory.getLogger( Activator.class );
	
	static final String ID = "policyadmin.http.websockets";
	
	static final String ACTION = "WS";
	
	static final String ID_TYPE_ROLE = "useradmin";
	
    ServiceTracker<PolicyAdmin , PolicyAdmin> policyTracker;
    PolicyAdmin pa;
    
    ServiceTracker<HttpService , HttpService> httpTracker;
    HttpContext defaultCtx;
    HttpService http;
    
    ACCAdmin accAdmin;

	@Override
	public void start( final BundleContext context ) throws Exception {
		
		policyTracker = new ServiceTracker<>( 
				context, 
				PolicyAdmin.class , 
				new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>()
				{

					@Override
					public PolicyAdmin addingService(
							ServiceReference<PolicyAdmin> reference) {
						// Each newly tracked PolicyAdmin overwrites pa, so the latest arrival
						// wins, unlike the HTTP tracker below.
						return pa = context.getService( reference );
					}

					@Override
					public void modifiedService(
							ServiceReference<PolicyAdmin> reference,
							PolicyAdmin service) {
						
					}

					@Override
					public void removedService(
							ServiceReference<PolicyAdmin> reference,
							PolicyAdmin service) {
						
						// Clears pa only if the departing service is the one in use; no remaining
						// PolicyAdmin is picked up as a replacement.
						if( pa == service )
						{
							pa = null;
						}
					}
					
				} );
		
		policyTracker.open();
		
		httpTracker = new ServiceTracker<>( 
				context, 
				HttpService.class , 
				new ServiceTrackerCustomizer<HttpService, HttpService>()
				{

					@Override
					public HttpService addingService(
							ServiceReference<HttpService> reference) {
						HttpService svc = context.getService(reference);
						// Adopts only the first service; later ones are tracked but ignored while
						// http is set.
						if (svc != null && http == null) {
							http = svc;
							defaultCtx = http.createDefaultHttpContext();
						}
						return svc;
					}

					@Override
					public void modifiedService( 
							ServiceReference<HttpService> reference,
							HttpService service ) {

					}

					@Override
					public void removedService(
							ServiceReference<HttpService> reference,
							HttpService service) {
						if (http == service) {
							http = null;
							defaultCtx = null;
							
							// Asks the tracker for any other still-tracked HttpService; if none
							// remain, defaultCtx stays null and every security check fails.
							HttpService svc = httpTracker.getService();
							if (svc != null) {
								http = svc;
								defaultCtx = http.createDefaultHttpContext();
							}
						}
					}
					
				} );

		httpTracker.open();
		
		// Looked up once at start, so an ACCAdmin that registers later is never seen.
		ServiceReference<ACCAdmin> accRef = context.getServiceReference(ACCAdmin.class);
		if (accRef != null) {
			accAdmin = context.getService(accRef);
		}
		
		Hashtable<String, Object> regProps = new Hashtable<String, Object>();
		regProps.put(Constants.SERVICE_PID, ID);
		// Registered under the fixed PID with the shared flag so HTTP registrations can refer to
		// this one context.
		regProps.put("context.shared", Boolean.TRUE);

    	// Must come after accAdmin is assigned, because the PolicyHttpContext constructor copies
    	// that field.
    	context.registerService(
    			HttpContext.class.getName(), 
    			new PolicyHttpContext( this ), 
    			regProps);
    	
	}

	@Override
	public void stop( BundleContext context ) throws Exception {
		
		policyTracker.close();
		policyTracker = null;
		pa = null;
		
		httpTracker.close();
		httpTracker = null;
		http = null;
		defaultCtx = null;
	}

}
