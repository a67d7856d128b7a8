package com.hg.osgi.fwk.utils.date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converters for toString and fromString for DateTime, to avoid repeat the patterns for the formater
 *
 */
public class DateTimeMapper {

	/**
	 * Prints and parses ISO "yyyy-MM-dd'T'HH:mm:ss" with no fraction or offset, so millis and zone
	 * are dropped on output.
	 */
	private static final DateTimeFormatter FMT = ISODateTimeFormat.dateHourMinuteSecond();

	/**
	 * A null DateTime gives null rather than an exception.
	 */
	public static String asString(DateTime dateTime) {
	    return DateTimeMapperUtils.asString(FMT, dateTime);

	}

	public static DateTime asDateTime(String stringDateTime) {
		return DateTimeMapperUtils.asDateTime(FMT, stringDateTime);
	}

}
