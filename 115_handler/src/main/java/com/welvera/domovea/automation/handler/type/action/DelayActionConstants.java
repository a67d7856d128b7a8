package com.welvera.domovea.automation.handler.type.action;

/**
 * Holds the keys for the delay action; the values must match the keys used in rule definitions.
 */
public interface DelayActionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.DelayAction";

    // The configuration property for the delay
    final String CONFIGURATION_PROPERTY_DELAY = "delay";
}
