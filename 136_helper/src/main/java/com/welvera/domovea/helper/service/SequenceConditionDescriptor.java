/*
 * Produces a ConditionDescriptor for a sequence condition, built with the caller's map of uids.
 */
package com.welvera.domovea.helper.service;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;

import java.util.Map;

public interface SequenceConditionDescriptor {

    /**
     * @return Descriptor for SequenceCondition
     */
    ConditionDescriptor getDescriptorWithUids(Map<String, String> uidsMap);
}
