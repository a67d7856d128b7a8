/*
 * Condition that holds on the nth or last given weekday of the current month, such as the second
 * Tuesday. Rank and weekday are read at construction as enum constants, and
 * IllegalArgumentException is thrown when either is missing or unknown. isSatisfied maps both to
 * Calendar numbers, asks CalendarUtil for that weekday's day of month in the current month, and
 * compares it with today.
 */
package com.welvera.domovea.automation.handler.core.condition;

import com.welvera.domovea.automation.handler.core.enums.Rank;
import com.welvera.domovea.automation.handler.type.condition.RankDayOfWeekConditionConstants;
import com.welvera.domovea.automation.handler.util.ConfigurationUtil;
import com.welvera.domovea.system.datetime.util.CalendarUtil;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.config.core.Configuration;

public class RankDayOfWeekConditionHandler extends AbstractConditionHandler implements RankDayOfWeekConditionConstants {

	private Rank rank;
	private java.time.DayOfWeek dayOfWeek;

	public RankDayOfWeekConditionHandler(Condition module) {
		super(module);
		verifyConfigurationModule(module.getConfiguration());
	}

	private final void verifyConfigurationModule(Configuration configuration) {
		if (configuration.get("rank") == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("rank"));
		}
		try {
			// Enum.valueOf is case-sensitive and needs the exact constant name, e.g. SECOND.
			this.rank = Rank.valueOf(configuration.get("rank").toString());
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException(
					this.getClass() + " : '" + "rank" + "' is invalid.", ex);
		}

		if (configuration.get("dayOfWeek") == null) {
			throw new IllegalArgumentException(getMessageForParameterNull("dayOfWeek"));
		}
		// Expects java.time.DayOfWeek names such as MONDAY; the parameterless getDayOfWeek() later
		// turns them into Calendar constants.
		this.dayOfWeek = getDayOfWeek(configuration.get("dayOfWeek").toString());
	}

	private DayOfWeek getDayOfWeek(String value) {
		DayOfWeek result;
		try {
			result = Enum.valueOf(DayOfWeek.class, value);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException(
					ConfigurationUtil.getMessageForParameterValueNotCorrect(this.getClass(), "dayOfWeek"), ex);
		}
		return result;
	}

	@Override
	public boolean isSatisfied(Map<String, Object> context) {
		int date;
		Calendar currentDate = CalendarUtil.getInstance();
		// LAST has no number in getRank(), so it takes its own lookup.
		if (this.rank == Rank.LAST) {
			date = CalendarUtil.getLastDayOfWeek(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), getDayOfWeek());
		} else {
			date = CalendarUtil.getRankDayOfWeek(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), getDayOfWeek(), getRank());
		}
		
		// Example: if CalendarUtil returns 9 for the second Tuesday, only the 9th of this month
		// passes.
		return date == currentDate.get(Calendar.DAY_OF_MONTH);

	}

	/**
	 * Ordinal passed to CalendarUtil; LAST and any other constant map to -1, but isSatisfied
	 * handles LAST before calling this.
	 */
	private int getRank() {
		int result;
		switch (this.rank) {
		case FIRST: 
			result = 1; break;
		case SECOND: 
			result = 2; break;
		case THIRD: 
			result = 3; break;
		case FOURTH: 
			result = 4; break;
		default:
			result = -1; break;
		}
		return result;
	}
	
	/**
	 * java.time numbers Monday as 1 while Calendar numbers Sunday as 1, so the mapping goes by
	 * name, not by value.
	 */
	private int getDayOfWeek() {
		int result;
		switch (this.dayOfWeek) {
		case MONDAY: 
			result = Calendar.MONDAY; break;
		case TUESDAY: 
			result = Calendar.TUESDAY; break;
		case WEDNESDAY: 
			result = Calendar.WEDNESDAY; break;
		case THURSDAY: 
			result = Calendar.THURSDAY; break;
		case FRIDAY: 
			result = Calendar.FRIDAY; break;
		case SATURDAY: 
			result = Calendar.SATURDAY; break;
		case SUNDAY: 
			result = Calendar.SUNDAY; break;
		default:
			result = -1; break;
		}
		return result;
	}

}
