package com.welvera.domovea.automation.commons.services;

import com.welvera.domovea.automation.commons.condition.Condition;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;

import java.util.Collection;
import java.util.List;

import org.eclipse.smarthome.automation.Rule;

/**
 * ConditionWrapper does the link between smarthome condition and {@link Condition}.
 * 
 */
public interface ConditionWrapper {

    /**
     * Adds all corresponding condition in {@code rule}.
     * 
     * @param rule
     *            Can't be null.
     * @param conditionsDescriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return new rule with conditions added, using clone. For example if there is a
     *         LogicalCondition, it's important to keep the same rule to add in connector OUT.
     */
    Rule addConditionsCorresponding(Rule rule, Collection<ConditionDescriptor> conditionsDescriptor,
            String automationUID);

    /**
     * 
     * @param descriptor
     *            Can't be null.
     * @param levelNesting
     * @param automationUID
     *            Can't be null.
     * @return Condition corresponding to descriptor. Always empty lists of smarthome conditions.
     */
    Condition getCondition(ConditionDescriptor descriptor, int levelNesting, String automationUID);

    /**
     * @param conditionsDescriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return List of conditions corresponding.
     */
    List<org.eclipse.smarthome.automation.Condition> getConditionsCorresponding(
            Collection<ConditionDescriptor> conditionsDescriptor, String automationUID);

    /**
     * The maximum number of condition descriptors handled by wrapper.
     * 
     * @return Default is 1.
     * @see #getMaximumLevelNestingConditionDescriptors()
     */
    int getMaximumNumberConditionDescriptors();

    /**
     * <p>
     * This is non-blocking.
     * 
     * @param newValue
     *            Must be greater than or equal to zero.
     * @see #getMaximumNumberConditionDescriptors()
     */
    void setMaximumNumberConditionDescriptors(int newValue);

    /**
     * REMARK : The value in parameter of the method {@link #getCondition(ConditionDescriptor, int, String)},
     * is not considered as a level of nesting condition descriptor. The value is relative to the
     * maximum level of nesting actionDescriptor. So, at the time of an incrementation of the level
     * of nesting condition descriptor, the value used for
     * {@link ActionWrapper#getMaximumLevelNestingActionDescriptors()} must be too incremented by one.
     * 
     * @return The maximum value of level nesting condition descriptor. The value zero or one do not
     *         authorize the addition of a nested condition. To be authorized, the value must be
     *         greater than one.<br>
     *         Default is 1.
     */
    int getMaximumLevelNestingConditionDescriptors();

    /**
     * <p>
     * This is non-blocking.
     * 
     * @param newValue
     *            Must be greater than or equal to zero.
     * @see #getMaximumLevelNestingConditionDescriptors()
     */
    void setMaximumLevelNestingConditionDescriptors(int newValue);

    /**
     * Gets all {@link ConditionType} handled by this wrapper.
     * 
     * @return An immutable collection of {@link ConditionType} handled by this wrapper.
     */
    List<ConditionType> getConditionTypes();

    /**
     * 
     * @param conditionType
     *            Can't be null.
     * @return List of parameters (in the order of parameters appearing in Condition constructor)
     * @throws UnsupportedOperationException
     *             if the specified condition type is not supported by the wrapper.
     */
    List<String> getConfigurationMetadata(ConditionType conditionType);

}
