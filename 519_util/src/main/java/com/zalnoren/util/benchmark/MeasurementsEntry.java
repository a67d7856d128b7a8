package com.zalnoren.util.benchmark;

/**
 * One note recorded through the measurements service: the module, when it was taken, the time
 * since the module's previous note (milliseconds) and the text.
 */
public final class MeasurementsEntry {

	private final String module;
	/**
	 * This is a point in time in epoch milliseconds, while timeSpent is a duration.
	 */
	private final long timeStamp;
	private final long timeSpent;
	private final String text;

	/**
	 * Stores the values as given; the caller computes timeSpent and supplies 0 for a module's
	 * first note.
	 */
	public MeasurementsEntry(String module, long timeStamp, long timeSpent, String text) {
		this.module = module;
		this.timeStamp = timeStamp;
		this.timeSpent = timeSpent;
		this.text = text;
	}

	/** Returns the module that took the note. */
	public String getModule() {
		return module;
	}

	/** Returns when the note was taken, in milliseconds since the epoch. */
	public long getTimeStamp() {
		return timeStamp;
	}

	/** Returns the milliseconds since the module's previous note (0 for its first). */
	public long getTimeSpent() {
		return timeSpent;
	}

	/** Returns the text of the note. */
	public String getText() {
		return text;
	}
}
