/*
 * Lists the date parts that evaluateDate can select when comparing the current date.
 */
package com.welvera.domovea.system.datetime.enums;

public enum DateFormat {
    DATE,
    MONTH,
    YEAR,
    DAY_OF_WEEK,
    DAY_OF_MONTH,
    DAY_OF_YEAR;
}
