/*
 * Waits for the DomoveaService to report that it is ready and then asks KnxBridgeFallbackService
 * to start its fallback timer. The component offers no service through its annotation. Instead,
 * activate registers it as an EventHandler by hand, limited to PROPERTY_CHANGED events whose
 * property.name is isReady and whose uid is the DomoveaService UID. deactivate removes that
 * registration.
 */
package com.welvera.domovea.devices.iot.knxbridge.backup;

import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.LdapFilterUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = {})
public class KnxBridgeFallbackEventHandler implements EventHandler{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Reference
	KnxBridgeFallbackService knxBridgeFallbackService;
	
	@Reference
	private DomoveaService domoveaService;

	// Holds the manual EventHandler registration; null when not registered.
	private ServiceRegistration<EventHandler> confSR;
	
	@Activate
    public void activate(ComponentContext ctxt) {
    	logger.debug("{} : activate()",this.getClass());
    	BundleContext bundleContext = ctxt.getBundleContext();
    	Dictionary<String, Object> eventProperties = new Hashtable<String, Object>();
    	eventProperties.put(EventConstants.EVENT_TOPIC, new String[]{"com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"});
    	
    	String eventFilter = LdapFilterUtils.stringWithOperatorAnd(
    			LdapFilterUtils.stringEqual("property.name", "isReady"), 
    			LdapFilterUtils.stringEqual("uid", "fim:system:DomoveaService"));
    	logger.debug("EventFilter : {}", eventFilter);
    	
		eventProperties.put(EventConstants.EVENT_FILTER, eventFilter);
		// The handler is registered here so that only listens for DomoveaService events
		confSR = bundleContext.registerService(EventHandler.class, this, eventProperties);
		
		// Readiness is also checked right away, because a ready state reached before this
		// registration produces no event here.
		startKnxBridgeFallbackTimerIfDomoveaIsReady();
    }

    @Deactivate
    public void deactivate() {
    	logger.debug("{} : deactivate()",this.getClass());
		unregisterEventHandler();
    }
    
    private void unregisterEventHandler(){
    	if (confSR != null){
    		confSR.unregister();
    		// Clearing the field makes a second unregister call a no-op.
    		confSR = null;
    	}
    }
    
	@Override
	public void handleEvent(Event event) {
		logger.debug("{} : handleEvent",this.getClass());
		// The event's new value is not read; readiness is checked again on the service, so an
		// event reporting false does nothing.
		startKnxBridgeFallbackTimerIfDomoveaIsReady();
	}
	
	private void startKnxBridgeFallbackTimerIfDomoveaIsReady() {
		if (domoveaService.getIsReady()) {
			// This can run at activation and again on every later matching event while ready, each
			// time scheduling a new notification.
			knxBridgeFallbackService.startFallbackKnxBridgeWhenNoKnxBridgeBackupExists();
		}
		else {
			logger.debug("{} : DomoveaService is not ready yet.",this.getClass());
		}
	}

}
