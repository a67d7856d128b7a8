/*
 * Base implementation that turns action descriptors into smarthome actions and rules, building
 * each concrete Action through getAction for the EVENT, HOMESTATUS and TARIFF types.
 * addActionsCorresponding is the entry point: it checks the total action count, then hands off to
 * addActionsCorrespondingToRule. That method fills the given rule and, whenever an action returns
 * connector triggers, starts a new rule from them and recurses with the remaining descriptors.
 * getActionsCorresponding instead returns a flat map of actions and rules, after checking the
 * nesting level. Both limits are instance state read through their getters, so overriding a getter
 * changes every check.
 */
package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.action.impl.EventAction;
import com.welvera.domovea.automation.commons.action.impl.HomeStatusAction;
import com.welvera.domovea.automation.commons.action.impl.TariffAction;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractActionWrapper implements ActionWrapper {

    /**
     * Compared with levelNesting in getActionsCorresponding, which rejects any level above it;
     * with the default 1, only levels up to LEVEL_NESTING_START pass.
     */
    private int maximumLevelNestingActionDescriptors = 1;

    /**
     * Cap on the running sum of getActionCount over a whole top-level descriptor collection,
     * enforced by verifyActionsCount before any rule is built.
     */
    private int maximumNumberActionDescriptors = 1;

    /**
     * Level used for top-level conversion and for the count check; it equals the default nesting
     * maximum, so with that default a first call passes the nesting check.
     */
    protected static final int LEVEL_NESTING_START = 1;

    /**
     * Built from getClass(), so messages are logged under the concrete subclass name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Supplies the RuleWrapper used to chain rules, and is passed into every Action built by
     * getAction.
     */
    protected AutomationRegistry registry;

    /**
     * 
     * @param registry
     *            Can't be null.
     */
    protected AbstractActionWrapper(AutomationRegistry registry) {
        super();
        // Checked here because every Action built later receives this registry.
        if (registry == null) {
            throw new IllegalArgumentException("'registry' can not be null.");
        }
        this.registry = registry;
    }

    /**
     * Entry point for a top-level rule: checks the arguments and the action count, then builds the
     * chain at LEVEL_NESTING_START with no connector-out actions.
     */
    @Override
    public List<Rule> addActionsCorresponding(Rule rule, Collection<ActionDescriptor> actionsDescriptor,
            String automationUID) {
        logDebug(getClass() + " addActionsCorresponding starting");
        if (rule == null) {
            throw new IllegalArgumentException("'rule' can not be null.");
        } else if (actionsDescriptor == null) {
            throw new IllegalArgumentException("'actionsDescriptor' can not be null.");
        } else if (automationUID == null) {
            throw new IllegalArgumentException("'automationUID' can not be null.");
        }
        // Runs before the rule is extended, so a collection over the count limit, or one holding
        // an unsupported type, fails with nothing added.
        verifyActionsCount(actionsDescriptor, automationUID);
        RuleWrapper ruleWrapper = registry.getRuleWrapper();
        List<Rule> result = new ArrayList<Rule>();
        // Without a rule wrapper no following rule can be created, so the input rule is returned
        // as the only element.
        if (ruleWrapper != null) {
            result.addAll(addActionsCorrespondingToRule(rule, actionsDescriptor, ruleWrapper, null, LEVEL_NESTING_START,
                    automationUID));
        } else {
            // No rule wrapper: the rule is returned unchanged
            result.add(rule);
        }
        logDebug(getClass() + " addActionsCorresponding finished");
        return result;
    }

    /**
     * Unlike the entry point, this makes no count check and no automationUID check; the caller
     * supplies the wrapper, the connector-out actions and the level. The returned list starts with
     * rule, followed by every rule built for it.
     */
    @Override
    public List<Rule> addActionsCorrespondingToRule(Rule rule, Collection<ActionDescriptor> actionsDescriptor,
            RuleWrapper ruleWrapper, List<org.eclipse.smarthome.automation.Action> actionsConnectorOut,
            int levelNesting, String automationUID) {
        logDebug(getClass()
                + " addActionsCorresponding "
                + (actionsDescriptor != null ? actionsDescriptor.size() : "null")
                + " actions in parameter. Level of nesting : "
                + levelNesting);
        List<Rule> result = new ArrayList<Rule>();
        if (rule == null) {
            throw new IllegalArgumentException("'rule' can not be null.");
        } else if (actionsDescriptor == null) {
            throw new IllegalArgumentException("'actionsDescriptor' can not be null.");
        } else if (ruleWrapper == null) {
            throw new IllegalArgumentException("'ruleWrapper' can not be null.");
        }
        // rule added in result
        addToRule(rule, actionsDescriptor, ruleWrapper, levelNesting, actionsConnectorOut, result, automationUID);
        logDebug(getClass() + " addActionsCorresponding finished");
        return result;
    }

    private void addToRule(Rule rule, Collection<ActionDescriptor> actionsDescriptor, RuleWrapper ruleWrapper,
            int levelNesting, List<org.eclipse.smarthome.automation.Action> actionsConnectorOut, List<Rule> result,
            String automationUID) {
        // Copied so the caller's list is not changed here and the copy can be handed to the
        // following rule; null becomes an empty list.
        List<org.eclipse.smarthome.automation.Action> actionsConnectorOutToAdd = actionsConnectorOut != null ? new ArrayList<org.eclipse.smarthome.automation.Action>(
                actionsConnectorOut) : new ArrayList<org.eclipse.smarthome.automation.Action>();
        // rule added in result
        result.add(rule);
        List<org.eclipse.smarthome.automation.Action> actions = new ArrayList<org.eclipse.smarthome.automation.Action>();
        // Stays null until some descriptor's Action returns a TRIGGER_CONNECTOR entry; from then
        // on every later descriptor is deferred to the next rule.
        List<Trigger> triggersNextRule = null;
        List<ActionDescriptor> actionsNextRule = new ArrayList<ActionDescriptor>();
        // Example: for descriptors [A, B, C] where only B returns connector triggers, the actions
        // of A and B go into rule and C goes into a new rule started by B's triggers. The result
        // order is rule, the rules built by A and B, then the new rule and whatever it builds.
        for (ActionDescriptor actionDescriptor : actionsDescriptor) {
            if (triggersNextRule == null) {
                Map<Category, List<?>> resultSmartHome = getCorrespondingSmartHome(actionDescriptor, levelNesting,
                        automationUID);
                actions.addAll(getActions(resultSmartHome));
                result.addAll(getRules(resultSmartHome));
                triggersNextRule = getTriggersConnector(resultSmartHome);
            } else {
                actionsNextRule.add(actionDescriptor);
            }
        }
        // The connector-out actions move to the new rule, which is built at the same levelNesting,
        // so they end up only in the last rule of the chain. Nulling the local copy keeps them off
        // this rule. If no descriptor follows the connector, the new rule is still created,
        // holding only the triggers and those actions.
        if (triggersNextRule != null) {
            // Remaining descriptors go into a following rule started by the connector triggers
            Rule secondRule = ruleWrapper.createNewRule(triggersNextRule, null, null);
            result.addAll(addActionsCorrespondingToRule(secondRule, actionsNextRule, ruleWrapper,
                    actionsConnectorOutToAdd, levelNesting, automationUID));
            actionsConnectorOutToAdd = null;
        }
        // This rule's own actions are added first, then the connector-out actions when no
        // following rule has taken them.
        addActions(ruleWrapper, rule, actions);
        addActions(ruleWrapper, rule, actionsConnectorOutToAdd);
    }

    private void addActions(RuleWrapper ruleWrapper, Rule rule,
            List<org.eclipse.smarthome.automation.Action> actions) {
        // Null or empty lists are skipped, so the rule wrapper is only called when there is
        // something to add.
        if (actions != null && !actions.isEmpty()) {
            ruleWrapper.addActions(rule, actions);
        }
    }

    /**
     * Flat variant with no rule chaining: converts each descriptor at the given level and merges
     * their ACTION and RULE lists; TRIGGER_CONNECTOR entries are ignored here.
     */
    @Override
    public Map<Category, List<?>> getActionsCorresponding(Collection<ActionDescriptor> actionsDescriptor,
            List<org.eclipse.smarthome.automation.Action> actionsConnectorOut, int levelNesting, String automationUID) {
        logDebug(getClass()
                + " getActionsCorresponding starting : "
                + (actionsDescriptor != null ? actionsDescriptor.size() : "null")
                + " actions in parameter. Level of nesting : "
                + levelNesting
                + ", "
                + toStringAutomationUID(automationUID));
        int maximumLevelNesting = getMaximumLevelNestingActionDescriptors();
        // Example: with the maximum at 1, level 2 is rejected while levels 1 and 0 pass this
        // check.
        if (levelNesting > maximumLevelNesting) {
            throw new RejectedExecutionException(
                    "Operation canceled. Maximum level of nesting for action descriptors, is not respected : "
                            + maximumLevelNesting);
        }
        Map<Category, List<?>> result = new EnumMap<Category, List<?>>(Category.class);
        List<org.eclipse.smarthome.automation.Action> actions = new ArrayList<org.eclipse.smarthome.automation.Action>();
        List<Rule> rules = new ArrayList<Rule>();
        // A null collection yields no descriptor actions, so only the connector-out actions can
        // reach the result.
        if (actionsDescriptor != null) {
            for (ActionDescriptor actionDescriptor : actionsDescriptor) {
                Map<Category, List<?>> resultSmartHome = getCorrespondingSmartHome(actionDescriptor, levelNesting,
                        automationUID);
                if (resultSmartHome.containsKey(Category.ACTION)) {
                    actions.addAll((List<org.eclipse.smarthome.automation.Action>) resultSmartHome.get(Category.ACTION));
                }
                if (resultSmartHome.containsKey(Category.RULE)) {
                    rules.addAll((List<Rule>) resultSmartHome.get(Category.RULE));
                }
            }
        }
        // When any descriptor produced rules, the connector-out actions are left out; otherwise
        // they are appended after the descriptors' actions.
        if (!rules.isEmpty()) {
            result.put(Category.RULE, rules);
        } else if (actionsConnectorOut != null && !actionsConnectorOut.isEmpty()) {
            actions.addAll(actionsConnectorOut);
        }
        // Keys are only put for non-empty lists, so callers must expect a map without ACTION or
        // RULE, or an empty map.
        if (!actions.isEmpty()) {
            result.put(Category.ACTION, actions);
        }
        logDebug(getClass() + " getActionsCorresponding finished");
        return result;
    }

    /**
     * Builds a new Action on each call; only EVENT, HOMESTATUS and TARIFF are mapped, and every
     * other ActionType throws UnsupportedOperationException with a message from ConfigurationUtil.
     */
    @Override
    public com.welvera.domovea.automation.commons.action.Action getAction(ActionDescriptor descriptor, int levelNesting,
            String automationUID) {
        logDebug(getClass() + " getAction starting : " + (descriptor != null ? descriptor.toString() : "[descriptor is null]") + ", level of nesting : "
                        + levelNesting + ", " + toStringAutomationUID(automationUID));
        if (descriptor == null) {
            throw new IllegalArgumentException("'descriptor' can not be null.");
        }
        com.welvera.domovea.automation.commons.action.Action result;
        switch (descriptor.getType()) {
            case EVENT:
                result = new EventAction(descriptor, registry, levelNesting, automationUID);
                break;
            case HOMESTATUS:
                result = new HomeStatusAction(descriptor, registry, levelNesting, automationUID);
                break;
            case TARIFF:
                result = new TariffAction(descriptor, registry, levelNesting, automationUID);
                break;
            default:
                throw new UnsupportedOperationException(
                        ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), descriptor.getType()));
        }
        logDebug(getClass() + " getAction will return : " + result.toString());
        logDebug(getClass() + " getAction finished");
        return result;
    }

    @Override
    public int getMaximumLevelNestingActionDescriptors() {
        return maximumLevelNestingActionDescriptors;
    }

    /**
     * Final, so a subclass can change this limit only by overriding the getter.
     */
    @Override
    public final void setMaximumLevelNestingActionDescriptors(int newValue) {
        // Assigns and logs only when the value differs; the new value is stored as given.
        if (maximumLevelNestingActionDescriptors != newValue) {
            maximumLevelNestingActionDescriptors = newValue;
            logDebug("New value for maximumLevelNestingActionDescriptors : " + maximumLevelNestingActionDescriptors);
        }
    }

    @Override
    public int getMaximumNumberActionDescriptors() {
        return maximumNumberActionDescriptors;
    }

    @Override
    public final void setMaximumNumberActionDescriptors(int newValue) {
        // Same pattern as the nesting setter: assigns and logs only on a change, storing the value
        // as given.
        if (maximumNumberActionDescriptors != newValue) {
            maximumNumberActionDescriptors = newValue;
            logDebug("New value for maximumNumberActionDescriptors : " + maximumNumberActionDescriptors);
        }
    }

    /**
     * If the log level DEBUG is authorized and the parameter is not null.
     * 
     * @param msg
     *            If null no log.
     */
    protected void logDebug(String msg) {
        if (logger.isDebugEnabled() && msg != null) {
            logger.debug(msg);
        }
    }

    /**
     * Builds each descriptor's Action at LEVEL_NESTING_START only to read getActionCount, and
     * stops at the first running sum above the limit. Example: with maximum 1 and two descriptors
     * counting 1 each, the sum is 1 after the first and 2 after the second, so the call is
     * rejected. An empty collection passes.
     */
    private void verifyActionsCount(Collection<ActionDescriptor> actionDescriptors, String automationUID) {
        int count = 0;
        int maximumNumber = getMaximumNumberActionDescriptors();
        for (ActionDescriptor actionDescriptor : actionDescriptors) {
            com.welvera.domovea.automation.commons.action.Action action = getAction(actionDescriptor,
                    LEVEL_NESTING_START, automationUID);
            count += action.getActionCount();
            if (count > maximumNumber) {
                throw new RejectedExecutionException("Operation canceled. Maximum number of action descriptors, is not respected : " + maximumNumber);
            }
        }
    }

    private Map<Category, List<?>> getCorrespondingSmartHome(ActionDescriptor actionDescriptor, int levelNesting,
            String automationUID) {
        logDebug(getClass() + " getCorrespondingSmartHome starting, level of nesting : " + levelNesting + ", "
                + toStringAutomationUID(automationUID));
        // A null descriptor yields an empty map, which both callers treat as contributing nothing.
        Map<Category, List<?>> result = new EnumMap<Category, List<?>>(Category.class);
        if (actionDescriptor != null) {
            com.welvera.domovea.automation.commons.action.Action action = getAction(actionDescriptor, levelNesting,
                    automationUID);
            // The Action's map is returned as is; no copy is made here.
            result = action.getCorrespondingSmartHome();
        }
        logDebug(getClass() + " getCorrespondingSmartHome finished");
        return result;
    }

    /**
     * A null map or a missing key yields an empty list. The cast is unchecked, so a wrong element
     * type only shows up where the elements are used.
     */
    private List<org.eclipse.smarthome.automation.Action> getActions(Map<Category, List<?>> resultSmartHome) {
        logDebug(getClass() + " getActions starting");
        List<org.eclipse.smarthome.automation.Action> result = new ArrayList<org.eclipse.smarthome.automation.Action>();
        if (resultSmartHome != null) {
            if (resultSmartHome.containsKey(Category.ACTION)) {
                result.addAll((List<org.eclipse.smarthome.automation.Action>) resultSmartHome.get(Category.ACTION));
            }
        }
        logDebug(getClass() + " getActions finished");
        return result;
    }

    private List<Rule> getRules(Map<Category, List<?>> resultSmartHome) {
        logDebug(getClass() + " getRules starting");
        List<Rule> result = new ArrayList<Rule>();
        if (resultSmartHome != null) {
            if (resultSmartHome.containsKey(Category.RULE)) {
                result.addAll((List<Rule>) resultSmartHome.get(Category.RULE));
            }
        }
        logDebug(getClass() + " getRules finished");
        return result;
    }

    /**
     * Returns null rather than an empty list when there is no connector; addToRule relies on this,
     * so an empty list stored under the key still counts as a connector.
     */
    private List<Trigger> getTriggersConnector(Map<Category, List<?>> resultSmartHome) {
        logDebug(getClass() + " getTriggersConnector starting");
        List<Trigger> result = null;
        if (resultSmartHome != null) {
            if (resultSmartHome.containsKey(Category.TRIGGER_CONNECTOR)) {
                result = (List<Trigger>) resultSmartHome.get(Category.TRIGGER_CONNECTOR);
            }
        }
        logDebug(getClass() + " getTriggersConnector finished");
        return result;
    }

    /**
     * Returns a new empty list on each call, so this base class reports no handled types;
     * getAction and getConfigurationMetadata accept EVENT, HOMESTATUS and TARIFF regardless.
     */
    @Override
    public List<ActionType> getActionTypes() {
        return new ArrayList<ActionType>();
    }

    /**
     * Mirrors the switch in getAction, reading each Action class's static metadata; any other type
     * throws UnsupportedOperationException.
     */
    @Override
    public List<String> getConfigurationMetadata(ActionType actionType) {
        List<String> result;
        switch (actionType) {
            case EVENT:
                result = EventAction.getConfigurationMetadata();
                break;
            case HOMESTATUS:
                result = HomeStatusAction.getConfigurationMetadata();
                break;
            case TARIFF:
                result = TariffAction.getConfigurationMetadata();
                break;
            default:
                throw new UnsupportedOperationException(
                        ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), actionType));
        }
        return result;
    }

    /**
     * Shared prefix for log lines; a null UID is printed as the text null.
     */
    private final String toStringAutomationUID(String automationUID) {
        return "automation UID : " + automationUID;
    }

}
