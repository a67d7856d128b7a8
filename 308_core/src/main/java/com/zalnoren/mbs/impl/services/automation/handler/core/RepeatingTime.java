/*
 * Declares the time-field inputs of a repeating-time trigger and offers static helpers to check
 * those inputs and read matching fields from a LocalDateTime. Seconds, minutes, hours, days of
 * month and months are numeric inputs accepting a Set of Integer with bounds. Days of week is an
 * enumeration of day names. The handler declares no outputs.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core;

import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.core.RepeatingTimeConstants;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Handler providing utils and handler for common behavior for
 * Repeating Time trigger.
 *
 */
public class RepeatingTime extends AbstractHandler {

	private static final String[] DAYS_OF_WEEK_OPTIONS = {
			RepeatingTimeConstants.MONDAY,
			RepeatingTimeConstants.TUESDAY, 
			RepeatingTimeConstants.WEDNESDAY,
			RepeatingTimeConstants.THURSDAY,
			RepeatingTimeConstants.FRIDAY,
			RepeatingTimeConstants.SATURDAY,
			RepeatingTimeConstants.SUNDAY};
	private static final ParameterMetadata DAYS_OF_WEEK = 
			ParameterMetadata
			.enumeration("daysOfWeek", DAYS_OF_WEEK_OPTIONS, new String[] { Set.class.getName(),
					String.class.getName() })
			.name("Days of Week")
			.description("Defines set of days of week.");
	private static final ParameterMetadata SECONDS =
			ParameterMetadata.numeric("seconds", new String[] { Set.class.getName(),
					Integer.class.getName() })
			.name("Seconds")
			.description("Defines set of seconds within minute.")
			.min(0).max(59).step(1);
	/**
	 * MINUTES, HOURS and DAYS_OF_MONTH are built from SECONDS with id(...), each overriding only
	 * the name, description and whatever bounds follow. MONTHS is built the same way from
	 * DAYS_OF_MONTH.
	 */
	private static final ParameterMetadata MINUTES = SECONDS.id("minutes").name("Minutes")
			.description("Defines set of minutes within hour.");
	private static final ParameterMetadata HOURS = SECONDS.id("hours").name("Hours")
			.description("Defines set of hours of day.")
			.max(23);
	private static final ParameterMetadata DAYS_OF_MONTH = SECONDS.id("daysOfMonth").name("Days of Month")
			.description("Defines set of days of month.")
			.min(1).max(31);
	private static final ParameterMetadata MONTHS =
			DAYS_OF_MONTH.id("months").name("Months")
			.description("Defines set of months of year.")
			.max(12);

	public RepeatingTime() {
		inputs = new ArrayList<>();
		inputs.add(SECONDS);
		inputs.add(MINUTES);
		inputs.add(HOURS);
		inputs.add(MONTHS);
		inputs.add(DAYS_OF_MONTH);
		inputs.add(DAYS_OF_WEEK);

		outputs = Collections.emptyList();
	}

	/**
	 * Converts each number with intValue and checks min <= value <= max, both ends inclusive.
	 * Example: {5, 61} with range 0–59 throws, and the message quotes the whole set rather than
	 * just 61. A fractional value is truncated, so 5.9 becomes 5 and passes. A null set gives an
	 * empty list.
	 */
	public static List<Integer> validateInput(Set<Number> list, final String propName, final Integer min,
			final Integer max) {
		List<Integer> res = new ArrayList<Integer>();
		if (list != null) {
			for (Number element : list) {
				if (element == null || element.intValue() < min || element.intValue() > max) {
					throw new IllegalArgumentException(String.format(INPUT_IS_INVALID, propName, list));
				}
				res.add(element.intValue());
			}
		}
		return res;
	}

	/**
	 * Upper-cases with the English locale, so a value such as "monday" maps to DayOfWeek.MONDAY
	 * regardless of the default locale. A name that matches no DayOfWeek constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	public static DayOfWeek mapDayOfWeek(String dow) {
		return DayOfWeek.valueOf(dow.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Level 0 is the second, 1 the minute, 2 the hour, 3 the day of week (1 for Monday to 7 for
	 * Sunday) and 4 the day of month. Any other level, including 5 or a negative one, returns the
	 * month as 1–12.
	 */
	public static int getFieldValue(final LocalDateTime base, final int level) {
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

}
