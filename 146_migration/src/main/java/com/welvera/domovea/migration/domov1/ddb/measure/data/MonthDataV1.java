/*
 * Contract for month-level data that reports its month as a Joda DateTime.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data;

import org.joda.time.DateTime;

public interface MonthDataV1 {

	DateTime getDate();
}
