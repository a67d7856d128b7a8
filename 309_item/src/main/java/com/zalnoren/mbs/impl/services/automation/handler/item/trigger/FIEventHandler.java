/*
 * Bridges OSGi Event Admin events to a rule trigger. It registers itself as an EventHandler
 * service with the topic and filter properties it is given. For each delivered event it turns the
 * event properties into the trigger's output map and passes that map to the rule engine callback.
 * Registration happens in setRuleEngineCallback, so no events arrive until it is called. dispose
 * unregisters the service and clears the callback so that late events are ignored.
 */
package com.zalnoren.mbs.impl.services.automation.handler.item.trigger;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.automation.type.Output;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FIEventHandler implements EventHandler {
    private RuleEngineCallback ruleCallback;
    private ServiceRegistration<?> eventHandlerReg;
    private final BundleContext bundleContext;
    private final Dictionary<String, String> eventHandlerProperties;
    private final Trigger trigger;
    private final List<Output> outputs;
    /**
     * Reused across events: it is cleared and refilled rather than replaced, so a map already
     * handed to the callback or returned by getResultOutputs changes on the next event.
     */
    private Map<String, Object> resultOutputs;

    public FIEventHandler(BundleContext bundleContext, Trigger trigger, List<Output> outputs, Dictionary<String, String> eventHandlerProperties) {
        this.bundleContext = bundleContext;
        this.trigger = trigger;
        this.outputs = outputs;
        this.eventHandlerProperties = eventHandlerProperties;
    }
    
    @Override
    public synchronized void handleEvent(Event event) {
        // Events that arrive before a callback is set, or after dispose, are dropped without
        // touching the outputs.
        if (this.ruleCallback != null) {
            setOutputValues(event);
            this.ruleCallback.triggered(this.trigger, this.resultOutputs);
        }
    }
    
    /**
     * Parses the fired Functional Item event and sets it's result to the configured module outputs and the additional functional item attributes. 
     * @param event fired functional item event
     * @return the module output values
     */
    private Map<String, ?> setOutputValues(Event event) {
        String[] names = event.getPropertyNames();
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Every event property starts in attributes. Each property consumed by a declared output
        // is removed below, so attributes keeps only the leftovers.
        for (String name : names) {
            // include all event properties in the "attributes" set
            attributes.put(name, event.getProperty(name));
        }
        // With no declared outputs, resultOutputs is left as it was and may stay null.
        if (this.outputs != null) {
            if (this.resultOutputs == null) {
                this.resultOutputs = new HashMap<String, Object>();
            } else {
                this.resultOutputs.clear();
            }
            for (Output output : this.outputs) {
                String outputName = output.getName();
                Object outputValue = null;
                // Four output names map to dotted event keys; for example, an output "newValue"
                // takes "property.value.new" from the event. Any other name is read from the event
                // property of the same name and is null if that property is absent.
                if (outputName.equals("propertyName")) {
                    outputValue = event.getProperty("property.name");
                    attributes.remove("property.name");
                } else if (outputName.equals("operationName")) {
                    outputValue = event.getProperty("operation.name");
                    attributes.remove("operation.name");
                } else if (outputName.equals("newValue")) {
                    outputValue = event.getProperty("property.value.new");
                    attributes.remove("property.value.new");
                } else if (outputName.equals("oldValue")) {
                    outputValue = event.getProperty("property.value.old");
                    attributes.remove("property.value.old");
                } else {
                    outputValue = event.getProperty(outputName);
                    attributes.remove(outputName);
                }
                this.resultOutputs.put(outputName, outputValue);
            }
            // "attributes" is written last, so it replaces the value of any declared output that
            // is also named "attributes".
            this.resultOutputs.put("attributes", attributes);
        }
        return this.resultOutputs;
    }

    public synchronized Map<String, Object> getResultOutputs() {
        return this.resultOutputs;
    }

    /**
     * While eventHandlerReg is set, later calls only swap the callback. After dispose clears the
     * registration, a new call registers the service again.
     */
    public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
        this.ruleCallback = ruleCallback;
        if (this.eventHandlerReg == null) {
            // Registered under the EventHandler interface name with the subclass-supplied
            // properties, which Event Admin uses to match topics and filters.
            this.eventHandlerReg = bundleContext.registerService(EventHandler.class.getName(), this, this.eventHandlerProperties);
        }
    }

    /**
     * Unregistering first stops new deliveries. Sharing the lock with handleEvent lets a delivery
     * in progress finish before the callback is cleared.
     */
    public synchronized void dispose() {
        if (this.eventHandlerReg != null) {
            this.eventHandlerReg.unregister();
            this.eventHandlerReg = null;
        }
        this.ruleCallback = null;
    }
}
