/*
 * Subscribes to OSGi events on one topic and turns each matching event into an output map for a
 * rule callback. The LDAP filter requires one property to equal a given value and also requires
 * the caller's filter to match. The constructor registers the instance as an EventHandler at once.
 * close unregisters it and drops the callback, after which handleEvent does nothing. The output
 * metadata ids choose which event properties become named outputs, and the remaining properties,
 * apart from timestamp and event.topics, go under "attributes".
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger;

import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FITriggerHandler implements AutoCloseable, EventHandler {
    
    /**
     * Not final, so close can clear it. handleEvent reads it once into a local, so a concurrent
     * close cannot null it between the check and the call.
     */
    private TriggerHandlerCallback callback;
    private ServiceRegistration<?> eventHandlerReg;
    private final List<ParameterMetadata> outputs;
    
    public FITriggerHandler(BundleContext bundleContext, 
                            String fiFilter, 
                            TriggerHandlerCallback callback, 
                            List<ParameterMetadata> outputs,
                            String topic,
                            String property,
                            String value) {
        
        this.outputs = outputs;
        this.callback = callback;
        // outputs and callback are assigned before registering because events may be delivered as
        // soon as registerService has run.
        this.eventHandlerReg = bundleContext.registerService(EventHandler.class.getName(), 
                                                             this, 
                                                             getFIEventHandlerProperties(fiFilter, 
                                                                                         topic, 
                                                                                         property,
                                                                                         value));
    }

    @Override
    public void close() {        
        // Nulling the registration makes a second close a no-op instead of a second unregister.
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
        
        callback = null;
    }
    
    private static Dictionary<String, String> getFIEventHandlerProperties(String fiFilter, 
                                                                          String topic,
                                                                          String property, 
                                                                          String value) {
        Dictionary<String, String> props = new Hashtable<>();
        props.put("event.topics", topic);
        // With property "state", value "on" and fiFilter "(type=lamp)", this gives
        // "(&(state=on)(type=lamp))". fiFilter must itself be a filter in parentheses for the
        // result to parse.
        props.put("event.filter", String.format("(&(%s=%s)%s)", property, value, fiFilter));
        return props;
    }

    @Override
    public void handleEvent(Event event) {
        TriggerHandlerCallback ruleCallback = callback;
        if (ruleCallback != null) {
            ruleCallback.triggered(getOutputValues(event));
        }
    }
    
    private Map<String, Object> getOutputValues(Event event) {
        String[] names = event.getPropertyNames();
        Map<String, Object> attributes = new HashMap<>();
        for (String name : names) {
            attributes.put(name, event.getProperty(name));
        }
        HashMap<String, Object> resultOutputs = new HashMap<>();
        
        // Four ids read fixed event keys, for example "newValue" reads "property.value.new". Any
        // other id reads the property of the same name, or null if it is absent. Each key used is
        // removed from attributes. For outputs [newValue, room] and the event
        // {property.value.new=5, room=1, level=2, timestamp=T, event.topics=x}, the result is
        // {newValue=5, room=1, attributes={level=2}, timestamp=T}.
        for (ParameterMetadata output : outputs) {
            final String outputName = output.getId();
            Object outputValue = null;
            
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
            
            resultOutputs.put(outputName, outputValue);
        }
        attributes.remove("timestamp");
        attributes.remove("event.topics");
        // These puts run last, so an output id of "attributes" or "timestamp" is overwritten.
        resultOutputs.put("attributes", attributes);
        resultOutputs.put("timestamp", event.getProperty("timestamp"));
        return resultOutputs;
    }
}
