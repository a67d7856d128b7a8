/*
 * Declarative Services component that publishes an event-based trigger type. The constructor
 * builds the input metadata (a required topic filter and an optional LDAP properties filter) and
 * the output metadata (topic and properties), and wraps both lists so they cannot be changed.
 * activate stores the BundleContext. Each getHandler call builds a new TriggerHandlerEvent from
 * the configuration, the callback and that context; the factory keeps no reference to the handlers
 * it creates.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger.factory;

import com.zalnoren.mbs.impl.services.automation.handler.core.trigger.TriggerHandlerEvent;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(immediate = true, service = TriggerHandlerFactory.class)
public class TriggerHandlerEventFactory implements TriggerHandlerFactory {

    /**
     * Set only by activate; until then it is null and would be passed to handlers as null.
     */
    public BundleContext context;
    private List<ParameterMetadata> inputs = new ArrayList<>();
    private List<ParameterMetadata> outputs;

    public TriggerHandlerEventFactory() {
        inputs.add(ParameterMetadata.generic("topicFilter", new String[]{String.class.getName()})
                .name("Event Topic Filter").description("Defines event topic filter.").required(true));
        // Not marked required, and tagged with the "filter.ldap" context so editors can treat it
        // as an LDAP filter.
        inputs.add(ParameterMetadata.generic("propertiesFilter", new String[]{String.class.getName()})
                .name("Event Properties LDAP Filter").description("Defines event properties LDAP filter.")
                .context("filter.ldap"));
        // Callers of getInputs receive this read-only view and cannot add or remove entries.
        inputs = Collections.unmodifiableList(inputs);

        outputs = new ArrayList<>();
        outputs.add(ParameterMetadata.generic("topic", new String[]{String.class.getName()}).name("Event Topic")
                .description("Provides the dispatched event topic.").required(true));
        // Declared with any, not generic, and typed as Map, because it carries the event's
        // property map.
        outputs.add(ParameterMetadata.any("properties", new String[]{Map.class.getName()}).name("Event Properties")
                .description("Provides the dispatched event properties.").required(true));
        outputs = Collections.unmodifiableList(outputs);
    }

    @Activate
    protected void activate(BundleContext context) {
        this.context = context;
    }

    @Override
    public String getUID() {
        return "trigger.Event";
    }

    @Override
    public String getName() {
        return "Event Trigger";
    }

    @Override
    public String getDescription() {
        return "Triggers when event is dispatched by Event Admin service.";
    }

    @Override
    public Set<String> getTags() {
        return Collections.emptySet();
    }

    @Override
    public List<ParameterMetadata> getInputs() {
        return inputs;
    }

    @Override
    public List<ParameterMetadata> getOutputs() {
        return outputs;
    }

    @Override
    public AutoCloseable getHandler(Map<String, Object> configuration, TriggerHandlerCallback callback) {
        // Each call returns a new handler, so closing it is the caller's job.
        return new TriggerHandlerEvent(configuration, callback, context);
    }

}
