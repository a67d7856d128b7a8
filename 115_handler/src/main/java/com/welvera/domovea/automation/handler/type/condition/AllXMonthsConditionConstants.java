package com.welvera.domovea.automation.handler.type.condition;

/**
 * Inherits the start and end date keys and the date format from the package-private base
 * interface.
 */
public interface AllXMonthsConditionConstants extends AllXPeriodsConditionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.AllXMonthsCondition";

    // The configuration property for the number of months between each event
    final String CONFIGURATION_PROPERTY_ALL_X_MONTHS = "allXMonths";
}
