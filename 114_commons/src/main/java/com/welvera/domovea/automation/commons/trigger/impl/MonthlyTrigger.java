/*
 * Schedules a monthly time program. The constructor validates the configuration into an interval
 * (allXMonths), a mode, and either a fixed day of month or a rank plus weekday.
 * getCorrespondingConditions turns those fields into rule conditions. The two buildScheduledDates
 * overrides list concrete run dates, either inside a begin/end window or as a count of upcoming
 * dates from now. Both date paths first find the first occurrence on or after startDate, then step
 * forward by allXMonths past the requested begin, so listed dates stay in phase with startDate.
 * Modes other than the two handled ones produce no dates and only the interval condition.
 */
package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.DayOfWeek;
import com.welvera.domovea.automation.commons.enums.MonthMode;
import com.welvera.domovea.automation.commons.enums.Rank;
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

public class MonthlyTrigger extends AbstractPeriodicTrigger {

	/**
	 * Condition UIDs are created on first request and then reused, so repeated calls of
	 * getCorrespondingConditions give the same identifiers.
	 */
	private String allXMonthsConditionUID;
	private String rankDayOfWeekConditionUID;

	/**
	 * Matches only digit strings, so a value such as "-2" or "1.5" is rejected before parsing.
	 */
	private static final String REGEX_INT = "^[0-9]*$";
	/**
	 * Accepts 1 to 31 with an optional leading zero, such as "07" or "31", but not "0" or "32".
	 */
	private static final String REGEX_DAY = "\\b(0?[1-9]|[1-2][0-9]|3[0-1])\\b";

	/**
	 * Interval between scheduled months. It is 1 when not configured and is at least 1 once the
	 * constructor has run.
	 */
	private int allXMonths;
	private MonthMode mode;
	/**
	 * Set only in SELECTED_DAY_OF_MONTH mode. Likewise, rank and dayOfWeek are set only in
	 * RANK_DAY_OF_WEEK mode; otherwise these fields keep their defaults.
	 */
	private int day;
	private Rank rank;
	private DayOfWeek dayOfWeek;

	public MonthlyTrigger(TriggerDescriptor descriptor, AutomationRegistry registry, String automationUID) {
		super(descriptor, TriggerType.MONTHLY, registry, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();

		// The interval is validated first, so a bad allXMonths fails construction before mode or
		// day are read.
		verifyPropertyAllXMonths(configuration);
		mode = ConfigurationUtil.getEnumProperty(configuration, "mode", MonthMode.class, getClass());
		if (mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			day = getIntProperty(configuration, "day", REGEX_DAY);
		} else if (mode == MonthMode.RANK_DAY_OF_WEEK) {
			rank = ConfigurationUtil.getEnumProperty(configuration, "rank", Rank.class, getClass());
			dayOfWeek = ConfigurationUtil.getEnumProperty(configuration, "dayOfWeek", DayOfWeek.class, getClass());
		}
	}

	/*
	 * Verify the parameter : allXMonths
	 */
	private final void verifyPropertyAllXMonths(Map<String, String> configuration) {
		// An absent key means every month. A present key must be a digit string whose value is at
		// least 1, so "0" is rejected.
		if (configuration.containsKey("allXMonths")) {
			final Pattern pattern = Pattern.compile(REGEX_INT);
			String valueAllXMonths = configuration.get("allXMonths");
			final Matcher matcher = pattern.matcher(valueAllXMonths);

			if (!matcher.find()) {
				throw new IllegalArgumentException(
						ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(), "allXMonths"));
			} else {
				// A digit string too large for an int makes parseInt throw NumberFormatException,
				// which is itself an IllegalArgumentException.
				int value = Integer.parseInt(valueAllXMonths);
				if (value <= 0) {
					throw new IllegalArgumentException(
							ConfigurationUtil.getMessageForParameterValueNotCorrect(getClass(), "allXMonths"));
				}
				allXMonths = value;
			}
		} else {
			allXMonths = 1;
		}
	}

