package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Home status condition.
 */
public class HomeStatusCondition extends AbstractEvaluationCondition {
    
    /**
     * Source condition format to evaluate home status.
     * <li>PARAMETER 1 : UID of the device provided by the home status manager.
     * <li>PARAMETER 2 : Property of the device.
     * <li>PARAMETER 3 : Operator.
     * <li>PARAMETER 4 : Value.
     */
    private static final String EVALUATION_SOURCE_CONDITION_FORMAT = "(mbs.fim.items.get('%1$s').%2$s %3$s '%4$s')";
    
    /**
     * Property of the operand that is homestatus manager uid.
     */
    final static String PROPERTY_OPERAND_UID_TO_COMPARE = "fim:automation:HomeStatusManager";

    /**
     * Property of the operand that is current home status uid.
     */
    final static String PROPERTY_OPERAND_PROPERTY_TO_COMPARE = "getCurrentHomeStatusUID()";

    
    /**
     * Comparison operators accepted for home status condition.
     */
    private final static Set<String> COMPARISON_OPERATORS_ACCEPTED_FOR_HOMESTATUS = new HashSet<>(Arrays.asList("==", "!="));
    
    /**
     * @param descriptor {@link ConditionDescriptor}.
     * @param levelNesting Condition level.
     * @param automationUID Automation UID.
     * @param sequenceRegistry {@link SequenceRegistry}.
     */
    public HomeStatusCondition(ConditionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
        super(getDescriptorCorresponding(descriptor), ConditionType.HOMESTATUS_CONDITION, sequenceRegistry, levelNesting, automationUID);
        Map<String, String> configuration = descriptor.getConfiguration();
        String operator = configuration.get("operator");
        if (!COMPARISON_OPERATORS_ACCEPTED_FOR_HOMESTATUS.contains(operator))
            throw new IllegalArgumentException(HomeStatusCondition.class + " : '" + "operator" + "' is invalid.");
    }    

    /**
     * Get descriptor corresponding to home status condition.
     * @param descriptor Original condition descriptor.
     * @return Descriptor corresponding to home status condition.
     */
    private final static ConditionDescriptor getDescriptorCorresponding(ConditionDescriptor descriptor) {
        return descriptor != null ? new ConditionDescriptor(
                descriptor.getId(), 
                descriptor.getType(), 
                descriptor.getDescription(), 
                getHomeStatusConfigurationCorresponding(descriptor.getConfiguration()), 
                descriptor.getConfigurationConditions()) : null;
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractGenericScriptCondition#getSource()
     */
    @Override
    public String getSource() {
        Map<String, String> configuration = descriptor.getConfiguration();
        return super.buildSource(getHomeStatusConfigurationCorresponding(configuration));
    }

    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractCondition#getConfiguration(java.util.Map)
     */
    @Override
    protected Configuration getConfiguration(Map<String, String> configuration) {
        return super.getConfiguration(getHomeStatusConfigurationCorresponding(configuration));
    }
    
    /**
     * Get configuration corresponding to home status condition.
     * @param configuration Original configuration under processing.
     * @return Configuration corresponding to home status condition.
     */
    private final static Map<String, String> getHomeStatusConfigurationCorresponding(Map<String, String> configuration) {
        Map<String, String> newConfiguration = new HashMap<>();
        if (configuration != null) newConfiguration.putAll(configuration);
        if (!newConfiguration.containsKey("uid")) newConfiguration.put("uid", PROPERTY_OPERAND_UID_TO_COMPARE);
        if (!newConfiguration.containsKey("property")) newConfiguration.put("property", PROPERTY_OPERAND_PROPERTY_TO_COMPARE);
        return newConfiguration;
    }
    
    /**
     * Get configuration metadata of this condition.
     * @return Configuration metadata of this condition.
     */
    public final static List<String> getConfigurationMetadata() {
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("operator");
        configurationMetadata.add("value");
        configurationMetadata.add("useVariable");
        configurationMetadata.add("uidVariable");
        return configurationMetadata;
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractEvaluationCondition#getEvaluationSourceConditionFormat()
     */
    @Override
    protected String getEvaluationSourceConditionFormat() {
        return useVariable() ? super.getEvaluationSourceConditionFormat() : EVALUATION_SOURCE_CONDITION_FORMAT;
    }

    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractEvaluationCondition#toScriptValue(java.lang.String)
     */
    @Override
    protected String toScriptValue(String value) {
        // The home status UID is placed between the quotes of the format.
        return escapeJavaScript(value);
    }
}
