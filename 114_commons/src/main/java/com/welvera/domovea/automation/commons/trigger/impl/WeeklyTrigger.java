package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.DayOfWeek;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.joda.time.DateTimeConstants;

public class WeeklyTrigger extends AbstractPeriodicTrigger {

	private String allXWeeksConditionUID;
	private String dayOfWeekConditionUID;

	/** Separator between days of week. */
	public final static String SEPARATOR_DAYS = ";";
	/** Regex used for verifying numeric value. */
	private final static String REGEX_INT = "^[0-9]*$";

	/** Property "allXWeeks" in configuration. */
	private int allXWeeks;

	/** Property "days" in configuration. */
	private DayOfWeek days[];

	public WeeklyTrigger(TriggerDescriptor descriptor, AutomationRegistry registry, 
			String automationUID) {
		super(descriptor, TriggerType.WEEKLY, registry, automationUID);

		Map<String, String> configuration = descriptor.getConfiguration();
		verifyPropertyAllXWeeks(configuration);
		verifyPropertyDays(configuration);
	}

	/**
	 * Get value for property "allXWeeks" in configuration.
	 * @param configuration : contains properties.
	 */
	private final void verifyPropertyAllXWeeks(Map<String, String> configuration) {
		if(configuration.containsKey("allXWeeks")) {
			Pattern pattern = Pattern.compile(REGEX_INT);
			String valueAllXWeeks = configuration.get("allXWeeks");
			Matcher matcher = pattern.matcher(valueAllXWeeks);
			
			// The pattern accepts only digits, so signs and spaces are rejected. The empty string
			// also matches, but it then fails in parseInt with a NumberFormatException. A digit
			// string beyond the int range fails the same way.
			if(!matcher.find()) {
				throw new IllegalArgumentException(ConfigurationUtil.
						getMessageForParameterValueNotCorrect(this.getClass(), "allXWeeks"));
			}
			
			int value = Integer.parseInt(valueAllXWeeks);
			// Zero is rejected because a step of zero weeks would never advance the scheduling
			// loops.
			if(value <= 0) {
				throw new IllegalArgumentException(ConfigurationUtil.
				getMessageForParameterValueNotCorrect(this.getClass(), "allXWeeks"));
			}
			this.allXWeeks = value;
		}
		else {
			// When allXWeeks is absent it defaults to every week.
			this.allXWeeks = 1;
		}
	}

	/**
	 * Get value for property "days" in configuration.
	 * @param configuration : contains properties.
	 */
	private final void verifyPropertyDays(Map<String, String> configuration) {
		// "days" is mandatory, unlike "allXWeeks".
		if(!configuration.containsKey("days")) {
			throw new IllegalArgumentException(ConfigurationUtil.
					getMessageForParameterNotInConfiguration(this.getClass(), "days"));
		}
		
		String valueProperty = configuration.get("days");
		// Each token must be an exact enum constant name such as MONDAY, with no trimming. A
		// duplicate day is kept and produces duplicate scheduled dates.
		String values[] = valueProperty.split(SEPARATOR_DAYS);
		days = new DayOfWeek[values.length];
		for(int index = 0; index < values.length; index++) {
			this.days[index] = getDayOfWeek(values[index]);
		}
	}

	/**
	 * Get day of week for a given string.
	 * @param day : day of week.
	 * @return if day can match to an enum, the day of week. Otherwise, throws an
	 * IllegalArgumentException.
	 */
	private final DayOfWeek getDayOfWeek(String day) {
		DayOfWeek dayOfWeek = null;
		try {
			// valueOf is case-sensitive. The failure is logged with the offending value, while the
			// exception thrown carries only the property name.
			dayOfWeek = DayOfWeek.valueOf(day);
		}
		catch(IllegalArgumentException exc) {
			logger.error(this.getClass() + " : '" + "days" + "' is invalid. The actual value is " + day +".", exc);
			throw new IllegalArgumentException(this.getClass() + " : '" + "days" + "' is invalid.");
		}

		return dayOfWeek;
	}

	/* Functions for building corresponding conditions.*/

