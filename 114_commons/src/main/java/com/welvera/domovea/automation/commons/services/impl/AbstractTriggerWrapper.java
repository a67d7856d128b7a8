/*
 * Turns trigger descriptors into domain trigger objects and, through them, into Eclipse SmartHome
 * triggers and helper rules attached to a root rule. addTriggersCorresponding first builds every
 * trigger once to check the summed trigger count against maximumNumberTriggerDescriptors. It then
 * builds each trigger again through getTriggerCorresponding and gathers the TRIGGER and RULE
 * lists. All triggers are appended to the root rule through the registry's RuleWrapper, and the
 * root rule is returned with any extra rules. getTrigger is the factory switch that subclasses may
 * narrow, and getConfigurationMetadata maps each type to its trigger class's static metadata.
 */
package com.welvera.domovea.automation.commons.services.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.trigger.impl.DailyTrigger;
import com.welvera.domovea.automation.commons.trigger.impl.EventTrigger;
import com.welvera.domovea.automation.commons.trigger.impl.MonthlyTrigger;
import com.welvera.domovea.automation.commons.trigger.impl.OneShotTrigger;
import com.welvera.domovea.automation.commons.trigger.impl.WeeklyTrigger;
import com.welvera.domovea.automation.commons.trigger.impl.YearlyTrigger;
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

public abstract class AbstractTriggerWrapper implements TriggerWrapper {

    /**
     * The maximum number of trigger descriptors
     */
    private int maximumNumberTriggerDescriptors = 1;

    /**
     * Named after the runtime subclass, because getClass() is evaluated per instance.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Passed to every trigger built by getTrigger and used to look up the RuleWrapper; the
     * constructor guarantees it is non-null.
     */
    protected AutomationRegistry registry;

