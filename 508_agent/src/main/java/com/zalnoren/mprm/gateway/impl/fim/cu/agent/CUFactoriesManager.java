package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.config.FIGroupingConfig;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.config.FIGroupingConfigsSet;
import com.zalnoren.util.ref.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This manager manages the registration of different CUFactories (one for each object class).
 * 
 */
public class CUFactoriesManager implements FunctionalItemListener, EventHandler {
	
	private static final String OPTIONAL_PROPERTY_ORIGINATOR_TIMESTAMP = "originator.timestamp";
	
	private final BundleContext bc;
	private final Logger logger; 
	
	/** A map, holding the FunctionalItemsCUFactories for all object classes. Key is object class, value is the registered factory */
	private final Map<String, FunctionalItemsCUFactory> fiCUFactories = new HashMap<String, FunctionalItemsCUFactory>();
	
	private ServiceRegistration eventHandlerRegistration;
	
	private final FIGroupingConfigsSet groupingConfigs;

	private final FunctionalItemAdmin fiAdmin;

	/**
	 * Creates new CUFactoriesManager
	 * @param bc
	 * @param log
	 * @param fiAdmin
	 * @param groupingConfigs  
	 */
	public CUFactoriesManager(BundleContext bc, Log log, 
			FunctionalItemAdmin fiAdmin, Set<FIGroupingConfig> groupingConfigs) {
		this.bc = bc;
		// The configs are fixed for this manager's lifetime; Activator replaces the whole manager
		// when they change.
		this.groupingConfigs = new FIGroupingConfigsSet(groupingConfigs);
		this.logger = new Logger(log, "CUFactoriesManager");
		this.fiAdmin = fiAdmin;
	}
	
	/**
	 * Starts the CUFactoriesManager
	 */
	public void open() { 
		fiAdmin.addFunctionalItemListener(this); 
		registerEventHandler();
		if (logger.isDebugON()) {
			logger.debug("Started"); 
		}
	}
	
	/**
	 * Stops the CUFactoriesManager
	 */
	public void close() {
		if (logger.isDebugON()) {
			logger.debug("Closing...");
		}
		
		fiAdmin.removeFunctionalItemListener(this);
		if (eventHandlerRegistration != null) {
			eventHandlerRegistration.unregister();
		}
		closeFIFactories();
		
		if (logger.isDebugON()) {
			logger.debug("Stopped");
		}
	}
	
