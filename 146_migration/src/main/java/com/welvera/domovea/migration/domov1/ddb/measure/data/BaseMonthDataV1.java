/*
 * Parses the month attribute "d" with a fresh Joda formatter on each getDate call.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data;

import javax.xml.bind.annotation.XmlAttribute;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BaseMonthDataV1 implements MonthDataV1 {

	private static final String ISO_LOCAL_DATE = "MM/YYYY";

	@XmlAttribute(name="d")
	private String date;

	@Override
	public DateTime getDate() {
		// For example, "03/2014" gives 1 March 2014 at midnight in the default zone; text that
		// does not match throws IllegalArgumentException.
		DateTimeFormatter formatter = DateTimeFormat.forPattern(ISO_LOCAL_DATE);
		return formatter.parseDateTime(this.date);
	}
}
