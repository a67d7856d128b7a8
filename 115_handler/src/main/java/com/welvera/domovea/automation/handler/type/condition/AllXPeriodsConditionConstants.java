package com.welvera.domovea.automation.handler.type.condition;

/**
 * Package-private, so only the period conditions in this package can extend it and share its keys.
 */
interface AllXPeriodsConditionConstants {
    // The configuration property for the start date
    final String CONFIGURATION_PROPERTY_START_DATE = "startDate";

    // The configuration property for the end date
    final String CONFIGURATION_PROPERTY_END_DATE = "endDate";

    // The date format
    final String FORMAT_DATE = "yyyy-MM-dd";

}
