package com.welvera.domovea.automation.handler.type.action;

/**
 * Holds the keys for the KNX action; a stored rule uses these exact strings, so their values must
 * not change.
 */
public interface KnxActionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.KnxAction";

    // The configuration property for the major data point type
    final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MAJOR = "majorDatapointType";

    // The configuration property for the minor data point type
    final String CONFIGURATION_PROPERTY_DATAPOINT_TYPE_MINOR = "minorDatapointType";

    // The configuration property for the KNX address
    final String CONFIGURATION_PROPERTY_ADDRESS = "address";

    // The configuration property for the KNX value
    final String CONFIGURATION_PROPERTY_VALUE = "value";

    // The configuration property to use the value of a @{#Variable}
    final String CONFIGURATION_PROPERTY_USE_VARIABLE = "useVariable";

    // The @{#Variable} where to read the value to send
    final String CONFIGURATION_PROPERTY_UID_VARIABLE = "uidVariable";

}
