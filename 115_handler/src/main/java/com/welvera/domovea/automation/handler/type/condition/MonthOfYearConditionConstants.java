package com.welvera.domovea.automation.handler.type.condition;

/**
 * Holds the one configuration key for the month-of-year condition, plus its module type UID.
 */
public interface MonthOfYearConditionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.MonthOfYearCondition";

    // The configuration property for the month of year
    final String CONFIGURATION_PROPERTY_MONTH_OF_YEAR = "monthOfYear";
}
