/*
 * Fires a rule callback on a repeating, cron-like schedule built from a frequency and optional
 * lists of months, days of month, days of week, hours, minutes and seconds. The constructor checks
 * and sorts the lists and fills empty fields at and below the frequency's level from the current
 * time, then schedules the first trigger. calculateNextBase finds each next time by climbing the
 * levels from seconds, picking the next listed value at each level and carrying into the next
 * larger unit on wrap-around. It restarts from seconds whenever a field at or above the frequency
 * level misses its list.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger;

import com.zalnoren.mbs.impl.services.automation.handler.core.RepeatingTime;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.util.timer.Timer;

import java.time.LocalDateTime;
import java.time.Month;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class TriggerHandlerRepeatingTime extends SystemTimeDependent implements AutoCloseable {

    /**
     * The levels double as the integer keys of getLevelValues, incrementLevel and setLevelValue: 0
     * seconds, 1 minutes, 2 hours, 3 day of week, 4 day of month, and 5 months as the default
     * branch.
     */
    enum Frequency {
        YEARLY(5), MONTHLY(4), WEEKLY(3), DAILY(2), HOURLY(1), MINUTELY(0);
        
        private int level;
        
        private Frequency(int level) {
            this.level = level;
        }
        
        int getLevel() {
            return level;
        }
    };
    
    private final Frequency frequency;
    /**
     * The lists are kept in ascending order, which findNextInList needs in order to take the first
     * value above the current one. An empty list puts no limit on its field.
     */
    private final List<Integer> daysOfWeek;
    private final List<Integer> minutes;
    private final List<Integer> hours;
    private final List<Integer> daysOfMonth;
    private final List<Integer> months;
    private final List<Integer> seconds;
    
    @SuppressWarnings("unchecked")
    public TriggerHandlerRepeatingTime(BundleContext context, 
                                       Timer timer, 
                                       TriggerHandlerCallback callback, 
                                       Map<String, Object> inputValues) {
        super(context, timer, callback);
        LocalDateTime now = LocalDateTime.now();
                
        String freq = (String) inputValues.get("frequency");
        frequency = mapFrequency(freq);
        
        months = RepeatingTime.validateInput((Set<Number>) inputValues.get("months"), "months", 1, 12);        
        Collections.sort(months);
        if (months.isEmpty() && frequency.getLevel() == Frequency.YEARLY.getLevel()) {
            months.add(now.getMonthValue());
        }
        
        daysOfMonth = RepeatingTime.validateInput((Set<Number>) inputValues.get("daysOfMonth"), "daysOfMonth", 1, 31);
        // A weekly schedule may not list days of month. The days-of-month default applies only to
        // monthly and yearly, so the weekly list stays empty.
        if (frequency.equals(Frequency.WEEKLY) && !daysOfMonth.isEmpty()) {
            throw new IllegalArgumentException(String.format("Input '%s' has invalid value '%s'", "daysOfMonth", daysOfMonth));
        }
        Collections.sort(daysOfMonth);
        if (daysOfMonth.isEmpty() && frequency.getLevel() >= Frequency.MONTHLY.getLevel()) {
            daysOfMonth.add(now.getDayOfMonth());
        }
        // Months [2] with daysOfMonth [30] throws, since February is too short. Months [2, 3]
        // passes because March has a 30th.
        if (!months.isEmpty() && !daysOfMonth.isEmpty()) {
            validateDaysOfMonth(months, daysOfMonth);            
        }           
        
        daysOfWeek = new ArrayList<>();        
        Set<String> weekDays = (Set<String>) inputValues.get("daysOfWeek");
        if (weekDays != null && !weekDays.isEmpty()) {            
            for (String dow : weekDays) {
                // setLevelValue applies these numbers through ChronoField.DAY_OF_WEEK, where 1 is
                // Monday and 7 is Sunday.
                daysOfWeek.add(RepeatingTime.mapDayOfWeek(dow).getValue());
            }
            Collections.sort(daysOfWeek);
        } else if (daysOfWeek.isEmpty() && frequency.getLevel() == Frequency.WEEKLY.getLevel()) {
            daysOfWeek.add(now.getDayOfWeek().getValue());
        }
        
        hours = RepeatingTime.validateInput((Set<Number>) inputValues.get("hours"), "hours", 0, 23);
        Collections.sort(hours);
        if (hours.isEmpty() && frequency.getLevel() >= Frequency.DAILY.getLevel()) {
            hours.add(now.getHour());
        }
        
        minutes = RepeatingTime.validateInput((Set<Number>) inputValues.get("minutes"), "minutes", 0, 59);
        Collections.sort(minutes);
        if (minutes.isEmpty() && frequency.getLevel() >= Frequency.HOURLY.getLevel()) {
            minutes.add(now.getMinute());
        }
        
        seconds = RepeatingTime.validateInput((Set<Number>) inputValues.get("seconds"), "seconds", 0, 59);
        Collections.sort(seconds);
        // Seconds are always filled, so every result lands on a listed second.
        if (seconds.isEmpty()) {
            seconds.add(now.getSecond());
        }
        startTimer(LocalDateTime.now());
    }
    
    @Override
    public void timer(int event) {
        LocalDateTime now = LocalDateTime.now();        
        long timestamp = nextTriggerTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();                        
        // The next target is searched strictly after now, so the time that just fired is not
        // chosen again.
        this.nextTriggerTime = calculateNextBase(now, Frequency.MINUTELY.getLevel(), false);
        super.startTimer(now);
        super.notifyCallback(timestamp);
    }
    
    @Override
    protected void startTimer(LocalDateTime base) {
        // The search includes base itself, so a base that already matches every list becomes the
        // target. The delay is measured from the current time, and if the target has passed, the
        // base class retries from calculateNextBase.
        this.nextTriggerTime = calculateNextBase(base, Frequency.MINUTELY.getLevel(), true);
        super.startTimer(LocalDateTime.now());
    }
    
    @Override
    public LocalDateTime calculateNextBase(LocalDateTime base) {
        return calculateNextBase(base, Frequency.MINUTELY.getLevel(), false);
    }
    
    private static void validateDaysOfMonth(List<Integer> months, List<Integer> daysOfMonth) {
        boolean noValidDay = true;
        for (Integer monthNumber : months) {
            // Only the smallest listed day is checked, since the list is sorted. February's length
            // uses the current year's leap status.
            if (!isInvalidDayOfMonth(Month.of(monthNumber), daysOfMonth.get(0))) {
                noValidDay = false;
            }
        }
        if (noValidDay) {
            throw new IllegalArgumentException(String.format("Input '%s' has invalid value '%s'", "daysOfMonth", daysOfMonth));
        }
    }
    
    private static boolean isInvalidDayOfMonth(Month month, int dayOfMonth) {            
        return month.length(Year.now().isLeap()) < dayOfMonth;
    }
    
    private static boolean isInvalidDayOfMonth(LocalDateTime base, int dayOfMonth) {            
        return base.getMonth().length(base.toLocalDate().isLeapYear()) < dayOfMonth;
    }
    
    private int recalculateLevel(LocalDateTime base, int level) {
        // A monthly schedule with days of week drops back to the weekday level when the
        // candidate's day of month is not listed, so the search moves on to the next allowed
        // weekday.
        if (level == Frequency.MONTHLY.getLevel() && !daysOfWeek.isEmpty() && !daysOfMonth.contains(base.getDayOfMonth())) {
            return Frequency.WEEKLY.getLevel();
        }
        
        // At the frequency level, a mismatch in any field from months down restarts the climb at
        // seconds. Otherwise the level is kept, which ends the loop, or moves up by one.
        if (level == frequency.getLevel() && restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return Frequency.MINUTELY.getLevel();
        }
        
        if (level == frequency.getLevel()) {
            return level;
        }
        
        return ++level;
    }
    
    private boolean recalculateIncludeBase(LocalDateTime nextBase, LocalDateTime base, int level, boolean includeBase) {
        if (includeBase &&
                level == Frequency.MONTHLY.getLevel() &&
                !daysOfWeek.isEmpty() && 
                !daysOfMonth.contains(base.getDayOfMonth())) {
            return false;
        }
        
        if (includeBase &&
                level == frequency.getLevel() && 
                restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return false;
        }
        
        // Once a step gives a time no earlier than the previous candidate, higher levels may keep
        // their current value with a >= match, since lower fields already moved the time forward.
        // The two cases above force a strict search after a mismatch.
        return !nextBase.isBefore(base);
    }
    
    private boolean recalculateNextBase(LocalDateTime base, int level) {
        // The loop stops only at the frequency level, once every field from months down to that
        // level is in its list.
        if (level == frequency.getLevel() &&
            !restrict(base, Frequency.YEARLY.getLevel(), frequency.getLevel())) {
            return false;
        }    
        return true;
    }
    
    // Loops to recalculate the next base but ensures that all input values are used, because they represent a cron like structure.
    private LocalDateTime calculateNextBase(LocalDateTime base, int level, boolean includeBase) {
        // Example: a daily schedule with hours [8], minutes [0] and seconds [0], starting from
        // base 09:15:20 with includeBase. Seconds wrap to 09:16:00, minutes wrap to 10:00:00 and
        // hours wrap to 08:00:00 on the next day. Hours is the frequency level and no month or day
        // lists are set, so the loop ends there.
        LocalDateTime nextBase = base;
        int nextLevel = level;
        boolean nextIncludeBase = includeBase;
        boolean recalculateNextBase = true;
        while (recalculateNextBase) {
            // For a monthly schedule with days of week, the day chosen at the weekday level is
            // kept as it is while includeBase holds. recalculateLevel then checks that day against
            // daysOfMonth.
            nextBase = nextLevel == Frequency.MONTHLY.getLevel() && !daysOfWeek.isEmpty() && nextIncludeBase ? base : findNextInList(nextBase, nextLevel, nextIncludeBase);
            recalculateNextBase = recalculateNextBase(nextBase, nextLevel);
            nextIncludeBase = recalculateIncludeBase(nextBase, base, nextLevel, nextIncludeBase);
            nextLevel = recalculateLevel(nextBase, nextLevel);
            base = nextBase;
        }
        return nextBase;
    }
    
    // Returns true if the field of base at any level from level down to bottomLevel is outside that level's configured values.
    private boolean restrict(LocalDateTime base, int level, int bottomLevel) {
        List<Integer> list = getLevelValues(level);
        int value = RepeatingTime.getFieldValue(base, level);
        boolean res = !list.isEmpty() && !list.contains(value);
        if (!res && level != bottomLevel) {
            return restrict(base, --level, bottomLevel);
        }
        return res;        
    }
    
    private LocalDateTime findNextInList(LocalDateTime base, int level, boolean includeBase) {
        List<Integer> values = getLevelValues(level);
        boolean incrementLevel = true;
        int value = RepeatingTime.getFieldValue(base, level);
        if (!values.isEmpty()) {
            for (Integer listValue : values) {
                // For values [0, 30] and a current value of 30, includeBase keeps 30, while a
                // strict search finds nothing and wraps.
                if (listValue > value || (includeBase && listValue == value)) {                            
                    incrementLevel = false;
                    value = listValue;
                    break;
                }
            }  
        } else {
            incrementLevel = !includeBase && level == frequency.getLevel();
        }
        // On wrap-around the first listed value is used and the next larger unit is advanced. For
        // example, seconds [0] at 09:15:20 gives 09:16:00.
        if (incrementLevel) {
            if (!values.isEmpty()) {
                value = values.get(0);
            }
            base = incrementLevel(base, level);
        }
        
        // withDayOfMonth throws for a day the month lacks. So, for example, day 31 from an April
        // base first moves through adjustMonth to May, and only then is the day set.
        if (level == Frequency.MONTHLY.getLevel() && 
            isInvalidDayOfMonth(base, value)) {
            if (!values.isEmpty()) {
                value = values.get(0);
            }
            base = adjustMonth(base, value);  
        }
        base = setLevelValue(base, level, value);                 
        return base;
    }
    
    private LocalDateTime adjustMonth(LocalDateTime base, int dayOfMonth) {
        base = base.plusMonths(1);
        // Moves forward one month at a time until the day fits and the month is listed, or no
        // months are listed. For day 31 starting from February, this stops in March.
        if (!isInvalidDayOfMonth(base, dayOfMonth) && (months.isEmpty() || months.contains(base.getMonthValue()))) {
            return base;
        }
        
        return adjustMonth(base, dayOfMonth);
    }
    
    private static Frequency mapFrequency(String frequency) {
        // Only the exact lowercase names are accepted. null and anything else throw
        // IllegalArgumentException.
        if (frequency == null) {
            throw new IllegalArgumentException(String.format("Input '%s' has invalid value '%s'", "frequency", frequency));
        }
        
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
            throw new IllegalArgumentException(String.format("Input '%s' has invalid value '%s'", "frequency", frequency));
        }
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
    
    private static LocalDateTime incrementLevel(LocalDateTime base, int level) {
        // Advances the unit one level above, which is the carry for a wrap: a seconds wrap adds a
        // minute, a day-of-week wrap adds a week and level 5 adds a year.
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
            // Sets the weekday within the same Monday-to-Sunday week, so after incrementLevel has
            // added a week it lands in the following week.
            return base.with(ChronoField.DAY_OF_WEEK, value);
        case 4:
            return base.withDayOfMonth(value);
        default:
            return base.withMonth(value);
        }
    }

}
