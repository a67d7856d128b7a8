/*
 * Shared string constants for the date time service: slash-separated event topic names,
 * granularity values, the element names that ReadTimeZoneXMLFile matches while parsing, and a
 * default time zone ID.
 */
package com.hg.osgi.fwk.services.datetime;

public class DateTimeConstants {

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private DateTimeConstants() {
		// private constructor
	}

	public static final String METATYPE_TIMER_PERIOD = "timerperiod";

	public static final String DATETIME_CHANGED_TOPIC = "com/welvera/osgi/fw/services/datetime/DateEvent/CHANGED";

	public static final String YEAR_CHANGED_GRANULARITY = "year";
	public static final String MONTH_CHANGED_GRANULARITY = "month";
	public static final String WEEK_CHANGED_GRANULARITY = "week";
	public static final String DAY_CHANGED_GRANULARITY = "day";
	public static final String HOUR_CHANGED_GRANULARITY = "hour";

	public static final String DATE_CONFIGURATION_CHANGED_TOPIC = "com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED";
	public static final String NTP_SERVER_CHANGED_TOPIC = "com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED";

	public static final String GRANULARITY = "granularity";
	/**
	 * ReadTimeZoneXMLFile collects the type attribute of each element with this name as a value.
	 */
	public static final String MAPZONE = "mapZone";
	/**
	 * Inside an element with this name, ReadTimeZoneXMLFile reads XML comments as time zone keys.
	 */
	public static final String MAPTIMEZONES = "mapTimezones";

	public static final String DEFAULT_TIMEZONE_ID = "Europe/Paris";
}
