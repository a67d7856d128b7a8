/*
 * Serves the "top" page in the web console. renderContent writes back an HTML template that is
 * read once when the plugin is built. doPost returns one JSON object gathered from the platform
 * management beans: OS, class loading, memory, garbage collection, runtime and threads. Per-thread
 * CPU load is the difference between two successive POSTs. It is kept in lastUpTime and
 * previousThreadCPUMillis, which every request to this instance shares. On the first call these
 * hold no earlier values, so every thread reports a load of zero.
 */
package com.zalnoren.mbs.impl.web.console.top;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.json.JSONWriter;

/** A Felix Web Console plugin that displays top info. */ 
final class WebConsolePlugin extends SimpleWebConsolePlugin {

	/** The serialization version. */
	private static final long serialVersionUID = 4340685516247292513L;

	/** The label. */
	private static final String LABEL = "top";

	/** The plugin title. */
	private static final String TITLE = "%top.pluginTitle";

	/** The plugin category. */
	private static final String CATEGORY = "System";

	/** The list of css references. */
	private static final String[] CSS = {
		'/' + LABEL + "/res/top.css",
	};

	/**
	 * Read from the bundle resource in the constructor and printed unchanged on each render.
	 */
	private final String TEMPLATE;


	public WebConsolePlugin() {
		super(LABEL, TITLE, CATEGORY, CSS);

		TEMPLATE = readTemplateFile("/res/top.html");
	}

	//-------------------------------------------------------------------------

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
		throws ServletException, IOException {
        // The keys below are written in a fixed order, and each one takes the nested value
        // produced by its helper.
        response.setContentType("application/json");

        JSONWriter out = new JSONWriter(response.getWriter());
        out.object();
        out.key("os");
        doOS(out);
        out.key("classLoading");
        doClassLoading(out);
        out.key("mem");
        doMem(out);
        out.key("gc");
        doGC(out);
        out.key("runtime");
        doRuntime(out);
        out.key("threads");
        doThreads(out);
        out.endObject();
	}

	//-------------------------------------------------------------------------

	@Override
	protected final void renderContent(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		response.getWriter().print(TEMPLATE);
	}

	//=====================================================================

    private long lastUpTime = 0L;
	/**
	 * Maps a thread id to the cumulative CPU time, in nanoseconds as returned by getThreadCpuTime,
	 * seen on the previous call. The map is replaced each call, so threads that have ended drop
	 * out.
	 */
	private Map<Long, Long> previousThreadCPUMillis = new HashMap<Long, Long>();

	private static JSONWriter doOS(final JSONWriter out) {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

		out.object();

		out.key("arch");
		out.value(os.getArch());
		out.key("processors");
		out.value(os.getAvailableProcessors());
		out.key("name");
		out.value(os.getName());
		out.key("version");
		out.value(os.getVersion());
		out.key("loadAverage");
		// The management API returns a negative value when the load average is unavailable.
		out.value(os.getSystemLoadAverage());

		out.endObject();

		return out;
	}

	private JSONWriter doThreads(final JSONWriter out) {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
 
		out.object();

		out.key("threadCount");
		out.value(threads.getThreadCount());
		out.key("peakThreadCount");
		out.value(threads.getPeakThreadCount());
		out.key("startedThreadCount");
		out.value(threads.getTotalStartedThreadCount());

		Map<Long, Long> cpuTimeMap = new TreeMap<Long, Long>();
		// Stays 0 when CPU time is unsupported; the load is then never computed.
		long deltaUpTime = 0L;

        if (threads.isThreadCpuTimeSupported()) {
        	Map<Long, Long> newThreadCPUMillis = new HashMap<Long, Long>();
        	
        	long uptime = runtime.getUptime();
        	// For example, an uptime of 5000 ms after a previous 3000 ms gives a deltaUpTime of
        	// 2000 ms. On the first call lastUpTime is 0, so the delta is the whole uptime.
        	deltaUpTime = uptime - lastUpTime;
        	lastUpTime = uptime;

        	long[] threadIds = threads.getAllThreadIds();

        	// CPU time deltas are only known for threads seen in the previous call
        	for (long threadId : threadIds) {
        		Long tid = threadId;
        		long threadCpuTime = threads.getThreadCpuTime(tid);
        		long deltaThreadCpuTime = 0L;
        		
        		// Threads that are new since the last call have no earlier value. They get no
        		// entry in cpuTimeMap and are treated as a delta of 0 below.
        		if (previousThreadCPUMillis.containsKey(tid)) {
                    deltaThreadCpuTime = threadCpuTime - previousThreadCPUMillis.get(tid);

                    cpuTimeMap.put(tid, deltaThreadCpuTime);
            	}

                newThreadCPUMillis.put(tid, threadCpuTime);
        	}

        	previousThreadCPUMillis = newThreadCPUMillis;
        }

		out.key("threads");

		out.array();

		// The ids are read again, so threads started after the first read have no entry in
		// cpuTimeMap.
		long[] threadIds = threads.getAllThreadIds();

    	for (long threadId : threadIds) {
    		Long tid = threadId;
    		// Null is returned for threads that are no longer alive, and those are left out of the
    		// array.
    		ThreadInfo info = threads.getThreadInfo(tid);

    		if (info != null) {
        		// The value stays -1 when CPU time is unsupported; in that case toJSON does not
        		// write cpuLoad at all.
        		double cpuLoad = -1;

        		if (threads.isThreadCpuTimeSupported()) {
        			Long time = cpuTimeMap.get(tid);
        			// For example, a delta of 500,000,000 ns over 2000 ms becomes 500 ms / 2000 *
        			// 100 = 25.0.
        			cpuLoad = getCpuUsage((null != time) ? time : 0L, deltaUpTime);
        		}

        		toJSON(info, threads, cpuLoad, out);
    		}
    	}

		out.endArray();

		out.endObject();

		return out;
	}

