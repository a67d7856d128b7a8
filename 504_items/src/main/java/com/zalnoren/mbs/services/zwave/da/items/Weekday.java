package com.zalnoren.mbs.services.zwave.da.items;

/**
 * Days of the week, each with the numeric id the Z-Wave frames use (Monday=1 to Sunday=7).
 */
public enum Weekday {
	MONDAY(1),
	TUESDAY(2),
	WEDNESDAY(3),
	THURSDAY(4),
	FRIDAY(5),
	SATURDAY(6),
	SUNDAY(7);

	/**
	 * Not the ordinal: MONDAY has ordinal 0 but id 1, so frames must use getId.
	 */
	private final int id;

	Weekday(int id) {
		this.id = id;
	}

	/**
	 * @return the day's id as the device codes it (1 to 7)
	 */
	public int getId() {
		return id;
	}
}
