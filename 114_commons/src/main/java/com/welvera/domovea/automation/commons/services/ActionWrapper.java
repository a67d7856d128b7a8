package com.welvera.domovea.automation.commons.services;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Rule;

/**
 * ActionWrapper does the link between smarthome action and
 * {@link com.welvera.domovea.automation.commons.action.Action} (described in
 * {@link AbstractAutomationDescription#getActionsDescriptor()}).
 * 
 */
public interface ActionWrapper {

    /**
     * Add corresponding action in {@code rule}. Create rules, if it's necessary.
     * 
     * @param rule
     *            Can't be null.
     * @param actionsDescriptor
     *            Can't be null. Usually {@link AbstractAutomationDescription#getActionsDescriptor()}
     * @param automationUID
     * @return All rules builded.
     */
    List<Rule> addActionsCorresponding(Rule rule, Collection<ActionDescriptor> actionsDescriptor,
            final String automationUID);

    /**
     * Add {@code actionsDescriptor} in the last rule corresponding to {@code rule}
     * 
     * @param rule
     *            Can't be null.
     * @param actionsDescriptor
     *            Can't be null.
     * @param ruleWrapper
     *            Can't be null.
     * @param actionsConnectorOut
     *            Can be null.
     * @param levelNesting
     *            If zero is return, no change, nor new rule.
     * @param automationUID
     * @return All rules builded.
     * @see RuleWrapper#getConnector(int, String)
     */
    List<Rule> addActionsCorrespondingToRule(Rule rule, Collection<ActionDescriptor> actionsDescriptor,
            RuleWrapper ruleWrapper, List<org.eclipse.smarthome.automation.Action> actionsConnectorOut, int levelNesting,
            String automationUID);

    /**
     * 
     * @param actionsDescriptor
     *            Can't be null. Usually {@link AbstractAutomationDescription#getActionsDescriptor()}
     * @param actionsConnectorOut
     *            Can be null.
     * @param levelNesting
     *            Not {@code zero} and not greater than {@link #getMaximumLevelNestingActionDescriptors()}.
     * @param automationUID
     * @return <li>All actions builded (smartHome and homeDOVEA).</li>
     *         <li>All Rules builded. Return specific rules, if not null. But in all cases,
     *         specific rules are not null.</li>
     * @see #getMaximumLevelNestingActionDescriptors()
     */
    Map<Category, List<?>> getActionsCorresponding(Collection<ActionDescriptor> actionsDescriptor,
            List<org.eclipse.smarthome.automation.Action> actionsConnectorOut, int levelNesting, String automationUID);

    /**
     * 
     * @param descriptor
     *            Can't be null.
     * @param levelNesting
     * @param automationUID
     * @return Action corresponding to descriptor. Action doesn't contains context (rule,
     *         actionsConnectorOut, etc.) to build sub-rule.
     */
    com.welvera.domovea.automation.commons.action.Action getAction(ActionDescriptor descriptor, int levelNesting,
            String automationUID);

    /**
     * The maximum value of level nesting, which can come from:
     * <ul>
     * <li>A first call from an other action wrapper, to add either a nested trigger descriptor or a
     * nested action descriptor. The value zero does not authorize the addition of a nested
     * descriptor.</li>
     * <li>A call from this action wrapper, to add either a nested trigger descriptor or a nested
     * action descriptor. The value zero does not authorize the addition of a nested
     * descriptor.</li>
     * </ul>
     * Default is 1. It means that there is no trigger descriptor following a trigger descriptor and
     * no action descriptor following an action descriptor.
     */
    int getMaximumLevelNestingActionDescriptors();

    /**
     * <p>
     * This is non-blocking.
     * 
     * @param newValue
     *            Must be greater than or equal to zero.
     * @see #getMaximumLevelNestingActionDescriptors()
     */
    void setMaximumLevelNestingActionDescriptors(int newValue);

    /**
     * The maximum number of action descriptors handled by wrapper. For example, an
     * {@link EventAction} contain an {@link HomeAutomationEvent} and a delay descriptor. When an
     * {@link EventAction} is counted, the value returned by
     * {@link com.welvera.domovea.automation.commons.action.Action#getActionCount()} is two.
     * So, the value of {@code numberActionDescriptors} is incremented of two. <br>
     * Default is 1.
     * 
     * @see #getMaximumLevelNestingActionDescriptors()
     */
    int getMaximumNumberActionDescriptors();

    /**
     * <p>
     * This is non-blocking.
     * 
     * @param newValue
     *            Must be greater than or equal to zero.
     * @see #getMaximumNumberActionDescriptors()
     */
    void setMaximumNumberActionDescriptors(int newValue);

    /**
     * Gets all {@link ActionType} handled by this wrapper.
     * 
     * @return Collection of {@link ActionType} handled by this wrapper.
     */
    List<ActionType> getActionTypes();

    /**
     * 
     * @param actionType
     *            Can't be null.
     * @return List of parameters (in the order of parameters appearing in Action constructor)
     * @throws UnsupportedOperationException
     *             if the specified action type is not supported by the wrapper.
     */
    List<String> getConfigurationMetadata(ActionType actionType);

}