	private JSONWriter doGC(final JSONWriter out) {
		out.array();

		// Writes one object per collector. The management API reports time in milliseconds and
		// returns -1 for values it does not track.
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			out.object();

			out.key("name");
			out.value(gc.getName());
			out.key("collectionTime");
			out.value(gc.getCollectionTime());
			out.key("collectionCount");
			out.value(gc.getCollectionCount());

			out.endObject();
		}

		out.endArray();

		return out;
	}

	private static JSONWriter doClassLoading(final JSONWriter out) {
		ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();
		
		out.object();

		out.key("loadedClassCount");
		out.value(cl.getLoadedClassCount());
		out.key("totalLoadedClassCount");
		out.value(cl.getTotalLoadedClassCount());
		out.key("unloadedClassCount");
		out.value(cl.getUnloadedClassCount());

		out.endObject();

		return out;
	}

	private static JSONWriter toJSON(final MemoryUsage x, final JSONWriter out) {
		out.object();
		
		out.key("init");
		out.value(x.getInit());
		out.key("max");
		// The management API reports -1 here when no maximum is defined.
		out.value(x.getMax());
		out.key("used");
		out.value(x.getUsed());
		
		out.endObject();

		return out;
	}

	private static JSONWriter doMem(final JSONWriter out) {
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();

		out.object();

		out.key("heap");

		toJSON(mem.getHeapMemoryUsage(), out);

		out.key("nonHeap");

		toJSON(mem.getNonHeapMemoryUsage(), out);

		out.endObject();

		return out;
	}

	private static JSONWriter doRuntime(final JSONWriter out) {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

		out.object();

		out.key("startTime");
		out.value(runtime.getStartTime());
		out.key("uptime");
		out.value(runtime.getUptime());

		out.endObject();
		
		return out;
	}

	private JSONWriter toJSON(final ThreadInfo x, final ThreadMXBean threads, final double cpuLoad, final JSONWriter out) {
		out.object();

		out.key("id");
		out.value(x.getThreadId());
		out.key("name");
		out.value(x.getThreadName());
		out.key("state");
		out.value(x.getThreadState().name());
		out.key("blockedCount");
		out.value(x.getBlockedCount());
		out.key("blockedTime");
		out.value(x.getBlockedTime());

		// A lock owner id of -1 means the thread is not waiting on a lock held by another thread,
		// so the three lock fields appear only when one exists.
		if (x.getLockOwnerId() >= 0) {
			out.key("lockOwnerId");
			out.value(x.getLockOwnerId());
			out.key("lockName");
			out.value(x.getLockName());
			out.key("lockOwnerName");
			out.value(x.getLockOwnerName());
		}

        if (threads.isThreadCpuTimeSupported()) {
        	long tid = x.getThreadId();

        	out.key("cpuTime");
            // Both cpuTime and cpuUserTime are cumulative nanoseconds read now, not deltas, unlike
            // cpuLoad.
            out.value(threads.getThreadCpuTime(tid));
        	out.key("cpuUserTime");
            out.value(threads.getThreadUserTime(tid));
            out.key("cpuLoad");
            out.value(cpuLoad);
        }

        out.endObject();

        return out;
	}

	/** Converts a CPU time delta in nanoseconds to a percentage of the elapsed milliseconds. */
	private static double getCpuUsage(final long deltaCpuTime, final long totalTime) {
	    // A zero interval, such as two calls within the same millisecond, would divide by zero.
	    // For example, 30,000,000 ns over 60 ms gives 30 / 60 * 100 = 50.0.
	    if (totalTime == 0){
	        return 0;
	    } else {
	        return (deltaCpuTime / 1000000.0) / totalTime * 100;
	    }
	}
}
