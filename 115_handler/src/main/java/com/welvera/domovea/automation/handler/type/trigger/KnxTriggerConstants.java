package com.welvera.domovea.automation.handler.type.trigger;

/**
 * Holds the address key for the KNX trigger, plus its module type UID.
 */
public interface KnxTriggerConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.KnxTrigger";

    // The configuration property for the KNX address
    final String CONFIGURATION_PROPERTY_ADDRESS = "address";
}
