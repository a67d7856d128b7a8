package com.welvera.domovea.automation.handler.type.action;

/**
 * Holds the keys for the event action; the values must match the keys used in rule definitions.
 */
public interface EventActionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.EventAction";

    // The configuration property for the event topic
    final String CONFIGURATION_PROPERTY_EVENT_TOPIC = "eventTopic";
}
