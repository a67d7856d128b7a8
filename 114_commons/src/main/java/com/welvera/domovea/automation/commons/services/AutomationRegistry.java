package com.welvera.domovea.automation.commons.services;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.system.datetime.services.AstroCalculator;
import com.welvera.domovea.users.settings.services.SettingsAdmin;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;

/**
 * All services for automation are available. For example, find existing rules corresponding to a
 * specific item like trigger descriptor, condition descriptor or action descriptor.
 * 
 */
public interface AutomationRegistry {

    /**
     * Create the rules in SmartHome.
     * 
     * @param name
     *            Can't be null. Name of the rule
     * @param triggersDescriptor
     *            Can't be null
     * @param conditionsDescriptor
     *            Can contain any null values.
     * @param actionsDescriptor
     *            Can't be null
     * @param uid
     *            automation UID
     * @return The list of new rule UID.
     */
    List<String> addRulesCorresponding(String name, Collection<TriggerDescriptor> triggersDescriptor,
            Collection<ConditionDescriptor> conditionsDescriptor, Collection<ActionDescriptor> actionsDescriptor,
            String uid);

    /**
     * Update the rules in SmartHome.
     * 
     * @param ruleUIDs
     *            Can't be null.
     * @param name
     *            Can't be null. Name of the rule.
     * @param triggersDescriptor
     *            Can't be null.
     * @param conditionsDescriptor
     *            Can contain any null values.
     * @param actionsDescriptor
     *            Can't be null.
     * @param uid
     *            automation UID
     * @return List of rule UIDs modified or created.
     */
    List<String> updateRulesCorresponding(List<String> ruleUIDs, String name,
            Collection<TriggerDescriptor> triggersDescriptor, Collection<ConditionDescriptor> conditionsDescriptor,
            Collection<ActionDescriptor> actionsDescriptor, String uid);

    /**
     * Removes rules and all related components (connectors, conditions and actions).
     * 
     * @param ruleUIDs
     *            Can't be null.
     */
    void removeRulesCorresponding(List<String> ruleUIDs);

    /**
     * Gets the trigger wrapper for all trigger descriptors.
     * 
     * @return TriggerWrapper. Can't return null;
     */
    TriggerWrapper getTriggerWrapper();

    /** Gets the condition wrapper for all condition descriptors.
     * 
     * @return ConditionWrapper. Can't return null;
     * 
     */
    ConditionWrapper getConditionWrapper();

    /**
     * Gets the action wrapper for all action descriptors.
     * 
     * @return ActionWrapper. Can't return null;
     */
    ActionWrapper getActionWrapper();

    /**
     * Gets the rule wrapper to build any type and any level of nesting rule.
     * 
     * @return Can't return null;
     */
    RuleWrapper getRuleWrapper();

    /**
     * Gets the astro calculator to calculate sunrise and sunset time.
     * 
     * @return Can't return null.
     */
    AstroCalculator getAstroCalculator();

    /**
     * Gets Settings Admin.
     * 
     * @return Can't return null.
     */
    SettingsAdmin getSettingsAdmin();

    /**
     * 
     * @param ruleUID
     *            Can't be null.
     * @throws InvalidSyntaxException
     */
    boolean exist(String ruleUID) throws InvalidSyntaxException;

    /**
     * Gets the home status manager service UID for the last version.
     * 
     * @return UID of HomeStatusManagerService. Can't be null.
     */
    String getHomeStatusManagerUID();

    /**
     * Gets all rule trigger dates for specific trigger descriptors. A trigger date is calculated
     * from a trigger descriptor.
     * 
     * @param triggersDescriptor
     *            Can't be null.
     * @param start
     *            Start date / time. Can be null.
     * @param end
     *            End date / time. Can be null.
     * @param automationUID
     *            Can't be null.
     * @return To each rule can be associated one or more trigger descriptors. If there is no
     *         trigger which match with interval start / end, for the rule, key is set to empty
     *         list. A trigger date can be null, for example CYCLIC trigger.
     */
    List<ScheduledDateDescriptor> getScheduledDates(Collection<TriggerDescriptor> triggersDescriptor,
            DateTime start, DateTime end, String automationUID);

    /**
     * Get maximum of descriptors triggers.
     * 
     * @param triggersDescriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return On each key map the first descriptors (chronological) will be add.
     * @param count
     *            The maximum number of the first descriptors. Zero return empty list.
     * 
     * @see #getScheduledDates(Collection, DateTime, DateTime, String)
     */
    List<ScheduledDateDescriptor> getNextScheduledDates(Collection<TriggerDescriptor> triggersDescriptor, int count,
            String automationUID);

}
