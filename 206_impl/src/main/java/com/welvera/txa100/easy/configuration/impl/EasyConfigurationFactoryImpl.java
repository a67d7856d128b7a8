/*
 * OSGi component that builds the configuration objects once at activation, hands them out by
 * interface and keeps their batch-mode caching in step with the request processing mode.
 * Activation reads the mode from persistence, loads the caching manager, creates the
 * configurations with that mode, collects the ones that implement ConfigurationWithCaching and, in
 * batch mode, reloads their id lists. A download-updated event carries a new mode, which is stored
 * and passed to every caching configuration. Opening an installation reloads the caching manager
 * and the id lists. Each configuration gets the injected services when it is created.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.txa100.easy.configuration.ChannelConfiguration;
import com.welvera.txa100.easy.configuration.ConfigurationWithCaching;
import com.welvera.txa100.easy.configuration.CouplerConfigurationPersistence;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.configuration.LinkConfiguration;
import com.welvera.txa100.easy.configuration.ProductConfiguration;
import com.welvera.txa100.easy.configuration.RelearningConfiguration;
import com.welvera.txa100.easy.configuration.RequestManagerConfiguration;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of {@link EasyConfigurationFactory}
 *
 */
@Component
@Service
@Properties({ @Property(name = "event.topics",
		value = "com/welvera/knxng/services/downloadManagerEvent/UPDATED") })
