/*
 * Schedules a trigger, or tests a condition, against lists of months, days of month, days of week,
 * hours, minutes and seconds; an empty list leaves its field unrestricted. Each list belongs to a
 * level from 5 (months) down to 0 (seconds), and Frequency and the level helpers share that
 * numbering. For a trigger, the constructor fills missing lists from the current time up to the
 * frequency's level. calculateNextBase then walks the levels upward, picking the next listed value
 * at each, until a time passes every list down to the frequency level.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.time;

import com.zalnoren.mbs.services.automation.handler.RepeatingTimeConstants;
import com.zalnoren.util.timer.Timer;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;

/**
 * An implementation of the {@code TriggerHandler} interface that is used
 * to evaluate modules of type trigger and condition for repeatingTime
 *
 */
public class RepeatingTime extends SystemTimeDependent<Module> implements RepeatingTimeConstants {

    // Enum for the frequency property.
    enum Frequency {
        /**
         * Levels must match getLevelValues: 5 months, 4 days of month, 3 days of week, 2 hours, 1
         * minutes, 0 seconds. A frequency's level is the highest field the trigger constructor
         * defaults from the current time.
         */
        YEARLY(5), MONTHLY(4), WEEKLY(3), DAILY(2), HOURLY(1), MINUTELY(0);

        private int level;

        Frequency(int level) {
            this.level = level;
        }

        // Gets the level of an enumeration.
        int getLevel() {
            return level;
        }
    }

    /**
     * Stays null for Condition modules; isSatisfied does not read it.
     */
    private Frequency frequency;

    /**
     * daysOfWeek uses ISO numbering, Monday 1 to Sunday 7. For triggers every list is sorted
     * ascending, because findNextInList takes the first value past the current one.
     */
    private final List<Integer> daysOfWeek;
    private final List<Integer> minutes;
    private final List<Integer> hours;
    private final List<Integer> daysOfMonth;
    private final List<Integer> months;
    private final List<Integer> seconds;

    public RepeatingTime(Module module, String ruleUID, BundleContext context, Timer timer) {
        super(module, ruleUID, context, timer);
        Configuration config = module.getConfiguration();

        // Each empty list at or below the frequency level takes the current field value. For
        // example, "daily" with no lists at 14:05:30 fires every day at 14:05:30. daysOfWeek is
        // defaulted only for weekly, and seconds always.
        if (module instanceof Trigger) {
            LocalDateTime now = LocalDateTime.now();

            String freq = (String) config.get("frequency");
            if (freq == null) {
                throw new IllegalArgumentException(String.format(REQUIRED_PROPERTY_MISSING, "frequency"));
            }
            this.frequency = mapFrequency(freq);

            months = validateConfig((List<Number>) config.get("months"), "months", 1, 12);
            Collections.sort(months);
            if (months.isEmpty() && frequency.getLevel() == Frequency.YEARLY.getLevel()) {
                months.add(now.getMonthValue());
            }

            daysOfMonth = validateConfig((List<Number>) config.get("daysOfMonth"), "daysOfMonth", 1, 31);
            if (frequency.equals(Frequency.WEEKLY) && !daysOfMonth.isEmpty()) {
                throw new IllegalArgumentException(String.format(PROPERTY_IS_INVALID, "daysOfMonth", daysOfMonth));
            }
            Collections.sort(daysOfMonth);
            if (daysOfMonth.isEmpty() && frequency.getLevel() >= Frequency.MONTHLY.getLevel()) {
                daysOfMonth.add(now.getDayOfMonth());
            }

            if (!months.isEmpty() && !daysOfMonth.isEmpty()) {
                validateDaysOfMonth();
            }

            daysOfWeek = new ArrayList<>();
            List<String> weekDays = (List<String>) config.get("daysOfWeek");
            if (weekDays != null) {
                for (String dow : weekDays) {
                    daysOfWeek.add(mapDayOfWeek(dow).getValue());
                }
                Collections.sort(daysOfWeek);
            } else if (daysOfWeek.isEmpty() && frequency.getLevel() == Frequency.WEEKLY.getLevel()) {
                daysOfWeek.add(now.getDayOfWeek().getValue());
            }

            hours = validateConfig((List<Number>) config.get("hours"), "hours", 0, 23);
            Collections.sort(hours);
            if (hours.isEmpty() && frequency.getLevel() >= Frequency.DAILY.getLevel()) {
                hours.add(now.getHour());
            }

            minutes = validateConfig((List<Number>) config.get("minutes"), "minutes", 0, 59);
            Collections.sort(minutes);
            if (minutes.isEmpty() && frequency.getLevel() >= Frequency.HOURLY.getLevel()) {
                minutes.add(now.getMinute());
            }

            seconds = validateConfig((List<Number>) config.get("seconds"), "seconds", 0, 59);
            Collections.sort(seconds);
            if (seconds.isEmpty()) {
                seconds.add(now.getSecond());
            }
        } else if (module instanceof Condition) {
            months = validateConfig((List<Number>) config.get("months"), "months", 1, 12);
            daysOfMonth = validateConfig((List<Number>) config.get("daysOfMonth"), "daysOfMonth", 1, 31);

            daysOfWeek = new ArrayList<>();
            List<String> weekDays = (List<String>) config.get("daysOfWeek");
            if (weekDays != null) {
                for (String dow : weekDays) {
                    daysOfWeek.add(mapDayOfWeek(dow).getValue());
                }
            }

            hours = validateConfig((List<Number>) config.get("hours"), "hours", 0, 23);
            minutes = validateConfig((List<Number>) config.get("minutes"), "minutes", 0, 59);
            seconds = validateConfig((List<Number>) config.get("seconds"), "seconds", 0, 59);
        } else {
            throw new IllegalArgumentException("Unsupported module: " + module);
        }
    }

