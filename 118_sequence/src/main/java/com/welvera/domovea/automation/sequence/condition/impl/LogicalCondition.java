package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.LogicalConditionConfiguration;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Logical condition.
 */
public class LogicalCondition extends AbstractGenericScriptCondition {
    
    /**
     * Condition wrapper.
     */
    private ConditionWrapper conditionWrapper;
    
    /**
     * @param descriptor {@link ConditionDescriptor}.
     * @param levelNesting Condition level.
     * @param automationUID Automation UID.
     * @param registry {@link SequenceRegistry}.
     */
    public LogicalCondition(ConditionDescriptor descriptor, SequenceRegistry registry, int levelNesting, String automationUID) {
        // Combines the nested "conditions" into one script expression using a logical operator.
        super(descriptor, ConditionType.LOGICAL_CONDITION, registry, levelNesting, automationUID);
        Map<String, String> configuration = descriptor.getConfiguration();
        if (!configuration.containsKey("operator")) throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "operator"));
        // Checked in lower case, matching the switch in getSource, so "AND" and "and" are treated
        // alike.
        if (!LogicalConditionConfiguration.LOGICAL_OPERATORS_ACCEPTED.contains(configuration.get("operator").toLowerCase())) throw new IllegalArgumentException(LogicalCondition.class + " : '" + "operator" + "' is invalid.");
        Map<String, Collection<ConditionDescriptor>> configurationConditions = this.descriptor.getConfigurationConditions();
        // Nested conditions under "conditions" are required. The wrapper is fetched only when they
        // are present.
        if (configurationConditions != null && configurationConditions.containsKey("conditions")) {
            this.conditionWrapper = this.registry.getConditionWrapper();
        }
        else throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterNotInConfiguration(this.getClass(), "conditions"));
    }

    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractCondition#getConfiguration(java.util.Map)
     */
    @Override
    protected Configuration getConfiguration(Map<String, String> configuration) {
        // The given configuration is ignored. Only the generated source is passed on, so all
        // nested conditions are expanded each time this is called.
        Map<String, String> newConfiguration = new HashMap<>();
        newConfiguration.put("source", getSource());
        return super.getConfiguration(newConfiguration);
    }

    /**
     * Get condition expressed into javascript.
     * @param sources List of conditions to merge and convert in javascript.
     * @param logicalOperator Logical operator.
     * @return Condition expressed into javascript.
     */
    private String getSource(List<String> sources, String logicalOperator) {
        // Each result is wrapped in parentheses so it can be nested safely. For sources [A, B]:
        // and gives "(A&&B)", nand gives "(!(A&&B))", xor gives "((A||B)&&(!(A&&B)))", and xnor
        // gives "(!((A||B)&&(!(A&&B))))".
        String result = "(";

        // An operator outside these six yields "()".
        switch (logicalOperator.toLowerCase()) {
        case "and":
        case "or":
            // An empty list yields "()". A single source yields "(A)" with no operator.
            result += getSourceInTermsOf(sources, logicalOperator);
            break;
        case "nand":
            result += "!" + getSource(sources, "and");
            break;
        case "nor":
            result += "!" + getSource(sources, "or");
            break;
        case "xor":
            // xor is built as "at least one and not all". With three sources, two true gives true,
            // but all three true gives false. It does not test for an odd count.
            result += getSource(sources, "or");
            result += "&&";
            result += getSource(sources, "nand");
            break;
        case "xnor":
            result += "!" + getSource(sources, "xor");
            break;
        default:
            // Parameter already controlled
        }
        
        result += ")";
        return result;
    }
    
    /**
     * Get condition expressed into javascript in terms of <code>and</code> or <code>or</code> operator.
     * @param sources List of conditions to merge and convert in javascript.
     * @param logicalOperator Logical operator.
     * @return Condition expressed into javascript in terms of <code>and</code> or <code>or</code> operator.
     */
    private String getSourceInTermsOf(List<String> sources, String logicalOperator) {
        StringBuilder result = new StringBuilder();
        // The operator is placed only between items, never after the last one.
        for (int index = 0; index < sources.size(); index++) {
            result.append(sources.get(index));
            if (index < (sources.size() - 1)) {
                result.append(getLogicalOperator(logicalOperator));
            }
        }
        return result.toString();
    }

    /**
     * Get javascript logical operator according to operator defined in configuration.
     * @param logicalOperator Logical operator.
     * @return Javascript logical operator.
     */
    private String getLogicalOperator(String logicalOperator) {
        String result = null;
        // Any other operator gives null.
        switch (logicalOperator.toLowerCase()) {
        case "and":
        case "nand":
            result = "&&";
            break;
        case "or":
        case "nor":
            result = "||";
            break;
        default:
            // Parameter already controlled
        }
        return result;
    }
    
    /**
     * Get list of source to define scripting condition.
     * @param descriptors Input conditions to extract to get sources.
     * @return List of source to define scripting condition.
     */
    private List<String> getSources(Collection<ConditionDescriptor> descriptors) {
        // Children are built one level deeper. A child that is not a script condition is dropped
        // and adds nothing to the expression. Without a wrapper the list is empty.
        List<String> result = new ArrayList<>();
        if (conditionWrapper != null) {
            for (ConditionDescriptor descriptor : descriptors) {
                Condition condition = conditionWrapper.getCondition(descriptor, levelNesting + 1, automationUID);
                if (condition instanceof AbstractGenericScriptCondition) {
                    result.add(((AbstractGenericScriptCondition) condition).getSource());
                }
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractGenericScriptCondition#getSource()
     */
    @Override
    public String getSource() {
        Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
        // The constructor guarantees that "conditions" is present.
        List<String> sources = getSources(configurationConditions.get("conditions"));
        String logicalOperator = descriptor.getConfiguration().get("operator");
        return getSource(sources, logicalOperator);
    }
    
    /**
     * Get the number of conditions held by this logical condition.
     * @return Number of conditions.
     */
    public int getConditionCount() {
        // Only nested conditions are counted, through their own counts. This node adds nothing
        // itself, and a child that cannot be built is skipped.
        int count = 0;
        Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
        Collection<ConditionDescriptor> descriptors = configurationConditions.get("conditions");
        for (ConditionDescriptor conditionDescriptor : descriptors) {
            Condition condition = conditionWrapper.getCondition(conditionDescriptor, levelNesting + 1, this.automationUID);
            if (condition != null) count += condition.getConditionCount();
        }
        return count;
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.commons.condition.Condition#getUIDsToVerifyForValidation()
     */
    @Override
    public List<String> getUIDsToVerifyForValidation() {
        // This node's own UIDs come first, then the children's. Duplicates are removed only among
        // the children's UIDs.
        List<String> result = super.getUIDsToVerifyForValidation();
        Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
        result.addAll(getUIDsToVerifyForValidationForConditions(configurationConditions.get("conditions")));
        return result;
    }
    
    /**
     * Get uids to verify for validation for conditions.
     * @param descriptors Descriptors to process.
     * @return Uids to verify for validation for conditions.
     */
    private List<String> getUIDsToVerifyForValidationForConditions(Collection<ConditionDescriptor> descriptors) {
        List<String> result = new ArrayList<>();
        if (descriptors != null && conditionWrapper != null) {
            descriptors.forEach(descriptor -> {
                Condition condition = conditionWrapper.getCondition(descriptor, levelNesting + 1, automationUID);
                if (condition != null) {
                    condition.getUIDsToVerifyForValidation().forEach(uid -> {
                        // Null and repeated UIDs are skipped, so each child UID appears once.
                        if (uid != null && !result.contains(uid)) result.add(uid);
                    });
                }
            });    
        }
        return result;
    }

    /**
     * Get configuration metadata of this condition.
     * @return Configuration metadata of this condition.
     */
    public final static List<String> getConfigurationMetadata() {
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("conditions");
        configurationMetadata.add("operator");
        return configurationMetadata;
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractCondition#isOrHasCondition(com.welvera.domovea.automation.commons.enums.ConditionType)
     */
    @Override
    public boolean isOrHasCondition(ConditionType type) {
        Map<String, Collection<ConditionDescriptor>> configurationConditions = descriptor.getConfigurationConditions();
        Collection<ConditionDescriptor> descriptors = configurationConditions.get("conditions");
        // True when this node has the type or any descendant has it. Each child recurses through
        // its own isOrHasCondition.
        return (super.isOrHasCondition(type) || isOrHasCondition(type, descriptors));
    }
    
    /**
     * Check if input conditions or one of conditions hold a condition with type as type.
     * @param type {@link ConditionType}.
     * @param descriptors Descriptors of conditions to process.
     * @return <code>true</code> if input conditions or one of conditions hold a condition with type as type, <code>false</code> otherwise.
     */
    private boolean isOrHasCondition(ConditionType type, Collection<ConditionDescriptor> descriptors) {
        // Stops at the first match. A null collection gives false.
        return (descriptors != null && descriptors.stream().anyMatch(c -> (isOrHasCondition(type, c))));
    }
    
    /**
     * Check if input condition or one of its conditions hold a condition with type as type.
     * @param type {@link ConditionType}.
     * @param descriptor {@link ConditionDescriptor}.
     * @return <code>true</code> if input condition or one of its conditions hold a condition with type as type, <code>false</code> otherwise.
     */
    private boolean isOrHasCondition(ConditionType type, ConditionDescriptor descriptor) {
        boolean result = false;
        if (conditionWrapper != null) {
            Condition condition = conditionWrapper.getCondition(descriptor, levelNesting + 1, automationUID);
            result = (condition != null) ? condition.isOrHasCondition(type) : false;
        }
        return result;
    }
}
