package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.EventConstants;

/**
 * Creates event instructions.
 */
public final class TriggerEvent extends AbstractInstruction<TriggerEvent> {
    
    /**
     * Creates a new instance of the event builder.
     * @param id the identifier of the instruction
     */
    public TriggerEvent(String id) {
        // Only the topic filter is required; the properties filter may be left out.
        super(id, EventConstants.EVENT_TRIGGER_UID, EventConstants.EVENT_TOPIC_FILTER);
    }

    /**
     * Creates a new instance of the event builder and immediately configures its properties.
     * @param id the identifier of the instruction
     * @param topicFilter topic on which the event will be issued
     */
    public TriggerEvent(String id, String topicFilter) {
        this(id);

        topicFilter(topicFilter);
    }
    
    /**
     * Restores the builder from the provided Instruction.
     * @param src event instruction
     */
    public TriggerEvent(Instruction src) {
        this(src == null ? null : src.getId());
        copy(src);
    }
    
    /**
     * Configures the topic
     * @param topicFilter topic on which the event will be issued
     * @return this builder
     */
    public TriggerEvent topicFilter(String topicFilter) {
        // Returns this directly; a null topic keeps the required input as an explicit null
        // constant.
        constant(EventConstants.EVENT_TOPIC_FILTER, topicFilter);
        return this;
    }
    
    /**
     * Sets a variable defined in the System Variables Table, that contains the topic
     * on which the event will be issued.
     * @param variableId variable identifier
     * @return this builder
     */
    public TriggerEvent topicFilterAsVariable(String variableId) {
        return variable(EventConstants.EVENT_TOPIC_FILTER, variableId);
    }
    
    /**
     * Configures the filter matched against the properties of each event
     * published to the specified topic.
     * @param propertiesFilter properties filter
     * @return this builder
     */
    public TriggerEvent propertiesFilter(String propertiesFilter) {
        return constant(EventConstants.EVENT_PROPERTIES_FILTER, propertiesFilter);
    }
    
    /**
     * Sets a variable defined in the System Variables Table, that contains the
     * filter matched against the properties of each event published to the
     * specified topic.
     * @param variableId variable identifier
     * @return this builder
     */
    public TriggerEvent propertiesFilterAsVariable(String variableId) {
        return variable(EventConstants.EVENT_PROPERTIES_FILTER, variableId);
    }
    
    /**
     * Provides full definition of the output that returns the topic in which the 
     * event was raised.
     * @return definition of the output returning the topic
     */
    public String topicOutput() {
        // For instruction id "e1" this gives "e1/topic", for use as an outputRef in other
        // builders.
        return outputRef(EventConstants.EVENT_TOPIC);
    }
    
    /**
     * Provides full definition of the output that returns the properties of the event.
     * @return definition of the output returning the event properties
     */
    public String propertiesOutput() {
        return outputRef(EventConstants.EVENT_PROPERTIES);
    }
}
