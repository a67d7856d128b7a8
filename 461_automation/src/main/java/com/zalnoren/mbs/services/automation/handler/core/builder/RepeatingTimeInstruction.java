package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.handler.core.RepeatingTimeConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for repeating time instruction builders.
 */
abstract class RepeatingTimeInstruction<T extends RepeatingTimeInstruction<T>> extends AbstractInstruction<T> {

    public static final String INVALID_ELEMENT = "The elements of the input '%s' must be in range '%s' - '%s'";
    public static final String ALREADY_EXISTS = "The element '%s' already exists in '%s'";

    /**
     * Lower bound for seconds, minutes and hours; MAX, 59, is the upper bound for seconds and
     * minutes.
     */
    public static final int MIN = 0;
    /**
     * Months and days of the month start at 1, so 0 is rejected for both.
     */
    public static final int MIN_MONTHS = 1;
    public static final int MAX = 59;
    public static final int MAX_HOURS = 23;
    public static final int MAX_DAYS_OF_MONTH = 31;
    public static final int MAX_MONTHS = 12;
    
    protected RepeatingTimeInstruction(String id, String handlerUID, String... requiredIDs) {
        super(id, handlerUID, requiredIDs);
    }

    /**
     * Configures the seconds of the minute for which the condition is fulfilled.
     * @param seconds list of seconds
     * @return this builder
     */
    public T seconds(int... seconds) {
        // An empty or null list clears the input, since seconds is never required.
        if (seconds == null || 0 == seconds.length) {
            return constant(RepeatingTimeConstants.REPEATING_TIME_SECONDS, null);
        }

        // Values must lie in 0..59 and appear once; {0, 30} is accepted, {0, 0} and {60} throw.
        validateIntegerSet(RepeatingTimeConstants.REPEATING_TIME_SECONDS, MIN, MAX, seconds);

        return constant(RepeatingTimeConstants.REPEATING_TIME_SECONDS, seconds);
    }

