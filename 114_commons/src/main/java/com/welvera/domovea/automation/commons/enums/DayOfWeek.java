package com.welvera.domovea.automation.commons.enums;

import java.util.Calendar;

/**
 * Days of the week of periodic triggers, each with its java.util.Calendar day number.
 */
public enum DayOfWeek {
	MONDAY(Calendar.MONDAY),
	TUESDAY(Calendar.TUESDAY),
	WEDNESDAY(Calendar.WEDNESDAY),
	THURSDAY(Calendar.THURSDAY),
	FRIDAY(Calendar.FRIDAY),
	SATURDAY(Calendar.SATURDAY),
	/**
	 * SUNDAY comes last here but its Calendar value is 1, so the ordinal and the Calendar number
	 * differ.
	 */
	SUNDAY(Calendar.SUNDAY);

	private final int valueCalendar;

	DayOfWeek(int valueCalendar) {
		this.valueCalendar = valueCalendar;
	}

	/**
	 * @return the day as Calendar.DAY_OF_WEEK counts it (Calendar.SUNDAY is 1)
	 */
	public int getValueCalendar() {
		return valueCalendar;
	}
}
