package com.zalnoren.mbs.impl.services.automation.handler.item.trigger;

import com.zalnoren.mbs.impl.services.automation.handler.item.AbstractFIHandler;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.RuleEngineCallback;
import org.eclipse.smarthome.automation.handler.TriggerHandler;
import org.eclipse.smarthome.automation.type.Output;
import org.osgi.framework.BundleContext;

/**
 * Base {@link TriggerHandler} that listens for Functional Item events and
 * notifies the rule engine when a matching event occurs.
 */
public abstract class AbstractFITriggerHandler extends AbstractFIHandler<Trigger> implements TriggerHandler {

    /**
     * Created in the constructor but registered with the framework only once a rule callback is
     * set.
     */
    protected FIEventHandler eventHandler;
 
    public AbstractFITriggerHandler(RuleAdmin ruleAdmin, String ruleUID, Trigger module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
        // Called during construction, before any subclass setConfiguration() runs, so the subclass
        // must build its properties from what is available at this point.
        this.eventHandler = new FIEventHandler(bundleContext, module, outputs, getFIEventHandlerProperties());
    }

    /**
     * Sets the callback that is notified via {@link RuleEngineCallback#triggered(Trigger, Map)} when a matching
     * event occurs. The event handler is registered on the first call.
     * 
     * @param ruleCallback the callback associated with the corresponding rule
     */
    @Override
    public void setRuleEngineCallback(RuleEngineCallback ruleCallback) {
        this.eventHandler.setRuleEngineCallback(ruleCallback);
    }

    /**
     * The handler is disposed before the event listener is unregistered, so a late event can still
     * reach the callback in between.
     */
    @Override
    public synchronized void dispose() {
        super.dispose();
        this.eventHandler.dispose();
    }

    @Override
    public Map<String, Object> getOutputValues() {
        return this.eventHandler.getResultOutputs();
    }

    protected abstract Dictionary<String, String> getFIEventHandlerProperties();
}
