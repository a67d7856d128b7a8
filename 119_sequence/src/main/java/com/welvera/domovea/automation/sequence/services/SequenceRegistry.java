package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.enums.SequenceStatus;
import com.welvera.domovea.bus.knx.services.KnxMonitor;
import com.welvera.domovea.system.datetime.services.DateTimeManager;

import java.util.Collection;
import java.util.List;

/** Sequence registry. Contains the sequences managed by the sequenceManager. */
public interface SequenceRegistry extends AutomationRegistry {

    /**
     * Builds automation rules for a sequence. These rules will be persisted in the ruleRegistry. For each sequence built
     * at least one rule is created.
     * @param functionalItemInstance Functional item to be updated.
     * @param triggers Triggers descriptor associated with the sequence.
     * @param conditions Conditions descriptors associated with the sequence.
     * @param actions Actions descriptors associated with the sequence.
     * @return List of uids of automation rules corresponding to the sequence managed by sequenceManager.
     */
    public List<String> updateRulesCorresponding(final Sequence functionalItemInstance,
            final Collection<TriggerDescriptor> triggers, final Collection<ConditionDescriptor> conditions,
            final Collection<ActionDescriptor> actions);

    /**
     * Removes automation rules corresponding to a functional item.
     * @param functionalItemInstance Sequence whose automation rules are removed.
     */
    public void removeRulesCorresponding(Sequence functionalItemInstance);

    /**
     * @return the knxMonitor
     */
    public KnxMonitor getKnxMonitor();

    /**
     * @return the dateTimeManager
     */
    public DateTimeManager getDateTimeManager();
    
    /**
     * Enables a list of rules.
     * @param ruleUids List of uids of rules to be enabled.
     */
    public void enable(List<String> ruleUids);
    
    /**
     * Disables a list of rules.
     * @param ruleUids List of uids of rules to be disabled.
     */
    public void disable(List<String> ruleUids);
    
    /**
     * Launches a rule.
     * @param ruleUid The uid of rule to be launched.
     */
    public void play(String ruleUid);
    
    /**
     * Stops a list of rules.
     * @param ruleUids List of uids of rules to be stopped.
     */
    public void stop(List<String> ruleUids);
    
    /**
     * @param sequenceUid Uid of sequence managed.
     * @return true if sequence is enabled, i.e. if it contains at least one rule enabled.
     */
    public boolean isEnabled(String sequenceUid);
    
    /**
     * Returns the status of rules corresponding to a list of rule uids.
     * @param ruleUids List of rule uids.
     * @return The status of rules corresponding to rule uids. If there is at least one rule in RUNNING state, then
     *         result is RUNNING.
     */
    public SequenceStatus getStatus(List<String> ruleUids);
    
    /**
     * Executes a runnable action in a thread defined for the registry. If a thread with this uid has not been already
     * created, then creates it.
     * @param myRunnable Runnable to be executed.
     * @param threadUid Uid of thread used for execution.
     */
    public void execute(Runnable myRunnable, String threadUid);

}
