/*
 * Lists the time parts that evaluateTime can select when comparing the current time.
 */
package com.welvera.domovea.system.datetime.enums;

public enum TimeFormat {
    TIME, HOUR, MINUTE, SECOND;
}
