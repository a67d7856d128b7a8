/*
 * Builds a Variable-type condition whose configuration always carries a "property" key, defaulting
 * to "value" when absent. The default is added to the descriptor at construction, and again in
 * getSource and getConfiguration, before the superclass handles the map. A static list names the
 * configuration keys this condition accepts.
 */
package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * 
 * Condition of type Variable.
 * @see AbstractEvaluationCondition 
 * 
 */
public class VariableCondition extends AbstractEvaluationCondition {
    /**
     * Default stored under the "property" key when the configuration lacks one.
     */
    final static String PROPERTY_OPERAND_PROPERTY_TO_VERIFY = "value";

    public VariableCondition(ConditionDescriptor descriptor, SequenceRegistry sequenceRegistry,
            int levelNesting, String automationUID) {
        // The descriptor is rewritten by a static helper because nothing can run before the super
        // call; a null descriptor is passed on as null.
        super(getDescriptorCorresponding(descriptor), ConditionType.VARIABLE_CONDITION,
                sequenceRegistry, levelNesting, automationUID);
    }

    private final static ConditionDescriptor getDescriptorCorresponding(
            ConditionDescriptor descriptor) {
        // Only the configuration is replaced; id, type, description and configuration conditions
        // are copied as they are.
        return descriptor != null
                ? new ConditionDescriptor(descriptor.getId(), descriptor.getType(),
                        descriptor.getDescription(),
                        getVariableConfigurationCorresponding(descriptor.getConfiguration()),
                        descriptor.getConfigurationConditions())
                : null;
    }

    @Override
    public String getSource() {
        Map<String, String> configuration = descriptor.getConfiguration();
        // Applying the default to a map that already has "property" leaves that entry unchanged.
        return super.buildSource(getVariableConfigurationCorresponding(configuration));
    }

    @Override
    protected Configuration getConfiguration(Map<String, String> configuration) {
        return super.getConfiguration(getVariableConfigurationCorresponding(configuration));
    }

    /**
     * Set the default property
     * 
     * @param configuration
     *            configuration to copy, may be null
     * @return Map configuration updated
     */
    private final static Map<String, String> getVariableConfigurationCorresponding(
            Map<String, String> configuration) {
        // A fresh HashMap means the caller's map is never modified; a null input yields
        // {"property":"value"}.
        Map<String, String> newConfiguration = new HashMap<>();
        if (configuration != null) {
            newConfiguration.putAll(configuration);
        }
        // An existing entry wins, even one holding null; {"uid":"a"} becomes
        // {"uid":"a","property":"value"}, while {"property":"state"} stays as it is.
        if (!newConfiguration.containsKey("property")) {
            newConfiguration.put("property", PROPERTY_OPERAND_PROPERTY_TO_VERIFY);
        }
        return newConfiguration;
    }

    /****************************
     * BEGIN specific metadata
     */
    public final static List<String> getConfigurationMetadata() {
        // A new list is built on each call, so callers may change it freely.
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("uid");
        configurationMetadata.add("operator");
        configurationMetadata.add("value");
        configurationMetadata.add("useVariable");
        configurationMetadata.add("uidVariable");
        return configurationMetadata;
    }

    /****************************
     * END specific metadata
     */

}
