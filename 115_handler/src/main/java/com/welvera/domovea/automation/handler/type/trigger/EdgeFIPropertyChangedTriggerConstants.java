package com.welvera.domovea.automation.handler.type.trigger;

/**
 * The configuration key "uid" and the output key "uid" share one value, so changing one of them
 * does not change the other.
 */
public interface EdgeFIPropertyChangedTriggerConstants {

    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.EdgeFIPropertyChangedTrigger";

    // The configuration property for the technical identifier
    final String CONFIGURATION_PROPERTY_FI_UID = "uid";

    // The configuration property for the property name
    final String CONFIGURATION_PROPERTY_FI_PROPERTY_NAME = "propertyName";

    // The configuration property to define if detect rising edge (false to true)
    // or falling edge (true to false)
    final String CONFIGURATION_PROPERTY_EDGE_OPERATOR = "edgeOperator";

    // The value of the configuration property to define if detect falling edge
    // (true to false)
    final int OPERATOR_FALLING_EDGE_VALUE = 0;

    // The value of the configuration property to define if detect rising edge
    // (false to true)
    final int OPERATOR_RISING_EDGE_VALUE = 1;

    // The configuration property for the threshold value
    final String CONFIGURATION_PROPERTY_THRESHOLD_VALUE = "thresholdValue";

    // The output uid
    final String OUTPUT_UID = "uid";

    // The output new property value
    final String OUTPUT_PROPERTY_VALUE_NEW = "propertyValueNew";

    // The output old property value
    final String OUTPUT_PROPERTY_VALUE_OLD = "propertyValueOld";

    // The output time stamp
    final String OUTPUT_TIMESTAMP = "timestamp";
}
