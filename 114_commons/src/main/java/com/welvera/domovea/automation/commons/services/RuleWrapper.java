package com.welvera.domovea.automation.commons.services;

import com.welvera.domovea.automation.commons.enums.Category;

import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;

/**
 * Interface for RuleBuilder series. To give access to the creation of any level of nested rule,
 * from interface {@link TriggerWrapper}, {@link ConditionWrapper} or {@link ActionWrapper}.
 * 
 */
public interface RuleWrapper {

    /**
     * 
     * @return New automation rule with only new {@link Rule#getUID()}. Not null.
     */
    Rule createNewRule();

    /**
     * 
     * @param triggers
     *            Can be null.
     * @param conditions
     *            Can be null.
     * @param actions
     *            Can be null.
     * @return New automation rule with new {@link Rule#getUID()} and, if not null, triggers,
     *         conditions and actions in attributes.
     */
    Rule createNewRule(List<Trigger> triggers, List<Condition> conditions, List<Action> actions);

    /**
     * 
     * @param name
     *            Can be null.
     * @param triggers
     *            Can be null.
     * @param conditions
     *            Can be null.
     * @param actions
     *            Can be null.
     * @return New automation rule with new {@link Rule#getUID()} and, if not null, name, triggers,
     *         conditions and actions in attributes.
     */
    Rule createNewRule(String name, List<Trigger> triggers, List<Condition> conditions, List<Action> actions);

    /**
     * Adds triggers in smarthome rule.
     * 
     * @param rule
     *            Can't be null.
     * @param triggers
     *            Can be null.
     * @return Rule with triggers added. New automation rule or {@code rule}.
     */
    Rule addTriggers(Rule rule, List<Trigger> triggers);

    /**
     * Adds conditions in smarthome rule.
     * 
     * @param rule
     *            Can't be null.
     * @param conditions
     *            Can be null.
     * @return Rule with conditions added. This method always returns a new automation rule.
     */
    Rule addConditions(Rule rule, List<Condition> conditions);

    /**
     * Adds actions in smarthome rule.
     * 
     * @param rule
     *            Can't be null.
     * @param actions
     *            Can be null.
     * @return Rule with actions added. This method always returns a new automation rule.
     */
    Rule addActions(Rule rule, List<Action> actions);

    /**
     * 
     * @param levelNesting
     * @param automationUID
     *            Can't be null.
     * @return Connector objects, by category.
     */
    Map<Category, List<?>> getConnector(int levelNesting, String automationUID);

}
