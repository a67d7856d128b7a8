package com.welvera.domovea.automation.handler.type.action;

/**
 * The three topic keys share one prefix and differ only by suffix, so the wait can watch up to
 * three topics.
 */
public interface WaitEventActionConstants {
    // The UID of the wait event action
    final String MODULE_TYPE_UID = "domovea.WaitEventAction";

    // The configuration property for the event topic
    final String CONFIGURATION_PROPERTY_EVENT_TOPIC = "eventTopic";

    // The configuration property for the 2nd event topic
    final String CONFIGURATION_PROPERTY_EVENT_TOPIC_2 = "eventTopic2";

    // The configuration property for the 3rd event topic
    final String CONFIGURATION_PROPERTY_EVENT_TOPIC_3 = "eventTopic3";
}
