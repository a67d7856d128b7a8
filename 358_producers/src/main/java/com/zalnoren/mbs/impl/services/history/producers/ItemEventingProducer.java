package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.impl.services.history.producers.ItemEventingProducerHandler.HandlerType;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eventing producer allowing capturing of history entries for property change 
 * or operation execution.
 */
public class ItemEventingProducer implements HistoryConfigurationListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ItemEventingProducer.class);
	/**
	 * Only configurations in the fim eventing group are delivered to this producer.
	 */
	private static final String CONFIG_FILTER = "(configuration.group=mbs/history/eventing/fim)";

	private final BundleContext bc;
	private final HistoryAdmin historyAdmin;
	private final FunctionalItemHelper fiHelper;
	
	/** Map of history configuration IDs and handlers/listeners currently applied for them. */
	private final Map<String, ItemEventingProducerHandler> handlers;
	/** Map of history configuration IDs and OSGi service registrations for the event handlers currently applied for them. */
	private final Map<String, ServiceRegistration<EventHandler>> regs;
	/** OSGi service registration for this instance as a {@linkplain HistoryConfigurationListener} service. */
	private ServiceRegistration<HistoryConfigurationListener> configListenerReg;

	
	/**
	 * Creates new instance.
	 * @param bc
	 * @param historyAdmin
	 * @param fiHelper
	 */
	public ItemEventingProducer(BundleContext bc, HistoryAdmin historyAdmin, FunctionalItemHelper fiHelper) {
		this.bc = bc;
		this.historyAdmin = historyAdmin;
		this.fiHelper = fiHelper;
		
		this.handlers = new HashMap<String, ItemEventingProducerHandler>();
		this.regs = new HashMap<String, ServiceRegistration<EventHandler>>();
		
		Dictionary<String, String> regProps = new Hashtable<String, String>(1, 1.0f);
		regProps.put("filter", CONFIG_FILTER);
		this.configListenerReg = bc.registerService(HistoryConfigurationListener.class, this, regProps);
		
		LOGGER.debug("Functional Item Eventing Producer created.");
	}

	/**
	 * Stops this producer and unregisters it provided services.
	 */
	public void unregister() {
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
		LOGGER.debug("Functional Item Eventing Producer unregistered.");
	}

	public void configurationAdded(HistoryConfiguration config) {
		synchronized (this) {
			if (this.handlers.containsKey(config.getId())) {
				return;
			}
			registerEventHandler(config);
		}
		LOGGER.debug("Configuration added: {}", config);
	}

	public void configurationUpdated(HistoryConfiguration config) {
		synchronized (this) {
			ItemEventingProducerHandler handler = this.handlers.get(config.getId());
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
	 * Registers an event handler with the osgi event admin service. (to start receiving OSGi events)
	 * @param config the configuration object to be used 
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
	 * Sets up the handler and registers it with the {@linkplain BundleContext} 
	 * @param config the history configuration object currently in effect
	 */
	private void registerEventHandler0(HistoryConfiguration config) {
		try {
			// Type and filter are worked out first, so an ambiguous or malformed configuration
			// fails before any handler exists.
			HandlerType type = getHandlerType(config);
			String filter = createFilter(type, config);

			final ItemEventingProducerHandler eventHandler = new ItemEventingProducerHandler(
							type, this.historyAdmin, this.fiHelper);
			
			updateConfiguration(eventHandler, config);

			Dictionary<String, String> regProps = new Hashtable<String, String>(2, 1.0f);
			// The handler type alone chooses the topic, so a type change always needs a new
			// registration.
			String eventTopic = (type == HandlerType.PROPERTY_CHANGED ? 
					"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"
					: "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
			regProps.put(EventConstants.EVENT_TOPIC, eventTopic);
			regProps.put(EventConstants.EVENT_FILTER, filter);
			
			ServiceRegistration<EventHandler> reg = 
				this.bc.registerService(EventHandler.class, eventHandler, regProps);
			
			this.handlers.put(config.getId(), eventHandler);
			this.regs.put(config.getId(), reg);
			
		} catch (Exception e) {
			LOGGER.error("Failed to apply configuration with id " + config.getId() + 
					" and group " + config.getGroup() + ". Configuration will be ignored.", e);
		}
	}
	
	/**
	 * Unregisteres the current event handler for the configuration 
	 * @param configId the configuration's id
	 */
	private void unregisterEventHandler(String configId) {
		this.handlers.remove(configId);
		ServiceRegistration<EventHandler> reg = this.regs.remove(configId);
		if (reg != null) {
			reg.unregister();
		}
	}
	
	/**
	 * Checks whether the configuration has changed WRT the current one.
	 * <br>The properties used for the comparison in regards to the {@linkplain HandlerType} are: 
	 * <ul>
	 * <li>Property Changed Handlers - {@code property.name}</li>
	 * <li>Operation Executed Handlers - {@code operation.name}</li>
	 * <li>Common Handler Properties - {@code uid}, {@code name}, {@code objectClass}, {@code tags}, {@code attributes}</li>
	 * </ul>
	 * @param newConfiguration the new configuration object
	 * @return true if a new event handler registration has to be created according to the new configuration
	 */
	private boolean requiresRegistration(HistoryConfiguration newConfiguration) {
		ServiceRegistration<EventHandler> reg = this.regs.get(newConfiguration.getId());
		if (reg == null) {
			return true;
		}
		
		//From here to down - we have a DIFFERENT configuration for an already existing id
		
		ItemEventingProducerHandler handler = this.handlers.get(newConfiguration.getId());
		
		//Check configuration type
		HandlerType newType;
		try {
			newType = getHandlerType(newConfiguration);
		} catch (Exception e) {
			LOGGER.debug("Failed to detect configuration type", e);
			// An unparsable new configuration forces re-registration, where registerEventHandler0
			// then logs and drops it.
			return true;
		}
		if (handler.getType() != newType) {
			return true;
		}
		
		ServiceReference<EventHandler> ref = reg.getReference();
		String filter = (String) ref.getProperty(EventConstants.EVENT_FILTER);
		String newFilter;
		try {
			newFilter = createFilter(newType, newConfiguration);
		} catch (Exception e) {
			LOGGER.debug("Failed to create filter", e);
			return true;
		}
		// The rebuilt filter string is compared textually, so reordered tags or attributes count
		// as a change.
		return filter != null ? 
			(!filter.equals(newFilter)) :
			(newFilter != null);	
	}
	
	/**
	 * Updates the configuration of the current history entry producer handler.
	 */
	private static void updateConfiguration(ItemEventingProducerHandler handler, HistoryConfiguration config) {
		String valueProperty = null;
		
		Map<String, String> props = config.getProperties();
		
		// Unlike the general producer, props is not checked for null here; getHandlerType runs
		// first during registration, and requiresRegistration returns true before this is reached
		// when props is null.
		valueProperty = props.get("value");
		
		handler.setConfiguration(config.getId(), config.getGroup(), 
				valueProperty, config.getNamespacePattern(), config.getTokenPatterns());
	}

	/**
	 * Resolves the history handler's type by the given history configuration
	 * @throws IllegalArgumentException if the properties are missing or not exactly one of
	 * the property name and the operation name is specified
	 */
	private static HandlerType getHandlerType(HistoryConfiguration config) {
		Map<String, String> props = config.getProperties();
		if (props == null) {
			throw new IllegalArgumentException("Configuration properties are missing.");
		}
		// Get properties to get the type of the configuration
		String propertyName = props.get("property.name");
		String operationName = props.get("operation.name");
		
		//Check for ambiguous configuration
		if (propertyName != null) {
			if (operationName != null) {
				throw new IllegalArgumentException(
						"Ambiguous configuration. Exactly one of the property name or operation name should be specified.");
			}
		} else if (operationName == null) {
			// Exactly one of property.name and operation.name must be set; both or neither are
			// rejected.
			throw new IllegalArgumentException(
					"Ambiguous configuration. Either property name or operation name should be specified.");
		}
		
		if (propertyName != null) {
			return HandlerType.PROPERTY_CHANGED;
		} else {
			return HandlerType.OPERATION_EXECUTED;
		}
	}
	
	/**
	 * Creates event filter for the registration of a new history handler
	 * based on the provided configuration
	 * @param type the handler type
	 * @param config the configuration object provided by the framework
	 * @return the resolved filter
	 */
	private static String createFilter(HandlerType type, HistoryConfiguration config) {
		Map<String, String> props = config.getProperties();
		
		StringBuilder sb = new StringBuilder();
		if (type == HandlerType.PROPERTY_CHANGED) {
			appendClause(sb, props, "property.name");
		} else {
			appendClause(sb, props, "operation.name");
		}
		
		// The first clause is always present because getHandlerType guarantees its key; multiple
		// records whether any further clause was added.
		boolean multiple = false;
		multiple |= appendClause(sb, props, "uid");
		multiple |= appendClause(sb, props, "name");
		multiple |= appendClause(sb, props, "objectClass");
		
		String tags = props.get("tags");
		if (tags != null) {
			JSONArray jsonArr = new JSONArray(tags);
			int len = jsonArr.length();
			if (len > 0) {
				multiple = true;
				for (int i = 0; i < len; i++) {
					// Each tag becomes its own (tags=value) clause, so an event must match all
					// listed tags.
					appendClause(sb, "tags", jsonArr.getString(i));
				}
			}
		}
		
		String attributes = props.get("attributes");
		if (attributes != null) {
			JSONObject jsonObject = new JSONObject(attributes);
			if (jsonObject.length() > 0) {
				multiple = true;
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					// Each attribute key and value form an equality clause ANDed with the rest.
					appendClause(sb, key, jsonObject.getString(key).toString());
				}
			}
		}
		
		if (multiple) {
			// Wraps the clauses as (&...) only when there are two or more; for example
			// (property.name=x)(uid=y) becomes (&(property.name=x)(uid=y)), while a single clause
			// stays bare.
			sb.insert(0, '(').insert(1, '&');
			sb.append(')');
		}
		
		return sb.toString();
	}
	
	/**
	 * Appends a clause to the given filter string builder. For example: "(key=value)"
	 * @param sb the filter string builder
	 * @param props the history configuration properties
	 * @param key the clause key
	 * @return true if the clause was appended
	 */
	private static boolean appendClause(StringBuilder sb, Map<String, String> props, String key) {
		String value = props.get(key);
		if (value != null) {
			appendClause(sb, key, value);
			return true;
		}
		return false;
	}
	
	/**
	 * Appends a clause to the given filter string builder. For example: "(key=value)"
	 * @param sb the filter string builder
	 * @param key the clause key 
	 * @param value the clause value
	 */
	private static void appendClause(StringBuilder sb, String key, String value) {
		// Keys and values go in as given, with no escaping of filter special characters.
		sb.append('(')
		.append(key)
		.append('=')
		.append(value)
		.append(')');
	}
}
