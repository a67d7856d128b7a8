package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Measure condition.
 */
public class MeasureCondition extends AbstractEvaluationCondition {

    /**
     * @param descriptor {@link ConditionDescriptor} corresponding to measure condition.
     * @param levelNesting Condition level.
     * @param automationUID Automation UID.
     * @param sequenceRegistry {@link SequenceRegistry}.
     */
    public MeasureCondition(ConditionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
        // Adds no checks of its own. It differs from DeviceCondition only in its condition type.
        super(descriptor, ConditionType.MEASURE_CONDITION, sequenceRegistry, levelNesting, automationUID);
    }

    /**
     * Get configuration metadata of this condition.
     * @return Configuration metadata of this condition.
     */
    public final static List<String> getConfigurationMetadata() {
        // A new list is built on each call. The keys are the same as those of DeviceCondition.
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("uid");
        configurationMetadata.add("property");
        configurationMetadata.add("operator");
        configurationMetadata.add("value");
        configurationMetadata.add("useVariable");
        configurationMetadata.add("uidVariable");
        return configurationMetadata;
    }
}
