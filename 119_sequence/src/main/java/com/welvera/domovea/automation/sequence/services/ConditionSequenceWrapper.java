package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;

import java.util.Collection;

/**
 * Wrapper that generates conditions corresponding to a descriptor. Only received descriptors corresponding to this
 * wrapper are treated.
 */
public interface ConditionSequenceWrapper extends ConditionWrapper {

    /**
     * Builds a logical condition from a list of condition descriptors corresponding.
     * @param conditionDescriptors Conditions descriptor to be compared.
     */
	ConditionDescriptor buildLogicalConditionDescriptor(Collection<ConditionDescriptor> conditionDescriptors);
    
}
