/*
 * Turns OSGi Event Admin events into rule triggers. The constructor reads a topic filter and an
 * optional OSGi filter over event properties from the module configuration. Once the rule engine
 * callback is set, the handler registers itself as an EventHandler service, with those values as
 * its event.topics and event.filter properties. Each delivered event is reshaped into a timestamp,
 * a topic and a nested properties map, then passed to the callback. dispose unregisters the
 * service before disposing the base handler.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.generic;

import com.zalnoren.mbs.services.automation.handler.EventConstants;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.BaseTriggerModuleHandler;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTriggerHandler extends BaseTriggerModuleHandler implements EventConstants, EventHandler {

    private static final Logger logger = LoggerFactory.getLogger(EventTriggerHandler.class);

    private String topic;

    private String filter;

    private ServiceRegistration<EventHandler> reg;

    private final BundleContext context;

    public EventTriggerHandler(Trigger module, BundleContext context) throws InvalidSyntaxException {
        super(module);
        topic = (String) module.getConfiguration().get("topicFilter");
        filter = (String) module.getConfiguration().get("propertiesFilter");

        // An empty filter is treated as absent. A non-empty one is parsed only to check it, so bad
        // syntax fails construction with InvalidSyntaxException rather than failing later at
        // registration.
        if (filter != null) {
            if (filter.length() == 0) {
                filter = null;
            } else {
                context.createFilter(filter);
            }
        }
        this.context = context;
    }

    @Override
    public void handleEvent(Event event) {
        // Only timestamp and event.topics are lifted to the top level, the latter renamed to
        // topic. Every other event property goes under properties.
        Map<String, Object> props = new HashMap<>();
        Map<String, Object> outputProps = new HashMap<>();
        String[] propNames = event.getPropertyNames();
        for(String propName : propNames) {
            if (propName.equals("timestamp")) {
                outputProps.put(propName, event.getProperty(propName));
            } else if (propName.equals("event.topics")) {
                outputProps.put("topic", event.getProperty(propName));
            } else {
                props.put(propName, event.getProperty(propName));
            }
        }
        outputProps.put("properties", props);

        // The check and the call happen under the same monitor that dispose holds around
        // super.dispose, so a delivery never overlaps base disposal.
        synchronized (this) {
            if (ruleEngineCallback != null) {
                ruleEngineCallback.triggered(module, outputProps);
            }
        }
    }

    @Override
    public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
        super.setRuleEngineCallback(ruleCallback);
        // Registration is tied to receiving the callback, so events are subscribed only once there
        // is somewhere to deliver them.
        registerEventHandler();
    }

    private void registerEventHandler() {
        Dictionary<String, Object> properties = new Hashtable<>();

        properties.put("event.topics", topic);
        if (filter != null) {
            properties.put("event.filter", filter);
        }

        // Registers with this code's own permissions when a security manager is active.
        reg = AccessController.doPrivileged((PrivilegedAction<ServiceRegistration<EventHandler>>) () ->
                context.registerService(EventHandler.class, this, properties));

        logger.debug("Registered EventHandler: Topic: {} Filter: {}", topic, filter);
    }

    @Override
    public void dispose() {
        // Unregistering first stops new deliveries before the base handler is disposed.
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
        synchronized (this) {
            super.dispose();
        }
        topic = null;
        filter = null;
    }
}
