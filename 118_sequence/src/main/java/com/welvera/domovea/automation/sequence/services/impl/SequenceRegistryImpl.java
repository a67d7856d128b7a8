/*
 * OSGi Declarative Services component acting as the sequence registry. Activation creates the
 * trigger, condition, action and rule wrappers, each bound back to this instance, and deactivation
 * clears them. Sequence-level calls become per-rule calls on the inherited ruleRegistry. Rule
 * creation and removal delegate to AbstractAutomationRegistry with the sequence's rules, item name
 * and UID, while enable, disable, stop, play and status queries work on rule UIDs. Operations for
 * an automation run on the injected thread pool when present, otherwise on a new thread.
 */
package com.welvera.domovea.automation.sequence.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomationRegistry;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.enums.SequenceStatus;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.bus.knx.services.KnxMonitor;
import com.welvera.domovea.system.datetime.services.DateTimeManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleStatus;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component(service = SequenceRegistry.class)
public class SequenceRegistryImpl extends AbstractAutomationRegistry implements SequenceRegistry {

    private static final String MESSAGE_UIDS_CAN_NOT_BE_NULL = "'UIDs' can not be null.";

    /**
     * Injected by the framework; execute falls back to a plain Thread when this is null.
     */
    @Reference
    ThreadPoolManager threadPoolManager;

    /**
     * Returned unchanged by getKnxMonitor; getDateTimeManager does the same for the next field.
     */
    @Reference
    KnxMonitor knxMonitor;

    @Reference
    DateTimeManager dateTimeManager;

    @Activate
    protected void activate(BundleContext bundleContext) {
        // The bundle context is set before the wrappers are built, and each wrapper gets this
        // registry, through which they reach one another (the rule wrapper reads the action and
        // trigger wrappers this way). Deactivate clears them and drops the context last.
        setBundleContext(bundleContext);
        setTriggerWrapper(new TriggerSequenceWrapperImpl(this));
        setConditionWrapper(new ConditionSequenceWrapperImpl(this));
        setActionWrapper(new ActionSequenceWrapperImpl(this));
        setRuleWrapper(new RuleSequenceWrapperImpl(this));
    }

    @Deactivate
    protected void deactivate() {
        setTriggerWrapper(null);
        setConditionWrapper(null);
        setActionWrapper(null);
        setRuleWrapper(null);
        setBundleContext(null);
    }

    @Override
    public List<String> updateRulesCorresponding(Sequence sequence, Collection<TriggerDescriptor> triggersDescriptor,
            Collection<ConditionDescriptor> conditionsDescriptor, Collection<ActionDescriptor> actionsDescriptor) {
        logDebug(SequenceRegistry.class + " updateRulesCorresponding starting");
        if (sequence == null) {
            throw new IllegalArgumentException("'sequence' can not be null.");
        }
        // The sequence's own rule list, item name and UID are passed along together with the three
        // descriptor collections.
        return super.updateRulesCorresponding(sequence.getRules(), sequence.getItemName(), triggersDescriptor, conditionsDescriptor, actionsDescriptor, sequence.getUID());
    }

    @Override
    public void removeRulesCorresponding(Sequence sequence) {
        logDebug(SequenceRegistry.class + " removeRulesCorresponding starting");
        // A null sequence is silently ignored here, whereas updateRulesCorresponding throws.
        if (sequence != null) {
            super.removeRulesCorresponding(sequence.getRules());
        }
        logDebug(SequenceRegistry.class + " removeRulesCorresponding finished");
    }

    @Override
    public KnxMonitor getKnxMonitor() {
        return knxMonitor;
    }

    @Override
    public DateTimeManager getDateTimeManager() {
        return dateTimeManager;
    }

