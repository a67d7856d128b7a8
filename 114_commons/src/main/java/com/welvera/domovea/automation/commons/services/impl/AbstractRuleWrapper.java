/*
 * Builds and extends Eclipse SmartHome rules, and creates linking "connector" actions and triggers
 * that share one event topic. The add methods append to the lists a rule already holds and return
 * the same rule object. getConnector draws a fresh random topic and asks the registry's action
 * wrapper for an EVENT action on that topic. It then asks the trigger wrapper for an EVENT trigger
 * on the same topic and files the results under ACTION_CONNECTOR and TRIGGER_CONNECTOR. Either
 * wrapper may be absent from the registry, in which case its entry is left out.
 */
package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.Visibility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRuleWrapper implements RuleWrapper {

    /**
     * Topic prefix; getEventTopicUniqueForEventTrigger appends a random UUID to it, so each
     * connector pair gets its own topic.
     */
    private static final String PATH_CONNECTOR_TOPIC = "com/welvera/domovea/automation/RULE_TO_EXECUTE/";

    private static final String MESSAGE_RULE_CAN_NOT_BE_NULL = "'rule' can not be null.";

    /**
     * Named after the runtime subclass, because getClass() is evaluated per instance.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Source of the action and trigger wrappers used by getConnector; the constructor guarantees
     * it is non-null.
     */
    protected AutomationRegistry registry;

    protected AbstractRuleWrapper(AutomationRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("'registry' can not be null.");
        }
        this.registry = registry;
    }

    @Override
    public Rule createNewRule() {
        // The nulls for uid, triggers, conditions and actions go straight to the Rule constructor,
        // so how they are treated is up to Rule.
        return createNewRule(null, null, null);
    }

    @Override
    public Rule createNewRule(List<Trigger> triggers, List<Condition> conditions, List<Action> actions) {
        return createNewRule(null, triggers, conditions, actions);
    }

    @Override
    public Rule createNewRule(String uid, List<Trigger> triggers, List<Condition> conditions, List<Action> actions) {
        // Null is passed for the three remaining Rule arguments, and the rule is always created
        // VISIBLE.
        return new Rule(uid, triggers, conditions, actions, null, null, null, Visibility.VISIBLE);
    }

    @Override
    public Rule addTriggers(Rule rule, List<Trigger> triggers) {
        logger.debug("Adds {} triggers to the rule", triggers != null ? triggers.size() : "null");
        if (rule == null) {
            throw new IllegalArgumentException(MESSAGE_RULE_CAN_NOT_BE_NULL);
        }
        // The rule is changed in place and the same reference is returned; no new Rule is built.
        Rule result = rule;
        // Null or empty input leaves the rule untouched, but a null rule has already been rejected
        // above.
        if (triggers != null && !triggers.isEmpty()) {
            // Appends to the list from getTriggers and writes it back with setTriggers, so
            // existing triggers stay first. For example, a rule with 2 triggers plus a list of 3
            // ends with 5.
            List<Trigger> actualTriggers = result.getTriggers();
            actualTriggers.addAll(triggers);
            result.setTriggers(actualTriggers);
        }
        return result;
    }

    @Override
    public Rule addConditions(Rule rule, List<Condition> conditions) {
        logger.debug("Adds {} conditions to the rule", conditions != null ? conditions.size() : "null");
        if (rule == null) {
            throw new IllegalArgumentException(MESSAGE_RULE_CAN_NOT_BE_NULL);
        }
        Rule result = rule;
        // Same pattern as addTriggers: existing conditions keep their place and the new ones
        // follow in the given order.
        if (conditions != null && !conditions.isEmpty()) {
            List<Condition> actualConditions = result.getConditions();
            actualConditions.addAll(conditions);
            result.setConditions(actualConditions);
        }
        return result;
    }

    @Override
    public Rule addActions(Rule rule, List<Action> actions) {
        logger.debug("Adds {} actions to the rule", actions != null ? actions.size() : "null");
        if (rule == null) {
            throw new IllegalArgumentException(MESSAGE_RULE_CAN_NOT_BE_NULL);
        }
        Rule result = rule;
        // Same pattern again for actions; null or empty input returns the rule unchanged.
        if (actions != null && !actions.isEmpty()) {
            List<Action> actualActions = result.getActions();
            actualActions.addAll(actions);
            result.setActions(actualActions);
        }
        return result;
    }

    @Override
    public Map<Category, List<?>> getConnector(int levelNesting, String automationUID) {
        logDebug("Gets connectors.");
        // EnumMap keyed by Category. Only the two connector keys are ever put, and each is absent
        // when its wrapper is missing or gives nothing back.
        Map<Category, List<?>> result = new EnumMap<Category, List<?>>(Category.class);
        ActionWrapper actionWrapper = this.registry.getActionWrapper();
        TriggerWrapper triggerWrapper = this.registry.getTriggerWrapper();
        // One topic is drawn here and shared by both the action and the trigger, which is what
        // links the connector pair.
        Map<String, String> configuration = getConfigurationForConnector();

        if (actionWrapper != null) {
            Collection<ActionDescriptor> actions = new ArrayList<>();
            // A single EVENT action descriptor, with null as its first argument, carries the topic
            // configuration.
            actions.add(new ActionDescriptor(null, ActionType.EVENT, configuration));
            // The null argument, levelNesting and automationUID are passed unchanged to the action
            // wrapper.
            Map<Category, List<?>> actionsCorresponding = actionWrapper.getActionsCorresponding(actions, null,
                    levelNesting, automationUID);
            if (actionsCorresponding != null && actionsCorresponding.containsKey(Category.ACTION)) {
                // The wrapper's ACTION list is re-filed under ACTION_CONNECTOR, even when that
                // list is empty.
                result.put(Category.ACTION_CONNECTOR, actionsCorresponding.get(Category.ACTION));
            }
        }

        if (triggerWrapper != null) {
            // result.put requires a list
            List<Trigger> triggersCorresponding = new ArrayList<Trigger>();
            Map<Category, List<?>> resultSmartHome = triggerWrapper.getTriggerCorresponding(new TriggerDescriptor(null,
                    TriggerType.EVENT, configuration), automationUID);
            if (resultSmartHome != null && resultSmartHome.containsKey(Category.TRIGGER)) {
                // Unchecked cast: the TRIGGER entry is taken to hold Eclipse SmartHome Trigger
                // objects.
                triggersCorresponding.addAll((List<Trigger>) resultSmartHome.get(Category.TRIGGER));
            }
            // Unlike the action side, an empty trigger list leaves TRIGGER_CONNECTOR out of the
            // result.
            if (!triggersCorresponding.isEmpty()) {
                result.put(Category.TRIGGER_CONNECTOR, triggersCorresponding);
            }
        }
        return result;
    }

    /**
     * Logs as debug level the message
     * 
     * @param msg
     *            the message to add for the debug message
     */
    protected void logDebug(String msg) {
        // Null messages are dropped silently, and nothing is logged unless debug is enabled.
        if (logger.isDebugEnabled() && msg != null) {
            logger.debug(msg);
        }
    }

    /**
     * Gets configuration for connector
     * 
     * @return configuration Map
     */
    private Map<String, String> getConfigurationForConnector() {
        // Each call yields a new random topic, so separate getConnector calls get separate topics.
        return getConfigurationForConnector(getEventTopicUniqueForEventTrigger());
    }

    /**
     * Gets configuration for connector with the event topic given in parameter
     * 
     * @param eventTopic
     *            the topic in the event issued
     * @return configuration Map
     */
    protected Map<String, String> getConfigurationForConnector(String eventTopic) {
        Map<String, String> configuration = new HashMap<String, String>();
        // Holds a single entry keyed "topic"; subclasses can call this with a topic of their own
        // instead of the random one.
        configuration.put("topic", eventTopic);
        return configuration;
    }

    /**
     * Gets a unique event topic for the triggers that can be used in the trigger connector
     * 
     * @return a event topic Unique Value
     */
    protected String getEventTopicUniqueForEventTrigger() {
        // The topic is the fixed prefix followed by the string form of a random version-4 UUID.
        return PATH_CONNECTOR_TOPIC + UUID.randomUUID();
    }

}
