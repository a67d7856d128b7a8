package com.zalnoren.util.benchmark;

/**
 * The statistics of one operation measured by a {@link BenchmarkUtil}: how often it ran, the total
 * time, and its shortest and longest run. Times are in milliseconds.
 */
public final class BenchmarkEntry {

	private final String name;
	private int count;
	private long totalTime;
	private long minDuration;
	private long maxDuration;
	/**
	 * These hold only the arguments of the runs. A tie does not replace them, so the earliest
	 * shortest and longest run are kept.
	 */
	private BenchmarkResult minimum;
	private BenchmarkResult maximum;

	/**
	 * Package-private: entries are created by the collector in BenchmarkUtil.
	 */
	BenchmarkEntry(String name) {
		this.name = name;
	}

	/**
	 * Adds one run of the operation.
	 */
	synchronized void add(long duration, String arguments) {
		// The count test lets the first run set both extremes, whatever the initial zeros.
		if (count == 0 || duration < minDuration) {
			minDuration = duration;
			minimum = new BenchmarkResult(arguments);
		}
		if (count == 0 || duration > maxDuration) {
			maxDuration = duration;
			maximum = new BenchmarkResult(arguments);
		}
		count++;
		totalTime += duration;
	}

	/** Returns the name of the operation. */
	public String getName() {
		return name;
	}

	/** Returns how often the operation ran. */
	public synchronized int getCount() {
		return count;
	}

	/** Returns the time of all runs together. */
	public synchronized long getTotalTime() {
		return totalTime;
	}

	/** Returns the time of the shortest run. */
	public synchronized long getMinDuration() {
		return minDuration;
	}

	/** Returns the time of the longest run. */
	public synchronized long getMaxDuration() {
		return maxDuration;
	}

	/** Returns the shortest run, or null before the first run. */
	public synchronized BenchmarkResult getMinimum() {
		return minimum;
	}

	/** Returns the longest run, or null before the first run. */
	public synchronized BenchmarkResult getMaximum() {
		return maximum;
	}
}
