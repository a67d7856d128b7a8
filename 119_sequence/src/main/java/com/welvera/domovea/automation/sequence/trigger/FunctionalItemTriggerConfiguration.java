package com.welvera.domovea.automation.sequence.trigger;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Constant holder that is never instantiated. The four key strings must match the property names
 * listed below.
 */
public class FunctionalItemTriggerConfiguration {
    // The item trigger properties used to model it are:
    // 	- uid (String): the identifier of the device used as trigger source.
    // 	- property (String): the property of this device to be tested to determine the trigger status.
    //  - edgeOperator : the operator to apply to the property to determine the trigger status.
    // 	- thresholdValue : the threshold value used by the operator.
    
    @CoverageIgnore(reason = "trivial")
	private FunctionalItemTriggerConfiguration() {
    
	}

	public static final String CONFIGURATION_PROPERTY_UID_TO_TRIGGER = "uid";
	
	public static final String CONFIGURATION_PROPERTY_PROPERTY_TO_TRIGGER = "property";
	
	/**
	 * Key of the operator applied to the property value against thresholdValue.
	 */
	public static final String CONFIGURATION_PROPERTY_EDGE_OPERATOR = "edgeOperator";
	
	public static final String CONFIGURATION_PROPERTY_THRESHOLD_VALUE = "thresholdValue";
	
}
