package com.hg.osgi.fwk.services.datetime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A date and time with the time zone they are set in, as the date/time manager reads and applies
 * them. Either may be null.
 */
public class DateConfiguration {

	/**
	 * Both fields are final; to change the date or the zone, build a new DateConfiguration.
	 */
	private final DateTime dateTime;

	private final DateTimeZone timeZone;

	/**
	 * @param dateTime the date and time
	 * @param timeZone the time zone
	 */
	public DateConfiguration(final DateTime dateTime, final DateTimeZone timeZone) {
		this.dateTime = dateTime;
		this.timeZone = timeZone;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public DateTimeZone getTimeZone() {
		return timeZone;
	}
}
