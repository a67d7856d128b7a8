/*
 * Evaluates conditions that compare the current date or time of day against a string value using
 * one of six comparison operators. Each public entry point checks the operator first, then
 * switches on the requested format to a private evaluator. That evaluator parses and range-checks
 * the value, reads the matching field of the current moment, and passes both to a shared compare
 * step. Parse and range failures raise IllegalArgumentException with the failing step's name,
 * while type mismatches inside compare only log a warning and yield false.
 */
package com.welvera.domovea.system.datetime.services.impl;

import com.welvera.domovea.system.datetime.enums.DateFormat;
import com.welvera.domovea.system.datetime.enums.TimeFormat;
import com.welvera.domovea.system.datetime.services.DateTimeManager;
import com.welvera.domovea.system.datetime.util.CalendarUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.ComparableUtils;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.osgi.service.component.annotations.Component;

/**
 * The empty service list means the component is not published under any service interface.
 */
@Component(service = {})
public class DateTimeManagerImpl extends AbstractIndependentFunctionalItem implements DateTimeManager
{
    // Only digits are allowed, with no sign, so any integer that reaches a range check is already
    // non-negative.
    private static final String REGEX_INT = "^[0-9]*$";
    // These operator strings are checked by verifyOperator before any value is parsed, then passed
    // unchanged to ComparableUtils.
    protected static final Set<String> COMPARISON_OPERATORS_ACCEPTED = new HashSet<>(Arrays.asList("==", "!=", ">",
            ">=", "<", "<="));

    public DateTimeManagerImpl()
    {
        super("fim:system:DateTimeManager");
    }

    @Override
    public boolean evaluateDate(DateFormat format, String operator, String value)
    {
        // The operator is validated before the switch, so an unknown operator fails with
        // IllegalArgumentException whatever the format is.
        verifyOperator(operator);
        boolean result;
        switch (format)
        {
        case DATE:
            result = evaluateDate(operator, value);
            break;
        case MONTH:
            result = evaluateMonth(operator, value);
            break;
        case YEAR:
            result = evaluateYear(operator, value);
            break;
        case DAY_OF_WEEK:
            result = evaluateDayOfWeek(operator, value);
            break;
        case DAY_OF_MONTH:
            result = evaluateDayOfMonth(operator, value);
            break;
        case DAY_OF_YEAR:
            result = evaluateDayOfYear(operator, value);
            break;
        default:
            // This branch is reached only for a DateFormat constant that has no case above.
            throw new UnsupportedOperationException(getMessageUnsupportedOperationException(format));
        }
        return result;
    }

    @Override
    public boolean evaluateTime(TimeFormat format, String operator, String value)
    {
        verifyOperator(operator);
        boolean result;
        switch (format)
        {
        case TIME:
            result = evaluateTime(operator, value);
            break;
        case HOUR:
            result = evaluateHour(operator, value);
            break;
        case MINUTE:
            result = evaluateMinute(operator, value);
            break;
        case SECOND:
            result = evaluateSecond(operator, value);
            break;
        default:
            throw new UnsupportedOperationException(getMessageUnsupportedOperationException(format));
        }
        return result;
    }

    private boolean evaluateDate(String operator, String value) {
        // Today's date is passed to compare as the left operand and the parsed value as the right
        // one.
        LocalDate valueCompared = getDateValue(value);
        LocalDate valueToCompare = LocalDate.now();
        return compare(valueToCompare, valueCompared, operator);
    }

    private LocalDate getDateValue(String value)
    {
        LocalDate result = null;
        try
        {
            // Slashes become dashes so that both separators fit the YYYY-MM-dd pattern.
            String sDate = value.replace("/", "-");
            DateTime date = DateTimeUtil.getDateTime("YYYY-MM-dd", sDate);
            result = DateTimeUtil.toLocalDate(date);
        }
        catch (IllegalArgumentException | UnsupportedOperationException ex)
        {
            // Parse failures are rethrown as IllegalArgumentException carrying the step name and
            // the raw value, with the cause kept.
            throw new IllegalArgumentException(getMessageParameterNotCorrect("getDateValue", value), ex);
        }
        return result;
    }

