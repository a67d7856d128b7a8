package com.welvera.domovea.automation.handler.type.condition;

/**
 * Rank and day of week are read together, so that rank 1 with Monday means the first Monday.
 */
public interface RankDayOfWeekConditionConstants {
    // The UID of this module type
    final String MODULE_TYPE_UID = "domovea.RankDayOfWeekCondition";

    // The configuration property for the rank (e.g. first 'Monday')
    final String CONFIGURATION_PROPERTY_RANK = "rank";

    // The configuration property for the day of week
    final String CONFIGURATION_PROPERTY_DAY_OF_WEEK = "dayOfWeek";

}
