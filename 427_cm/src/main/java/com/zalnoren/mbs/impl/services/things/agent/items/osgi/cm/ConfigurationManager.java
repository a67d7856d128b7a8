/*
 * Declarative Services component, activated only once a configuration exists for its pid, that
 * wires a FilterHandler, a ConfigurationFactoryImpl and a ConfigurationListener together. On
 * activation it builds the filter from the "filter" property, registers the factory with the
 * functional item admin and makes it the filter's listener, registers the configuration listener
 * as a service, and then calls initConfigItems. Deactivation undoes these steps in reverse order.
 * A modification only replaces the filter. Each lifecycle step runs privileged when a
 * SecurityManager was present at class load.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic component for monitoring and managing configurations in Configuration
 * admin.
 */
@Component(name = "ConfigurationManager", //
        configurationPid = "com.zalnoren.mbs.thing.agent.items.osgi.cm.pid", //
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class ConfigurationManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

	/**
	 * Read once when the class loads, so installing or removing a security manager later does not
	 * change whether the lifecycle methods run privileged.
	 */
	private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

	@Reference
	private volatile FunctionalItemAdminSpi fiAdminSpi;

	/**
	 * This, metaTypeUtils and metaDataManager are only handed to ConfigurationFactoryImpl in
	 * startSecure.
	 */
	@Reference
	private volatile ConfigurationAdmin configurationAdmin;
	
	@Reference
	private MetaTypeUtils metaTypeUtils;
	
	@Reference
	private MetaDataManager metaDataManager;

	/**
	 * Holds the filter that selects the configurations which are managed as
	 * configuration items.
	 */
	private FilterHandler filterHandler;

	/**
	 * Thing item factory, responsible for creating/managing/deleting
	 * ConfigurationItems
	 */
	private ConfigurationFactoryImpl configurationItemFactory;

	/**
	 * Set together with configListenerRegistration in startSecure; stopSecure tests only this
	 * field before unregistering.
	 */
	private ConfigurationListener configListener;

	private ServiceRegistration<ConfigurationListener> configListenerRegistration;

	/**
	 * Declarative Services creates the component through this public no-argument constructor.
	 */
	public ConfigurationManager() {

	}

	@Activate
	public void start(BundleContext context, Map<String, Object> properties) {
		LOGGER.debug("Enabling configuration management...");

		if (SECURITY_MANAGER != null) {
			// Runs the setup with this bundle's permissions rather than those of the code that
			// triggered activation.
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				startSecure(context, properties);
				return null;
			});
		} else {
			startSecure(context, properties);
		}
	}

	private void startSecure(BundleContext context, Map<String, Object> properties) {
		// The factory takes the filter handler in its constructor, so the filter must be built
		// first.
		filterHandler = new FilterHandler(context, properties.get("filter"));
		configurationItemFactory = new ConfigurationFactoryImpl(configurationAdmin, metaTypeUtils,
				metaDataManager, filterHandler);
		configurationItemFactory.register(context, fiAdminSpi);
		// The factory becomes the filter listener only after it has been registered.
		filterHandler.setListener(configurationItemFactory);
		configListener = new ConfigListener(configurationItemFactory);
		// Registered with no service properties, and before initConfigItems runs.
		configListenerRegistration = context.registerService(ConfigurationListener.class, configListener, null);
		configurationItemFactory.initConfigItems();

		LOGGER.info("Configuration management enabled.");
	}

	@Deactivate
	public void stop() {
		LOGGER.debug("Disabling configuration management...");

		if (SECURITY_MANAGER != null) {
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				stopSecure();
				return null;
			});
		} else {
			stopSecure();
		}
	}

	/**
	 * Each field is checked for null and cleared, so the method skips whatever was never created
	 * or was already released by an earlier stop.
	 */
	private void stopSecure() {
		if (configListener != null) {
			configListenerRegistration.unregister();
			configListener = null;
		}
		if (filterHandler != null) {
			// Detaching the listener before unregistering the factory keeps a filter update from
			// reaching a factory that is being torn down.
			filterHandler.setListener(null);
			filterHandler = null;
		}
		if (configurationItemFactory != null) {
			configurationItemFactory.unregister();
			configurationItemFactory = null;
		}

		LOGGER.info("Configuration management disabled.");
	}

	/**
	 * Update the filter for the configuration admin managed elements.
	 *
	 * @param properties
	 *            the updated filter properties
	 */
	@Modified
	public void updated(Map<String, Object> properties) {
		// updateFilter notifies the factory only when both the string and the resulting Filter
		// differ from the current ones; for example, changing "" to an unparsable string yields
		// the never-matching filter both times, so nothing is notified.
		if (SECURITY_MANAGER != null) {
			AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
				filterHandler.updateFilter(properties.get("filter"));
				return null;
			});
		} else {
			filterHandler.updateFilter(properties.get("filter"));
		}
	}

}
