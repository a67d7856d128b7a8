/*
 * Adapts the item-trigger base for variables, whose watched property is always "value". Before the
 * superclass constructor runs, the descriptor is copied with "property" defaulted to "value", so
 * the base-class check for that key passes even when the caller omits it. getProperty then ignores
 * any configured property, so edge and non-edge configurations both use "value" as propertyName.
 */
package com.welvera.domovea.automation.sequence.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represent a trigger which is observing the change of variable item.
 */
public class VariableTrigger extends AbstractFunctionalItemTrigger {
    final static String PROPERTY_VARIABLE_PROPERTY_TO_TRIGGER="value";

    /**
     * Constructor.
     * 
     * @param descriptor
     *            the descriptor.
     * @param sequenceRegistry
     *            the sequence registry.
     * @param automationUID
     *            the automation UID.
     */
    public VariableTrigger(TriggerDescriptor descriptor, SequenceRegistry sequenceRegistry, String automationUID) {
        super(getDescriptorCorresponding(descriptor), TriggerType.VARIABLE_CHANGED, sequenceRegistry, automationUID);
    }
    
    private static final TriggerDescriptor getDescriptorCorresponding(TriggerDescriptor descriptor){
        // A new descriptor is built around a copied configuration map, so the caller's descriptor
        // is not altered by the defaulting below.
        return descriptor != null ? new TriggerDescriptor(descriptor.getId(),descriptor.getType(),getConfigurationCorresponding(descriptor.getConfiguration())) : null;
    }
    
    private static final Map<String,String> getConfigurationCorresponding(Map<String,String>configuration){
        final Map<String,String> newConfiguration=new HashMap<String,String>();
        
        if(configuration!=null){
            newConfiguration.putAll(configuration);
        }
        // An existing "property" is kept in the copy, but it has no effect: with property "state",
        // getProperty still returns "value" and the built configuration gets propertyName "value".
        if(!newConfiguration.containsKey("property")){
            newConfiguration.put("property",PROPERTY_VARIABLE_PROPERTY_TO_TRIGGER);
        }
        return newConfiguration;
    }
    
    @Override
    protected String getProperty(){
        // Overrides the configuration lookup, so the value written by
        // getConfigurationCorresponding never decides the property.
        return PROPERTY_VARIABLE_PROPERTY_TO_TRIGGER;
    }
    
    /**
     * Gives list of configuration key from constants.
     * 
     * @return the list of configuration keys
     */
    public static final List<String> getConfigurationMetadata(){
        // "property" is left out because it is fixed for variables and filled in automatically.
        final List<String> configurationMetadata=new ArrayList<String>();
        configurationMetadata.add("uid");
        configurationMetadata.add("edgeOperator");
        configurationMetadata.add("thresholdValue");
        return configurationMetadata;
    }

}