	public void handleEvent(Event event) {
		// relay the event to subscribed FunctionalItemsCUFactories
		try {
			String functionalItemUID = (String) event.getProperty("uid");
			if (functionalItemUID == null) {
				logger.error("FunctionalItem UID not available in event properties: " + Utils.eventPropertiesToString(event) + "!", null);
				return;
			}
			
			// Events for items whose object class is unknown to fiAdmin are silently dropped.
			String objectClass = fiAdmin.getObjectClass(functionalItemUID);
			if (objectClass == null) {
				return;
			}
			
			// Locks on the interned class name so that events, additions and removals for one
			// object class are serialised without holding fiCUFactories across factory calls.
			synchronized (objectClass.intern()) {
				FunctionalItemsCUFactory cuFactory = null;
				
				synchronized (fiCUFactories) {
					cuFactory = fiCUFactories.get(objectClass);
				}
				
				if (cuFactory != null) {
					// check event type
					String topic = event.getTopic();
					if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
						// functional item property changed event
						handlePropertyChangedEvent(cuFactory, functionalItemUID, event);
					}
					else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic)) {
						// functional item operation executed event
						handleOperationExecutedEvent(cuFactory, functionalItemUID, event); 
					}
				}
				else {
					logger.error("Error while handling event '" + event + "': FunctionalItemsCUFactory not found for '" + objectClass + "'!", null);
				}
			} // sync on object class lock
		}
		catch(Throwable t) {
			logger.error("Error while processing event " + event + "!", t);
		}
	}
	
	public void functionalItemAdded(String objectClass, FunctionalItem item) {
		
		synchronized (objectClass.intern()) {
			try {
				FunctionalItemsCUFactory cuFactory = null;
				
				synchronized (fiCUFactories) {
					cuFactory = fiCUFactories.get(objectClass);
					
					if (cuFactory == null) {
						cuFactory = createObjectClassCUFactory(objectClass, item); 
						fiCUFactories.put(objectClass, cuFactory);
						cuFactory.open();
					}
					else {
						ItemMetadata newItemMetaData = item.getItemMetadata();
						String newVersion = newItemMetaData.getVersion();
						// When the metadata version changes, the old factory is closed and
						// replaced before the item is passed on. For example, a factory at "1.0"
						// receiving an item at "1.1" is rebuilt.
						if (!cuFactory.getObjectClassVersion().equals(newVersion)) { 
							// remove existing object class factory, create a new one and register the FIs
							cuFactory.close();
							cuFactory = createObjectClassCUFactory(objectClass, item);
							fiCUFactories.put(objectClass, cuFactory);
							
							cuFactory.open(); 
							if (logger.isDebugON()) {
								logger.debug("MetaData version for '" + objectClass + "' changed to '" + newVersion + "'.", null);
							}
						}
					}
				}	
				
				// Called outside the fiCUFactories lock but still under the per-class lock.
				cuFactory.functionalItemAdded(item);
			}
			catch (Exception ex) {
				logger.error("Error on FunctionItem registration!", ex);
			}
		}
	}
	
	public void functionalItemRemoved(String objectClass, FunctionalItem item) {
				
		synchronized (objectClass.intern()) {
			synchronized (fiCUFactories) {
				FunctionalItemsCUFactory fiCUFactory = fiCUFactories.get(objectClass);
				if (fiCUFactory != null) {
					fiCUFactory.functionalItemRemoved(item);
					
					// if there are no more FunctionalItems:
					// (1) Close the factory
					// (2) Remove it from the map
					String[] remainingItems = fiAdmin.filterControlUnits(
										objectClass, null);
					// A null or empty result means no item of this class remains, so its factory
					// is closed and dropped. The next add for that class recreates the factory.
					if (remainingItems == null || remainingItems.length == 0) {
						fiCUFactory.close();
						fiCUFactories.remove(objectClass);
					}
				}
				else {
					logger.error("Error on functional item removed: FunctionalItemsCUFactory not found for object class " +
							  "'" + objectClass + "'", null);
				}
			}
		}
	}
	
	///////////////////////////////
	///// Private Methods ////
	///////////////////////////////
	
	private void registerEventHandler() {
		// create and register an event handler for all internal FunctionalItemAdmin events (like PropertyChanged, OperationExecuted); 
		// which will be relayed to subscribed FunctionalItemsCUFactories
		Properties properties = new Properties(); 
		properties.put(EventConstants.EVENT_TOPIC, new String[] { 
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED",
				"com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED"
		});
		eventHandlerRegistration = bc.registerService(
								EventHandler.class.getName(), 
								this, 
								(java.util.Dictionary) properties);
	}
	
	private void handlePropertyChangedEvent(FunctionalItemsCUFactory cuFactory, String functionalItemUID, Event event) {
		// unpack the service properties
		String propertyName = (String) event.getProperty("property.name");
		Object newValue = event.getProperty("property.value.new");
		Object optionalPropertyOriginatorTimestamp = event.getProperty(OPTIONAL_PROPERTY_ORIGINATOR_TIMESTAMP);
		
		// parse event originator timestamp if present
		if (optionalPropertyOriginatorTimestamp != null &&
			    !(optionalPropertyOriginatorTimestamp instanceof Long)) {
			try {
				optionalPropertyOriginatorTimestamp = Long.parseLong(optionalPropertyOriginatorTimestamp.toString());
			}
			catch (Exception ex) {
			}
		}
		
		cuFactory.functionalItemPropertyChanged(
					functionalItemUID, 
					propertyName, 
					newValue, 
					(Long) optionalPropertyOriginatorTimestamp);
	}
	
	private void handleOperationExecutedEvent(FunctionalItemsCUFactory cuFactory, String functionalItemUID, Event event) {
		Map<String, Object> eventProperties = new HashMap<String, Object>();
		
		String []propertyNames = event.getPropertyNames();
		if (propertyNames != null) {
			for (String propertyName : propertyNames) {
				// filter event.topics property
				if (!EventConstants.EVENT_TOPIC.equals(propertyName)) {
					eventProperties.put(
							propertyName, 
							event.getProperty(propertyName)
					);
				}
			}
		}
		
		cuFactory.functionalItemOperationExecuted(functionalItemUID, eventProperties);
	}
	
	/**
	 * Creates a new FunctionalItemsCUFactory for the specified class name
	 * @param objectClass
	 * @param item
	 * @return
	 * @throws Exception
	 */
	private FunctionalItemsCUFactory createObjectClassCUFactory(String objectClass, FunctionalItem item) throws Exception {
		ItemMetadata itemMetaData = item.getItemMetadata();
		
		FunctionalItemsCUFactory cuFactory = new FunctionalItemsCUFactory(
				bc,
				logger.getLog(),
				groupingConfigs, 
				fiAdmin,
				itemMetaData,
				objectClass);
		
		return cuFactory;
	}
	
	/**
	 * Closes all registered FunctionalItemsCUFactory's
	 */
	private void closeFIFactories() {
		String[] objectClasses;
		synchronized (fiCUFactories) {
			objectClasses = fiCUFactories.keySet().toArray(new String[fiCUFactories.size()]);
		}
		// Locks class, then map, as the add and remove paths do, so an addition in progress for a
		// class finishes before its factory is taken out and closed.
		for (String objectClass : objectClasses) {
			synchronized (objectClass.intern()) {
				FunctionalItemsCUFactory cuFactory;
				synchronized (fiCUFactories) {
					cuFactory = fiCUFactories.remove(objectClass);
				}
				if (cuFactory != null) {
					cuFactory.close();
				}
			}
		}
	}
	
}
