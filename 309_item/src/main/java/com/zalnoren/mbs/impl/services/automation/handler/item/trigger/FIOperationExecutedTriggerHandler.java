/*
 * Fires its rule when a functional item reports that an operation was executed. The subscription
 * is narrowed to the configured operation through an LDAP filter on the event's operation.name
 * property.
 */
package com.zalnoren.mbs.impl.services.automation.handler.item.trigger;

import com.zalnoren.mbs.services.automation.items.RuleAdmin;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;

public class FIOperationExecutedTriggerHandler extends AbstractFITriggerHandler {
    
    private String operationName;
    
    public FIOperationExecutedTriggerHandler(RuleAdmin ruleAdmin, String ruleUID, Trigger module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        // This value feeds the event filter built in getFIEventHandlerProperties, so it must be
        // assigned before that method runs.
        this.operationName = (String) configuration.get("operationName");
    }

    /**
     * Called from the base constructor, after the base constructor's setConfiguration() has set
     * operationName.
     */
    @Override
    protected Dictionary<String, String> getFIEventHandlerProperties() {
        // Event Admin delivers only events on the OPERATION_EXECUTED topic whose operation.name
        // matches the filter built from operationName. FIEventHandler then maps operation.name to
        // an "operationName" output.
        Dictionary<String, String> props = new Hashtable<String, String>();
        props.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
        props.put("event.filter", createLDAPFilter("operation.name", this.operationName));
        return props;
    }
}
