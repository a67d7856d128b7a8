package com.zalnoren.mbs.impl.services.automation.handler.item.action;

import com.zalnoren.mbs.impl.services.automation.handler.item.AbstractFIHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.FIModuleHandlerFactory;
import com.zalnoren.mbs.services.automation.handler.ItemOperationInfo;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.handler.ActionHandler;
import org.eclipse.smarthome.automation.type.Output;
import org.osgi.framework.BundleContext;

/**
 * Base for actions that run one operation per matching Functional Item in parallel and block the
 * caller until all report back or the timeout passes.
 */
public abstract class AbstractFIActionHandler extends AbstractFIHandler<Action> implements ActionHandler {

    /**
     * Upper bound in milliseconds that execute() waits for all runnables; Time.getTick() is read
     * as milliseconds here.
     */
    static final long TIMEOUT = 30000;
    
    protected List<ItemOperationInfo> fiResult;
    /**
     * Count of runnables still outstanding; only read or changed while holding this handler's
     * monitor.
     */
    int waiting = 0;
    
    public AbstractFIActionHandler(RuleAdmin ruleAdmin, String ruleUID, Action module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    public synchronized void dispose() {
        this.fiResult = null;
        super.dispose();
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> context) {
        // Set before any runnable starts so an early finished() call cannot bring the count to
        // zero too soon. With no matching items it is 0 and the wait below is skipped.
        this.waiting = matchingFunctionalItems.size();
        // Schedule an operation runnable for each matching FI.
        for (FunctionalItem fi : matchingFunctionalItems.values()) {
            Runnable runnable = getActionExecution(fi, context);
            String threadName = String.format("RuleUID=%s -> ModuleID=%s -> FunctionalItemUID=%s", ruleUID, module.getId(), fi.getUID());
            ThreadPoolManager tPoolMan = FIModuleHandlerFactory.getThreadPoolManager();
            if (tPoolMan != null) {
                tPoolMan.execute(runnable, threadName);
            } else {
                Thread t = new Thread(runnable, threadName);
                t.start();
            }
        }
        // Wait for the runnable functional item operations to finish.
        synchronized (this) {
            // The deadline is fixed once, so spurious wakeups or interrupts only shorten the
            // remaining wait and never extend it past TIMEOUT.
            long targetTime = TIMEOUT + Time.getTick();
            long toWait = 0L;
            // toWait is recomputed on every pass; the loop ends as soon as the count reaches 0 or
            // the deadline is reached, whichever comes first.
            while ((this.waiting > 0) && (toWait = targetTime - Time.getTick()) > 0L) {
                try {
                    this.wait(toWait);
                } catch (Exception ie) {
                }
            }
            // TODO: What to do in the case runnables didn't finish until TIMEOUT?
        }
        // Take the result of the FI operation.
        return getOutputValues();
    }
    
    /**
     * Obtain from the extending handler specific implementation of operation that 
     * will use the passed context and will be executed on the passed FI. 
     * @param fi the FI on which the operation will be executed.
     * @param context the context with which the operation will be executed
     * @return Runnable that contains the execution logic.
     */
    protected abstract Runnable getActionExecution(FunctionalItem fi, Map<String, Object> context);

    /**
     * Called by the action runnables when the execution on a functional item has finished.
     * @param result the result of the functional item operation that has finished, or null. 
     */
    protected synchronized void finished(ItemOperationInfo result) {
        // fiResult is null after dispose() or when the subclass never created a list, and results
        // are then dropped; the count is still decremented.
        if (this.fiResult != null && result != null) {
            this.fiResult.add(result);
        }
        // Every runnable must call this exactly once, even on failure, or execute() waits the full
        // TIMEOUT.
        if (--this.waiting == 0) {
            this.notify();
        }
    }

}