    @Override
    public SequenceStatus getStatus(final List<String> ruleUIDs) {
        // Statuses are gathered without duplicates and with nulls skipped. The result is RUNNING
        // as soon as any rule is RUNNING, otherwise IDLE, including for null or empty input. For
        // example, [IDLE, RUNNING, DISABLED] gives RUNNING and [IDLE, DISABLED] gives IDLE.
        SequenceStatus result = SequenceStatus.IDLE;
        if (ruleUIDs != null && !ruleUIDs.isEmpty()) {
            final Collection<RuleStatus> allStatus = new ArrayList<>();
            for (String ruleUID : ruleUIDs) {
                final RuleStatus ruleStatus = ruleRegistry.getStatus(ruleUID);
                if (ruleStatus != null && !allStatus.contains(ruleStatus)) {
                    allStatus.add(ruleStatus);
                }
            }
            if (allStatus.contains(RuleStatus.RUNNING)) {
                result = SequenceStatus.RUNNING;
            }
        }
        return result;
    }

    @Override
    public void enable(List<String> ruleUIDs) {
        logDebug(getClass() + " enable starting");
        enable(ruleUIDs, true);
        logDebug(getClass() + " enable finished");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disable(final List<String> ruleUIDs) {
        logDebug(getClass() + " disable starting");
        enable(ruleUIDs, false);
        logDebug(getClass() + " disable finished");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final List<String> ruleUIDs) {
        logDebug(getClass() + " stop starting");
        // Stop disables every rule now and re-enables them 500 ms later on a java.util.Timer
        // thread, so this method returns before the rules are enabled again. A null list throws
        // here, before any timer is created.
        disable(ruleUIDs);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                enable(ruleUIDs);
                // Inside the anonymous TimerTask, getClass() names that task class, not
                // SequenceRegistryImpl.
                logDebug(getClass() + " stop finished");
            }
        }, 500);
    }

    @Override
    public void play(String ruleUID) {
        logDebug(getClass() + " play starting");
        if (ruleUID == null) {
            throw new IllegalArgumentException("'ruleUID' can not be null.");
        }
        ruleRegistry.runNow(ruleUID);
        logDebug(getClass() + " play finished");
    }

    @Override
    public boolean isEnabled(String ruleUID) {
        if (ruleUID == null) {
            throw new IllegalArgumentException("'ruleUID' can not be null.");
        }
        final boolean result = ruleRegistry.isEnabled(ruleUID);
        logDebug("rule " + ruleUID + " isEnabled " + result);
        return result;
    }

    private void enable(List<String> ruleUIDs, boolean isEnabled) {
        logDebug(getClass() + " enable starting : " + isEnabled);
        if (ruleUIDs == null) {
            throw new IllegalArgumentException(MESSAGE_UIDS_CAN_NOT_BE_NULL);
        }
        // Each UID is handled on its own; a failure on one is logged by the single-rule overload
        // and the loop goes on.
        for (String UID : ruleUIDs) {
            enable(UID, isEnabled);
        }
        logDebug(getClass() + " enable finished");
    }

    private void enable(final String ruleUID, boolean isEnabled) {
        logDebug(getClass() + " enable starting : rule " + ruleUID + ", isEnable : " + isEnabled);
        // IllegalStateException and IllegalArgumentException raised here are logged and swallowed,
        // so callers never see them.
        try {
            ruleRegistry.setEnabled(ruleUID, isEnabled);
            final RuleStatus status = ruleRegistry.getStatus(ruleUID);
            // A rule whose status does not match the request (not DISABLED after disabling, not
            // IDLE after enabling) is fetched and passed to update. For example, enabling a rule
            // that then reports RUNNING leads to an update, while one reporting IDLE does not.
            if ((!isEnabled && status != RuleStatus.DISABLED)
                    || (isEnabled && status != RuleStatus.IDLE)) {
                final Rule rule = ruleRegistry.get(ruleUID);
                if (rule != null) {
                    ruleRegistry.update(rule);
                }
            }
        } catch (IllegalStateException | IllegalArgumentException ex) {
            logError(ruleUID + "is not set to enable :" + isEnabled + ".", ex);
        }
    }

    public String getHomeStatusManagerUID() {
        return "fim:automation:HomeStatusManager";
    }

    @Override
    public void execute(Runnable operation, String automationUID) {
        // The thread name embeds the automation UID, for example "automationUID=abc" for UID abc,
        // on both the pool path and the fallback path.
        final String threadName = String.format("automationUID=%s", automationUID);
        if (threadPoolManager != null) {
            threadPoolManager.execute(operation, threadName);
        } else {
            final Thread t = new Thread(operation, threadName);
            t.start();
        }
    }

}
