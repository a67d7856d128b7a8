package com.zalnoren.mbs.impl.services.automation.handler.item.action;

import com.zalnoren.mbs.impl.services.automation.handler.item.util.FIUtil;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;

/**
 * Writes the "value" entry of the execution context to the configured property of every matching
 * Functional Item.
 */
public class FIPropertyActionHandler extends AbstractFIActionHandler {

    private String propertyName;

    public FIPropertyActionHandler(RuleAdmin ruleAdmin, String ruleUID, Action module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        this.propertyName = (String) configuration.get("propertyName");
    }

    /**
     * Obtain from the extending handler specific implementation of operation that will use
     * the passed context and will be executed on the passed FI.
     * 
     * @param fi the FI on which the operation will be executed.
     * @param context the context with which the operation will be executed
     * @return Runnable that contains the execution logic.
     */
    @Override
    protected Runnable getActionExecution(final FunctionalItem fi, final Map<String, Object> context) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or missing "value" is passed through unchanged; any failure is logged
                    // per item and does not stop the other items.
                    FIUtil.setFIProperty(moduleType, fi, propertyName, context.get("value"));
                } catch (Exception e) {
                    logger.error("{} Error occurred while trying to set property \"{}\" on Functional Item.", id, propertyName, e);
                } finally {
                    // Count this FI as finished.
                    finished(null);
                }
            }
        };
    }

    @Override
    public Map<String, Object> getOutputValues() {
        // There are no output values.
        return null;
    }

}
