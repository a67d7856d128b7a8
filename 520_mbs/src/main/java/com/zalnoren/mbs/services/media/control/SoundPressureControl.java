package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

/**
 * Reports the sound pressure (level) of a player's playback.
 */
public interface SoundPressureControl extends Control {

	/** Turns the reporting of the level on or off. */
	void setReportingEnabled(boolean flag);

	/**
	 * Whether the level is being reported.
	 */
	boolean isReportingEnabled();

	/** The current level, -1 when unknown. */
	int getLevel();

	/** The level above which it is reported. */
	void setReportingMaxLevel(int level);

	/** The level below which it is reported. */
	void setReportingMinLevel(int level);

	/** How often the level is reported, in milliseconds. */
	long getUpdatePeriod();

	/**
	 * Sets how often the level is reported, in milliseconds.
	 */
	void setUpdatePeriod(long millis);

	/** Releases the control. */
	void destroy();
}
