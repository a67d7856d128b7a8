/*
 * Lists the condition kinds that a ConditionWrapper reports handling and describes through its
 * configuration metadata.
 */
package com.welvera.domovea.automation.commons.enums;

public enum ConditionType {

    VARIABLE_CONDITION, DEVICE_CONDITION, LOGICAL_CONDITION, HOMESTATUS_CONDITION, KNX,
    MEASURE_CONDITION, TIME_CONDITION, DATE_CONDITION;

}