	@Override
	protected List<Condition> getCorrespondingConditions() {
		List<Condition> conditions = new ArrayList<Condition>();

		// The interval condition is always added. A second condition narrows the day according to
		// mode, so an unhandled mode yields only this one.
		conditions.add(new Condition(getUniqueAllXMonthsConditionUID(), "domovea.AllXMonthsCondition",
				getConfigurationAllXMonthsCondition(), null));
		if (mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			conditions.add(getDayOfMonthCondition(day));
		} else if (mode == MonthMode.RANK_DAY_OF_WEEK) {
			conditions.add(new Condition(getUniqueRankDayOfWeekConditionUID(), "domovea.RankDayOfWeekCondition",
					getConfigurationRankDayOfWeekCondition(), null));
		}

		return conditions;
	}

	/*
	 * UID of the condition : AllXMonthsCondition
	 */
	private synchronized String getUniqueAllXMonthsConditionUID() {
		// Synchronized so that concurrent first callers cannot each generate a different UID. The
		// first generated value is kept for the life of the object.
		if (allXMonthsConditionUID == null) {
			allXMonthsConditionUID = getUniqueTriggerUID("domovea.AllXMonthsCondition");
		}

		return allXMonthsConditionUID;
	}

	/*
	 * UID of the condition : RankDayOfWeekCondition
	 */
	private synchronized String getUniqueRankDayOfWeekConditionUID() {
		// Uses the same create-once, cached scheme as the AllXMonths condition UID.
		if (rankDayOfWeekConditionUID == null) {
			rankDayOfWeekConditionUID = getUniqueTriggerUID("domovea.RankDayOfWeekCondition");
		}

		return rankDayOfWeekConditionUID;
	}

	/*
	 * Configuration of the condition : AllXMonthsCondition
	 */
	private Configuration getConfigurationAllXMonthsCondition() {
		Map<String, Object> newConfiguration = new HashMap<String, Object>();
		// The condition receives the validity window alongside the interval, including the same
		// startDate that anchors the month cycle in buildScheduledDates.
		newConfiguration.put("startDate", startDate);
		newConfiguration.put("endDate", endDate);
		newConfiguration.put("allXMonths", allXMonths);

		return super.getConfiguration(newConfiguration);
	}

	/*
	 * Configuration of the condition : RankDayOfWeekCondition
	 */
	private Configuration getConfigurationRankDayOfWeekCondition() {
		Map<String, Object> newConfiguration = new HashMap<String, Object>();

		// rank is passed through getRank before being turned into text, while dayOfWeek is sent as
		// its own string form.
		newConfiguration.put("rank", getRank(rank).toString());
		newConfiguration.put("dayOfWeek", dayOfWeek.toString());

		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Lists the configuration keys this trigger accepts. The first six also appear in
	 * OneShotTrigger's list, and the last five are the monthly keys read by the constructor.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("timeProgramMode");
		configurationMetadata.add("time");
		configurationMetadata.add("offset");
		configurationMetadata.add("sunPosition");
		configurationMetadata.add("longitude");
		configurationMetadata.add("latitude");
		configurationMetadata.add("startDate");
		configurationMetadata.add("endDate");

		configurationMetadata.add("allXMonths");
		configurationMetadata.add("mode");
		configurationMetadata.add("day");
		configurationMetadata.add("rank");
		configurationMetadata.add("dayOfWeek");

		return configurationMetadata;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin, DateTime end) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		// Dispatches on mode; any other mode leaves the list empty.
		if (mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			result.addAll(getScheduledDatesForSelectedDayOfMonth(begin, end));
		} else if (mode == MonthMode.RANK_DAY_OF_WEEK) {
			result.addAll(getScheduledDatesForRankDayOfWeek(begin, end));
		}

