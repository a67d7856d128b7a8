package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.Weekday;

/**
 * Represents the time in period of a day. A clock time is represented
 * by weekday, hour, and minute values.
 * 
 *
 */
@Version("1.0.0")
public final class ClockTime extends Time {
	
	/** The clock weekday. */
	private final Weekday weekday;
	
	/**
	 * Constructs a clock time object.
	 * 
	 * @param weekday the clock weekday
	 * @param hour the clock hour
	 * @param minute the clock minute
	 */
	@Constructor({"weekday", "hour", "minute"})
	public ClockTime(Weekday weekday, int hour, int minute) {
		// The seconds part is always 0, so two clock times differ only by weekday, hour and
		// minute.
		super(hour, minute, 0);
		this.weekday = weekday;
	}
	
	/**
	 * Returns the clock weekday.
	 * 
	 * @return the clock weekday
	 */
	@Description("The clock weekday.")
	public Weekday getWeekday() {
		return weekday;
	}

	/* (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		// The superclass check runs first, so a Time that is not a ClockTime can still be rejected
		// only after the base fields are compared; the instanceof test below then rejects it.
		if (!super.equals(o)) {
			return false;
		}
		if (this == o) {
			return true;
		}
		if (!(o instanceof ClockTime)) {
			return false;
		}

		ClockTime clockTime = (ClockTime) o;

		// Reference comparison; the weekday may be null, and two null weekdays compare equal.
		return weekday == clockTime.weekday;

	}

	/* (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// A null weekday leaves the base hash unchanged rather than mixing in 0, which still
		// agrees with equals.
		if (weekday != null) {
			result = 31 * result + weekday.hashCode();
		}
		return result;
	}
	
}
