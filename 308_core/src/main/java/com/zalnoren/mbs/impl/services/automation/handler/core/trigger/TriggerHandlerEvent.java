/*
 * Subscribes to OSGi events that match a topic and an optional LDAP properties filter, both taken
 * from the rule's input values, and passes each event to the rule callback as an output map. The
 * constructor checks both inputs before registering the instance as an EventHandler under a
 * privileged action. A missing topic or a filter that does not parse throws
 * IllegalArgumentException. close unregisters the handler and clears the callback, so later
 * deliveries are ignored.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger;

import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.mbs.services.automation.handler.core.EventConstants;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerHandlerEvent implements EventConstants, EventHandler, AutoCloseable {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TriggerHandlerEvent.class.getName());
    
    private final String topic;
    private final String filter;
    private final BundleContext context;
    private final ServiceRegistration<EventHandler> reg;
    private TriggerHandlerCallback callback;
    
    public TriggerHandlerEvent(Map<String, Object> inputValues, TriggerHandlerCallback callback, BundleContext context) {
        this.context = context;
        this.callback = callback;
        
        // topicFilter is required and must be a String. Any other type fails the cast with
        // ClassCastException instead of the argument exception.
        topic = (String) inputValues.get("topicFilter");
        if (topic == null) {
            throw new IllegalArgumentException("Invalid 'topicFilter' value '" + topic + "'.");
        }
        
        filter = (String) inputValues.get("propertiesFilter");
        if (filter != null && !filter.isEmpty()) {
            try {
                // Parsing here reports a bad filter as IllegalArgumentException during
                // construction. The parsed Filter is discarded.
                context.createFilter(filter);                
            } catch (InvalidSyntaxException e) {
                throw new IllegalArgumentException("Invalid 'propertiesFilter' value '" + filter + "'.", e);
            }
        }        
        
        // This must run after topic and filter are assigned, since registerEventHandler reads both
        // fields.
        reg = registerEventHandler();
    }

    @Override
    public void handleEvent(Event event) {
        Map<String, Object> props = new HashMap<String, Object>();
        Map<String, Object> outputProps = new HashMap<String, Object>();
        // For the event {timestamp=T, event.topics="a/b", x=1}, the outputs become {timestamp=T,
        // topic="a/b", properties={x=1}}.
        String[] propNames = event.getPropertyNames();
        for (String propName : propNames) {
            if (propName.equals("timestamp")) {
                outputProps.put(propName, event.getProperty(propName));
            } else if (propName.equals("event.topics")) {
                outputProps.put("topic", event.getProperty(propName));
            } else {                
                props.put(propName, event.getProperty(propName));
            }
        }
        outputProps.put("properties", props);
        // Read once, so a concurrent close cannot null it between the check and the call.
        TriggerHandlerCallback callback = this.callback;
        if (callback != null) {
            callback.triggered(outputProps);
        }
    }
    
    private ServiceRegistration<EventHandler> registerEventHandler() {
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("event.topics", topic);
        // An empty filter string is treated as no filter, matching validation.
        if (filter != null && !filter.isEmpty()) {
            properties.put("event.filter", filter);
        }
        
        return AccessController.<ServiceRegistration<EventHandler>> doPrivileged((PrivilegedAction<ServiceRegistration<EventHandler>>) () -> {                
            LOGGER.debug("Registered EventHandler: Topic: {} Filter: {}", topic, filter);
            return context.registerService(EventHandler.class, this, properties);
        });
    }

    @Override
    public void close() {
        if (reg != null) {
            reg.unregister();
        }
        this.callback = null;
    }
}
