package com.zalnoren.util.benchmark;

import java.io.Closeable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Measures how long named operations take: {@link #begin(String)} and {@link #end(String)} on the
 * same thread enclose one run. The statistics are published through a {@link BenchmarkCollector}
 * service, which also turns the measuring on and off (it is off at first).
 */
public class BenchmarkUtil implements Closeable {

	private final Collector collector;
	private ServiceRegistration<BenchmarkCollector> reg;
	/**
	 * Per thread: operation name to {start nanoTime, arguments}. A second begin of the same name
	 * before its end overwrites the start, so only the last begin is measured.
	 */
	private final ThreadLocal<Map<String, Object[]>> started = new ThreadLocal<Map<String, Object[]>>();

	/**
	 * Creates the util named after the bundle's symbolic name and registers its collector.
	 */
	public BenchmarkUtil(BundleContext bc) {
		this(bc, bc.getBundle().getSymbolicName());
	}

	/**
	 * Creates the util with the name and registers its collector.
	 */
	public BenchmarkUtil(BundleContext bc, String name) {
		collector = new Collector(name);
		reg = bc.registerService(BenchmarkCollector.class, collector, null);
	}

	/**
	 * Tells whether the measuring is on.
	 */
	public boolean isEnabled() {
		return collector.isEnabled();
	}

	/**
	 * Starts a run of the operation.
	 */
	public void begin(String operation) {
		begin(operation, null);
	}

	/**
	 * Starts a run of the operation with the arguments (kept in text form for the shortest and
	 * the longest run; arrays are shown element by element).
	 */
	public void begin(String operation, Object args) {
		// Nothing is recorded while off, so the matching end finds no run and adds nothing.
		if (!collector.isEnabled()) {
			return;
		}
		Map<String, Object[]> map = started.get();
		if (map == null) {
			map = new HashMap<String, Object[]>();
			started.set(map);
		}
		map.put(operation, new Object[] { Long.valueOf(System.nanoTime()), args });
	}

	/**
	 * Ends the run of the operation started on this thread and adds it to the statistics.
	 */
	public void end(String operation) {
		Map<String, Object[]> map = started.get();
		// The run is removed before the enabled check, so a run begun before measuring was turned
		// off still leaves no map entry behind.
		Object[] run = map != null ? map.remove(operation) : null;
		if (run == null || !collector.isEnabled()) {
			return;
		}
		// Truncates to whole milliseconds: 2,500,000 ns gives 2 ms, and runs under 1 ms count as
		// 0.
		long duration = (System.nanoTime() - ((Long) run[0]).longValue()) / 1000000L;
		collector.add(operation, duration, toText(run[1]));
	}

	private static String toText(Object args) {
		if (args == null) {
			return null;
		}
		// Arrays are spelled out because their own toString shows only type and hash. Primitive
		// arrays are boxed by Array.get; nested arrays still print in that short form.
		if (!args.getClass().isArray()) {
			return String.valueOf(args);
		}
		StringBuilder sb = new StringBuilder("[");
		int n = Array.getLength(args);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(Array.get(args, i));
		}
		return sb.append(']').toString();
	}

	/**
	 * Unregisters the collector.
	 */
	public void close() {
		// The field is cleared first, so a second close does nothing.
		ServiceRegistration<BenchmarkCollector> r = reg;
		reg = null;
		if (r != null) {
			try {
				r.unregister();
			} catch (IllegalStateException e) {
				// already unregistered with its bundle
			}
		}
	}

	/**
	 * The published statistics and settings.
	 */
	private static final class Collector implements BenchmarkCollector {
		private final String name;
		/**
		 * Keeps the operations in the order of their first run.
		 */
		private final Map<String, BenchmarkEntry> entries = new LinkedHashMap<String, BenchmarkEntry>();
		private volatile boolean enabled;
		private volatile boolean persistent;
		private volatile boolean resetable = true;
		private volatile boolean printDetails;

		Collector(String name) {
			this.name = name;
		}

		void add(String operation, long duration, String args) {
			BenchmarkEntry entry;
			// The lock guards only the map; the entry synchronizes its own update, so concurrent
			// runs of different operations do not wait on each other here.
			synchronized (entries) {
				entry = entries.get(operation);
				if (entry == null) {
					entry = new BenchmarkEntry(operation);
					entries.put(operation, entry);
				}
			}
			entry.add(duration, args);
			if (printDetails) {
				System.out.println("[Benchmark " + name + "] " + operation + ": " + duration + " ms"
						+ (args != null ? " " + args : ""));
			}
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			// Turning off without persistence drops the statistics; a persistent collector keeps
			// them across off and on.
			if (!enabled && !persistent) {
				synchronized (entries) {
					entries.clear();
				}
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
			synchronized (entries) {
				// The array is a snapshot, but its entries are live and keep changing with further
				// runs.
				return entries.values().toArray(new BenchmarkEntry[entries.size()]);
			}
		}

		public MeasurementsEntry[] getMeasurementsEntries() {
			// This collector records no measurement notes.
			return null;
		}

		public void reset() {
			// Resetable is true by default; when false, reset does nothing.
			if (resetable) {
				synchronized (entries) {
					entries.clear();
				}
			}
		}
	}
}
