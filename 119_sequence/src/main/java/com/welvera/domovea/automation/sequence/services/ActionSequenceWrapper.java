package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.services.ActionWrapper;

import java.util.Collection;

import org.eclipse.smarthome.automation.Action;

/**
 * Wrapper that generates action corresponding to a descriptor. Only received descriptors corresponding to this wrapper
 * are treated.
 */
public interface ActionSequenceWrapper extends ActionWrapper {
    
    /**
     * Creates a conditional event action corresponding to the condition descriptors.
     * @param conditions Condition descriptors evaluated by the action.
     * @return Action created corresponding.
     */
    public Action getConditionalEventAction(Collection<ConditionDescriptor> conditions, String category,
            String configuration, String articleConfigurationPath);
}
