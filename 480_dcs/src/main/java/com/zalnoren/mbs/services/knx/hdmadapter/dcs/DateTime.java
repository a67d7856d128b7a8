package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

/**
 * 
 * The structure of date and time.
 * 
 *
 * @deprecated This class is deprecated.
 */
@Deprecated
public class DateTime {

    /**
     * No day.
     */
    public static final int NO_DAY = 0;

    /**
     * Monday.
     */
    public static final int MONDAY = 1;

    /**
     * Tuesday.
     */
    public static final int TUESDAY = 2;

    /**
     * Wednesday.
     */
    public static final int WEDNESDAY = 3;

    /**
     * Thursday.
     */
    public static final int THURSDAY = 4;

    /**
     * Friday.
     */
    public static final int FRIDAY = 5;

    /**
     * Saturday.
     */
    public static final int SATURDAY = 6;

    /**
     * Sunday.
     */
    public static final int SUNDAY = 7;

    /**
     * Always held in full form between 1900 and 2155, because setYear adds 1900 to small values
     * before storing.
     */
    private int year;

    /**
     * Range 0-12.
     */
    private int month;

    /**
     * Range 0-31.
     */
    private int dayOfMonth;

    /**
     * Value of each one is in [0, 7].
     * 
     * @see MONDAY
     * @see TUESDAY
     * @see WEDNESDAY
     * @see THURSDAY
     * @see FRIDAY
     * @see SATURDAY
     * @see SUNDAY
     * @see NO_DAY
     */
    private int dayOfWeek;

    /**
     * Range 0-24.
     */
    private int hour;

    /**
     * Range 0-59.
     */
    private int minutes;

    /**
     * Range 0-59.
     */
    private int seconds;

    /**
     * Indicates if the devices reports a fault
     */
    private boolean isFault;

    /**
     * Indicates if this day is working day.
     */
    private boolean isWorkingDay;

    /**
     * Indicates if the working day information is invalid.
     */
    private boolean isWorkingDayInvalid;

    /**
     * Indicates if the year field is invalid.
     */
    private boolean isYearInvalid;

    /**
     * Indicates if the month and day fields are invalid.
     */
    private boolean isDateInvalid;

    /**
     * Indicates if the day-of-week field is invalid.
     */
    private boolean isDayOfWeekInvalid;

    /**
     * Indicates if the hour, minute and second fields are invalid.
     */
    private boolean isTimeInvalid;

    /**
     * Indicates if daylight saving time is in effect.
     */
    private boolean isSummerTime;

    /**
     * Indicates if the clocks qualities like synchronization with external time master are reliable.
     */
    private boolean qualityOfClock;

    /**
     * Constructor
     */
    public DateTime() {
        // This yields 1 January 2000 at midnight. Fault, working-day, summer-time and invalid
        // flags start false, and dayOfWeek starts at NO_DAY.
        this(2000, 1, 1, 0, 0, 0);
    }

    /**
     * Constructor
     * 
     * @param year
     * @param month
     *            Range 0-12.
     * @param dayOfMonth
     *            Range 0-31.
     * @param hour
     *            Range 0-24.
     * @param seconds
     *            Range 0-59.
     * @param minutes
     *            Range 0-59.
     */
    public DateTime(int year, int month, int dayOfMonth, int hour, int seconds, int minutes) {

        // Each setter checks its range first, so an out-of-range argument makes the constructor
        // throw at that field. The dayOfWeek and flag fields are never set here.
        setYear(year);

        setMonth(month);

        setDayOfMonth(dayOfMonth);

        setHour(hour);

        // The parameter order is (..., hour, seconds, minutes), with seconds before minutes.
        // Callers passing hours, minutes, seconds in that order would swap the two values.
        setMinutes(minutes);

        setSeconds(seconds);
    }

    /**
     * @return the year
     */
    public int getYear() {
        return this.year;
    }

    /**
     * @param year
     *            the year to set
     */
    public void setYear(int year) {

        // this is like java.util.Date
        if (year >= 0 && year <= 255) {
            // Values 0 to 255 count as offsets from 1900, as in java.util.Date, so 105 becomes
            // 2005; values from 256 to 1899 pass through unchanged and are then rejected below.
            year += 1900;
        }

        // Both forms accept 1900 to 2155, which is 1900 plus 255. A year such as 2156 or -1 throws
        // IllegalArgumentException, leaving the old value untouched.
        assertRange(1900, 2155, year);

        this.year = year;
    }

    /**
     * @return the month
     */
    public int getMonth() {
        return this.month;
    }

