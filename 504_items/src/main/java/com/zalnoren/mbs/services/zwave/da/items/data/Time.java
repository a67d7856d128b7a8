package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A time of day given by hour, minute and second.
 */
@Version("1.0.0")
public class Time {

	/** The hour. */
	private final int hour;

	/** The minute. */
	private final int minute;

	/** The second. */
	private final int second;

	/**
	 * Constructs a time object.
	 *
	 * @param hour the hour
	 * @param minute the minute
	 * @param second the second
	 */
	@Constructor({"hour", "minute", "second"})
	public Time(int hour, int minute, int second) {
		// No range check: any int is kept, even values outside a clock's range.
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	@Description("The hour.")
	public int getHour() {
		return hour;
	}

	@Description("The minute.")
	public int getMinute() {
		return minute;
	}

	@Description("The second.")
	public int getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Time)) {
			return false;
		}
		Time t = (Time) o;
		return hour == t.hour && minute == t.minute && second == t.second;
	}

	@Override
	public int hashCode() {
		// Same fields as equals, e.g. 1:02:03 hashes to (1*31+2)*31+3 = 1026.
		return (hour * 31 + minute) * 31 + second;
	}

	@Override
	public String toString() {
		// Each field padded to at least two digits; a value of 100 prints as 100.
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
}
