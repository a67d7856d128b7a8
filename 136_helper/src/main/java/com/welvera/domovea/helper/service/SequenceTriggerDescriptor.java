/*
 * Produces a TriggerDescriptor for a sequence trigger, built with the caller's map of uids.
 */
package com.welvera.domovea.helper.service;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;

import java.util.Map;

public interface SequenceTriggerDescriptor {

    /**
     * @return Descriptor for SequenceTrigger
     */
    TriggerDescriptor getDescriptorWithUids(Map<String, String> uidsMap);
}
