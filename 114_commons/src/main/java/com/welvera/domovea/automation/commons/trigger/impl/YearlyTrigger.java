/*
 * Describes a yearly schedule from the descriptor's configuration and turns it into rule
 * conditions and lists of run dates. The schedule is a month plus either a fixed day of that month
 * or a rank and weekday. Dates come from one of two paths: one bounded by a begin/end window, the
 * other by a number of occurrences counted from now. Each path first finds the earliest match not
 * before startDate and not before the lower bound, then steps one year at a time through
 * plusOneYear. The mode read in the constructor picks the branch in every method, and a mode that
 * is neither value yields no dates.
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

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;

public class YearlyTrigger extends AbstractPeriodicTrigger {

	/**
	 * Condition ids are created lazily once and kept, so repeated calls to
	 * getCorrespondingConditions reuse the same ids.
	 */
	private String monthOfYearConditionUID;
	private String rankDayOfWeekConditionUID;

	/**
	 * Accepts 1 to 31 with an optional leading zero, so "7", "07" and "31" match but "32" and "0"
	 * do not.
	 */
	private static final String REGEX_DAY = "\\b(0?[1-9]|[1-2][0-9]|3[0-1])\\b";
	/**
	 * Accepts 1 to 12 with an optional leading zero.
	 */
	private static final String REGEX_MONTH = "\\b(0?[1-9]|1[0-2])\\b";

	private MonthMode mode;
	/**
	 * Set only in SELECTED_DAY_OF_MONTH mode, while rank and dayOfWeek are set only in
	 * RANK_DAY_OF_WEEK mode; the others keep their defaults (0 or null).
	 */
	private int day;
	private int month;
	private Rank rank;
	private DayOfWeek dayOfWeek;

	@SuppressWarnings("unchecked")
	public YearlyTrigger(TriggerDescriptor descriptor,
			AutomationRegistry registry, String automationUID) {
		super(descriptor, TriggerType.YEARLY, registry, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();
		this.mode = ConfigurationUtil.getEnumProperty(configuration, "mode",
				MonthMode.class, getClass());
		// The month is read in every mode because the month-of-year condition is always added.
		this.month = getIntProperty(configuration, "month", REGEX_MONTH);
		if (this.mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			this.day = getIntProperty(configuration, "day", REGEX_DAY);
		} else if (this.mode == MonthMode.RANK_DAY_OF_WEEK) {
			this.rank = ConfigurationUtil.getEnumProperty(configuration,
					"rank", Rank.class, getClass());
			this.dayOfWeek = ConfigurationUtil.getEnumProperty(configuration,
					"dayOfWeek", DayOfWeek.class, getClass());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Condition> getCorrespondingConditions() {
		List<Condition> conditions = new ArrayList<Condition>();
		// The parent's conditions come first, then the month condition, then at most one day
		// condition chosen by mode.
		conditions.addAll(super.getCorrespondingConditions());
		// MonthOfYearCondition
		conditions
				.add(new Condition(getUniqueMonthOfYearConditionUID(),
						"domovea.MonthOfYearCondition",
						getConfigurationMonthOfYearCondition(), null));
		if (this.mode == MonthMode.RANK_DAY_OF_WEEK) {
			// RankDayOfWeekCondition
			conditions
					.add(new Condition(
							getUniqueRankDayOfWeekConditionUID(),
							"domovea.RankDayOfWeekCondition",
							getConfigurationRankDayOfWeekCondition(), null));
		} else if (this.mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			conditions.add(getDayOfMonthCondition(this.day));
		}
		return conditions;
	}

	/**
	 * Synchronized so two threads racing on the first call cannot each generate and store a
	 * different id.
	 */
	private synchronized String getUniqueMonthOfYearConditionUID() {
		if (this.monthOfYearConditionUID == null) {
			this.monthOfYearConditionUID = getUniqueTriggerUID("monthOfYear");
		}
		return this.monthOfYearConditionUID;
	}

	private synchronized String getUniqueRankDayOfWeekConditionUID() {
		if (this.rankDayOfWeekConditionUID == null) {
			this.rankDayOfWeekConditionUID = getUniqueTriggerUID("domovea.RankDayOfWeekCondition");
		}
		return this.rankDayOfWeekConditionUID;
	}

	private Configuration getConfigurationMonthOfYearCondition() {
		Map<String, Object> newConfiguration = new HashMap<String, Object>();
		newConfiguration.put("monthOfYear", this.month);
		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Only reached in RANK_DAY_OF_WEEK mode, where rank and dayOfWeek have been read from the
	 * configuration.
	 */
	private Configuration getConfigurationRankDayOfWeekCondition() {
		Map<String, Object> newConfiguration = new HashMap<String, Object>();
		newConfiguration.put("rank", getRank(this.rank).toString());
		newConfiguration.put("dayOfWeek", getDayOfWeekCorresponding(dayOfWeek)
				.toString());
		return super.getConfiguration(newConfiguration);
	}

	java.time.DayOfWeek getDayOfWeekCorresponding(DayOfWeek value) {
		java.time.DayOfWeek result;
		// A null value throws NullPointerException at the switch, and any constant not listed
		// reaches the default and throws UnsupportedOperationException.
		switch (value) {
		case MONDAY:
			result = java.time.DayOfWeek.MONDAY;
			break;
		case TUESDAY:
			result = java.time.DayOfWeek.TUESDAY;
			break;
		case WEDNESDAY:
			result = java.time.DayOfWeek.WEDNESDAY;
			break;
		case THURSDAY:
			result = java.time.DayOfWeek.THURSDAY;
			break;
		case FRIDAY:
			result = java.time.DayOfWeek.FRIDAY;
			break;
		case SATURDAY:
			result = java.time.DayOfWeek.SATURDAY;
			break;
		case SUNDAY:
			result = java.time.DayOfWeek.SUNDAY;
			break;
		default:
			throw new UnsupportedOperationException(
					ConfigurationUtil.getMessageForParameterValueNotSupported(
							getClass(), value));
		}
		return result;
	}

	/**
	 * Lists the accepted configuration keys: the parent's scheduling keys first, then the yearly
	 * ones read in the constructor.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<>();
		// abstract part
		configurationMetadata.add("timeProgramMode");
		configurationMetadata.add("time");
		configurationMetadata.add("offset");
		configurationMetadata.add("sunPosition");
		configurationMetadata.add("longitude");
		configurationMetadata.add("latitude");
		configurationMetadata.add("startDate");
		configurationMetadata.add("endDate");
		// yearly part
		configurationMetadata.add("mode");
		configurationMetadata.add("day");
		configurationMetadata.add("month");
		configurationMetadata.add("rank");
		configurationMetadata.add("dayOfWeek");
		return configurationMetadata;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin,
			DateTime end) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		if (this.mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			result.addAll(getScheduledDatesForSelectedDayOfMonth(begin, end));
		} else if (this.mode == MonthMode.RANK_DAY_OF_WEEK) {
			result.addAll(getScheduledDatesForRankDayOfWeek(begin, end));
		}
		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(
			DateTime begin, DateTime end) {
		DateTime beginSelected = begin;
		// getEndDate is applied to the caller's end before use.
		DateTime endSelected = getEndDate(end);
		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		// Uses the later of begin and startDate as the lower bound. If startDate is on or after
		// begin, the search starts from startDate itself; otherwise matches before begin are
		// skipped.
		if (DateTimeUtil.daysBetween(begin, dateStart) >= 0) {
			beginSelected = getFirstDateForSelectedDayOfMonth(dateStart,
					dateStart, this.day, this.month);
		} else if (DateTimeUtil.daysBetween(begin, dateStart) < 0) {
			beginSelected = getFirstDateForSelectedDayOfMonth(dateStart, begin,
					this.day, this.month);
		}
		// Both bounds are set to midnight so the loop compares whole days.
		return getScheduledDatesForSelectedDayOfMonth(
				beginSelected.withTime(0, 0, 0, 0),
				endSelected.withTime(0, 0, 0, 0), this.day, this.month);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(
			DateTime begin, DateTime end, int dayOfMonth, int monthOfYear) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		DateTime date = begin;
		// Stops once the next yearly date passes end, so the list has one entry per year in the
		// window and is empty if the first match is already after end.
		while (DateTimeUtil.daysBetween(date, end) >= 0) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(
					date, this.descriptor);
			result.add(descriptor);
			date = plusOneYear(date, dayOfMonth, monthOfYear);
		}
		return result;
	}

	private DateTime getFirstDateForSelectedDayOfMonth(DateTime start,
			DateTime dateToOvertake, int dayOfMonth, int monthOfYear) {
		// Built as 1 January of start's year, plus dayOfMonth-1 days, plus monthOfYear-1 months,
		// so Joda clamps an impossible day. For example, day 31 and month 2 gives 31 January plus
		// one month, which is 28 February, or 29 in a leap year.
		DateTime result = new DateTime().withYear(start.getYear())
				.withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0)
				.plusDays(dayOfMonth - 1).plusMonths(monthOfYear - 1);
		// If this year's match falls before start, the first candidate is next year's. For
		// example, start 2020-05-01 with 15 March gives 2021-03-15.
		if (DateTimeUtil.daysBetween(start, result) < 0) {
			result = plusOneYear(result, dayOfMonth, monthOfYear);
		}
		// Advances a year at a time until the date is not before dateToOvertake. For example, from
		// 2021-03-15 with dateToOvertake 2023-01-01 it reaches 2023-03-15.
		while (DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
			result = plusOneYear(result, dayOfMonth, monthOfYear);
		}
		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(
			DateTime begin, DateTime end) {
		DateTime beginSelected = begin;
		DateTime endSelected = getEndDate(end);
		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		if (DateTimeUtil.daysBetween(begin, dateStart) >= 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, dateStart,
					this.month, this.rank, this.dayOfWeek);
		} else if (DateTimeUtil.daysBetween(begin, dateStart) < 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, begin,
					this.month, this.rank, this.dayOfWeek);
		}
		return getScheduledDatesForRankDayOfWeek(beginSelected, endSelected,
				this.month, this.rank, this.dayOfWeek);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(
			DateTime begin, DateTime end, int monthOfYear, Rank rank,
			DayOfWeek dayOfWeek) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		DateTime date = begin;
		while (DateTimeUtil.daysBetween(date, end) >= 0) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(
					date, this.descriptor);
			result.add(descriptor);
			date = plusOneYear(date, rank, dayOfWeek, monthOfYear);
		}
		return result;
	}

	private DateTime getFirstDateForRankDayOfWeek(DateTime start,
			DateTime dateToOvertake, int monthOfYear, Rank rank,
			DayOfWeek dayOfWeek) {
		// The day for a rank and weekday differs each year, so it is computed for start's year
		// before building the date.
		int dayOfMonth = getDayOfMonth(start.getYear(), monthOfYear, rank,
				dayOfWeek);
		DateTime result = new DateTime().withYear(start.getYear())
				.withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0)
				.plusDays(dayOfMonth - 1).plusMonths(monthOfYear - 1);

		// Same next-year and catch-up steps as the selected-day search, but plusOneYear here
		// recomputes the rank day for each new year.
		if (DateTimeUtil.daysBetween(start, result) < 0) {
			result = plusOneYear(result, rank, dayOfWeek, monthOfYear);
		}
		while (DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
			result = plusOneYear(result, rank, dayOfWeek, monthOfYear);
		}
		return result;
	}

	private DateTime plusOneYear(DateTime date, Rank rank, DayOfWeek dayOfWeek,
			int monthOfYear) {
		// Only the following year is taken from date, because the whole date is rebuilt.
		int year = date.plusYears(1).getYear();
		// Each year needs a fresh day of month, because the same rank and weekday falls on a
		// different date every year.
		int dayOfMonth = getDayOfMonth(year, monthOfYear, rank, dayOfWeek);
		return new DateTime().withYear(year).withMonthOfYear(monthOfYear)
				.withDayOfMonth(dayOfMonth).withTime(0, 0, 0, 0);
	}

	private DateTime plusOneYear(DateTime date, int dayOfMonth, int monthOfYear) {
		int year = date.plusYears(1).getYear();
		// Rebuilt from 1 January each year instead of date.plusYears(1), so a clamped date
		// recovers in later years. For example, day 29 of month 2 gives 2023-02-28 and then
		// 2024-02-29, where plusYears would have kept the 28th.
		return new DateTime().withYear(year).withMonthOfYear(1)
				.withDayOfMonth(1).withTime(0, 0, 0, 0).plusDays(dayOfMonth - 1)
				.plusMonths(monthOfYear - 1);
	}

	@Override
	protected Set<String> getTagsAssociated() {
		Set<String> tags = new HashSet<>();
		// The only tag is the simple class name, "YearlyTrigger".
		tags.add(YearlyTrigger.class.getSimpleName());
		return tags;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(
			int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		if (this.mode == MonthMode.SELECTED_DAY_OF_MONTH) {
			result.addAll(getScheduledDatesForSelectedDayOfMonth(numberOccurrences));
		} else if (this.mode == MonthMode.RANK_DAY_OF_WEEK) {
			result.addAll(getScheduledDatesForRankDayOfWeek(numberOccurrences));
		}
		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(
			int numberOccurrences) {
		// The count-based path measures from the current moment instead of a caller-supplied
		// window.
		DateTime beginSelected = DateTimeUtil.getNow();
		// With no endDate there is no upper bound, and only numberOccurrences stops the loop.
		DateTime endSelected = endDate != null ? getDateTime("YYYY-MM-dd",
				endDate) : null;
		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		// Picks the later of now and startDate as the lower bound, as the window-based path does.
		if (DateTimeUtil.daysBetween(beginSelected, dateStart) >= 0) {
			beginSelected = getFirstDateForSelectedDayOfMonth(dateStart,
					dateStart, this.day, this.month);
		} else if (DateTimeUtil.daysBetween(beginSelected, dateStart) < 0) {
			beginSelected = getFirstDateForSelectedDayOfMonth(dateStart,
					beginSelected, this.day, this.month);
		}
		return getScheduledDatesForSelectedDayOfMonth(
				beginSelected.withTime(0, 0, 0, 0),
				endSelected != null ? endSelected.withTime(0, 0, 0, 0) : null,
				this.day, this.month, numberOccurrences);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForSelectedDayOfMonth(
			DateTime begin, DateTime end, int dayOfMonth, int monthOfYear,
			int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		int cpt = 0;
		DateTime date = begin;
		// Ends at whichever comes first, endDate or numberOccurrences entries; a count of zero or
		// less returns an empty list.
		while ((end == null || DateTimeUtil.daysBetween(date, end) >= 0)
				&& cpt < numberOccurrences) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(
					date, this.descriptor);
			result.add(descriptor);
			// The counter rises after each added date, so exactly cpt entries are in result when
			// the loop ends.
			date = plusOneYear(date, dayOfMonth, monthOfYear);
			cpt++;
		}
		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(
			int numberOccurrences) {
		// Now is the lower bound unless startDate is later, as in the selected-day variant.
		DateTime beginSelected = DateTimeUtil.getNow();
		// A null endDate leaves end null, which the loop below treats as unbounded.
		DateTime endSelected = endDate != null ? getDateTime("YYYY-MM-dd",
				endDate) : null;
		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		if (DateTimeUtil.daysBetween(beginSelected, dateStart) >= 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, dateStart,
					this.month, this.rank, this.dayOfWeek);
		} else if (DateTimeUtil.daysBetween(beginSelected, dateStart) < 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart,
					beginSelected, this.month, this.rank, this.dayOfWeek);
		}
		return getScheduledDatesForRankDayOfWeek(beginSelected, endSelected,
				this.month, this.rank, this.dayOfWeek, numberOccurrences);
	}

	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(
			DateTime begin, DateTime end, int monthOfYear, Rank rank,
			DayOfWeek dayOfWeek, int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		int cpt = 0;
		DateTime date = begin;
		// The date advances through the rank-aware plusOneYear, so each year's entry lands on that
		// year's matching weekday.
		while ((end == null || DateTimeUtil.daysBetween(date, end) >= 0)
				&& cpt < numberOccurrences) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(
					date, this.descriptor);
			result.add(descriptor);
			date = plusOneYear(date, rank, dayOfWeek, monthOfYear);
			cpt++;
		}
		return result;
	}

}
