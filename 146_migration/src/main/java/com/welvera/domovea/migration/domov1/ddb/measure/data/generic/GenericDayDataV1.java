/*
 * Maps one day entry whose "d" attribute holds a date as day/month/year text, which getDate parses
 * into a Joda DateTime on every call.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.generic;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDayDataV1;

import javax.xml.bind.annotation.XmlAttribute;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GenericDayDataV1 extends BaseDayDataV1 {
	
	private static final String ISO_LOCAL_DATE = "dd/MM/YYYY";

	@XmlAttribute(name = "d")
	private String date;

	public DateTime getDate() {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(ISO_LOCAL_DATE);
		// Text that does not fit the dd/MM/YYYY pattern makes Joda throw IllegalArgumentException.
		return formatter.parseDateTime(date);
	}
}
