package com.welvera.domovea.helper.service;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;

import java.util.Collection;
import java.util.Map;

/**
 * A sequence is built from triggers, conditions and actions, each taking the same uidsMap so that
 * references resolve to the same UIDs.
 */
public interface SequenceDescriptor {

    /**
     * @return Name of the described sequence
     */
    String getItemName();

    /**
     * @return Triggers descriptor for SequenceTrigger
     */
    Collection<TriggerDescriptor> getTriggersWithUids(Map<String, String> uidsMap);

    /**
     * @return Descriptor properties for SequenceCondition
     */
    Collection<ConditionDescriptor> getConditionsWithUids(Map<String, String> uidsMap);

    /**
     * @return Descriptor properties for SequenceAction
     */
    Collection<ActionDescriptor> getActionsWithUids(Map<String, String> uidsMap);
}