public class EasyConfigurationFactoryImpl
		extends AbstractAsyncEventHandler
		implements EventHandler, EasyConfigurationFactory, InstallationSwitcherListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	// Set through the bind methods below; each unbind method clears its field only while the field
	// still holds the service being removed.
	@Reference
	private PersistenceService configTreePersistenceService;

	@Reference
	private CachingManager cachingManager;

	@Reference
	private EasyFactory easyFactory;

	@Reference
	private GroupAddressRepository repository;

	/** map of the existing configurations */
	private Map<Class<?>, Object> mapConfigurations;

	// Subset of the map values that implement ConfigurationWithCaching; event handling and
	// installation opening go through this list.
	private Collection<ConfigurationWithCaching<?>> configurationsWithCaching;

	// Read at activation and replaced by each event that carries a mode; each configuration keeps
	// its own copy from construction and learns of changes through handleDownloadUpdatedEvent.
	private RequestProcessingMode requestProcessingMode;

	/**
	 * init the factory
	 */
	@Activate
	protected void activate() {
		// The mode has to be known first, because each configuration constructor receives it.
		requestProcessingMode = this.loadRequestProcessingModeFromPersistence();
		logger.debug("RequestManager: After initialization from peristence processing mode is: {}",
				requestProcessingMode);
		// The caching manager is loaded before the configurations exist, because their
		// constructors already ask it for the stored id lists.
		this.cachingManager.loadFromPersistence();
		this.initConfigurations();
		// Has to follow initConfigurations, since it scans the map that call fills.
		this.initConfigurationsWithCaching();
		// Reloads each caching configuration's id list from the caching manager, in batch mode
		// only.
		this.setCachedIdsFromConfiguration();
	}

	/**
	 * init the map of configurations
	 */
	private void initConfigurations() {
		// A new map replaces any earlier one, so each interface key maps to exactly one instance
		// created here.
		this.mapConfigurations = new HashMap<Class<?>, Object>();
		this.mapConfigurations
				.put(ChannelConfiguration.class, new ChannelConfigurationImpl(
						this.configTreePersistenceService, this.cachingManager, this.requestProcessingMode,
						this.easyFactory));
		this.mapConfigurations.put(CouplerConfigurationPersistence.class,
				new CouplerConfigurationPersistenceImpl(this.configTreePersistenceService, this.cachingManager,
						this.requestProcessingMode, this.repository));
		this.mapConfigurations.put(LinkConfiguration.class, new LinkConfigurationImpl(
				this.configTreePersistenceService, this.cachingManager, this.requestProcessingMode,
				this.easyFactory));
		this.mapConfigurations.put(ProductConfiguration.class,
				new ProductConfigurationImpl(this.configTreePersistenceService, this.cachingManager,
						this.requestProcessingMode, this.easyFactory));
		// Created with only the persistence service, without the caching manager or the mode.
		this.mapConfigurations.put(RelearningConfiguration.class,
				new RelearningConfigurationImpl(this.configTreePersistenceService));
	}

	/**
	 * collect the configurations which support caching
	 */
	private void initConfigurationsWithCaching() {
		this.configurationsWithCaching = new ArrayList<ConfigurationWithCaching<?>>();
		for (final Object configuration : this.mapConfigurations.values()) {
			// A raw instanceof check and cast are used because the map stores its values as
			// Object; which entries pass depends on the interfaces each class implements.
			if (configuration instanceof ConfigurationWithCaching) {
				this.configurationsWithCaching.add((ConfigurationWithCaching) configuration);
			}
		}
	}

	/**
	 * in batch mode, reload the cached entity ids of each configuration
	 */
	private void setCachedIdsFromConfiguration() {
		// In direct mode the id lists are left as they are.
		if (RequestProcessingMode.BATCH.equals(this.requestProcessingMode)) {
			for (final ConfigurationWithCaching<?> configuration : this.configurationsWithCaching) {
				configuration.loadCachedEntityIds();
			}
		}
	}

	/**
	 *
	 * @param <T>
	 * @param configurationClass
	 * @return the instance of the matching configuration
	 */
	@SuppressWarnings("unchecked")
	private synchronized <T> Object get(final Class<T> configurationClass) {
		// Returns null for a class that was never registered; each public getter casts this result
		// to its own interface.
		return this.mapConfigurations.get(configurationClass);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getChannelConfiguration()
	 */
	public ChannelConfiguration getChannelConfiguration() {
		return (ChannelConfiguration) this.get(ChannelConfiguration.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getCouplerConfiguration()
	 */
	public CouplerConfigurationPersistence getCouplerConfiguration() {
		return (CouplerConfigurationPersistence) this.get(CouplerConfigurationPersistence.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getLinkConfiguration()
	 */
	public LinkConfiguration getLinkConfiguration() {
		return (LinkConfiguration) this.get(LinkConfiguration.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getProductConfiguration()
	 */
	public ProductConfiguration getProductConfiguration() {
		return (ProductConfiguration) this.get(ProductConfiguration.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getRelearningConfiguration()
	 */
	public RelearningConfiguration getRelearningConfiguration() {
		return (RelearningConfiguration) this.get(RelearningConfiguration.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.txa100.easy.configuration.EasyConfigurationFactory#getConfigurationsWithCaching()
	 */
	public synchronized Collection<ConfigurationWithCaching<?>> getConfigurationsWithCaching() {
		// Returns the list field itself, so callers iterate the same list the component holds.
		return this.configurationsWithCaching;
	}

	/**
	 * Initializes the processing mode of the RequestManager from persistence.
	 * 
	 * @return the initialized RequestProcessingMode.
	 */
	private RequestProcessingMode loadRequestProcessingModeFromPersistence() {
		try {
			// Reads the RequestManager node of the PlatformConfiguration entity.
			Map<String, Map<String, Object>> conf = configTreePersistenceService
					.getEntity("PlatformConfiguration", "RequestManager");

			// The returned map is keyed by node name, so the node's properties sit under
			// "RequestManager".
			if (conf != null && conf.containsKey("RequestManager")) {
				RequestManagerConfiguration rMCfg = new RequestManagerConfiguration();
				rMCfg.fromMap(conf.get("RequestManager"));
				return rMCfg.getProcessingMode();
			}
		}
		catch (PersistenceException e) {
			// A persistence failure is logged at debug level and falls through to the default
			// mode.
			logger.debug("RequestManager: An error occured while trying to load component configuration.", e);
		}

		// Reached when the result is null, lacks the node, or could not be read.
		return RequestManagerConfiguration.DEFAULT_PROCESS_MODE;
	}

	/**
	 * update the request processing mode and the caching of each configuration from the download
	 * updated event
	 */
	public void doHandleEvent(final Event event) {
		// An event without a mode property leaves the stored mode and all caching unchanged.
		final RequestProcessingMode processingMode = this.getProcessingMode(event);
		if (processingMode != null) {
			this.requestProcessingMode = processingMode;
			// download in direct mode, clean the caching manager
			if (RequestProcessingMode.DIRECT.equals(processingMode)) {
				// Every cached entity is removed from the caching manager before the
				// configurations are told about direct mode.
				this.cachingManager.clean();
			}
			for (final ConfigurationWithCaching<?> configurationWithCaching : this
					.getConfigurationsWithCaching()) {
				// Each configuration compares this with its own stored mode. If batch mode stays
				// the same, it drops its cached entities and rebuilds its id list. If the mode
				// changes, it builds or clears its id list through cacheIds and stores the new
				// mode.
				configurationWithCaching.handleDownloadUpdatedEvent(this.requestProcessingMode);
			}
		}
	}

	/**
	 *
	 * @param event
	 * @return the RequestProcessingMode contained in the download updated, event or null if there is
	 *         no mode in the event
	 */
	private RequestProcessingMode getProcessingMode(final Event event) {
		// The property is cast to Integer before RequestProcessingMode.getEnum maps it, so a value
		// of another type, such as a Long, throws ClassCastException.
		if (event.getProperty("mode") != null) {
			return RequestProcessingMode.getEnum(
					(Integer) event.getProperty("mode"));
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onBeforeOpening(java.lang
	 * .Long)
	 */
	public void onBeforeOpening(final Long installationId) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onBeforeClosing(java.lang
	 * .Long)
	 */
	public void onBeforeClosing(final Long installationId) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onAfterOpening(java.lang
	 * .Long)
	 */
	public void onAfterOpening(final Long installationId) {
		// reload all caching entities after opening
		this.cachingManager.loadFromPersistence();
		// Has to run after the caching manager reload, since loadCachedEntityIds reads the id
		// lists from it.
		this.setCachedIdsFromConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onAfterClosing(java.lang
	 * .Long)
	 */
	public void onAfterClosing(final Long installationId) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onOpenFailed(java.lang
	 * .Long)
	 */
	public void onOpenFailed(final Long installationId) {
		// do nothing

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.knxng.services.installation.InstallationSwitcherListener#onCloseFailed(java.lang
	 * .Long)
	 */
	public void onCloseFailed(final Long installationId) {
		// do nothing
	}

	/**
	 * @param configTreePersistenceService
	 *          the configTreePersistenceService to set
	 */
	protected void bindConfigTreePersistenceService(final PersistenceService configTreePersistenceService) {
		// Only this field changes; configurations that were already built keep the service they
		// were given.
		this.configTreePersistenceService = configTreePersistenceService;
	}

	protected void unbindConfigTreePersistenceService(final PersistenceService service) {
		// Identity comparison keeps a late unbind of a replaced service from clearing the one
		// bound after it.
		if (this.configTreePersistenceService == service) {
			this.configTreePersistenceService = null;
		}
	}

	/**
	 * @param cachingManager
	 *          the cachingManager to set
	 */
	protected void bindCachingManager(final CachingManager cachingManager) {
		// Configurations created at activation still hold the caching manager they were
		// constructed with.
		this.cachingManager = cachingManager;
	}

	protected void unbindCachingManager(final CachingManager manager) {
		// Cleared only if the manager being removed is still the current one.
		if (this.cachingManager == manager) {
			this.cachingManager = null;
		}
	}

	/**
	 * @param easyFactory
	 *          the easyFactory to set
	 */
	protected void bindEasyFactory(final EasyFactory easyFactory) {
		// Only this field changes; configurations created earlier keep their own factory
		// reference.
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(final EasyFactory factory) {
		// Cleared only if the factory being removed is still the current one.
		if (this.easyFactory == factory) {
			this.easyFactory = null;
		}
	}

	/**
	 * @param repository
	 *          the repository to set
	 */
	protected void bindRepository(final GroupAddressRepository repository) {
		// The coupler configuration created earlier keeps the repository it was given.
		this.repository = repository;
	}

	protected void unbindRepository(final GroupAddressRepository repository) {
		// Cleared only if the repository being removed is still the current one.
		if (this.repository == repository) {
			this.repository = null;
		}
	}
}
