/*
 * Records timestamped notes per module while recording is enabled, each with the milliseconds
 * since that module's previous note, in a bounded list that the collector side reads as a snapshot
 * array. The list and the per-module last-time map are guarded together by the lock on the list,
 * while the flags are volatile and read without it. Turning recording off clears the notes unless
 * persistence is set, and reset clears them only while resetable.
 */
package com.zalnoren.util.impl.measurements;

import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;
import com.zalnoren.util.measurements.Measurements;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The {@link Measurements} service; it is also the {@link BenchmarkCollector} through which the
 * recorded notes are read and the recording is turned on and off (it is off at first). The last
 * {@value #MAX_ENTRIES} notes are kept.
 */
public class MeasurementsImpl implements Measurements, BenchmarkCollector {

	/** How many notes are kept at most; older ones are dropped. */
	static final int MAX_ENTRIES = 1000;

	private final LinkedList<MeasurementsEntry> entries = new LinkedList<MeasurementsEntry>();
	/**
	 * Last note time per module, which gives each new note its time spent.
	 */
	private final Map<String, Long> lastByModule = new HashMap<String, Long>();
	private volatile boolean enabled;
	private volatile boolean persistent;
	private volatile boolean resetable = true;
	private volatile boolean printDetails;

	public void measureNow(String module, String text) {
		if (!enabled) {
			return;
		}
		long now = System.currentTimeMillis();
		MeasurementsEntry entry;
		synchronized (entries) {
			// put returns the previous time, so a module's first note gets 0, and a note at 1250
			// after one at 1000 gets 250.
			Long last = lastByModule.put(module, Long.valueOf(now));
			entry = new MeasurementsEntry(module, now, last != null ? now - last.longValue() : 0L, text);
			entries.add(entry);
			// Dropping the head keeps only the newest MAX_ENTRIES notes.
			if (entries.size() > MAX_ENTRIES) {
				entries.removeFirst();
			}
		}
		if (printDetails) {
			System.out.println("[Measurements] " + module + " +" + entry.getTimeSpent() + " ms: " + text);
		}
	}

	public String getName() {
		return "measurements";
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled && !persistent) {
			clear();
		}
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isResetable() {
		return resetable;
	}

	public void setResetable(boolean resetable) {
		this.resetable = resetable;
	}

	public boolean isPrintDetailsEnabled() {
		return printDetails;
	}

	public void setPrintDetails(boolean printDetails) {
		this.printDetails = printDetails;
	}

	public BenchmarkEntry[] getEntries() {
		return null;
	}

	public MeasurementsEntry[] getMeasurementsEntries() {
		synchronized (entries) {
			// Copied under the lock, so callers get an array that later notes do not change.
			return entries.toArray(new MeasurementsEntry[entries.size()]);
		}
	}

	public void reset() {
		if (resetable) {
			clear();
		}
	}

	private void clear() {
		synchronized (entries) {
			entries.clear();
			lastByModule.clear();
		}
	}
}
