package com.zalnoren.mbs.impl.services.rest;

import com.zalnoren.mbs.impl.services.rest.mappers.DefaultExceptionMapper;
import com.zalnoren.mbs.impl.services.rest.pagination.CollectionPageServiceConfiguration;
import com.zalnoren.mbs.impl.services.rest.pagination.CollectionPageServiceImpl;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.util.security.SecurityDelegate;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.ext.ExceptionMapper;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator that registers the exception mapper at start, and registers the paging service
 * and its ManagedService only once a Timer service is tracked.
 */
public class Activator implements BundleActivator, ManagedService, ServiceTrackerCustomizer<Timer, Timer> {

	/** The Bundle Context the bundle. */
	private BundleContext bc;

	/** The Configuration of the Collection Page Service. */
	private final CollectionPageServiceConfiguration config = Configurable.createConfigurable(CollectionPageServiceConfiguration.class, (Map) null);

	/** The Timer service that will drive page accessors eviction. */
	private Timer timer;

	/** The Timer Service Tracker. */
	private ServiceTracker<Timer, Timer> tracker;

	/** The implementation of the Rest Paging Service. */
	private CollectionPageServiceImpl restPagingService;

	/** The service registration for the Rest Paging Service. */
	private ServiceRegistration<CollectionPageService> collectionPageReg;

	/** The service registration for the Rest Paging Service configuration. */
	private ServiceRegistration<ManagedService> managedServiceReg;
	
	/** The Rest Default Exception Mapper service registration. */
	private ServiceRegistration<ExceptionMapper> exceptionMapperReg;
	
	
	public void start(BundleContext bc) throws Exception {
		
		this.bc = bc;
		
		// Register the Default exception mapper.
		final Hashtable<String, Object> exceptionMapperProps = new Hashtable<String, Object>(1);
		// This property marks the mapper for pickup by the JAX-RS whiteboard, which looks for the
		// "javax.ws.rs" key.
		exceptionMapperProps.put("javax.ws.rs", Boolean.TRUE);
		this.exceptionMapperReg = bc.registerService(
						ExceptionMapper.class, new DefaultExceptionMapper(), exceptionMapperProps);

		
		// The paging service needs a Timer for eviction, so it is created in addingService rather
		// than here.
		this.tracker = new ServiceTracker(bc, Timer.class.getName(), this);
		this.tracker.open();
	}

	/**
	 * Closing the tracker calls removedService for the held Timer, which unregisters the paging
	 * and ManagedService registrations.
	 */
	public void stop(BundleContext bc) throws Exception {
		
		if (this.tracker != null) {
			this.tracker.close();
		}
		
		if (this.exceptionMapperReg != null) {
			this.exceptionMapperReg.unregister();
			this.exceptionMapperReg = null;
		}
	}

	/**
	 * The old values are read before config.updated overwrites them, so each property can be
	 * compared with its previous value.
	 */
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		
		// Check if there is a need to update if the configuration was updated when the default one was still in use.
		
		long currentMaxAccessorAge = config.maxAccessorAge();
		int currentMaxCachedAccessors = config.maxCachedAccessors();
		boolean refreshOnGet = config.refreshOnGet();
		boolean removePageAccessorOnLastReadPage = config.removePageAccessorOnLastReadPage();
		
		boolean configurationPropertyChanged = false;
		
		// A null dictionary resets every property to its default.
		config.updated(properties);
		
		// Check for modifications in the configuration properties.
		
		if (config.maxCachedAccessors() != currentMaxCachedAccessors) {
			configurationPropertyChanged = true;
			// Shrinking the limit evicts the oldest accessors until the cache fits.
			this.restPagingService.updateMaxCacheAccessors();
		}
		
		if (config.maxAccessorAge() != currentMaxAccessorAge) {
			configurationPropertyChanged = true;
			// Accessors already past the new age are removed, and the timers of the others are
			// rescheduled with their remaining time.
			this.restPagingService.updateMaxAccessorAge();
		}
		
		if (config.refreshOnGet() != refreshOnGet) {
			configurationPropertyChanged = true;
		}
		
		if (config.removePageAccessorOnLastReadPage() != removePageAccessorOnLastReadPage) {
			configurationPropertyChanged = true;
		}
		
		// The registration properties are replaced with the raw configuration dictionary only when
		// at least one tracked value differs.
		if (configurationPropertyChanged) {
			// Update the service registration properties if some configuration properties are changed.
			this.collectionPageReg.setProperties(properties);
		}
	}

	/**
	 * Only the first Timer is used; later ones are still returned, so the tracker keeps tracking
	 * them and releases them through removedService.
	 */
	public Timer addingService(ServiceReference<Timer> reference) {
		Timer timer = this.bc.getService(reference);
		
		if (this.timer == null) {
			
			this.timer = timer;
			this.restPagingService = new CollectionPageServiceImpl(timer, config);
			
			Dictionary<String, Object> collectionPageServiceProps = new Hashtable<String, Object>(3);
			// These service properties mirror the configuration, so consumers can filter on them.
			collectionPageServiceProps.put("maxAccessorAge", new Long(config.maxAccessorAge()));
			collectionPageServiceProps.put("maxCachedAccessors", new Integer(config.maxCachedAccessors()));
			collectionPageServiceProps.put("refreshOnGet", config.refreshOnGet());
			collectionPageServiceProps.put("removePageAccessorOnLastReadPage", new Boolean(config.removePageAccessorOnLastReadPage()));
			
			// Register the Rest Paging Service.
			this.collectionPageReg = bc.registerService(
					CollectionPageService.class, this.restPagingService, collectionPageServiceProps);
			
			// Register ManagedService for the Collection Page Service configuration.
			Hashtable<String, String> managedServiceProps = new Hashtable<String, String>(2);
			// The PID ties this ManagedService to the configuration named after the configuration
			// interface.
			managedServiceProps.put(Constants.SERVICE_PID, CollectionPageServiceConfiguration.class.getName());
			managedServiceReg = bc.registerService(
												ManagedService.class, 
												SecurityDelegate.wrap(ManagedService.class, this, null, this.bc),
												managedServiceProps);
		}
		
		return timer;
	}

	public void modifiedService(ServiceReference<Timer> reference, Timer service) {
		// ignore
	}

	public void removedService(ServiceReference<Timer> reference, Timer service) {
		// Only losing the Timer in use tears down the service; losing any other tracked Timer just
		// releases it.
		if (service == this.timer) {
			this.timer = null;
			
			if (this.managedServiceReg != null) {
				this.managedServiceReg.unregister();
				this.managedServiceReg = null;
			}
			
			if (this.collectionPageReg != null) {
				this.collectionPageReg.unregister();
				this.collectionPageReg = null;
			}
			
			// Clearing the cache stops the pending timers of a Timer that is going away.
			this.restPagingService.clearCache();
		}
		// Balances the getService call made in addingService for every tracked reference.
		bc.ungetService(reference);
	}
}
