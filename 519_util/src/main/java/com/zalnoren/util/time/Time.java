package com.zalnoren.util.time;

/**
 * Source of the time tick, in milliseconds, that the program uses to measure intervals and
 * timeouts. Subclasses may read the tick from another clock by overriding
 * {@link #getTickCount()}.
 */
public class Time {

	private static final Time INSTANCE = new Time();

	/**
	 * @return the current tick in milliseconds
	 */
	public static long getTick() {
		return INSTANCE.getTickCount();
	}

	/**
	 * @return the current tick in milliseconds; here the system clock
	 */
	protected long getTickCount() {
		return System.currentTimeMillis();
	}
}
