package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.RuleWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Wrapper that generates rule connectors corresponding to a descriptor. Only received descriptors corresponding to this
 * wrapper are treated.
 */
public interface RuleSequenceWrapper extends RuleWrapper {

    /**
     * Creates rule connectors corresponding to condition descriptors.
     * @param descriptors Descriptors that define conditions.
     * @param uid Uid of wrapper.
     * @return Map containing for every category included into descriptors, list of corresponding connectors.
     */
    public Map<Category, List<?>> getConditionalConnector(Collection<ConditionDescriptor> descriptors, String uid);
}