	@Override
	protected List<Condition> getCorrespondingConditions() {
		List<Condition> conditions = new ArrayList<>();
		
		// The UIDs are created once and reused, so repeated calls build conditions with the same
		// identifiers.
		Condition conditionAllXWeeks = new Condition(getUniqueAllXWeeksConditionUID(), "domovea.AllXWeeksCondition", 
				getConfigurationAllXWeeksCondition(), null);
		conditions.add(conditionAllXWeeks);

		Condition conditionDayOfWeek = new Condition(getUniqueRepeatingTimeConditionUID(), "condition.RepeatingTime", 
				getConfigurationRepeatingTimeCondition(), null);
		conditions.add(conditionDayOfWeek);
		
		return conditions;
	}

	/**
	 * Get unique condition UID for condition AllXWeeksCondition.
	 * @return unique UID for condition.
	 */
	private synchronized String getUniqueAllXWeeksConditionUID() {
		if(allXWeeksConditionUID == null) {
			this.allXWeeksConditionUID = getUniqueTriggerUID("domovea.AllXWeeksCondition");
		}
		return allXWeeksConditionUID;
	}

	/**
	 * Get unique condition UID for condition RepeatingTime.
	 * @return unique UID for condition.
	 */
	private synchronized String getUniqueRepeatingTimeConditionUID() {
		if(dayOfWeekConditionUID == null) {
			this.dayOfWeekConditionUID = getUniqueTriggerUID("condition.RepeatingTime");
		}
		return dayOfWeekConditionUID;
	}

	/**
	 * Get configuation for AllXWeeksCondition.
	 */
	private Configuration getConfigurationAllXWeeksCondition() {
		Map<String, Object> newConfiguration = new HashMap<>();
		newConfiguration.put("startDate", this.startDate);
		newConfiguration.put("endDate", this.endDate);
		// allXWeeks is passed as a string, as it appeared in the original configuration.
		newConfiguration.put("allXWeeks", String.valueOf(this.allXWeeks));
		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Get configuation for RepeatingTime condition.
	 */
	private Configuration getConfigurationRepeatingTimeCondition() {
		Map<String, Object> newConfiguration = getInitMapConfigurationRepeatingTimeCondition();
		newConfiguration.put("daysOfWeek", getDays(this.days));

		return super.getConfiguration(newConfiguration);
	}

	/**
	 * Get short name for days of week and compose a collection.
	 * @param days : days of week.
	 */
	private Collection<String> getDays(DayOfWeek days[]) {

		Collection<String> result = null;

		// Returns null rather than an empty collection when there are no days. The constructor
		// never leaves days empty, since split always yields at least one element.
		if(days != null && days.length > 0) {
			result = new ArrayList<>();
			for(int index = 0; index < days.length; index++) {
				result.add(getDayOfWeekShortName(days[index]));
			}
		}
		return result;
	}

	/**
	 * Return short name for a days of week.
	 * @param value : day of week.
	 */
	String getDayOfWeekShortName(DayOfWeek value) {
		String result;
		switch (value) {
		case MONDAY:
			result = "mo";
			break;
		case TUESDAY:
			result = "tu";
			break;
		case WEDNESDAY:
			result = "we";
			break;
		case THURSDAY:
			result = "th";
			break;
		case FRIDAY:
			result = "fr";
			break;
		case SATURDAY:
			result = "sa";
			break;
		case SUNDAY:
			result = "su";
			break;
		// This branch is reached only if DayOfWeek gains a constant beyond the seven listed.
		default:
			throw new UnsupportedOperationException(ConfigurationUtil.
					getMessageForParameterValueNotSupported(this.getClass(), value));
		}
		
		return result;
	}

	/**
	 * Get configuration metadata for this object.
	 * @return configuration metadata.
	 */
	public static final List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<>();

		configurationMetadata.add("timeProgramMode");
		configurationMetadata.add("time");
		configurationMetadata.add("offset");
		configurationMetadata.add("sunPosition");
		configurationMetadata.add("longitude");
		configurationMetadata.add("latitude");
		configurationMetadata.add("startDate");
		configurationMetadata.add("endDate");
		configurationMetadata.add("days");
		configurationMetadata.add("allXWeeks");

		return configurationMetadata;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(DateTime begin, DateTime end) {
		
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		for(DayOfWeek dayOfWeek : days) {
			result.addAll(getScheduledDates(begin, end, dayOfWeek));
		}

		// Each day of the week produces its own ascending list, so the merged result has to be
		// re-sorted by date time to interleave them chronologically.
		Collections.sort(result, (item1, item2) -> {	return item1.getDateTime().compareTo(item2.getDateTime());});

		return result;
	}

	/**
	 * Get the list of scheduled dates between two dates for a given day of week.
	 * @param begin : begin date.
	 * @param end : end date.
	 * @param dayOfWeek : a given day of week.
	 * @return the list of scheduled dates between two dates for a given day of week.
	 */
	private List<ScheduledDateDescriptor> getScheduledDates(DateTime begin, DateTime end, DayOfWeek dayOfWeek) {
		DateTime beginSelected = begin;
		DateTime endSelected = getEndDate(end);
		
		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		// When the start date is today or later, counting begins at the start date itself.
		// Otherwise it begins at the first occurrence on or after begin that is still aligned to
		// the start date's week rhythm.
		if(DateTimeUtil.daysBetween(begin, dateStart) >= 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, dateStart, this.allXWeeks, dayOfWeek);
		}
		else if(DateTimeUtil.daysBetween(begin, dateStart) < 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, begin, this.allXWeeks, dayOfWeek);
		}

