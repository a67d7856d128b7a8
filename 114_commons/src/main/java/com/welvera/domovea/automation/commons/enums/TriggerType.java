package com.welvera.domovea.automation.commons.enums;

/**
 * Describes all different types of triggers.
 * 
 */
public enum TriggerType {

    /**
     * Kinds of triggers; the set handled by a given wrapper is returned by
     * TriggerWrapper#getTriggerTypes.
     */
    EVENT, DEVICE_CHANGED, VARIABLE_CHANGED, KNX, MEASURE_CHANGED,
    CYCLIC, ONE_SHOT, DAILY, WEEKLY, MONTHLY, YEARLY;

}
