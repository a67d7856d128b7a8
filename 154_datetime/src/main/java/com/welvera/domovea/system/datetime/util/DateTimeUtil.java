package com.welvera.domovea.system.datetime.util;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.time.LocalDate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalTime;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * UTILITY CLASS, ONLY STATIC METHODS
 * 
 *
 */
public class DateTimeUtil {
    
    /**
     * Number of 100 ns ticks (10000 per ms) from 0001-01-01 to 1970-01-01 UTC. Subtracting it
     * turns ticks into epoch-based values.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;	
	public static final long TICKS_PER_MILLISECOND = 10000L;
	public static final long TICKS_PER_SECOND = TICKS_PER_MILLISECOND * 1000L;
	
    /**
     * Joda pattern letters: YYYY is year of era, DD is day of year, dd is day of month, and ZZ is
     * an offset with a colon such as +02:00.
     */
    public static final String ISO_LOCAL_DATE = "YYYY-MM-dd";
    public static final String ISO_LOCAL_DATE_TIME = "YYYY-MM-dd'T'HH:mm:ssZZ";
    public static final String ISO_LOCAL_TIME = "HH:mm:ss";
    public static final String ISO_LOCAL_DATE_DAY_YEAR = "YYYY-DD";
    
    public static final int MONTH_PER_YEAR = 12;
    
    /**
     * EVIL PRIVATE CONSTRUCTOR
     */
    @CoverageIgnore(reason = "trivial")
    private DateTimeUtil() {
    }
    
    /**
     * @return current date and time in the default zone
     */
    public static final DateTime getNow() {
        return DateTime.now();
    }
    
    
    /**
     * @return long representing 'NOW', number of milliseconds since epoch
     */
    public static final long getNowAsLong() {
        return DateTime.now().getMillis();
    }

    /**
     * 
     * @param millis
     * @param pattern : format {@link DateTimeFormat}
     * @return the formatted date in the default system zone
     */
    public static final String getDateTimeAsString(final Long millis, final String pattern) {
        return getDateTimeAsString(millis, pattern, null);
    }
    
    /**
     * 
     * @param millis
     * @param pattern : format {@link DateTimeFormat}
     * @param zone may be null : if null, default system zone
     * @return the formatted date
     */
    public static final String getDateTimeAsString(final Long millis, final String pattern, DateTimeZone zone) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
   