		// Both ends are truncated to midnight, so whole days are compared and an occurrence on the
		// end day is included.
		return getScheduledDatesForRankDayOfWeek(beginSelected.withTime(0, 0, 0, 0), endSelected.withTime(0, 0, 0, 0), this.allXWeeks, dayOfWeek);
	}

	/**
	 * Get the first date matching with a given rank day of a given date from a first date.
	 * @param start : date of start.
	 * @param dateToOvertake : date to overtake.
	 * @param allXWeeks : rank.
	 * @param dayOfWeek : day of week.
	 * @return the first date matching with a given rank day of a given date.
	 */
	private DateTime getFirstDateForRankDayOfWeek(DateTime start, DateTime dateToOvertake, int allXWeeks, DayOfWeek dayOfWeek) {
		// Rebuilds the start day on a fresh DateTime: take January 1st of the start year, add
		// (day-1) days, then add (month-1) months. For example, a start on 2024-03-15 becomes Jan
		// 1, then Jan 15, then Mar 15. Only the time zone of a new DateTime carries over, and the
		// time is cleared to midnight.
		DateTime result = new DateTime().withYear(start.getYear()).withMonthOfYear(1).withDayOfMonth(1).withTime(0, 0, 0, 0);
		result = result.plusDays(start.getDayOfMonth() - 1);
		result = result.plusMonths(start.getMonthOfYear() - 1);
		// withDayOfWeek stays inside the same Monday-to-Sunday week, so the result can land before
		// the start. The next check pushes it forward one week in that case.
		result = result.withDayOfWeek(getDayOfWeekForDateTime(dayOfWeek));

		if(DateTimeUtil.daysBetween(start, result) < 0) {
			result = plusWeeks(result, dayOfWeek, 1);
		}

		// Steps forward by allXWeeks until the date is no longer before dateToOvertake. Week
		// parity is counted from the start date, so with allXWeeks=2 only every other week from
		// the start week is ever produced.
		while(DateTimeUtil.daysBetween(result, dateToOvertake) > 0) {
			result = plusWeeks(result, dayOfWeek, allXWeeks);

		}

		return result;
	}

	/**
	 * Plus weeks with a day of week.
	 * @param date : date.
	 * @param dayOfWeek : a day of week.
	 * @param plusWeeks : number of weeks to plus.
	 * @return the shifted date on the given day of week, at midnight.
	 */
	private DateTime plusWeeks(DateTime date, DayOfWeek dayOfWeek, int plusWeeks) {
		// The shifted date is rebuilt field by field, and the day of week is set again. The result
		// is always at midnight on the requested day, whatever the time of the input.
		int year = date.plusWeeks(plusWeeks).getYear();
		int month = date.plusWeeks(plusWeeks).getMonthOfYear();
		int dayOfMonth = date.plusWeeks(plusWeeks).getDayOfMonth();

		return new DateTime().withYear(year).
				withMonthOfYear(month).withDayOfMonth(dayOfMonth).
				withDayOfWeek(getDayOfWeekForDateTime(dayOfWeek)).withTime(0, 0, 0, 0);
	}

	/**
	 * Get the list of scheduled dates for a given rank day of week from a date.
	 * @param begin : date begin.
	 * @param end : date end.
	 * @param allXWeeks : rank.
	 * @param dayOfWeek : day of week.
	 * @return the list of scheduled dates for a given rank day of week from a date.
	 */
	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(DateTime begin, DateTime end, int allXWeeks, DayOfWeek dayOfWeek) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		for(DateTime date = begin; DateTimeUtil.daysBetween(date, end) >= 0;
				date = plusWeeks(date, dayOfWeek, allXWeeks)) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);
		}
		
		return result;
	}

	private int getDayOfWeekForDateTime(DayOfWeek dayOfWeekSelected) {
		// Stays -1 for any constant not listed. withDayOfWeek would reject that value.
		int result=-1;
		switch (dayOfWeekSelected) {
		case MONDAY:
			result = DateTimeConstants.MONDAY;
			break;
		case TUESDAY:
			result = DateTimeConstants.TUESDAY;
			break;
		case WEDNESDAY:
			result = DateTimeConstants.WEDNESDAY;
			break;
		case THURSDAY:
			result = DateTimeConstants.THURSDAY;
			break;
		case FRIDAY:
			result = DateTimeConstants.FRIDAY;
			break;
		case SATURDAY:
			result = DateTimeConstants.SATURDAY;
			break;
		case SUNDAY:
			result = DateTimeConstants.SUNDAY;
			break;
		}
		
		return result;
	}

	@Override
	protected Set<String> getTagsAssociated() {
		Set<String> tags = new HashSet<>();
		tags.add(WeeklyTrigger.class.getSimpleName());

		return tags;
	}

	@Override
	protected List<ScheduledDateDescriptor> buildScheduledDates(int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		for(DayOfWeek dayOfWeek : days) {
			result.addAll(getScheduledDates(dayOfWeek, numberOccurrences));
		}

		// Re-sorts by date. The limit applies per day of week, so with two days configured the
		// result can hold up to 2 * numberOccurrences entries.
		Collections.sort(result, (item1, item2) -> {	return item1.getDateTime().compareTo(item2.getDateTime());});

		return result;
	}

	private List<ScheduledDateDescriptor> getScheduledDates(DayOfWeek dayOfWeek, int numberOccurrences) {
		DateTime beginSelected = DateTimeUtil.getNow();
		// endDate is optional here, while the bounded variant always goes through getEndDate.
		DateTime endSelected = this.endDate != null ? getDateTime("YYYY-MM-dd", endDate) : null;

		DateTime dateStart = getDateTime("YYYY-MM-dd", startDate);
		if(DateTimeUtil.daysBetween(beginSelected, dateStart) >= 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, dateStart, this.allXWeeks, dayOfWeek);
		}
		else if(DateTimeUtil.daysBetween(beginSelected, dateStart) < 0) {
			beginSelected = getFirstDateForRankDayOfWeek(dateStart, beginSelected, this.allXWeeks, dayOfWeek);
		}
		
		return getScheduledDatesForRankDayOfWeek(beginSelected.withTime(0, 0, 0, 0), endSelected != null ? endSelected.withTime(0, 0, 0, 0) : null, 
				this.allXWeeks, dayOfWeek, numberOccurrences);
	}

	/**
	 * Get the list of scheduled dates for a given rank day of week from a date.
	 * @param begin : date begin.
	 * @param end : date end.
	 * @param allXWeeks : rank.
	 * @param dayOfWeek : day of week.
	 * @return the list of scheduled dates for a given rank day of week from a date.
	 */
	private List<ScheduledDateDescriptor> getScheduledDatesForRankDayOfWeek(DateTime begin, DateTime end, int allXWeeks, 
			DayOfWeek dayOfWeek, int numberOccurrences) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		int cpt = 0;
		// A null end means no end date, so only numberOccurrences bounds the loop. A
		// numberOccurrences of 0 or less yields an empty list.
		for(DateTime date = begin; 
				(end == null || DateTimeUtil.daysBetween(date, end) >= 0) && cpt < numberOccurrences;
					date = plusWeeks(date, dayOfWeek, allXWeeks), cpt++) {
			ScheduledDateDescriptor descriptor = new ScheduledDateDescriptor(date, this.descriptor);
			result.add(descriptor);
		}

		return result;
	}

}
