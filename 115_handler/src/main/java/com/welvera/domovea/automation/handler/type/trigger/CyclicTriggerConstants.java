package com.welvera.domovea.automation.handler.type.trigger;

/**
 * Holds the interval key for the cyclic trigger, plus its module type UID.
 */
public interface CyclicTriggerConstants {

    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.CyclicTrigger";

    // The configuration property for the interval to apply the cyclic task
    final String CONFIGURATION_PROPERTY_INTERVAL = "interval";
}
