package com.welvera.domovea.automation.commons.services;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.trigger.Trigger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Rule;

/**
 * TriggerWrapper does the link between smarthome trigger and {@link Trigger} (described in
 * {@link AbstractAutomationDescription#getTriggersDescriptor()}).
 * 
 */
public interface TriggerWrapper {

    /**
     * Adds trigger corresponding into {@code rule}.<br>
     * Rule putting the correspondence is provided to add this trigger in input of actions
     * following. As well as {@code context} of automation rule
     * {@link org.eclipse.smarthome.automation.Rule}.
     * 
     * @param rule
     *            From the input context. Can't be null.
     * @param triggersDescriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return <li>{@link Category#RULE}, {@link Rule}.</li>
     *         <li>{@link Category#TRIGGER_CONNECTOR}, (<code>List&lt;Trigger&gt;</code>) for input
     *         of subsequent actions</li>
     */
    Map<Category, Object> addTriggersCorresponding(Rule rule,
            Collection<TriggerDescriptor> triggersDescriptor, String automationUID);

    /**
     * Gets Trigger...<br>
     * In constructor, if there is a connector for subsequent triggers, it's a trigger smarthome
     * CompositeEventTrigger. Then, it's possible to not add trigger with rule in input, for a next
     * rule.
     * 
     * @param descriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return Always contains {@link Category#TRIGGER} and, if not connector for subsequent
     *         trigger, first smartHome trigger.
     * @see #addTriggersCorresponding(Rule, Collection, String)
     */
    Map<Category, List<?>> getTriggerCorresponding(TriggerDescriptor descriptor, String automationUID);

    /**
     * Get Trigger...<br>
     * In constructor, if there is a connector for subsequent triggers, it's a trigger smarthome
     * CompositeEventTrigger. Then, it's possible to not add trigger with rule in input, for a next
     * rule.
     * 
     * @param descriptor
     *            Can't be null.
     * @param automationUID
     *            Can't be null.
     * @return Trigger
     * @see #addTriggersCorresponding(Rule, Collection, String)
     */
    Trigger getTrigger(TriggerDescriptor descriptor, String automationUID);

    /**
     * The maximum number of trigger descriptors handled by wrapper. The value zero does not
     * authorize the addition of a nested trigger. Default is 1.
     */
    int getMaximumNumberTriggerDescriptors();

    /**
     * <p>
     * This is non-blocking.
     * 
     * @param newValue
     *            Must be greater than or equal to zero.
     * @see #getMaximumNumberTriggerDescriptors()
     */
    void setMaximumNumberTriggerDescriptors(int newValue);

    /**
     * Gets all {@link TriggerType} handled by this wrapper.
     * 
     * @return An immutable collection of {@link TriggerType} handled by this wrapper.
     */
    List<TriggerType> getTriggerTypes();

    /**
     * 
     * @param triggerType
     *            Can't be null.
     * @return List of parameters (in the order of parameters appearing in Trigger constructor)
     * @throws UnsupportedOperationException
     *             if the specified trigger type is not supported by the wrapper.
     */
    List<String> getConfigurationMetadata(TriggerType triggerType);
}
