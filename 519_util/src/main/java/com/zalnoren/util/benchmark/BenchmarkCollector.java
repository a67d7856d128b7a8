package com.zalnoren.util.benchmark;

/**
 * Service through which collected benchmark data can be read and the collecting controlled.
 */
public interface BenchmarkCollector {

	/** Returns the name of the collector. */
	public String getName();

	/** Tells whether data is collected. */
	public boolean isEnabled();

	/** Turns collecting on or off. Turning it off drops the data unless the collector is persistent. */
	public void setEnabled(boolean enabled);

	/** Tells whether the data is kept while collecting is off. */
	public boolean isPersistent();

	/** Sets whether the data is kept while collecting is off. */
	public void setPersistent(boolean persistent);

	/** Tells whether {@link #reset()} drops the data. */
	public boolean isResetable();

	/** Sets whether {@link #reset()} drops the data. */
	public void setResetable(boolean resetable);

	/** Tells whether each collected item is also printed to the standard output. */
	public boolean isPrintDetailsEnabled();

	/** Sets whether each collected item is also printed to the standard output. */
	public void setPrintDetails(boolean printDetails);

	/** Returns the statistics of the measured operations, or null when the collector has none. */
	public BenchmarkEntry[] getEntries();

	/** Returns the recorded measurement notes, or null when the collector has none. */
	public MeasurementsEntry[] getMeasurementsEntries();

	/** Drops the collected data if the collector is resetable. */
	public void reset();
}
