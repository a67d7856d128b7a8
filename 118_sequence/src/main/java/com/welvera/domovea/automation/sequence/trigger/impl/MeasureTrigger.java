package com.welvera.domovea.automation.sequence.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent a trigger which is observing the change of measure item.
 */
public class MeasureTrigger extends AbstractFunctionalItemTrigger {

    /**
     * Constructor.
     * 
     * @param descriptor
     *            the descriptor.
     * @param sequenceRegistry
     *            the sequence registry.
     * @param automationUID
     *            the automation UID.
     */
    public MeasureTrigger(TriggerDescriptor descriptor, SequenceRegistry sequenceRegistry, String automationUID) {
        // Validation of uid, property and the optional edge keys happens entirely in the
        // superclass.
        super(descriptor, TriggerType.MEASURE_CHANGED, sequenceRegistry, automationUID);
    }

    /**
     * Gives list of configuration key from constants.
     * 
     * @return the list of configuration keys
     */
    public static final List<String> getConfigurationMetadata(){
        final List<String> configurationMetadata=new ArrayList<String>();
        // edgeOperator and thresholdValue are optional; thresholdValue is required only when
        // edgeOperator is set.
        configurationMetadata.add("uid");
        configurationMetadata.add("property");
        configurationMetadata.add("edgeOperator");
        configurationMetadata.add("thresholdValue");
        return configurationMetadata;
    }
}
