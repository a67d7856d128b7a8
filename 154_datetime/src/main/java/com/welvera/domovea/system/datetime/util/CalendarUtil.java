package com.welvera.domovea.system.datetime.util;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * UTILITY CLASS, ONLY STATIC METHODS
 *
 */
public class CalendarUtil {

    /**
     * EVIL PRIVATE CONSTRUCTOR
     */
    @CoverageIgnore(reason = "trivial")
    private CalendarUtil() {
    }

    /**
     * Get instance of a {@link Calendar}
     * 
     * @return a new {@link GregorianCalendar} set to the current time
     */
    public static final Calendar getInstance() {
        return new GregorianCalendar();
    }

    /**
     * 
     * @param startDate
     * @param dateToCompare
     * @param endDate may be null : no upper bound
     * @return true if dateToCompare is between startDate and endDate
     */
    public static boolean between(Calendar startDate, Calendar dateToCompare, Calendar endDate) {
        // Both bounds are inclusive: a date equal to startDate or endDate counts as between.
        // startDate must not be null.
        boolean result = true; 
        
        if (dateToCompare.compareTo(startDate) < 0) {
            result = false;
        } else if (endDate != null && dateToCompare.compareTo(endDate) > 0) {
            result = false;
        }
        
        return result;
    }
    
    /**
     * This method also assumes 24 hours in a day, 60 minutes in an hour
     * and 60 seconds in a minute and doesn't take any summer/winter time
     * into account.
     *
     * @param startDate
     * @param endDate
     * @return days between 2 dates : less than a day will be ignored
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {  
        long start = startDate.getTimeInMillis();  
        long end = endDate.getTimeInMillis();  
        // Argument order does not matter because of abs. Partial days are truncated, e.g. 36 hours
        // gives 1.
        return TimeUnit.MILLISECONDS.toDays(Math.abs(end - start));  
    }

    public static long monthsBetween(Calendar startDate, Calendar endDate) {
        // Only the calendar date is kept, so time of day is ignored. The result is signed and
        // counts whole months, e.g. Jan 31 to Feb 28 gives 0.
        LocalDate start = LocalDate.of(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH));
        LocalDate end = LocalDate.of(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH) + 1, endDate.get(Calendar.DAY_OF_MONTH));
        return ChronoUnit.MONTHS.between(start, end);
    }

    public static long weeksBetween(Calendar startDate, Calendar endDate) {
        // Same date-only conversion as monthsBetween; signed, whole weeks only, e.g. 13 days gives
        // 1.
        LocalDate start = LocalDate.of(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH));
        LocalDate end = LocalDate.of(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH) + 1, endDate.get(Calendar.DAY_OF_MONTH));
        return ChronoUnit.WEEKS.between(start, end);
    }

    /**
     * Get the last day of the week (sunday, monday, .., saturday) in the given month and year
     *
     * @param year : YYYY
     * @param month : 0-11 (0 = January)
     * @param dayOfWeek : CALENDAR.SUNDAY, CALENDAR.MONDAY, ..., CALENDAR.SATURDAY
     * @return day of month for this dayOfWeek
     */
    public static int getLastDayOfWeek(int year, int month, int dayOfWeek) {
        Calendar cal = getInstance();
        // month + 1 = 12 rolls into January of the next year because the calendar is lenient. The
        // next line steps back to the last day of the wanted month.
        cal.set(year, month + 1, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        // Steps back 0 to 6 days to the wanted weekday. For example, if the last day is Sunday (1)
        // and Monday (2) is wanted, (1 + 5) % 7 = 6 days back.
        cal.add(Calendar.DAY_OF_MONTH, -(( cal.get(Calendar.DAY_OF_WEEK) + (7 - dayOfWeek) ) % 7));

        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the day of month for the dayOfWeek of the month rank in the given month and year
     *
     * @param year : YYYY
     * @param month : 0-11
     * @param dayOfWeek : CALENDAR.SUNDAY, CALENDAR.MONDAY, ..., CALENDAR.SATURDAY
     * @param rank : 1, 2, 3, 4
     * @return day of month for this dayOfWeek
     */
    public static int getRankDayOfWeek(int year, int month, int dayOfWeek, int rank) {
        Calendar calendar = getInstance();
        // Fields are only resolved at get(), so the four values set here combine into one date.
        // Time of day stays as now.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, rank);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
