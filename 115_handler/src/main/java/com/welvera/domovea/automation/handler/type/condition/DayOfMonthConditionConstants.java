package com.welvera.domovea.automation.handler.type.condition;

/**
 * Holds the one configuration key for the day-of-month condition, plus its module type UID.
 */
public interface DayOfMonthConditionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.DayOfMonthCondition";

    // The configuration property for the day of month
    final String CONFIGURATION_PROPERTY_DAY_OF_MONTH = "dayOfMonth";
}
