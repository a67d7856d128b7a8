package com.welvera.domovea.automation.commons.enums;

/**
 * Rank of a day of the week within a month (the first Monday, ..., the last Monday), each with its
 * java.util.Calendar DAY_OF_WEEK_IN_MONTH number (-1 for the last).
 */
public enum Rank {
	FIRST(1),
	SECOND(2),
	THIRD(3),
	FOURTH(4),
	/**
	 * There is no FIFTH: LAST uses -1, which Calendar counts from the end of the month.
	 */
	LAST(-1);

	private final int value;

	Rank(int value) {
		this.value = value;
	}

	/**
	 * @return the rank as Calendar.DAY_OF_WEEK_IN_MONTH counts it
	 */
	public int getValue() {
		return value;
	}
}
