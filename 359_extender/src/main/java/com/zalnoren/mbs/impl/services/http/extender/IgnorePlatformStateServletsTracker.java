/*
 * Tracks Servlet services registered with servlet.init.mbs.http.ignorePlatformState=true and
 * registers a companion whiteboard Filter for each one. The filter is bound to the servlet by its
 * name and context selection, and it marks every request with the attribute
 * mbs.http.ignorePlatformState set to TRUE before passing it on. Callers open tracking with start
 * and end it with stop; closing the tracker unregisters each filter through removedService. If the
 * filter expression fails to parse, the tracker stays null and start and stop do nothing.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnorePlatformStateServletsTracker
					implements ServiceTrackerCustomizer<Servlet, ServiceRegistration<Filter>> {

	static class IgnorePlatformStateFilter implements Filter {

		@Override
		public void init( FilterConfig filterConfig ) throws ServletException {

		}

		@Override
		public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
						throws IOException, ServletException {
			request.setAttribute( "mbs.http.ignorePlatformState", Boolean.TRUE );
			chain.doFilter( request, response );
		}

		@Override
		public void destroy() {

		}
	}

	private static final Logger LOGGER = LoggerFactory.getLogger( IgnorePlatformStateServletsTracker.class );
	/**
	 * Expands to
	 * (&(objectClass=javax.servlet.Servlet)(servlet.init.mbs.http.ignorePlatformState=true)),
	 * matching servlets whose init property is exactly true.
	 */
	private static final String FILTER_EXPRESSION =
			    String.format( "(&(%s=%s)(%s=true))",
							"objectClass",
							Servlet.class.getName(),
							"servlet.init.mbs.http.ignorePlatformState" );
	/**
	 * Service ranking given to every companion filter; in the whiteboard, a higher ranking places
	 * a filter earlier in the chain for the same servlet.
	 */
	private static final Integer FILTER_RANKING = 100;

	private ServiceTracker<Servlet, ServiceRegistration<Filter>> servletsTracker;
	private final BundleContext bc;

	public IgnorePlatformStateServletsTracker( BundleContext bc ) {
		this.bc = bc;
		try {
			this.servletsTracker = new ServiceTracker<>( bc, bc.createFilter( FILTER_EXPRESSION ), this );
		} catch ( InvalidSyntaxException e ) {
			LOGGER.error( "Failed to initialize!", e );
		}
	}

	public void start() {
		if ( servletsTracker != null ) {
			servletsTracker.open();
		}
	}

	public void stop() {
		if ( servletsTracker != null ) {
			servletsTracker.close();
		}
	}

	@Override
	public ServiceRegistration<Filter> addingService( ServiceReference<Servlet> reference ) {

		Object servletName = reference.getProperty( "osgi.http.whiteboard.servlet.name" );
		// Returning null tells the ServiceTracker not to track this servlet, so a servlet without
		// a name or context selection gets no filter and no later modified or removed callbacks.
		if ( servletName == null ) {
			LOGGER.debug( "Service property 'osgi.http.whiteboard.servlet.name' not available on '"
							+ Servlet.class + "' service with ID {}.", reference.getProperty( "service.id" ) );
			return null;
		}

		Object contextSelect = reference.getProperty( "osgi.http.whiteboard.context.select" );
		if ( contextSelect == null ) {
			LOGGER.debug( "Service property 'osgi.http.whiteboard.context.select' not available on '"
							+ Servlet.class + "' service with ID {}.", reference.getProperty( "service.id" ) );
			return null;
		}

		// The returned registration becomes the tracked object handed to modifiedService and
		// removedService.
		return bc.registerService( Filter.class, new IgnorePlatformStateFilter(),
						getFilterRegistrationProperties( servletName, contextSelect ) );
	}

	/**
	 * Forwards the modification to the filter service registration.
	 */
	@Override
	public void modifiedService( ServiceReference<Servlet> reference, ServiceRegistration<Filter> azmReg ) {

		// Compares the properties the filter was registered with against the servlet's current
		// ones, and rewrites them only when the name or context selection changed.
		Object azmServlet = azmReg.getReference().getProperty( "osgi.http.whiteboard.filter.servlet" );
		Object servletName = reference.getProperty( "osgi.http.whiteboard.servlet.name" );

		Object azmContextSelect = azmReg.getReference().getProperty( "osgi.http.whiteboard.context.select" );
		Object contextSelect = reference.getProperty( "osgi.http.whiteboard.context.select" );

		if ( !azmServlet.equals( servletName ) || !azmContextSelect.equals( contextSelect ) ) {
			azmReg.setProperties( getFilterRegistrationProperties( servletName, contextSelect ) );
		}
	}

	@Override
	public void removedService( ServiceReference<Servlet> reference, ServiceRegistration<Filter> azmReg ) {
		// This ties the filter's lifetime to the servlet's, so it goes away when the servlet does
		// or when the tracker closes.
		azmReg.unregister();
	}

	/**
	 * Get the proper registration properties for the filter of the given servlet.
	 * @param servletName the servlet name.
	 * @param contextSelect the servlet context.
	 * @return the properties dictionary.
	 */
	private static Dictionary<String, Object> getFilterRegistrationProperties( Object servletName,
					Object contextSelect ) {
		// A Hashtable is used because registerService and setProperties take a Dictionary;
		// Hashtable rejects null values, and addingService screens those out first.
		Dictionary<String, Object> properties = new Hashtable<>();
		properties.put( "osgi.http.whiteboard.filter.servlet", servletName );
		properties.put( "osgi.http.whiteboard.context.select", contextSelect );
		properties.put( "service.ranking", FILTER_RANKING );
		return properties;
	}

}