    /**
     * Throws only when the smallest configured day fits none of the configured months. For
     * example, months [2, 4] with days [30] pass through April, while months [2] alone throws.
     */
    private void validateDaysOfMonth() {
        boolean noValidDay = true;
        for (Integer monthNumber : months) {
            if (!isInvalidDayOfMonth(Month.of(monthNumber), daysOfMonth.get(0))) {
                noValidDay = false;
            }
        }
        if (noValidDay) {
            throw new IllegalArgumentException(String.format(PROPERTY_IS_INVALID, "daysOfMonth", daysOfMonth));
        }
    }

    //Returns a valid list.
    private static List<Integer> validateConfig(List<Number> list, String propName, Integer min, Integer max) {
        // Any out-of-range element rejects the whole list. A null list gives an empty mutable
        // list, so the constructor can add defaults. Elements are narrowed with intValue before
        // the range check, and duplicates are kept.
        List<Integer> res = new ArrayList<>();
        if (list != null) {
            for (Number element : list) {
                if (element.intValue() >= min && element.intValue() <= max) {
                    res.add(element.intValue());
                } else {
                    throw new IllegalArgumentException(String.format(PROPERTY_IS_INVALID, propName, list));
                }
            }
        }
        return res;
    }

    private static Frequency mapFrequency(String frequency) {
        switch (frequency) {
            case "yearly":
                return Frequency.YEARLY;
            case "monthly":
                return Frequency.MONTHLY;
            case "weekly":
                return Frequency.WEEKLY;
            case "daily":
                return Frequency.DAILY;
            case "hourly":
                return Frequency.HOURLY;
            case "minutely":
                return Frequency.MINUTELY;
            default:
                throw new IllegalArgumentException(String.format(PROPERTY_IS_INVALID, "frequency", frequency));
        }
    }

    private static DayOfWeek mapDayOfWeek(String dow) {
        // Codes are two letters matched case-insensitively, while mapFrequency is case-sensitive.
        switch (dow.toLowerCase()) {
            case "su":
                return DayOfWeek.SUNDAY;
            case "mo":
                return DayOfWeek.MONDAY;
            case "tu":
                return DayOfWeek.TUESDAY;
            case "we":
                return DayOfWeek.WEDNESDAY;
            case "th":
                return DayOfWeek.THURSDAY;
            case "fr":
                return DayOfWeek.FRIDAY;
            case "sa":
                return DayOfWeek.SATURDAY;
            default:
                throw new IllegalArgumentException(String.format(PROPERTY_IS_INVALID, "daysOfWeek", dow));
        }
    }

