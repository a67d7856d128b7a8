package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;

/**
 * Implementation of a trigger wich can be triggered periodically (at given time) every X days ranging from a date to
 * another. A date range must be specified in the configuration of the descriptor. The number of days is specified in the
 * configuration of the trigger. If the number of days is not specified, the trigger is triggered every day.
 * <p>
 * The {@link #getCorrespondingSmartHome()} returns the {@link Trigger} of Smarthome and also the {@link Condition} of
 * Smarthome corresponding to X days.
 * <p>
 * The configuration of this {@link Trigger} must contain the following :<br>
 * <ul>
 * <li>the configuration of the parent</li>
 * <li>the number of days, named <b>allXDays</b></li>
 * <li>the start date, named <b>startDate</b></li>
 * <li>the end date, named <b>endDate</b></li>
 * </ul>
 */
public class DailyTrigger extends AbstractPeriodicTrigger {

    ///// CONSTANTS /////

    /** The trigger AllXDays condition uid to verify. */
    private String allXDaysConditionUID;

    /** The regex for allXDays. */
    private static final String REGEX_INT = "^[0-9]*$";

    ///// FIELDS /////

    /** The number of days between two consecutive trigger triggering. */
    private int allXDays;

    //// BUILDERS ////

    /**
     * Constructs an instance of {@link DailyTrigger}.
     * 
     * @param descriptor the descriptor in link with the trigger
     * @param registry   the automation registry
     */
    public DailyTrigger(TriggerDescriptor descriptor, AutomationRegistry registry, String automationUID) {

        // The periodic parent reads startDate and endDate, so they are available before allXDays
        // is parsed.
        super(descriptor, TriggerType.DAILY, registry, automationUID);

        // Gets start date time and end date time: done in super class
        // Gets number of days : allXDays
        final Map<String, String> configuration = descriptor.getConfiguration();
        // A missing allXDays key means every day (1); a present key must be a positive integer.
        if (configuration.containsKey("allXDays")) {
            final Pattern r = Pattern.compile(REGEX_INT);
            String valueAllXDays = configuration.get("allXDays");
            final Matcher m = r.matcher(valueAllXDays);
            // The pattern is anchored and allows only digits, so signs and spaces are rejected,
            // but an empty string matches and then fails in parseInt with NumberFormatException.
            if (!m.find()) {
                throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(),
                        "allXDays"));
            } else {
                // Digit strings too large for an int, such as "99999999999", make parseInt throw
                // NumberFormatException.
                final int value = Integer.parseInt(valueAllXDays);
                // Zero passes the digit pattern, so it is rejected here; with xDays 0 the
                // scheduling loops would never advance.
                if (value <= 0) {
                    throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(
                            getClass(), "allXDays"));
                }
                allXDays = value;
            }
        } else {
            // By default every day
            allXDays = 1;
        }

    }

    //// FUNCTIONNALITIES ////

    @Override
    protected List<Condition> getCorrespondingConditions() {
        List<Condition> conditions = new ArrayList<org.eclipse.smarthome.automation.Condition>();
        // The AllXDays condition filters the daily Smarthome trigger so that it fires only on
        // every Nth day from startDate.
        conditions.add(new Condition(getUniqueAllXDaysConditionUID(),
                "domovea.AllXDaysCondition", getConfigurationAllXDaysCondition(), null));
        return conditions;
    }

    /**
     * Returns the trigger allXDays condition UID.
     * 
     * @return trigger allXDays condition UID
     */
    private synchronized String getUniqueAllXDaysConditionUID() {
        if (allXDaysConditionUID == null) {
            // Cached like the trigger UID so the condition keeps one UID across calls.
            allXDaysConditionUID = getUniqueTriggerUID("domovea.AllXDaysCondition");
        }
        return allXDaysConditionUID;
    }

    /**
     * Returns the {@link Configuration} for AllXDays for the smarthome condition.
     * 
     * @return the {@link Configuration}
     */
    private Configuration getConfigurationAllXDaysCondition() {
        final Map<String, Object> newConfiguration = new HashMap<String, Object>();
        // startDate and endDate are passed as held by the parent, alongside the parsed allXDays
        // integer, e.g. allXDays 3.
        newConfiguration.put("startDate", startDate);
        newConfiguration.put("endDate", endDate);
        newConfiguration.put("allXDays", allXDays);
        return super.getConfiguration(newConfiguration);
    }

    // CONFIGURATION

    /**
     * Returns the list of elements contained in the configuration of this trigger.
     * 
     * @return the list of elements contained in the configuration of this trigger
     */
    public final static List<String> getConfigurationMetadata() {
        // The key order mirrors the class hierarchy: inherited, periodic, then this type's own
        // key.
        final List<String> configurationMetadata = new ArrayList<String>();

        // From parents
        configurationMetadata.add("timeProgramMode");
        configurationMetadata.add("time");
        configurationMetadata.add("offset");
        configurationMetadata.add("sunPosition");
        configurationMetadata.add("longitude");
        configurationMetadata.add("latitude");

        // From periodic
        configurationMetadata.add("startDate");
        configurationMetadata.add("endDate");

        // Self type
        configurationMetadata.add("allXDays");

        return configurationMetadata;
    }

    // SCHEDULED DATES

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.domovea.automation.commons.trigger.impl.AbstractPeriodicTrigger#buildScheduledDates(org.joda.time.
     * DateTime, org.joda.time.DateTime)
     */
    @Override
    protected List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin, DateTime end) {
        // Considering start date and end date
        DateTime beginSelected = begin;
        // The end is first bounded by the configured end date through getEndDate.
        DateTime endSelected = getEndDate(end);
        final DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
        // If the range starts before startDate, the first occurrence is startDate itself; if
        // after, the first occurrence is advanced along the startDate + k*allXDays grid so the
        // period stays aligned.
        if (DateTimeUtil.daysBetween(begin, dateStart) > 0) {
            // a first trigger is supposed at start date at 0h
            beginSelected = dateStart;
        } else if (DateTimeUtil.daysBetween(begin, dateStart) < 0) {
            beginSelected = getFirstDate(dateStart, begin, allXDays);
        }
        // Both bounds are cut to midnight so the day comparison counts whole days only.
        return getScheduledDates(beginSelected.withTime(0, 0, 0, 0), endSelected.withTime(0, 0, 0, 0), allXDays);
    }

    /**
     * Returns the scheduled dates range from first date by getting all x days.
     * 
     * @param begin begin date
     * @param end   end date
     * @param xDays number of all x days
     * @return the scheduled dates
     */
    private List<ScheduledDateDescriptor> getScheduledDates(DateTime begin, DateTime end, int xDays) {
        final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();
        DateTime date = begin;
        // The end day is inclusive. Example: begin on day 1, end on day 7, xDays 3 gives days 1, 4
        // and 7.
        while (DateTimeUtil.daysBetween(date, end) >= 0) {
            final ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
            result.add(descriptor);
            date = date.plusDays(xDays);
        }
        return result;
    }

    /**
     * Returns the first date which is after the date to overtake when we add xDays to the date start. So it is the date
     * just after the dateToOvertake(only year, month, day).
     * 
     * @param start         the start date
     * @param dateToOvertake the date to overtake
     * @param xDays         the number of days to add
     * @return the date yyyy/MM/dd just after the date to overtake
     */
    private DateTime getFirstDate(final DateTime start, final DateTime dateToOvertake, int xDays) {
        // a first trigger is supposed at start date at 0h
        DateTime result = start.withTime(0, 0, 0, 0);
        // The result is the first grid date on or after dateToOvertake. Example: start on the 1st,
        // target on the 6th, xDays 3 gives the 7th.
        final int diff = DateTimeUtil.daysBetween(result, dateToOvertake);
        if (diff > 0) {
            // This steps one period at a time, so the cost grows with the gap divided by xDays.
            while (DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
                result = result.plusDays(xDays);
            }
        }
        return result;
    }

    @Override
    protected Set<String> getTagsAssociated() {
        // Tags name the concrete class so rules created from this trigger can be found by type.
        final Set<String> tags = new HashSet<String>();
        tags.add(DailyTrigger.class.getSimpleName());
        return tags;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welvera.domovea.automation.commons.trigger.impl.AbstractPeriodicTrigger#buildScheduledDates(int)
     */
    @Override
    protected List<ScheduledDateDescriptor> buildScheduledDates(int numberOccurrences) {
        // Considering start date and end date
        DateTime beginSelected = DateTimeUtil.getNow();
        // With no end date, occurrences are bounded only by numberOccurrences.
        DateTime endSelected = endDate != null ? getDateTime("YYYY-MM-dd", endDate) : null;
        final DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
        // This uses the same alignment as the range variant, but counts from now instead of a
        // given begin.
        if (DateTimeUtil.daysBetween(beginSelected, dateStart) > 0) {
            // a first trigger is supposed at start date at 0h
            beginSelected = dateStart;
        } else if (DateTimeUtil.daysBetween(beginSelected, dateStart) < 0) {
            beginSelected = getFirstDate(dateStart, beginSelected, allXDays);
        }
        return getNextScheduledDates(beginSelected.withTime(0, 0, 0, 0),
                endSelected != null ? endSelected.withTime(0, 0, 0, 0) : null, allXDays, numberOccurrences);
    }

    /**
     * Returns the next scheduled dates range from first date by getting so many of the X like days.
     * <p>
     * Note: From begin (included), we calculate the next scheduled dates.
     * 
     * @param begin             begin date
     * @param end               end date
     * @param xDays             number of all x days
     * @param numberOccurrences the number of occurrences to get
     * @return the scheduled dates
     */
    private List<ScheduledDateDescriptor> getNextScheduledDates(DateTime begin, DateTime end, int xDays,
            int numberOccurrences) {
        final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();
        int cpt = 0;
        DateTime date = begin;
        // Stops at whichever comes first, the inclusive end day or the requested count; a count of
        // zero or less returns an empty list.
        while ((end == null || DateTimeUtil.daysBetween(date, end) >= 0) && cpt < numberOccurrences) {
            final ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
            result.add(descriptor);
            date = date.plusDays(xDays);
            cpt++;
        }
        return result;
    }
}