    private boolean evaluateMonth(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        if (valueCompared < 1 || valueCompared > 12)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateMonth", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 aligns it with the accepted 1..12 range; March
        // reads as 2 and becomes 3, which then matches the value "3".
        Integer valueToCompare = currentCalendar.get(Calendar.MONTH) + 1;
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateYear(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        // Only years from 1900 to 2099 inclusive are accepted; anything else throws before the
        // comparison.
        if (valueCompared < 1900 || valueCompared > 2099)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateYear", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        Integer valueToCompare = currentCalendar.get(Calendar.YEAR);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateDayOfWeek(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        if (valueCompared < 1 || valueCompared > 7)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateDayOfWeek", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        // Calendar.DAY_OF_WEEK numbers Sunday as 1 through Saturday as 7, so the value must use
        // that numbering.
        Integer valueToCompare = currentCalendar.get(Calendar.DAY_OF_WEEK);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateDayOfMonth(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        // The value 31 is accepted in any month, so in a 30-day month "==" with 31 is simply never
        // true.
        if (valueCompared < 1 || valueCompared > 31)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateDayOfMonth", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        Integer valueToCompare = currentCalendar.get(Calendar.DAY_OF_MONTH);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateDayOfYear(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        // The upper bound of 366 allows the last day of a leap year.
        if (valueCompared < 1 || valueCompared > 366)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateDayOfYear", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        Integer valueToCompare = currentCalendar.get(Calendar.DAY_OF_YEAR);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateTime(String operator, String value)
    {
        Calendar valueCompared = getTimeValue(value);
        Calendar valueToCompare = CalendarUtil.getInstance();
        // Both sides are compared as epoch milliseconds; each long is boxed to Long, so the class
        // check in compare passes.
        return compare(valueToCompare.getTimeInMillis(), valueCompared.getTimeInMillis(), operator);
    }

    private Calendar getTimeValue(String value)
    {
        LocalTime time;
        try
        {
            time = DateTimeUtil.getIsoLocalTime(value);
        }
        catch (IllegalArgumentException | UnsupportedOperationException e)
        {
            // Parse failures from the ISO time parser are wrapped the same way as date parse
            // failures.
            throw new IllegalArgumentException(getMessageParameterNotCorrect("getTimeValue", value), e);
        }
        // today's date with the given time of day
        Calendar c = CalendarUtil.getInstance();
        // The year, month and day are read back from the same instance, so only the time of day
        // changes; "14:30:00" becomes today at 14:30:00.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), time.getHourOfDay(),
                time.getMinuteOfHour(), time.getSecondOfMinute());
        return c;
    }

    private boolean evaluateHour(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        // No lower bound is needed because REGEX_INT already rejects a minus sign, so "-1" fails
        // in getIntValue.
        if (valueCompared > 23)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateHour", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        // HOUR_OF_DAY uses the 24-hour clock from 0 to 23, which matches the accepted range.
        Integer valueToCompare = currentCalendar.get(Calendar.HOUR_OF_DAY);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateMinute(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        if (valueCompared > 59)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateMinute", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        Integer valueToCompare = currentCalendar.get(Calendar.MINUTE);
        return compare(valueToCompare, valueCompared, operator);
    }

    private boolean evaluateSecond(String operator, String value)
    {
        Integer valueCompared = getIntValue(value);
        // Seconds are limited to 0..59, the same as minutes.
        if (valueCompared > 59)
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("evaluateSecond", value));
        }
        Calendar currentCalendar = CalendarUtil.getInstance();
        Integer valueToCompare = currentCalendar.get(Calendar.SECOND);
        return compare(valueToCompare, valueCompared, operator);
    }

    private Integer getIntValue(String value)
    {
        Pattern pattern = Pattern.compile(REGEX_INT);
        Matcher matcher = pattern.matcher(value);
        // With both anchors in the pattern, find succeeds only when the whole string is digits;
        // "12a" is rejected here.
        if (!matcher.find())
        {
            throw new IllegalArgumentException(getMessageParameterNotCorrect("getIntValue", value));
        }
        return Integer.parseInt(value);
    }

    private boolean compare(Object valueToCompare, Object valueCompared, String operator)
    {
        // Both operands must be non-null and of exactly the same class, so an Integer is never
        // compared with a Long.
        if (valueToCompare == null || valueCompared == null
                || !valueToCompare.getClass().equals(valueCompared.getClass()))
        {
            logWarning(this.getClass() + " : values are differents. value to compare : "
                    + (valueToCompare != null ? valueToCompare.getClass() : "null")
                    + ", value compared :"
                    + (valueCompared != null ? valueCompared.getClass() : "null")+ ".");
            // A mismatch is logged and treated as a false condition rather than thrown.
            return false;
        }
        // A non-Comparable operand also yields false; otherwise the result comes from
        // ComparableUtils applying the operator string.
        return valueToCompare instanceof Comparable
                && ComparableUtils.compare((Comparable)valueToCompare, (Comparable)valueCompared, operator);
    }

    private void verifyOperator(String operator) {
        if (!COMPARISON_OPERATORS_ACCEPTED.contains(operator)) {
            throw new IllegalArgumentException(this.getClass() + " : '" + operator + "' is invalid.");
        }
    }

    private void logWarning(String message)
    {
        // The inherited logger may be null, and nothing is logged in that case.
        if (logger != null && logger.isWarnEnabled())
        {
            logger.warn(message);
        }
    }
    
    private String getMessageParameterNotCorrect(String method, Object value)
    {
        // Produces messages such as "evaluateMonth : value '13' is not correct.".
        return method + " : value '" + value + "' is not correct.";
    }

    private String getMessageUnsupportedOperationException(Object value)
    {
        // The format enum constant's string form is placed before "not supported.".
        return value + " not supported.";
    }
}
