package com.welvera.domovea.automation.handler.type.condition;

/**
 * This declares its own start and end date keys and date format instead of extending the period
 * interface, so both copies must be kept the same.
 */
public interface IntervalConditionConstants {

    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.IntervalCondition";

    // The time format
    final String FORMAT_TIME = "HH:mm";

    // The time format with seconds
    final String FORMAT_TIME_WITH_SECONDS = "HH:mm:ss";

    // The date format
    final String FORMAT_DATE = "yyyy-MM-dd";

    // The date format with month name
    final String FORMAT_DATE_WITH_MOUNT_NAME = "dd/MMM/yyyy";

    // The configuration property for the start date
    final String CONFIGURATION_PROPERTY_START_DATE = "startDate";

    // The configuration property for the start time
    final String CONFIGURATION_PROPERTY_START_TIME = "startTime";

    // The configuration property for the end date
    final String CONFIGURATION_PROPERTY_END_DATE = "endDate";

    // The configuration property for the end time
    final String CONFIGURATION_PROPERTY_END_TIME = "endTime";

}