    /**
     * @param month
     *            the month to set
     */
    public void setMonth(int month) {

        // Zero is allowed, so month and day of month may hold 0 as well as 1 to 12 and 1 to 31.
        assertRange(0, 12, month);

        this.month = month;
    }

    /**
     * @return the dayOfMonth
     */
    public int getDayOfMonth() {
        return this.dayOfMonth;
    }

    /**
     * @param dayOfMonth
     *            the dayOfMonth to set
     */
    public void setDayOfMonth(int dayOfMonth) {

        // Only 0 to 31 is checked; the value is not tested against the month, so 31 February is
        // accepted.
        assertRange(0, 31, dayOfMonth);

        this.dayOfMonth = dayOfMonth;
    }

    /**
     * @return the dayOfWeek
     */
    public int getDayOfWeek() {
        return this.dayOfWeek;
    }

    /**
     * @param dayOfWeek
     *            the dayOfWeek to set
     */
    public void setDayOfWeek(int dayOfWeek) {

        assertRange(0, 7, dayOfWeek);

        this.dayOfWeek = dayOfWeek;
    }

    /**
     * @return the hour
     */
    public int getHour() {
        return this.hour;
    }

    /**
     * @param hour
     *            the hour to set
     */
    public void setHour(int hour) {

        // Hour 24 is accepted alongside 0 to 23.
        assertRange(0, 24, hour);

        this.hour = hour;
    }

    /**
     * @return the minutes
     */
    public int getMinutes() {
        return this.minutes;
    }

    /**
     * @param minutes
     *            the minutes to set
     */
    public void setMinutes(int minutes) {

        assertRange(0, 59, minutes);

        this.minutes = minutes;
    }

    /**
     * @return the seconds
     */
    public int getSeconds() {
        return this.seconds;
    }

    /**
     * @param seconds
     *            the seconds to set
     */
    public void setSeconds(int seconds) {

        assertRange(0, 59, seconds);

        this.seconds = seconds;
    }

    /**
     * Set to true if the device is in fault state.
     * 
     * @param fault
     */
    public void setFault(boolean fault) {
        this.isFault = fault;
    }

    /**
     * Indicates if the device is in fault state.
     * 
     * @return
     */
    public boolean isFault() {
        return this.isFault;
    }

    /**
     * Sets if the corresponding day is a working day.
     * 
     * @param isWorkingDay
     */
    public void setWorkingDay(boolean isWorkingDay) {
        this.isWorkingDay = isWorkingDay;
    }

    /**
     * Indicates if the corresponding day is a working day.
     * 
     * @return
     */
    public boolean isWorkingDay() {
        return this.isWorkingDay;
    }

    /**
     * @param isWorkingDayInvalid
     *            the isWorkingDayInvalid to set
     */
    public void setWorkingDayInvalid(boolean isWorkingDayInvalid) {
        this.isWorkingDayInvalid = isWorkingDayInvalid;
    }

    /**
     * @return the isWorkingDayInvalid
     */
    public boolean isWorkingDayInvalid() {
        return this.isWorkingDayInvalid;
    }

    /**
     * @return the isYearInvalid
     */
    public boolean isYearInvalid() {
        return this.isYearInvalid;
    }

    /**
     * @param isYearInvalid
     *            the isYearInvalid to set
     */
    public void setYearInvalid(boolean isYearInvalid) {
        this.isYearInvalid = isYearInvalid;
    }

    /**
     * @return the isDateInvalid
     */
    public boolean isDateInvalid() {
        return this.isDateInvalid;
    }

    /**
     * @param isDateInvalid
     *            the isDateInvalid to set
     */
    public void setDateInvalid(boolean isDateInvalid) {
        this.isDateInvalid = isDateInvalid;
    }

    /**
     * @return the isDayOfWeekInvalid
     */
    public boolean isDayOfWeekInvalid() {
        return this.isDayOfWeekInvalid;
    }

    /**
     * @param isDayOfWeekInvalid
     *            the isDayOfWeekInvalid to set
     */
    public void setDayOfWeekInvalid(boolean isDayOfWeekInvalid) {
        this.isDayOfWeekInvalid = isDayOfWeekInvalid;
    }

    /**
     * @return the isTimeInvalid
     */
    public boolean isTimeInvalid() {
        return this.isTimeInvalid;
    }

    /**
     * @param isTimeInvalid
     *            the isTimeInvalid to set
     */
    public void setTimeInvalid(boolean isTimeInvalid) {
        this.isTimeInvalid = isTimeInvalid;
    }

