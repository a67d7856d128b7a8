package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eventing producer allowing capturing of history entries for any event available
 * in the OSGi framework.
 */
public class GeneralEventingProducer implements HistoryConfigurationListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GeneralEventingProducer.class);
	private static final String CONFIG_FILTER = "(configuration.group=mbs/history/eventing)";
	
	private final BundleContext bc;
	private final HistoryAdmin historyAdmin;
	private final FunctionalItemHelper fiHelper;
	/** Map of history configuration IDs and handlers/listeners currently applied for them. */
	private final Map<String, GeneralEventingProducerHandler> handlers;
	/** Map of history configuration IDs and OSGi service registrations for the event handlers currently applied for them. */
	private final Map<String, ServiceRegistration<EventHandler>> regs;
	/** OSGi service registration for this instance as a {@linkplain HistoryConfigurationListener} service. */
	private ServiceRegistration<HistoryConfigurationListener> configListenerReg;
	

	/**
	 * Creates new instance.
	 * 
	 * @param bc
	 * @param historyAdmin
	 * @param fiHelper
	 */
	public GeneralEventingProducer(BundleContext bc, HistoryAdmin historyAdmin, FunctionalItemHelper fiHelper) {
		this.bc = bc;
		this.historyAdmin = historyAdmin;
		this.fiHelper = fiHelper;
		
		this.handlers = new HashMap<String, GeneralEventingProducerHandler>();
		this.regs = new HashMap<String, ServiceRegistration<EventHandler>>();
		
		// Registered with a filter on configuration.group so only configurations of this group
		// reach the callbacks.
		Dictionary<String, String> regProps = new Hashtable<String, String>(1, 1.0f);
		regProps.put("filter", CONFIG_FILTER);
		this.configListenerReg = 
			bc.registerService(HistoryConfigurationListener.class, this, regProps);
		
		LOGGER.debug("General Eventing Producer created.");
	}

	/**
	 * Stops this producer and unregisters it provided services.
	 */
	public void unregister() {
		// Same monitor as the configuration callbacks, so no handler can be registered while the
		// registrations are being torn down.
		synchronized (this) {
			if (this.configListenerReg != null) {
				this.configListenerReg.unregister();
				this.configListenerReg = null;
			}
			
			for (Map.Entry<String, ServiceRegistration<EventHandler>> regEntry : this.regs.entrySet()) {
				regEntry.getValue().unregister();
			}
			this.handlers.clear();
			this.regs.clear();
			
		}
		LOGGER.debug("General Eventing Producer unregistered.");
	}

	public void configurationAdded(HistoryConfiguration config) {
		synchronized (this) {
			// A repeated add for a known id is ignored; changes must come through
			// configurationUpdated.
			if (this.handlers.containsKey(config.getId())) {
				return;
			}
			registerEventHandler(config);
		}
		LOGGER.debug("Configuration added: {}", config);
	}

	public void configurationUpdated(HistoryConfiguration config) {
		synchronized (this) {
			GeneralEventingProducerHandler handler = this.handlers.get(config.getId());
			if (handler == null) {
				registerEventHandler(config);
				
			} else if (requiresRegistration(config)) {
				unregisterEventHandler(config.getId());									
				registerEventHandler(config);
				
			} else { 
				try {					
					updateConfiguration(handler, config);
				} catch (Exception e) {
					LOGGER.error("Failed to apply configuration with id " + config.getId() + 
							" and group " + config.getGroup() + ". Configuration will be ignored.", e);
					// A configuration that fails to apply removes the old handler instead of
					// leaving it on stale settings.
					unregisterEventHandler(config.getId());
					return;
				}   
			}
		}
		LOGGER.debug("Configuration updated: {}", config);
	}

	public void configurationRemoved(String configId) {
		synchronized (this) {
			unregisterEventHandler(configId);		
		}
		LOGGER.debug("Configuration removed: {}", configId);
	}
	
	/**
	 * Registers new event handler 
	 * @param config the configuration whose ID is used as key in the {@linkplain GeneralEventingProducer#handlers} and the {@linkplain GeneralEventingProducer#regs} maps.
	 */
	private void registerEventHandler(final HistoryConfiguration config) {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				registerEventHandler0(config);
				return null;
			}
		});
	}
	
	/**
	 * Registers new event handler 
	 * @param config the configuration whose ID is used as key in the {@linkplain GeneralEventingProducer#handlers} and the {@linkplain GeneralEventingProducer#regs} maps.
	 */
	private void registerEventHandler0(HistoryConfiguration config) {		
		// The handler is configured before registration, so it never receives an event without a
		// valid configuration.
		GeneralEventingProducerHandler eventHandler = new GeneralEventingProducerHandler(this.historyAdmin, this.fiHelper.getConverter());

		try {
			updateConfiguration(eventHandler, config);
			
			Map<String, String> props = config.getProperties();
			String topic = props.get("topic");
			// Topic is mandatory; on failure nothing is put into the maps and the error is only
			// logged.
			if (topic == null) {
				throw new IllegalArgumentException(
						"The topic property cannot be null.");
			}
			String filter = props.get("filter");

			Dictionary<String, String> regProps = new Hashtable<String, String>(2, 1.0f);
			regProps.put(EventConstants.EVENT_TOPIC, topic);
			if (filter != null) {
				regProps.put(EventConstants.EVENT_FILTER, filter);
			}
			ServiceRegistration<EventHandler> reg = this.bc
					.registerService(EventHandler.class, eventHandler, regProps);
			
			// Both maps are filled only after a successful registration, keeping handlers and regs
			// in step.
			this.handlers.put(config.getId(), eventHandler);
			this.regs.put(config.getId(), reg);
		} catch (Exception e) {
			LOGGER.error("Failed to apply configuration with id " + config.getId() + 
					" and group " + config.getGroup() + ". Configuration will be ignored.", e);
		}
	}

	/**
	 * Removes the given handler from the local cache and from
	 * the OSGi service registry.
	 * 
	 * @param configId the configuration id corresponding to the event handler
	 */
	private void unregisterEventHandler(String configId) {
		// Safe to call for unknown ids; both removals then do nothing.
		this.handlers.remove(configId);
		
		ServiceRegistration<EventHandler> reg = this.regs.remove(configId);
		if (reg != null) {
			reg.unregister();
		}
	}
	
	/**
	 * Checks whether the event topic or filter of the configuration differ from the current registration.
	 * 
	 * @param newConfiguration the new configuration object
	 * @return true if the event handler has to be registered again
	 */
	private boolean requiresRegistration(HistoryConfiguration newConfiguration) {
		ServiceRegistration<EventHandler> reg = this.regs.get(newConfiguration.getId());
		if (reg == null) {
			return true;
		}
		
		//From here to down - we have a DIFFERENT configuration for an already existing id
		
		Map<String, String> newProps = newConfiguration.getProperties();
		// Missing properties report no change here; updateConfiguration then throws and the
		// handler is removed by the caller.
		if (newProps == null) {
			return false;
		}
		
		ServiceReference<EventHandler> ref = reg.getReference();
		
		//Check event topic
		String topic = (String) ref.getProperty(EventConstants.EVENT_TOPIC);
		String newTopic = newProps.get("topic");
		// The stored topic is never null because registration rejects a null topic; a null new
		// topic counts as a change.
		if (!topic.equals(newTopic)) {
			return true;
		}
		
		//Check event topic filter
		String filter = (String) ref.getProperty(EventConstants.EVENT_FILTER);
		String newFilter = newProps.get("filter");
		// Null-aware comparison: two absent filters mean no change, one present and one absent
		// means re-registration.
		return filter != null ? 
				(!filter.equals(newFilter)) :
				(newFilter != null);		
	}

	/**
	 * Applies the given configuration to the handler.
	 */
	private static void updateConfiguration(GeneralEventingProducerHandler handler, HistoryConfiguration config) {
		Map<String, String> props = config.getProperties();
		if (props == null) {
			throw new IllegalArgumentException("Configuration properties are missing.");
		}
		
		String valueProperty = props.get("value");
		
		handler.setConfiguration(config.getId(), config.getGroup(), valueProperty, config.getNamespacePattern(), config.getTokenPatterns());
	}

}
