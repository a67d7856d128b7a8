package com.welvera.domovea.automation.sequence.enums;

/** Date formats possible for conditions of type date. */
public enum DateFormat {
	/** Date in format DD/MM/YYYY. */
    DATE,
    /** Month in integer form (between 1 and 12). */
    MONTH,
    /** Year in format YYYY. */
    YEAR,
    /** Day of week in integer form (between 1 and 7, 7 = Sunday). */
    DAY_OF_WEEK,
    /** Day of month in integer form (between 1 and 30 or 31 or 28 or 29, depending on month and if year is leap).*/
    DAY_OF_MONTH,
    /** Day of year in integer form (between 1 and 365 or 366, depending on if year is leap).*/
    DAY_OF_YEAR
}