        // In Joda a null millis means the current instant.
        return new DateTime(millis, zone).toString(formatter);
    }
    
	/**
	 * 
	 * @param ticks since reference 01/01/0001 00:00:00:000 UTC time
	 * @param pattern
	 * @param zone
	 * @return the date formatted with the given pattern
	 */
	public final static String getDateTimeFromTicksAsString(final Long ticks, final String pattern, final DateTimeZone zone) {
		// Unboxing makes a null ticks throw. Division truncates sub-millisecond ticks, e.g.
		// TICKS_AT_EPOCH + 15000 gives 1 ms.
		return getDateTimeAsString((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND, pattern, zone);
	}
    
    /**
     * 
     * @param millis
     * @return the date formatted as #YYYY-MM-dd# in the default system zone
     */
    public static final String getDateTimeAsString(final Long millis) {
        return getDateTimeAsString(millis, ISO_LOCAL_DATE);
    }

    /**
     * 
     * @param pattern : pattern format to use according to {@link DateTimeFormat}
     * @param value : value to parse, ex. 2017-04-04T20:56:23.000+02:00
     * @return the {@link DateTime} corresponding to parameter
     */
    public static final DateTime getDateTime(final String pattern, final String value) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
        return formatter.parseDateTime(value);
    }
    
    
	/**
	 * 
	 * @param ticks ticks since 00:00:00:000 on 01/01/0001 in UTC time
	 * @param pattern a valid {@link DateTimeFormat} pattern
	 * @param zone
	 * @return {@link DateTime} corresponding to parameters
	 */
	public final static DateTime getDateTimeFromTicks(final Long ticks, final String pattern, final DateTimeZone zone) {

		DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
		// Formats and then re-parses with the same pattern, so fields the pattern lacks are
		// dropped. With YYYY-MM-dd, for example, the result is midnight of that date.
		return formatter.parseDateTime(getDateTimeFromTicksAsString(ticks, pattern, zone));
	}
    
    /**
     * 
     * @param value
     * @return the first instant of the year
     */
    public static final DateTime getFirstInstantOfYear(final DateTime value) {
        final DateTime result = new DateTime(value.getYear(), 1, 1, 0, 0, value.getZone());
        // Built in value's zone, then returned in the default zone. The instant is the same, but
        // its field values may differ from value's. The other first/last instant methods do
        // likewise.
        return new DateTime(result.getMillis());
    }
    
    /**
     * 
     * @param value
     * @return the first instant of the month
     */
    public static final DateTime getFirstInstantOfMonth(final DateTime value) {
        final DateTime result = new DateTime(value.getYear(), value.getMonthOfYear(), 1, 0, 0, value.getZone());
        return new DateTime(result.getMillis());
    }

    /**
     * 
     * @param value
     * @return the first instant of the week
     */
    public static final DateTime getFirstInstantOfWeek(final DateTime value) {
        // Weeks start on Monday. withDayOfWeek stays inside the same ISO week, so a Sunday maps
        // back six days.
        final DateTime result = getFirstInstantOfDay(value).withDayOfWeek(DateTimeConstants.MONDAY);
        return new DateTime(result.getMillis());
    }
    
    /**
     * 
     * @param value
     * @return the first instant of the day
     */
    public static final DateTime getFirstInstantOfDay(final DateTime value) {
        final DateTime result = new DateTime(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth(), 0, 0, value.getZone());
        return new DateTime(result.getMillis());
    }
    
    
    /**
     * 
     * @param value
     * @return the first instant of the hour
     */

    public static final DateTime getFirstInstantOfHour(final DateTime value) {
        final DateTime result = new DateTime(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth(), value.getHourOfDay(), 0, value.getZone());
        return new DateTime(result.getMillis());
    }
    
    /**
     * 
     * @param value
     * @return the last instant of the year
     */
    public static final DateTime getLastInstantOfYear(final DateTime value) {
        DateTime resultDateTimeUtc = new DateTime(value.getYear() + 1, 1, 1, 0, 0, value.getZone());
        
        resultDateTimeUtc = resultDateTimeUtc.minusMillis(1);
        
        return new DateTime(resultDateTimeUtc.getMillis());
    }
    
    
    /**
     * 
     * @param value
     * @return the last instant of the month
     */
    public static final DateTime getLastInstantOfMonth(final DateTime value) {
              
        DateTime result = null;
        // December needs the year-end branch because month 13 is not a valid constructor argument.
        if (value.getMonthOfYear() <  MONTH_PER_YEAR) {
            result = new DateTime(value.getYear(), value.getMonthOfYear() +1, 1, 0, 0, value.getZone());
            result = result.minusMillis(1);
        } else {
            result = getLastInstantOfYear(value);
        }
        
        return new DateTime(result.getMillis());
    }
    
    
    /**
     * 
     * @param value
     * @return the last instant of the week
     */
    public static final DateTime getLastInstantOfWeek(final DateTime value) {
        // Next Monday midnight minus 1 ms, i.e. Sunday 23:59:59.999 in value's zone.
        DateTime result = getFirstInstantOfDay(value).withDayOfWeek(DateTimeConstants.MONDAY).plusDays(7);
        result = result.minusMillis(1);
        return new DateTime(result.getMillis());
    }
    
    
    /**
     * 
     * @param value
     * @return the last instant of the day
     */
    public static final DateTime getLastInstantOfDay(final DateTime value) {
        
        DateTime result = null;
        // On the month's last day, day + 1 would be out of range, so the end of the month is used
        // instead.
        if (value.getDayOfMonth() <  DateTimeUtil.numberOfDaysInMonth(value.getYear(), value.getMonthOfYear())) {
            result = new DateTime(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth() +1, 0, 0, value.getZone());
            result = result.minusMillis(1);
        } else {
            result = getLastInstantOfMonth(value);
        }
        return new DateTime(result.getMillis());
    }
    

    /**
     * 
     * @param value
     * @return the last instant of the hour
     */
    public static final DateTime getLastInstantOfHour(final DateTime value) {

        DateTime result = null;
        // At hour 23 the end of the day is used rather than stepping past midnight.
        if (value.getHourOfDay() <  23) {
            result = new DateTime(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth(), value.getHourOfDay(), 0, value.getZone()).plusHours(1);
            result = result.minusMillis(1);
        } else {
            result = getLastInstantOfDay(value);
        }
        
        return new DateTime(result.getMillis());
    }


    /**
     * 
     * @param first
     * @param second
     * @return hours between two dates
     */
    public static int hoursBetween(final DateTime first, final DateTime second) {
        // Counts whole hours, truncated and signed, so the result is negative when second is
        // before first. The other *Between methods follow the same rule.
        return Hours.hoursBetween(first, second).getHours();
    }


    /**
     * 
     * @param first
     * @param second
     * @return days between two dates
     */
    public static int daysBetween(final DateTime first, final DateTime second) {
        return Days.daysBetween(first, second).getDays();
    }


    /**
     * 
     * @param first
     * @param second
     * @return months between two dates
     */
    public static int monthsBetween(final DateTime first, final DateTime second) {
        return Months.monthsBetween(first, second).getMonths();
    }


    /**
     * 
     * @param first
     * @param second
     * @return weeks between two dates
     */
    public static int weeksBetween(final DateTime first, final DateTime second) {
        return Weeks.weeksBetween(first, second).getWeeks();
    }


    /**
     * 
     * @param first
     * @param second
     * @return number of years between two dates
     */
    public static int yearsBetween(final DateTime first, final DateTime second) {
        return Years.yearsBetween(first, second).getYears();
    }
    
	/**
	 * 
	 * @param pattern : pattern format to use according to {@link DateTimeFormat}
	 * @param value : value to parse, ex. 20:56:23
	 * @return the {@link LocalTime} corresponding to parameter
	 */
	public static final LocalTime getLocalTime(final String pattern, final String value) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(pattern);
		return formatter.parseLocalTime(value);
	}
    
    
	/**
	 * Call {@link #getLocalTime} with pattern of #HH:mm:ss#
	 * 
	 * @param value 00:00:00
	 * @return the {@link LocalTime} corresponding to parameter
	 */
	public final static LocalTime getIsoLocalTime(final String value) {
		return getLocalTime(ISO_LOCAL_TIME, value);
	}
	
	/**
	 * 
	 * @param dateTime
	 * @return the date corresponding to {@link DateTime}, null if dateTime is null
	 */
	public static LocalDate toLocalDate(final DateTime dateTime) {
		// Copies the date fields as seen in dateTime's own zone.
		return dateTime != null ? LocalDate.of(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth()) : null;
	}

    /**
	 * 
	 * @param year
	 * @param month
	 * @return the number of days in month : July and August = 31  days, etc ...
	 */
	public static int numberOfDaysInMonth(int year, int month) {
	    // Month is 1-12 here, unlike CalendarUtil's 0-11. The date is built at 01:00 in the
	    // default zone and only the day count is read, e.g. (2024, 2) gives 29.
	    DateTime dateTime = new DateTime(year, month, 1, 1, 0);
	    return dateTime.dayOfMonth().getMaximumValue();
	}

}
