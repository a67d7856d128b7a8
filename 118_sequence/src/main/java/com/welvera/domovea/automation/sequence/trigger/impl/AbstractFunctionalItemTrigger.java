package com.welvera.domovea.automation.sequence.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.trigger.impl.AbstractTrigger;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.enums.EdgeOperator;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Abstract class for all triggers that are referencing items.
 */
public abstract class AbstractFunctionalItemTrigger extends AbstractTrigger {
	/**
	 * Types for Corresponding for non edge triggers.
	 */
	final static String MODULE_TYPE_CORRESPONDING = "trigger.ItemPropertyChanged";
	
	/**
	 * Types for Corresponding for edge triggers.
	 */
	final static String MODULE_TYPE_CORRESPONDING_EDGE = "domovea.EdgeFIPropertyChangedTrigger";
	
	/**
	 * Edge operator definition for corresponding in case of edge trigger.
	 */
	private EdgeOperator edgeOperator=null;
	
	/**
	 * Threshold value, expressed as a string, for corresponding in case of edge trigger.
	 */
	private String thresholdValueString;

	/**
	 * Constructor.
	 * 
	 * @param descriptor
	 *            the descriptor.
	 * @param triggerType
	 *            the type of the trigger
	 * @param sequenceRegistry
	 *            the sequence registry.
	 * @param automationUID
	 *            the automation UID.
	 */
	protected AbstractFunctionalItemTrigger(TriggerDescriptor descriptor, TriggerType triggerType,
			SequenceRegistry sequenceRegistry, String automationUID) {
		// The module type is chosen from the raw descriptor before any validation, so the presence
		// of an edgeOperator key alone selects the edge trigger type.
		super(descriptor, triggerType, getModuleTypeCorresponding(descriptor), sequenceRegistry, automationUID);
		final Map<String, String> configuration = descriptor.getConfiguration();

		// A missing uid or property rejects the trigger at construction, so the getters below can
		// assume both keys exist.
		if (!configuration.containsKey("uid")) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterNotInConfiguration(getClass(), "uid"));
		}
		if (!configuration.containsKey("property")) {
			throw new IllegalArgumentException(ConfigurationUtil
					.getMessageForParameterNotInConfiguration(getClass(), "property"));
		}
		// Edge mode is enabled only by the edgeOperator key; without it the threshold is never
		// read, even when present.
		if (configuration.containsKey("edgeOperator")){
			try{
				// The value must match an enum constant name exactly, since valueOf is
				// case-sensitive; an unknown name is rethrown with a parameter-specific message.
				edgeOperator=EdgeOperator.valueOf(configuration.get("edgeOperator"));
			}
			catch(IllegalArgumentException ex){
				throw new IllegalArgumentException(ConfigurationUtil
						.getMessageForParameterValueNotCorrect(getClass(), "edgeOperator"),ex);
			}
			
            // In edge mode a threshold is mandatory; it is kept as the raw string and never parsed
            // here.
            if (!configuration.containsKey("thresholdValue")){
                throw new IllegalArgumentException(ConfigurationUtil
                        .getMessageForParameterNotInConfiguration(getClass(), "thresholdValue"));
            }
            thresholdValueString=configuration.get("thresholdValue");
		}
	}

	@Override
	public List<String> getUIDsToVerifyForValidation() {
	    // The item UID is appended to the list from the superclass so that the referenced item is
	    // verified along with the others.
	    final List<String> result=super.getUIDsToVerifyForValidation();
	    result.add(getUID());
		return result;
	}

	/**
	 * Keys from the descriptor are copied first and then overwritten, so uid, propertyName and the
	 * edge values always win over incoming entries.
	 */
	protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
		final Map<String,Object> newConfiguration=new HashMap<String,Object>();
        if(configuration!=null){
        	newConfiguration.putAll(configuration);
        }
		if(edgeOperator!=null){
        	newConfiguration.put("uid",getUID());
        	newConfiguration.put("propertyName",getProperty());
    		// The operator is sent as "0" or "1" rather than by its enum name; for example FALLING
    		// becomes "0".
    		newConfiguration.put("edgeOperator",getEdgeOperatorCorresponding(edgeOperator));
    		newConfiguration.put("thresholdValue", thresholdValueString);
		}
		else{
        	newConfiguration.put("uid",getUID());
        	newConfiguration.put("propertyName",getProperty());
		}
		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Gets the item UID which is coming from the configuration.
	 * 
	 * @return the item UID of the trigger item.
	 */
	protected final String getUID() {
		return descriptor.getConfiguration().get("uid");
	}

	/**
	 * Gets the property which is coming from the configuration.
	 * Can be overridden if there is a variation in property key.
	 * 
	 * @return the property of the trigger item.
	 */
	protected String getProperty() {
	    return descriptor.getConfiguration().get("property");
	}

    /**
     * This is static because it runs inside the super call, before any instance state exists; a
     * null descriptor yields a null type.
     */
    private static final String getModuleTypeCorresponding(TriggerDescriptor descriptor){
        String result=null;

        if(descriptor!=null){
            final Map<String,String> configuration=descriptor.getConfiguration();
            result = configuration.containsKey("edgeOperator") ? MODULE_TYPE_CORRESPONDING_EDGE : MODULE_TYPE_CORRESPONDING;
        }
        
        return result;
    }

    // FALLING maps to "0", any other operator to "1".
    private final String getEdgeOperatorCorresponding(EdgeOperator value){
    	// Only FALLING maps to "0"; every other operator, present or added later, maps to "1".
    	return value==EdgeOperator.FALLING ? Integer.toString(0) :  Integer.toString(1);
    }
}
