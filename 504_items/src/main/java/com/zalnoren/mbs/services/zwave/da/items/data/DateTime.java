package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A local date and time of day, as a device reports it: the time fields of {@link Time} plus day,
 * month and year.
 */
@Version("1.0.0")
public final class DateTime extends Time {

	/** The day of the month. */
	private final int day;

	/** The month. */
	private final int month;

	/** The year. */
	private final int year;

	/**
	 * Constructs a date and time object.
	 *
	 * @param hour the hour
	 * @param minute the minute
	 * @param second the second
	 * @param day the day of the month
	 * @param month the month
	 * @param year the year
	 */
	@Constructor({"hour", "minute", "second", "day", "month", "year"})
	public DateTime(int hour, int minute, int second, int day, int month, int year) {
		super(hour, minute, second);
		this.day = day;
		this.month = month;
		this.year = year;
	}

	@Description("The day of the month.")
	public int getDay() {
		return day;
	}

	@Description("The month.")
	public int getMonth() {
		return month;
	}

	@Description("The year.")
	public int getYear() {
		return year;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals compares hour, minute and second, and a plain Time passes it, so the
		// instanceof check is needed before the cast.
		if (!super.equals(o) || !(o instanceof DateTime)) {
			return false;
		}
		DateTime d = (DateTime) o;
		return day == d.day && month == d.month && year == d.year;
	}

	@Override
	public int hashCode() {
		// Folds day, month and year into the Time hash, the same fields equals compares.
		return ((super.hashCode() * 31 + day) * 31 + month) * 31 + year;
	}

	@Override
	public String toString() {
		// Year padded to four digits, month and day to two, then the Time form hh:mm:ss; a longer
		// year prints in full.
		return String.format("%04d-%02d-%02d %s", year, month, day, super.toString());
	}
}
