/*
 * Builds the pieces that turn a rule condition into an event-driven branch: one conditional event
 * action plus two sets of EVENT triggers, one configured with a "true" topic and one with a
 * "false" topic. The action comes from the registry's action wrapper, and only when that wrapper
 * is an ActionSequenceWrapper. The triggers come from the registry's trigger wrapper. Both sides
 * receive the same two topic strings, which ties the action to the matching trigger set.
 */
package com.welvera.domovea.automation.sequence.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.services.impl.AbstractRuleWrapper;
import com.welvera.domovea.automation.sequence.services.ActionSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.RuleSequenceWrapper;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Trigger;

public class RuleSequenceWrapperImpl extends AbstractRuleWrapper implements RuleSequenceWrapper {

    public RuleSequenceWrapperImpl(SequenceRegistry sequenceRegistry) {
        super(sequenceRegistry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Category, List<?>> getConditionalConnector(Collection<ConditionDescriptor> conditions, String automationUID) {
        logDebug("Gets conditional connector.");
        final Map<Category, List<?>> result = new HashMap<>();
        final ActionSequenceWrapper actionWrapper = getActionSequenceWrapper();
        final TriggerWrapper triggerWrapper = registry.getTriggerWrapper();
        // Both topics are fetched once, before either branch, so the action and the triggers get
        // identical strings: the action receives both, and each trigger set is configured with one
        // of them.
        final String eventTopicTrue = getEventTopicUniqueForEventTrigger();
        final String eventTopicFalse = getEventTopicUniqueForEventTrigger();
        // A missing or non-sequence action wrapper, or a null action, leaves ACTION_CONNECTOR out
        // of the map rather than failing.
        if (actionWrapper != null) {
            final Action conditionalEventAction = actionWrapper.getConditionalEventAction(conditions, eventTopicTrue, eventTopicFalse, automationUID);
            if (conditionalEventAction != null) {
                final List<Action> actions = new ArrayList<>();
                actions.add(conditionalEventAction);
                result.put(Category.ACTION_CONNECTOR, actions);
            }
        }
        if (triggerWrapper != null) {
            final Map<String, String> configurationTrue = getConfigurationForConnector(eventTopicTrue);
            // The descriptor has null as its first argument, EVENT as its type and the topic
            // configuration. A returned map contributes only if it holds a TRIGGER entry, and that
            // list is copied into a new ArrayList under TRIGGER_CONDITION_TRUE.
            final Map<Category, List<?>> resultTrue = triggerWrapper.getTriggerCorresponding(new TriggerDescriptor(null, TriggerType.EVENT, configurationTrue), automationUID);
            if (resultTrue != null && resultTrue.containsKey(Category.TRIGGER)) {
                final List<Trigger> triggersCorresponding = new ArrayList<>();
                triggersCorresponding.addAll((List<Trigger>) resultTrue.get(Category.TRIGGER));
                result.put(Category.TRIGGER_CONDITION_TRUE, triggersCorresponding);
            }
            final Map<String, String> configurationFalse = getConfigurationForConnector(eventTopicFalse);
            // Mirrors the true branch with the second topic and stores the copy under
            // TRIGGER_CONDITION_FALSE.
            final Map<Category, List<?>> resultFalse = triggerWrapper.getTriggerCorresponding(new TriggerDescriptor(null, TriggerType.EVENT, configurationFalse), automationUID);
            if (resultFalse != null && resultFalse.containsKey(Category.TRIGGER)) {
                final List<Trigger> triggersCorresponding = new ArrayList<>();
                triggersCorresponding.addAll((List<Trigger>) resultFalse.get(Category.TRIGGER));
                result.put(Category.TRIGGER_CONDITION_FALSE, triggersCorresponding);
            }
        }
        // Never null, but empty when both wrappers are absent; otherwise it holds any subset of
        // the three keys.
        return result;
    }

    /**
     * Narrows the registry's action wrapper. instanceof is false for null, so a null wrapper and
     * any other ActionWrapper type both yield null.
     */
    private ActionSequenceWrapper getActionSequenceWrapper() {
        final ActionWrapper wrapper = registry.getActionWrapper();
        return wrapper instanceof ActionSequenceWrapper ? (ActionSequenceWrapper) wrapper : null;
    }

}
