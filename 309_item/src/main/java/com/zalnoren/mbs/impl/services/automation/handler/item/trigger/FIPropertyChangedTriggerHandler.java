/*
 * Fires its rule when a functional item reports a property change. The subscription is narrowed to
 * the configured property through an LDAP filter on the event's property.name.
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

public class FIPropertyChangedTriggerHandler extends AbstractFITriggerHandler {
    
    private String propertyName;
    
    public FIPropertyChangedTriggerHandler(RuleAdmin ruleAdmin, String ruleUID, Trigger module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        // This value feeds the event filter built in getFIEventHandlerProperties, so it must be
        // assigned before that method runs.
        this.propertyName = (String) configuration.get("propertyName");
    }

    @Override
    protected Dictionary<String, String> getFIEventHandlerProperties() {
        // Only PROPERTY_CHANGED events reach this trigger. FIEventHandler then fills the newValue
        // and oldValue outputs from their property.value.new and property.value.old keys.
        Dictionary<String, String> props = new Hashtable<String, String>();
        props.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
        props.put("event.filter", createLDAPFilter("property.name", this.propertyName));
        return props;
    }
    
}
