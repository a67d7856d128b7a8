package com.welvera.domovea.automation.handler.type.action;

/**
 * Each key is read from the module configuration, so renaming a value breaks rule definitions that
 * already use the old key.
 */
public interface ConditionalEventActionConstants {
	// The UID of the event action
	public static final String MODULE_TYPE_UID = "domovea.ConditionalEventAction";

	// The event property holding the rule UID
	public static final String EVENT_PROPERTY_RULE_UID = "rule.uid";

	// The configuration property for the condition to send eventTopicTrue or
	// eventTopicFalse
	public static final String CONFIGURATION_PROPERTY_CONDITION = "condition";

	// The configuration property for the event topic when the condition is TRUE
	public static final String CONFIGURATION_PROPERTY_EVENT_TOPIC_TRUE = "eventTopicTrue";

	// The configuration property for the event topic when the condition is FALSE
	public static final String CONFIGURATION_PROPERTY_EVENT_TOPIC_FALSE = "eventTopicFalse";

}
