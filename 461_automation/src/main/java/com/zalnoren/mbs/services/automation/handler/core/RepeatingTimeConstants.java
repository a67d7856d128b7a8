package com.zalnoren.mbs.services.automation.handler.core;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines constants related to the RepeatingTime handler.
 */
@ProviderType
public interface RepeatingTimeConstants {

    /*
     * Unique identifier defined for the handler that triggers the repeating
     * timer expired.
     */
    public static final String REPEATING_TIME_TRIGGER_UID = "trigger.RepeatingTime";

    /*
     * Unique identifier defined for the handler that defines the name of the 
     * repeating time condition.
     */
    public static final String REPEATING_TIME_CONDITION_UID = "condition.RepeatingTime";

    /*
     * Defines the name of the repeating time input that specifies the time 
     * interval between two successive triggers.
     */
    public static final String REPEATING_TIME_FREQUENCY = "frequency";

    /*
     * Defines the minutely interval type. i.e, repeating timer triggers a Period 
     * of Minutes.
     */
    public static final String FREQUENCY_MINUTELY = "minutely";

    /*
     * Defines the hourly interval type. i.e, repeating timer triggers a Period 
     * of Hours.
     */
    public static final String FREQUENCY_HOURLY = "hourly";

    /*
     * Defines the daily interval type. i.e, repeating timer triggers a Period 
     * of days.
     */
    public static final String FREQUENCY_DAILY = "daily";

    /*
     * Defines the weekly interval type. i.e, repeating timer triggers a Period
     * of weeks.
     */
    public static final String FREQUENCY_WEEKLY = "weekly";

    /*
     * Defines the monthly interval type. i.e, repeating timer triggers a Period
     * of months.
     */
    public static final String FREQUENCY_MONTHLY = "monthly";

    /*
     * Defines the yearly interval type. i.e, repeating timer triggers a Period 
     * of years.
     */
    public static final String FREQUENCY_YEARLY = "yearly";

    /*
     * Defines the name of the optional input that defines on which weekly periods
     * the timer is triggered.
     */
    public static final String REPEATING_TIME_DAYS_OF_WEEK = "daysOfWeek";

    /*
     * Defines the name of the optional input that defines on which monthly periods
     *  the timer is triggered.
     */
    public static final String REPEATING_TIME_MONTHS = "months";

    /*
     * Defines the name of the optional input that defines which seconds of the 
     * minute will trigger.
     */
    public static final String REPEATING_TIME_SECONDS = "seconds";

    /*
     * Defines the name of the optional input that defines which minutes of the 
     * hour will trigger.
     */
    public static final String REPEATING_TIME_MINUTES = "minutes";

    /*
     * Defines the name of the optional input that defines which hours of the day
     * will trigger.
     */
    public static final String REPEATING_TIME_HOURS = "hours";

    /*
     * Defines the name of the optional input that defines on which days of the month
     * the timer triggers.
     */
    public static final String REPEATING_TIME_DAYS_OF_MONTH = "daysOfMonth";

    /*
     * Defines the monday day of the week.
     */
    public static final String MONDAY = DayOfWeek.MONDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the tuesday day of the week.
     */
    public static final String TUESDAY = DayOfWeek.TUESDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the wednesday day of the week.
     */
    public static final String WEDNESDAY = DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the thursday day of the week.
     */
    public static final String THURSDAY = DayOfWeek.THURSDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the friday day of the week.
     */
    public static final String FRIDAY = DayOfWeek.FRIDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the saturday day of the week.
     */
    public static final String SATURDAY = DayOfWeek.SATURDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

    /*
     * Defines the sunday day of the week.
     */
    public static final String SUNDAY = DayOfWeek.SUNDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
}
