package com.zalnoren.tee.execution;

/**
 * How a task runs: for a duration in its progress unit, either passes or a time unit.
 */
public interface TaskOptions {

	/** @return the unit of {@link #getDuration()} */
	Unit getProgressUnit();

	/** @return how long the task runs: the number of passes, or the time in the progress unit */
	long getDuration();

	/** A unit of task progress. */
	interface Unit {

		/** @return true for a time unit, false for passes */
		boolean isTimeUnit();
	}
}