    /**
     * Sets if the corresponding day is in summer time.
     * 
     * @param isSummerTime
     */
    public void setSummerTime(boolean isSummerTime) {
        this.isSummerTime = isSummerTime;
    }

    /**
     * Indicates if daylight saving time is in effect.
     * 
     * @return
     */
    public boolean isSummerTime() {
        return this.isSummerTime;
    }

    /**
     * Sets if the clock is reliable.
     * 
     * @param qualityOfClock
     */
    public void setQualityOfClock(boolean qualityOfClock) {
        this.qualityOfClock = qualityOfClock;
    }

    /**
     * Indicates if the clocks qualities like synchronization with external time master are reliable.
     * 
     * @return
     */
    public boolean isQualityOfClock() {
        return this.qualityOfClock;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode() {
        // Fields that equals ignores when their invalid flag is set are hashed as 0 in that case,
        // so equal objects always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.isYearInvalid ? 0 : this.year);
        result = prime * result + (this.isDateInvalid ? 0 : this.month);
        result = prime * result + (this.isDateInvalid ? 0 : this.dayOfMonth);
        result = prime * result + (this.isDayOfWeekInvalid ? 0 : this.dayOfWeek);
        result = prime * result + (this.isTimeInvalid ? 0 : this.hour);
        result = prime * result + (this.isTimeInvalid ? 0 : this.minutes);
        result = prime * result + (this.isTimeInvalid ? 0 : this.seconds);
        result = prime * result + (this.isFault ? 1231 : 1237);
        result = prime * result + (this.isWorkingDayInvalid ? 0 : (this.isWorkingDay ? 1231 : 1237));
        result = prime * result + (this.isWorkingDayInvalid ? 1231 : 1237);
        result = prime * result + (this.isYearInvalid ? 1231 : 1237);
        result = prime * result + (this.isDateInvalid ? 1231 : 1237);
        result = prime * result + (this.isDayOfWeekInvalid ? 1231 : 1237);
        result = prime * result + (this.isTimeInvalid ? 1231 : 1237);
        result = prime * result + (this.isSummerTime ? 1231 : 1237);
        result = prime * result + (this.qualityOfClock ? 1231 : 1237);
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DateTime other = (DateTime) obj;

        // The invalid flags must match first, because they decide which value fields are compared
        // below.
        if (this.isYearInvalid != other.isYearInvalid || this.isDateInvalid != other.isDateInvalid
                || this.isDayOfWeekInvalid != other.isDayOfWeekInvalid || this.isTimeInvalid != other.isTimeInvalid
                || this.isWorkingDayInvalid != other.isWorkingDayInvalid) {
            return false;
        }

        if (this.isFault != other.isFault || this.isSummerTime != other.isSummerTime
                || this.qualityOfClock != other.qualityOfClock) {
            return false;
        }

        // When a group is flagged invalid, its values are skipped, so two objects with the year
        // marked invalid are equal whatever years they hold.
        if (!this.isYearInvalid && this.year != other.year) {
            return false;
        }

        if (!this.isDateInvalid && (this.month != other.month || this.dayOfMonth != other.dayOfMonth)) {
            return false;
        }

        if (!this.isDayOfWeekInvalid && this.dayOfWeek != other.dayOfWeek) {
            return false;
        }

        if (!this.isTimeInvalid && (this.hour != other.hour || this.minutes != other.minutes || this.seconds != other.seconds)) {
            return false;
        }

        // isWorkingDay is compared only while the working-day information is marked valid.
        if (!this.isWorkingDayInvalid && this.isWorkingDay != other.isWorkingDay) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the given value is in the specified range
     * 
     * @param min
     * @param max
     * @param value
     */
    static final void assertRange(final int min, final int max, final int value) {
        // Both bounds are inclusive.
        if (value < min || value > max) {
            throw new IllegalArgumentException("The value MUST be in range [" + min + "," + max + "], but is " + value);
        }
    }

    /**
     * @param day
     * @return the name of the specified day
     */
    public static final String getDayText(final int day) {
        switch (day) {
        case MONDAY:
            return "Monday";
        case TUESDAY:
            return "Tuesday";
        case WEDNESDAY:
            return "Wednesday";
        case THURSDAY:
            return "Thursday";
        case FRIDAY:
            return "Friday";
        case SATURDAY:
            return "Saturday";
        case SUNDAY:
            return "Sunday";
        // Any value outside 1 to 7, including NO_DAY and negative numbers, is reported as "No
        // day".
        case NO_DAY:
        default:
            return "No day";
        }
    }
}
