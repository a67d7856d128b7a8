package com.zalnoren.mbs.services.systemtime;

/**
 * Sets the system clock and copies it to the hardware clock. Each change of the time is posted as
 * a {@link SystemTimeEvent}.
 */
public interface SystemTimeAdmin {

	/**
	 * Sets the system time.
	 *
	 * @param millis the new time in milliseconds since the epoch
	 * @throws SystemTimeException if the time cannot be set
	 */
	void setCurrentTimeMillis(long millis) throws SystemTimeException;

	/**
	 * Copies the system time to the hardware clock.
	 *
	 * @throws SystemTimeException if the clock cannot be set
	 */
	void syncHardwareClock() throws SystemTimeException;
}