    /**
     * Sets the seconds of the minute for which the condition is satisfied provided 
     * as result of a completed instruction.
     * @param outputRef full instruction and output identifier that produces the seconds
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that.
     * These references are from the view of the output object.
     * @return this builder
     */
    public T secondsAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_SECONDS, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the 
     * seconds of the minute for which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T secondsAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_SECONDS, variableId);
    }

    /**
     * Configures the minutes of the hour for which the condition is fulfilled.
     * @param minutes list of minutes
     * @return this builder
     */
    public T minutes(int... minutes) {
        // An empty or null list clears the input instead of storing an empty array.
        if (minutes == null || 0 == minutes.length) {
            return constant(RepeatingTimeConstants.REPEATING_TIME_MINUTES, null);
        }

        // Same 0..59 range and duplicate rule as seconds.
        validateIntegerSet(RepeatingTimeConstants.REPEATING_TIME_MINUTES, MIN, MAX, minutes);

        return constant(RepeatingTimeConstants.REPEATING_TIME_MINUTES, minutes);
    }

    /**
     * Sets the minutes of the hour for which the condition is satisfied provided as result of a
     * completed instruction.
     * @param outputRef full instruction and output identifier that produces the minutes
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public T minutesAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_MINUTES, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the minutes of the hour
     * for which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T minutesAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_MINUTES, variableId);
    }

    /**
     * Configures the hours of the day for which the condition is fulfilled.
     * @param hours list of hours.
     * @return this builder
     */
    public T hours(int... hours) {
        if (hours == null || 0 == hours.length) {
            return constant(RepeatingTimeConstants.REPEATING_TIME_HOURS, null);
        }

        // Hours use 0..23, so 24 is rejected.
        validateIntegerSet(RepeatingTimeConstants.REPEATING_TIME_HOURS, MIN, MAX_HOURS, hours);

        return constant(RepeatingTimeConstants.REPEATING_TIME_HOURS, hours);
    }

    /**
     * Sets the hours of the day for which the condition is satisfied provided as result of a
     * completed instruction.
     * @param outputRef full instruction and output identifier that produces the hours
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public T hoursAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_HOURS, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the hours of the day for
     * which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T hoursAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_HOURS, variableId);
    }

    /**
     * Configures the months of the year for which the condition is fulfilled.
     * @param months list of months.
     * @return this builder
     */
    public T months(int... months) {
        if (months == null || 0 == months.length) {
            return constant(RepeatingTimeConstants.REPEATING_TIME_MONTHS, null);
        }

        // Months are 1..12, January being 1.
        validateIntegerSet(RepeatingTimeConstants.REPEATING_TIME_MONTHS, MIN_MONTHS, MAX_MONTHS, months);
        
        return constant(RepeatingTimeConstants.REPEATING_TIME_MONTHS, months);
    }

    /**
     * Sets the months of the year for which the condition is satisfied provided as result of a
     * completed instruction.
     * @param outputRef full instruction and output identifier that produces the months
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public T monthsAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_MONTHS, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the months of the year
     * for which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T monthsAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_MONTHS, variableId);
    }

    /**
     * Configures the days of the month for which the condition is fulfilled.
     * @param daysOfMonth list of days - the number of days are allowed from 1 to 31.
     * @return this builder
     */
    public T daysOfMonth(int... daysOfMonth) {
        if (daysOfMonth == null || 0 == daysOfMonth.length) {
            return constant(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, null);
        }

        // Days of the month are 1..31 whatever the month; MIN_MONTHS is reused as the lower bound
        // 1.
        validateIntegerSet(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, MIN_MONTHS,
                MAX_DAYS_OF_MONTH, daysOfMonth);

        return constant(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, daysOfMonth);
    }

    /**
     * Sets the days of the month for which the condition is satisfied provided as result of a
     * completed instruction.
     * @param outputRef full instruction and output identifier that produces the days of month
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public T daysOfMonthAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the days of the month
     * for which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T daysOfMonthAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, variableId);
    }

    /**
     * Configures the days of the week for which the condition is fulfilled.
     * @param daysOfWeek list of days of the week - the allowed days are:
     * <ul>
     * <li>Monday</li>
     * <li>Tuesday</li>
     * <li>Wednesday</li>
     * <li>Thursday</li>
     * <li>Friday</li>
     * <li>Saturday</li>
     * <li>Sunday</li>
     * </ul>
     * @return this builder
     */
    public T daysOfWeek(String... daysOfWeek) {
        // A null or empty list becomes null, which clears the input through constant.
        return constant(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_WEEK, prepareDaysOfWeek(daysOfWeek));
    }

    /**
     * Sets the days of the week for which the condition is satisfied provided as result of a
     * completed instruction.
     * @param outputRef full instruction and output identifier that produces the days of week
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public T daysOfWeekAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_WEEK, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the days of the week
     * for which the condition is satisfied.
     * @param variableId variable identifier
     * @return this builder
     */
    public T daysOfWeekAsVariable(String variableId) {
        return variable(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_WEEK, variableId);
    }

    private Object prepareDaysOfWeek(String... origin) {
        if (origin == null || 0 == origin.length) {
            return null;
        }

        // The set is only used to find duplicates; the original array is returned, keeping the
        // caller's order.
        Set<String> returnValue = new HashSet<>(origin.length);
        for (String day : origin) {
            correctDayOfWeek(day);
            if (returnValue.contains(day)) {
                throw new IllegalArgumentException(String.format(ALREADY_EXISTS, day, "Days of Week"));
            }

            returnValue.add(day);
        }

        return origin;
    }

    private void correctDayOfWeek(String day) {
        if (day == null) {
            throw new IllegalArgumentException("Days Of Week cannot contains 'null' value");
        }

        // Names must match the full English display names exactly, such as "Monday"; case and
        // abbreviations are not accepted.
        if (!day.equals(RepeatingTimeConstants.MONDAY) && !day.equals(RepeatingTimeConstants.TUESDAY) && 
                !day.equals(RepeatingTimeConstants.WEDNESDAY) && !day.equals(RepeatingTimeConstants.THURSDAY)
                && !day.equals(RepeatingTimeConstants.FRIDAY) && !day.equals(RepeatingTimeConstants.SATURDAY) 
                && !day.equals(RepeatingTimeConstants.SUNDAY)) {
            throw new IllegalArgumentException("Unsupported value of Days Of Week '" + day + "'");
        }
    }

    /**
     * Checks the range before the duplicate test, so an out of range repeated value reports the
     * range error.
     */
    private static void validateIntegerSet(String propName, Integer min, Integer max, int... list) {
        Set<Integer> uniqueSet = new HashSet<>(list.length);
        for (int element : list) {
            if (element < min || element > max) {
                throw new IllegalArgumentException(String.format(INVALID_ELEMENT, propName, min, max));
            }

            Integer integer = element;
            if (uniqueSet.contains(integer)) {
                throw new IllegalArgumentException(String.format(ALREADY_EXISTS, element, propName));
            }

            uniqueSet.add(integer);
        }
    }
}