    protected AbstractTriggerWrapper(AutomationRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("'registry' can not be null.");
        }
        this.registry = registry;
    }

    @Override
    public Map<Category, Object> addTriggersCorresponding(Rule rule,
            Collection<TriggerDescriptor> triggersDescriptor, String automationUID) {
        logDebug(AbstractTriggerWrapper.class + " addTriggersCorresponding starting"
                + (triggersDescriptor != null ? triggersDescriptor.size() : "null") + " triggers in parameter");
        if (rule == null) {
            throw new IllegalArgumentException("'rule' can not be null.");
        }
        if (triggersDescriptor == null) {
            throw new IllegalArgumentException("'triggersDescriptor' can not be null.");
        }
        if (automationUID == null) {
            throw new IllegalArgumentException("'automationUID' can not be null.");
        }
        // Runs before anything is changed, so an over-limit request throws
        // RejectedExecutionException and leaves the rule untouched. Because it builds every
        // trigger, an unsupported descriptor also fails here first.
        verifyTriggersCount(triggersDescriptor, automationUID);
        RuleWrapper ruleWrapper = this.registry.getRuleWrapper();
        // RULE_ROOT always holds the given rule, even when no RuleWrapper is registered and
        // nothing else happens.
        Map<Category, Object> result = new EnumMap<Category, Object>(Category.class);
        result.put(Category.RULE_ROOT, rule);
        // Without a RuleWrapper, the descriptors are counted but no triggers are created or
        // attached.
        if (ruleWrapper != null) {
            List<Trigger> triggers = new ArrayList<Trigger>();
            List<Rule> rules = new ArrayList<Rule>();

            for (TriggerDescriptor triggerDescriptor : triggersDescriptor) {
                // Builds each trigger a second time, since verifyTriggersCount kept none of the
                // instances it made.
                Map<Category, List<?>> resultSmartHome = getTriggerCorresponding(triggerDescriptor, automationUID);
                // Triggers from all descriptors go into one flat list, in descriptor order.
                triggers.addAll(getTriggers(resultSmartHome));
                rules.addAll(getRules(resultSmartHome));
            }

            // The rule returned by addTriggers is not used; the result keeps the reference that
            // was passed in.
            if (!triggers.isEmpty()) {
                // all new triggers are in one rule
                ruleWrapper.addTriggers(rule, triggers);
            }
            // RULE is set only when some trigger produced extra rules; for example, two
            // descriptors yielding one rule each give a list of 2.
            if (!rules.isEmpty()) {
                // the other rules are also necessary for the root rule
                result.put(Category.RULE, rules);
            }
        }
        logDebug(AbstractTriggerWrapper.class + " addTriggersCorresponding finished");
        return result;
    }

    @Override
    public Map<Category, List<?>> getTriggerCorresponding(TriggerDescriptor triggerDescriptor, String automationUID) {
        logDebug(AbstractTriggerWrapper.class + " getTriggerCorresponding starting");
        // Delegates to getTrigger, so a subclass override that rejects types applies here too, and
        // a null descriptor throws IllegalArgumentException.
        com.welvera.domovea.automation.commons.trigger.Trigger trigger = getTrigger(triggerDescriptor, automationUID);
        // The map comes straight from the trigger and may hold TRIGGER and RULE lists, which
        // getTriggers and getRules read.
        Map<Category, List<?>> result = trigger.getCorrespondingSmartHome();
        logDebug(AbstractTriggerWrapper.class + " getTriggerCorresponding finished");
        return result;
    }

    @Override
    public com.welvera.domovea.automation.commons.trigger.Trigger getTrigger(TriggerDescriptor descriptor,
            String automationUid) {
        logDebug(this.getClass() + " getTrigger starting"
                + (descriptor != null ? descriptor.getType() : "[descriptor is null]") + ".");
        if (descriptor == null) {
            throw new IllegalArgumentException("'descriptor' can not be null.");
        }
        com.welvera.domovea.automation.commons.trigger.Trigger result;
        // Each case builds the matching trigger class from the same descriptor, registry and
        // automation UID. The UID is not checked here, so null passes through to the trigger.
        switch (descriptor.getType()) {
        case EVENT:
            result = new EventTrigger(descriptor, this.registry, automationUid);
            break;

        case ONE_SHOT:
            result = new OneShotTrigger(descriptor, this.registry, automationUid);
            break;

        case DAILY:
            result = new DailyTrigger(descriptor, this.registry, automationUid);
            break;

        case WEEKLY:
            result = new WeeklyTrigger(descriptor, this.registry, automationUid);
            break;

        case MONTHLY:
            result = new MonthlyTrigger(descriptor, this.registry, automationUid);
            break;

        case YEARLY:
            result = new YearlyTrigger(descriptor, this.registry, automationUid);
            break;

        // Reached by TriggerType values with no case above; a null type instead fails with
        // NullPointerException at the switch.
        default:
            throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(
                    this.getClass(), descriptor.getType()));
        }
        logDebug(this.getClass() + " getTrigger finished");
        return result;
    }

    @Override
    public final void setMaximumNumberTriggerDescriptors(int newValue) {
        // Only a changed value is stored and logged at info level. There is no range check, so a
        // limit of 0 rejects any trigger with a positive count.
        if (this.maximumNumberTriggerDescriptors != newValue) {
            this.maximumNumberTriggerDescriptors = newValue;
            logger.info("New value for maximumNumberTriggerDescriptors : " + maximumNumberTriggerDescriptors);
        }
    }

    @Override
    public int getMaximumNumberTriggerDescriptors() {
        return maximumNumberTriggerDescriptors;
    }

    /**
     * Logs as debug level the message
     * 
     * @param message
     *            the message to log
     */
    protected void logDebug(String message) {
        // There is no level check here, so callers' concatenated messages are built even when
        // debug is off.
        logger.debug(message);
    }

    /**
     * Gets triggers from result smart home Map
     * 
     * @param resultSmartHome
     *            A Map return by
     *            {@link com.welvera.domovea.automation.commons.trigger.Trigger#getCorrespondingSmartHome() com.welvera.domovea.automation.commons.trigger.Trigger#getCorrespondingSmartHome()}
     * 
     * @return the list of trigger inside resultSmartHome
     */
    private List<Trigger> getTriggers(Map<Category, List<?>> resultSmartHome) {
        logDebug(this.getClass() + " getTriggers starting");
        List<Trigger> result = new ArrayList<Trigger>();
        // A null map, or one without TRIGGER, gives an empty list rather than null, so the caller
        // can addAll without a check.
        if (resultSmartHome != null && resultSmartHome.containsKey(Category.TRIGGER)) {
            // Copies the elements into a new list, so changes to the returned list do not touch
            // the map.
            result.addAll((List<Trigger>) resultSmartHome.get(Category.TRIGGER));
        }
        logDebug(this.getClass() + " getTriggers finished");
        return result;
    }

    /**
     * Gets rules from result smart home Map
     * 
     * @param resultSmartHome
     *            A Map return by
     *            {@link com.welvera.domovea.automation.commons.trigger.Trigger#getCorrespondingSmartHome() com.welvera.domovea.automation.commons.trigger.Trigger#getCorrespondingSmartHome()}
     * 
     * @return the list of rule inside resultSmartHome
     */
    private List<Rule> getRules(Map<Category, List<?>> resultSmartHome) {
        logDebug(this.getClass() + " getRules starting");
        List<Rule> result = new ArrayList<Rule>();
        // Same pattern for RULE: an absent key or a null map yields an empty list.
        if (resultSmartHome != null && resultSmartHome.containsKey(Category.RULE)) {
            result.addAll((List<Rule>) resultSmartHome.get(Category.RULE));
        }
        logDebug(this.getClass() + " getRules finished");
        return result;
    }

    /**
     * Verifies if the number of trigger descriptors is correct
     * 
     * @param triggersDescriptor
     *            A group of trigger descriptors
     * @param automationUID
     *            the automation UID passed to each trigger
     * @throws RejectedExecutionException
     *             if the maximum number trigger descriptors authorized is exceeded
     */
    private void verifyTriggersCount(Collection<TriggerDescriptor> triggersDescriptor, String automationUID)
            throws RejectedExecutionException {
        // The sum grows per trigger and is checked after each one, so the loop stops at the first
        // descriptor that pushes it over. For example, limit 1 with counts 1 and 1 fails on the
        // second, at count 2.
        int count = 0;
        for (TriggerDescriptor triggerDescriptor : triggersDescriptor) {
            com.welvera.domovea.automation.commons.trigger.Trigger trigger = getTrigger(triggerDescriptor, automationUID);
            count += trigger.getTriggerCount();
            // Read through the getter on every pass, so a subclass that overrides
            // getMaximumNumberTriggerDescriptors sets the limit.
            int maximumNumber = getMaximumNumberTriggerDescriptors();
            if (count > maximumNumber) {
                throw new RejectedExecutionException(
                        "Operation canceled. Maximum number of trigger descriptors, is not respected : "
                                + maximumNumber);
            }
        }
    }

    @Override
    public List<TriggerType> getTriggerTypes() {
        // The base class lists no types and returns a new empty list on each call; subclasses such
        // as AbstractPeriodicalTriggerWrapper supply their own.
        return new ArrayList<TriggerType>();
    }

    @Override
    public List<String> getConfigurationMetadata(TriggerType triggerType) {
        List<String> result;
        // Looks up static metadata on the trigger class without consulting getTriggerTypes, so
        // EVENT metadata is given here. A null triggerType throws NullPointerException at the
        // switch.
        switch (triggerType) {
        case EVENT:
            result = EventTrigger.getConfigurationMetadata();
            break;

        case ONE_SHOT:
            result = OneShotTrigger.getConfigurationMetadata();
            break;

        case DAILY:
            result = DailyTrigger.getConfigurationMetadata();
            break;

        case WEEKLY:
            result = WeeklyTrigger.getConfigurationMetadata();
            break;

        case MONTHLY:
            result = MonthlyTrigger.getConfigurationMetadata();
            break;

        case YEARLY:
            result = YearlyTrigger.getConfigurationMetadata();
            break;

        default:
            throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(
                    this.getClass(), triggerType));
        }
        return result;
    }
}
