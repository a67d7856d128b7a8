package com.welvera.domovea.txa100.handler.services.impl;

import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class which contains parts of code common to the TXA100 Synchronizers.
 */
public abstract class AbstractTxa100Synchronizer implements EventHandler {
	
	/** Reference to Domovea System Service */
	protected DomoveaService domoveaService;
	
	@Reference(name = "domoveaService",
			cardinality = ReferenceCardinality.MANDATORY,
			policy = ReferencePolicy.STATIC,
			unbind = "unbindDomoveaService")
	public void bindDomoveaService(DomoveaService newDomoveaService) {
		domoveaService = newDomoveaService;
	}
	
	@CoverageIgnore(reason = "trivial")
	public void unbindDomoveaService(DomoveaService domoveaService) {
		// Clears the reference; the static policy means the component is deactivated before this
		// runs.
		bindDomoveaService(null);
	}
	
	/** Registration of the generic Event Handler of the protocol. */
	protected ServiceRegistration<EventHandler> confSR;
	
    /** Event handler executor that will process all incoming events. */
    private static final Executor SINGLE_THREAD_EXECUTOR = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    /** Bundle context of the service. */
    protected BundleContext bundleContext;
	
	/** Logger */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Activate
	protected void activate(final ComponentContext cc) {
		logger.info("activating.");
		bundleContext = cc.getBundleContext();
		subscribeToEvents();
		logger.info("activated.");
	}
	
	@Deactivate
	protected void deactivate() {
		logger.info("deactivating.");
		unsubscribeFromEvents();
		logger.info("deactivated.");
	}

	protected final void subscribeToEvents() {
		Dictionary<String, Object> eventProperties = null;
		InstallationType installationType = domoveaService.getInstallationType();
		// Any installation type other than NORMAL or TXA100, including null, counts as not
		// configured, so only installation type changes are listened to.
		if (installationType != InstallationType.NORMAL &&
				installationType != InstallationType.TXA100) {
			// Domovea has not yet been configured :
			// Listen to installation type changed to subscribe to remaining events once installation type has been set
			eventProperties = getEventPropertiesForInstallationTypeChanged();
		} else {
			// Domovea is configured :
			// Listen to remaining events
			eventProperties = getEventPropertiesForSynchronize();	
		}
		
		// The first call registers the handler; later calls only swap its properties, so the same
		// registration moves between the two subscriptions without a second handler appearing.
		if (confSR == null) {
			confSR = bundleContext.registerService(EventHandler.class, this, eventProperties);
		} else {
			confSR.setProperties(eventProperties);
		}
	}
    
	private final Dictionary<String, Object> getEventPropertiesForSynchronize() {
		Dictionary<String, Object> eventProperties = new Hashtable<String, Object>();
		eventProperties.put(EventConstants.EVENT_TOPIC, constructEventsToListenTo());
		// The filter is only added when subclasses provide one
		String filter = getEventFilter();
		// An empty filter string is treated like null and no filter property is set.
		if (filter != null && !filter.isEmpty()) {
			eventProperties.put(EventConstants.EVENT_FILTER, filter);
		}
		return eventProperties;
	}
	
	private final Dictionary<String, Object> getEventPropertiesForInstallationTypeChanged() {
		Dictionary<String, Object> eventProperties = new Hashtable<String, Object>();
		// Event handled
		eventProperties.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
		//Event property filter
		eventProperties.put(EventConstants.EVENT_FILTER, getFilterForInstallationTypeChanged());
		return eventProperties;
	}
	 
	/**
	 * Filter Zalnoren events to get only the installation type changes of the Domovea service.
	 */
	private String getFilterForInstallationTypeChanged() {
		 Collection<String> the_conditions = new ArrayList<>();
		 //Filter by item UID (Domovea service)
		 the_conditions.add(LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
		 //Filter by property that has been changed
		 the_conditions.add(LdapFilterUtils.stringEqual("property.name", "installationType"));
		 
		 String filter = LdapFilterUtils.stringWithOperatorAnd(the_conditions);
		 return filter;
	 }
	
	protected final void unsubscribeFromEvents() {
		// Unregister service
		if (confSR != null) {
			confSR.unregister();
			// Reset so a later subscribe registers a fresh handler instead of updating an
			// unregistered one.
			confSR = null;
		}
	}
	
	/**
	 * Generic event handler.
	 */
	@Override
	public void handleEvent(final Event event) {
        // Work is handed off so the event admin thread is not held by the synchronizer; handling
        // then happens later, in queue order, on the shared worker.
        SINGLE_THREAD_EXECUTOR.execute(() -> {
            switchEvent(event);
        });
	}
	
	/**
	 * Checks if this event is a property change of the Domovea service.
	 */
	private boolean isEventInstallationType(Event event) {
		if("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(event.getTopic()) &&
				event.containsProperty("uid") &&
				"fim:system:DomoveaService".equals(event.getProperty("uid"))) {
			return true;
		}
		return false;
	}
	
	protected final void switchEvent(final Event event) {
		// Checked before the status test so a re-subscription happens even while the system is not
		// active.
		if (isEventInstallationType(event)) {
			//Installation type changed : re-subscribe
			subscribeToEvents();
			return;
		}
		// Events are dropped while the system is not ACTIVE; they are not queued for later.
		if (domoveaService.getStatus() != DomoveaStatus.ACTIVE) {
			return;
		}
		InstallationType installationType = domoveaService.getInstallationType();
		// If the installation type went back to unconfigured, the subscription is narrowed again
		// and this event is not handled.
		if (installationType != InstallationType.NORMAL &&
				installationType != InstallationType.TXA100) {
			// Installation type not configured : re-subscribe to installation type changes
			subscribeToEvents();
			return;
		}
		handleEventInner(event);
	}
	
	void buildLogEvent(Event event, StringBuilder logString) {
		logString.append(event.getTopic());
		for (String propertyName : event.getPropertyNames()) {
		    if (EventConstants.EVENT_TOPIC.equals(propertyName)) {
		        continue;
		    }
		    Object property = event.getProperty(propertyName);
		    logString.append("\n\t");
		    logString.append(propertyName);
		    logString.append(": ");                        
		    if(property != null) {
		        logString.append(property);
		       logString.append(" [");  
		       logString.append(property.getClass().getSimpleName());
		       logString.append("]");
		   } else {
		       // Tells a real null apart from the text "null" in the log.
		       logString.append("null - (Domovea says: property is actually null, it's not a 'null' string)");
		   }
		}
	}
		
	/** Simply construct events the TXA Synchronizer listens to */
	protected abstract String[] constructEventsToListenTo();
	
	/** Filter to apply on the events we are listening to (null or empty for none) */
	protected abstract String getEventFilter();
	
	/** Handle Domovea event for synchronization (if required TXA is configured, etc.)*/
	protected abstract void handleEventInner(Event event);
}
