/*
 * Decides whether a timestamp falls on a repeating schedule given as sets of months, days of
 * month, weekdays, hours, minutes and seconds. isSatisfied validates each set and stores it in an
 * instance field, converting weekday names through the inherited mapDayOfWeek. It then turns the
 * input timestamp into a local date-time in the system zone. The private recursive check walks
 * from months down to seconds, reading each level through the inherited getFieldValue, and an
 * empty set at a level matches any value there. The fields hold only the sets from the latest
 * call.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.condition;

import com.zalnoren.mbs.impl.services.automation.handler.core.RepeatingTime;
import com.zalnoren.mbs.services.automation.handler.ConditionHandler;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

/**
 * Implementation of {@link ConditionHandler} for repeating time events.
 *
 */
@Component(immediate = true)
public class ConditionHandlerRepeatingTime
        extends RepeatingTime implements ConditionHandler {

    /**
     * Filled by isSatisfied on each call and read by the recursive check; each field stays null
     * until the first call.
     */
    private List<Integer> daysOfWeek;
    private List<Integer> minutes;
    private List<Integer> hours;
    private List<Integer> daysOfMonth;
    private List<Integer> months;
    private List<Integer> seconds;

    public ConditionHandlerRepeatingTime() {
        this.uid = "condition.RepeatingTime";
        this.name = "Repeating Time Condition";
        this.description = "Satisfied by repeating time event.";

        // No inputs are added here, so the declared inputs are those already in the inherited
        // list, now frozen.
        this.inputs = Collections.unmodifiableList(this.inputs);
    }

    public boolean isSatisfied(Map<String, Object> inputValues, Map<String, Object> outputValues) {
        // Each call passes the field's allowed range, such as 1 to 12 for months and 0 to 59 for
        // minutes and seconds.
        this.months = validateInput((Set<Number>) inputValues.get("months"),
                "months", 1, 12);
        this.daysOfMonth = validateInput((Set<Number>) inputValues.get("daysOfMonth"),
                "daysOfMonth", 1, 31);
        // Weekdays arrive as names rather than numbers, so they are mapped one by one; a null set
        // leaves the list empty, which matches any weekday.
        this.daysOfWeek = new ArrayList<>();
        Set<String> weekDays = (Set<String>) inputValues.get("daysOfWeek");
        if (weekDays != null) {
            for (String dow : weekDays) {
                this.daysOfWeek.add(mapDayOfWeek(dow).getValue());
            }
        }
        this.hours = validateInput((Set<Number>) inputValues.get("hours"), "hours", 0, 23);
        this.minutes = validateInput((Set<Number>) inputValues.get("minutes"), "minutes", 0, 59);
        this.seconds = validateInput((Set<Number>) inputValues.get("seconds"), "seconds", 0, 59);

        // The timestamp must be epoch milliseconds boxed as a Long; a missing value makes the
        // unboxing throw NullPointerException.
        LocalDateTime base = LocalDateTime.ofInstant(
                Instant.ofEpochMilli((Long) inputValues.get("timestamp")),
                ZoneId.systemDefault());

        // check from months (level 5) down to seconds (level 0)
        return this.isSatisfied(base, 5, 0);
    }

    /**
     * Levels 0 to 5 select seconds, minutes, hours, weekdays, days of month and months, and any
     * level above 4 selects months. Each level passes when its list is empty or contains the field
     * value, and recursion stops at the first failure or at bottomLevel. For example, with months
     * {6}, hours {8} and all other lists empty, the result is true only when the values read at
     * levels 5 and 2 are 6 and 8.
     */
    private boolean isSatisfied(LocalDateTime base, int level, int bottomLevel) {
        List<Integer> list;
        switch (level) {
            case 0:
                list = this.seconds;
                break;
            case 1:
                list = this.minutes;
                break;
            case 2:
                list = this.hours;
                break;
            case 3:
                list = this.daysOfWeek;
                break;
            case 4:
                list = this.daysOfMonth;
                break;
            default:
                list = this.months;
                break;
        }

        int value = getFieldValue(base, level);
        // The int value is boxed for contains, so it matches list entries by Integer equality.
        boolean res = list.isEmpty() || list.contains(value);
        if (res && (level != bottomLevel)) {
            level--;
            return this.isSatisfied(base, level, bottomLevel);
        }

        return res;
    }
}