		return result;
	}

	private DateTime getBeginDateForSelectedDayOfMonth(DateTime begin) {
		DateTime result = begin;

		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);

		// When daysBetween(begin, dateStart) is non-negative, the first occurrence is searched
		// from startDate alone. Otherwise it must also overtake begin, which keeps later windows
		// on the startDate cycle instead of restarting the cycle at begin.
		if (DateTimeUtil.daysBetween(begin, dateStart) >= 0) {
			result = getFirstDateForSelectedDayOfMonth(dateStart, dateStart, allXMonths, day);
		} else if (DateTimeUtil.daysBetween(begin, dateStart) < 0) {
			result = getFirstDateForSelectedDayOfMonth(dateStart, begin, allXMonths, day);
		}

		// Normalised to midnight so the result is compared by date only.
		return result.withTime(0, 0, 0, 0);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(DateTime begin, DateTime end) {
		return getScheduledDatesForSelectedDayOfMonth(getBeginDateForSelectedDayOfMonth(begin), getEndDate(end),
				allXMonths, day);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(int numberOccurrences) {
		// The counted variant starts from the current moment. It is unbounded when no endDate is
		// configured, leaving numberOccurrences as the only limit.
		DateTime beginSelected = DateTimeUtil.getNow();
		DateTime endSelected = (endDate != null) ? getDateTime("YYYY-MM-dd", endDate) : null;

		return getScheduledDatesForSelectedDayOfMonth(getBeginDateForSelectedDayOfMonth(beginSelected), endSelected,
				allXMonths, day, numberOccurrences);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(DateTime begin, DateTime end,
			int allXMonths, int dayOfMonth) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		DateTime date = begin;
		// The end is inclusive: a date falling on the end day is still listed. Each step reuses
		// the configured dayOfMonth rather than the current date's day, so a clamped short month
		// does not shift later ones.
		while (DateTimeUtil.daysBetween(date, end) >= 0) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);

			date = plusMonths(date, dayOfMonth, allXMonths);
		}

		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(DateTime begin, DateTime end,
			int allXMonths, int dayOfMonth, int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		int cpt = 0;
		DateTime date = begin;
		// Stops at whichever comes first, the end day (if any) or numberOccurrences entries. A
		// count of zero or less returns an empty list.
		while ((end == null || DateTimeUtil.daysBetween(date, end) >= 0) && cpt < numberOccurrences) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);

			date = plusMonths(date, dayOfMonth, allXMonths);
			cpt++;
		}

		return result;
	}

	private DateTime getFirstDateForSelectedDayOfMonth(DateTime start, DateTime dateToOvertake, int allXMonths,
			int dayOfMonth) {
		// Starting point
		DateTime result = new DateTime().withYear(start.getYear()).withMonthOfYear(1).withDayOfMonth(1)
				.withTime(0, 0, 0, 0).plusDays(dayOfMonth - 1).plusMonths(start.getMonthOfYear() - 1);

		// Verify if it's correct
		if (DateTimeUtil.daysBetween(start, result) < 0) {
			// Jan 1 plus dayOfMonth-1 days, then plus month-1 months, lands on that day in start's
			// month, with Joda clamping to the month's last day: day 31 with start 2021-02-10
			// gives Jan 31, then Feb 28. If that date is before start, as with day 15 and start
			// 2021-03-20, the first occurrence moves one month on to Apr 15.
			result = plusMonths(result, dayOfMonth, 1);
		}

		// Verify the end
		while (DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
			// Steps by allXMonths from the first occurrence until the date is on or after
			// dateToOvertake. For example, Apr 15 with allXMonths 2 and dateToOvertake Jul 1 gives
			// Jun 15, then Aug 15.
			result = plusMonths(result, dayOfMonth, allXMonths);
		}

		return result;
	}

	private DateTime plusMonths(DateTime date, int dayOfMonth, int plusMonths) {
		// Moves to the month plusMonths ahead and clamps the requested day to that month's length.
		// For example, Jan 31 with day 31 gives Feb 28 in 2021, and the next step gives Mar 31
		// again, because dayOfMonth is reused instead of the clamped day.
		int year = date.plusMonths(plusMonths).getYear();
		int month = date.plusMonths(plusMonths).getMonthOfYear();
		DateTime endOfMonth = date.plusMonths(plusMonths).dayOfMonth().withMaximumValue();

		int plusDays = (dayOfMonth > endOfMonth.getDayOfMonth()) ? endOfMonth.getDayOfMonth() : dayOfMonth;

		// Rebuilt at midnight, so any time of day on the input date is dropped.
		return new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(1).withTime(0, 0, 0, 0)
				.plusDays(plusDays - 1);
	}

	private DateTime getBeginDateForRankDayOfWeek(DateTime begin) {
		DateTime result = begin;

		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);

		if (DateTimeUtil.daysBetween(begin, dateStart) >= 0) {
			// Anchors the cycle the same way as the selected-day path, but uses the ranked weekday
			// of each month instead of a fixed day.
			result = getFirstDateForRankDayOfWeek(dateStart, dateStart, allXMonths, rank, dayOfWeek);
		} else if (DateTimeUtil.daysBetween(begin, dateStart) < 0) {
			result = getFirstDateForRankDayOfWeek(dateStart, begin, allXMonths, rank, dayOfWeek);
		}

		return result.withTime(0, 0, 0, 0);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(DateTime begin, DateTime end) {
		return getScheduledDatesForRankDayOfWeek(getBeginDateForRankDayOfWeek(begin), getEndDate(end), allXMonths, rank,
				dayOfWeek);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(int numberOccurrences) {
		// As in the selected-day path, counting starts now, and a missing endDate leaves
		// numberOccurrences as the only limit.
		DateTime beginSelected = DateTimeUtil.getNow();
		DateTime endSelected = (endDate != null) ? getDateTime("YYYY-MM-dd", endDate) : null;

		return getScheduledDatesForRankDayOfWeek(getBeginDateForRankDayOfWeek(beginSelected), endSelected, allXMonths,
				rank, dayOfWeek, numberOccurrences);
	}

	private DateTime getFirstDateForRankDayOfWeek(DateTime start, DateTime dateToOvertake, int allXMonths, Rank rank,
			DayOfWeek dayOfWeek) {
		// Starting point
		int dayOfMonth = getDayOfMonth(start.getYear(), start.getMonthOfYear(), rank, dayOfWeek);
		// Built from Jan 1 like the selected-day path, with getDayOfMonth supplying the ranked
		// weekday's day for start's year and month.
		DateTime result = new DateTime().withYear(start.getYear()).withMonthOfYear(1).withDayOfMonth(1)
				.plusDays(dayOfMonth - 1).plusMonths(start.getMonthOfYear() - 1);

		// Verify if it's correct
		if (DateTimeUtil.daysBetween(start, result) < 0) {
			// If that weekday already passed in start's month, the first occurrence becomes the
			// matching weekday of the following month.
			result = plusMonths(result, rank, dayOfWeek, 1);
		}

		// Verify the end
		while (DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
			// Then steps by allXMonths until the date is on or after dateToOvertake.
			result = plusMonths(result, rank, dayOfWeek, allXMonths);
		}

		return result;
	}

	private DateTime plusMonths(DateTime date, Rank rank, DayOfWeek dayOfWeek, int plusMonths) {
		int year = date.plusMonths(plusMonths).getYear();
		int month = date.plusMonths(plusMonths).getMonthOfYear();
		// The day is recomputed for every target month, since the ranked weekday falls on a
		// different date each month.
		int dayOfMonth = getDayOfMonth(year, month, rank, dayOfWeek);

		return new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(dayOfMonth);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(DateTime begin, DateTime end,
			int allXMonths, Rank rank, DayOfWeek dayOfWeek) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		DateTime date = begin;
		// Uses the same inclusive end and interval stepping as the selected-day list.
		while (DateTimeUtil.daysBetween(date, end) >= 0) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);

			date = plusMonths(date, rank, dayOfWeek, allXMonths);
		}

		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(DateTime begin, DateTime end,
			int allXMonths, Rank rank, DayOfWeek dayOfWeek, int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		int cpt = 0;
		DateTime date = begin;
		// Bounded by end when one is present, and always by numberOccurrences.
		while ((end == null || DateTimeUtil.daysBetween(date, end) >= 0) && cpt < numberOccurrences) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);

			date = plusMonths(date, rank, dayOfWeek, allXMonths);
			cpt++;
		}

		return result;
	}

	@Override
	protected Set<String> getTagsAssociated() {
		Set<String> tags = new HashSet<String>();

		// The only tag is the simple class name.
		tags.add(MonthlyTrigger.class.getSimpleName());

		return tags;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();

		// Uses the same mode dispatch as the window variant, so other modes return an empty list.
		if (mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			result.addAll(getScheduledDatesForSelectedDayOfMonth(numberOccurrences));
		} else if (mode == MonthMode.RANK_DAY_OF_WEEK) {
			result.addAll(getScheduledDatesForRankDayOfWeek(numberOccurrences));
		}

		return result;
	}

}