    @Override
    public boolean isSatisfied(Map<String, Object> context) {
        // Expects the timestamp as Long epoch millis, read in the default zone. For example, hours
        // [8, 9] with a timestamp at 10:15 fail on the hour list, so the condition is false.
        LocalDateTime base = LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) context.get("timestamp")), TimeZone.getDefault().toZoneId());
        return !restrict(base, Frequency.YEARLY.getLevel(), Frequency.MINUTELY.getLevel());
    }

    @Override
    public void timer(int event) {
        LocalDateTime now = LocalDateTime.now();
        // The firing time is read before nextTriggerTime is replaced. The next time is searched
        // strictly after now and armed before the callback runs.
        long timestamp = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        nextTriggerTime = calculateNextBase(now, Frequency.MINUTELY.getLevel(), false);
        super.startTimer(now);
        notifyCallback(timestamp);
    }

    @Override
    protected void startTimer(LocalDateTime base) {
        // A true includeBase lets a base that already matches be chosen itself. The offset is then
        // measured from the real current time.
        nextTriggerTime = calculateNextBase(base, Frequency.MINUTELY.getLevel(), true);
        super.startTimer(LocalDateTime.now());
    }

    @Override
    public LocalDateTime calculateNextBase(LocalDateTime base) {
        return calculateNextBase(base, Frequency.MINUTELY.getLevel(), false);
    }

    /**
     * Moves up one level until the frequency level is reached. It drops back to seconds (0) when a
     * candidate there is still excluded by a list, and stays once the candidate is accepted.
     */
    private int recalculateLevel(LocalDateTime base, int level) {
        // Days of week are configured and the day of month is not a listed one: continue at the weekly level
        if (level == Frequency.MONTHLY.getLevel() && !daysOfWeek.isEmpty() && !daysOfMonth.contains(base.getDayOfMonth())) {
            return Frequency.WEEKLY.getLevel();
        }
        if (level == frequency.getLevel() && restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return Frequency.MINUTELY.getLevel();
        }
        if (level == frequency.getLevel()) {
            return level;
        }
        return ++level;
    }

    /**
     * Returns false after a rejected candidate, so the restart from seconds must move past it.
     * Otherwise it allows equality while the candidate is not earlier than the previous base.
     */
    private boolean recalculateIncludeBase(LocalDateTime nextBase, LocalDateTime base, int level, boolean includeBase) {
        if (includeBase && level == Frequency.MONTHLY.getLevel() && !daysOfWeek.isEmpty() && !daysOfMonth.contains(base.getDayOfMonth())) {
            return false;
        }
        if (includeBase && level == frequency.getLevel() && restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return false;
        }
        return !nextBase.isBefore(base);
    }

    private boolean recalculateNextBase(LocalDateTime base, int level) {
        // Ends the search only at the frequency level, and only when no list from months down to
        // that level excludes the candidate.
        if (level == frequency.getLevel() && !restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return false;
        }
        return true;
    }

    /**
     * Fixes one field per pass, walking upward from the given level. For example, a daily schedule
     * with hours [14], minutes [5] and seconds [30], starting at 15:00:00, goes to 15:00:30, then
     * 15:05:30. No hour follows 15, so it rolls a day to 14:05:30 tomorrow, and the loop ends.
     */
    private LocalDateTime calculateNextBase(LocalDateTime base, int level, boolean includeBase) {
        LocalDateTime nextBase = base;
        int nextLevel = level;
        boolean nextIncludeBase = includeBase; // whether the base itself may be the result
        boolean recalculateNextBase = true;
        while (recalculateNextBase) {
            // At the monthly level, with days of week configured and the base allowed, the date is
            // kept rather than moved to a listed day of month.
            nextBase = nextLevel == Frequency.MONTHLY.getLevel() && !daysOfWeek.isEmpty() && nextIncludeBase ? base : findNextInList(nextBase, nextLevel, nextIncludeBase);
            recalculateNextBase = recalculateNextBase(nextBase, nextLevel);
            nextIncludeBase = recalculateIncludeBase(nextBase, base, nextLevel, nextIncludeBase);
            nextLevel = recalculateLevel(nextBase, nextLevel);
            base = nextBase;
        }
        return nextBase;
    }

    //The method checks whether time restrictions are applied.
    private boolean restrict(LocalDateTime base, int level, int bottomLevel) {
        // Checks from level down to bottomLevel and reports true at the first non-empty list that
        // lacks the base's field value. For example, daysOfWeek [1] excludes every day but Monday,
        // even when the day of month is listed.
        List<Integer> list = getLevelValues(level);

        int value = getFieldValue(base, level);

        boolean res = !list.isEmpty() && !list.contains(value);

        if (!res && level != bottomLevel) {
            return restrict(base, --level, bottomLevel);
        }
        return res;
    }

    private static boolean isInvalidDayOfMonth(Month month, int dayOfMonth) {
        // Checked against the current year, so 29 Feb is rejected in a non-leap year
        // even if the event could occur in a later leap year.
        return month.length(Year.now().isLeap()) < dayOfMonth;
    }

    /**
     * Uses the base's own year, so day 29 is valid for February only in a leap year.
     */
    private static boolean isInvalidDayOfMonth(LocalDateTime base, int dayOfMonth) {
        return base.getMonth().length(base.toLocalDate().isLeapYear()) < dayOfMonth;
    }

    private List<Integer> getLevelValues(int level) {
        switch (level) {
            case 0:
                return seconds;
            case 1:
                return minutes;
            case 2:
                return hours;
            case 3:
                return daysOfWeek;
            case 4:
                return daysOfMonth;
            default:
                return months;
        }
    }

    /**
     * Steps forward a month at a time until the month has dayOfMonth days and is listed (any month
     * when months is empty). For example, from 10 April with day 31 it returns 10 May.
     */
    private LocalDateTime adjustMonth(LocalDateTime base, int dayOfMonth) {
        base = base.plusMonths(1);

        if (!isInvalidDayOfMonth(base, dayOfMonth)) {
            if (months.isEmpty() || months.contains(base.getMonthValue())) {
                return base;
            }
        }
        return adjustMonth(base, dayOfMonth);
    }

    /**
     * Takes the first listed value past the field value, or equal to it when includeBase is true.
     * Otherwise it wraps to the first value one unit of the next level later; for example, minutes
     * [5, 10] at 13:20 give 14:05.
     */
    private LocalDateTime findNextInList(LocalDateTime base, int level, boolean includeBase) {
        List<Integer> values = getLevelValues(level);

        boolean incrementLevel = true;

        int value = getFieldValue(base, level);

        if (!values.isEmpty()) {
            for (Integer listValue : values) {
                // Skip values before the current one, and the current one itself unless the base is included
                if (listValue <= value && (!includeBase || listValue != value)) {
                    continue;
                }
                incrementLevel = false;
                value = listValue;
                break;
            }
        } else {
            // An empty list keeps the field unchanged, and rolls up a unit only at the frequency
            // level when the base is excluded.
            incrementLevel = !includeBase && level == frequency.getLevel();
        }

        if (incrementLevel) {
            if (!values.isEmpty()) {
                value = values.get(0);
            }
            base = incrementLevel(base, level);
        }

        // A listed day missing from the target month, such as 31 in April, restarts from the first
        // listed day in the next month that has it.
        if (level == Frequency.MONTHLY.getLevel() && isInvalidDayOfMonth(base, value)) {
            if (!values.isEmpty()) {
                value = values.get(0);
            }
            base = adjustMonth(base, value);
        }
        base = setLevelValue(base, level, value);
        return base;
    }

    private static int getFieldValue(LocalDateTime base, int level) {
        switch (level) {
            case 0:
                return base.getSecond();
            case 1:
                return base.getMinute();
            case 2:
                return base.getHour();
            case 3:
                return base.getDayOfWeek().getValue();
            case 4:
                return base.getDayOfMonth();
            default:
                return base.getMonth().getValue();
        }
    }

    /**
     * Advances the unit above the level when a level wraps, so seconds wrap into the next minute
     * and months into the next year.
     */
    private static LocalDateTime incrementLevel(LocalDateTime base, int level) {
        switch (level) {
            case 0:
                return base.plusMinutes(1);
            case 1:
                return base.plusHours(1);
            case 2:
                return base.plusDays(1);
            case 3:
                return base.plusWeeks(1);
            case 4:
                return base.plusMonths(1);
            default:
                return base.plusYears(1);
        }
    }

    private static LocalDateTime setLevelValue(LocalDateTime base, int level, int value) {
        switch (level) {
            case 0:
                return base.withSecond(value);
            case 1:
                return base.withMinute(value);
            case 2:
                return base.withHour(value);
            case 3:
                // DAY_OF_WEEK moves within the same Monday-to-Sunday week, possibly backwards. For
                // example, Wednesday with value 1 gives the Monday before, which is why wrapping
                // adds a week first.
                return base.with(ChronoField.DAY_OF_WEEK, value);
            case 4:
                return base.withDayOfMonth(value);
            default:
                return base.withMonth(value);
        }
    }
}
