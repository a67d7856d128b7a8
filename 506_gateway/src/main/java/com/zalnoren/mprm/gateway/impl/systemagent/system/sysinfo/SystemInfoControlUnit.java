/*
 * Reports host memory, CPU, OS and network figures as string state variables by running cat on
 * Linux /proc files and parsing the output. queryStateVariable picks a getter by variable id. Each
 * getter calls executeCmd, which blocks until the process ends while a handler parses each output
 * line. Most handlers store their results in an InfoCache field shared with the getters, and a
 * getter reads that field only after executeCmd returns. Slots are cleared after a set number of
 * reads, which forces a fresh read next time; CPU usage and current traffic compare two samples
 * taken a fixed interval apart.
 */
package com.zalnoren.mprm.gateway.impl.systemagent.system.sysinfo;

import com.zalnoren.mprm.gateway.impl.systemagent.handlers.TerminalHandler;
import com.zalnoren.mprm.gateway.impl.systemagent.system.SystemAgentActivator;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.util.StringTokenizer;
import java.util.Vector;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

public class SystemInfoControlUnit implements ManagedControlUnit {
	public static final String CU_VERSION = "2.0.1";
	public static final String CU_ID = "System Info";
	public static final String CU_TYPE = "systeminfo";

	/**
	 * Passed to TerminalMonitoredProcess and also used as the sleep in milliseconds between
	 * isRunning polls in executeCmd.
	 */
	private static final int EXECUTION_TIMEOUT = 80;

	/**
	 * The id constants below are the accepted values of varID in queryStateVariable; paired ids
	 * are served from the first, second or third slot of the same cache.
	 */
	private static final String USED_RAM = "usedram";

	private static final String FREE_RAM = "freeram";

	private static final String TOTAL_RAM = "totalram";

	private static final String CPU_USAGE = "cpuusage";

	private static final String CPU_NAME = "cpuname";

	private static final String OS_NAME = "osname";

	private static final String OS_VERSION = "osversion";

	private static final String CURRENT_INCOMING_TRAFFIC = "curincomingtrafic";

	private static final String CURRENT_OUTCOMING_TRAFFIC = "curoutgoingtraffic";

	private static final String AVERAGE_INCOMING_TRAFFIC = "averincomingtraffic";

	private static final String AVERAGE_OUTCOMING_TRAFFIC = "averoutgoingtraffic";

	private static final String INCOMING_TRAFFIC = "incomingtraffic";

	private static final String OUTCOMING_TRAFFIC = "outgoingtraffic";

	private static final String ERROR_MESSAGE = "not monitored";

	/**
	 * Stored here but not read by any method in this class.
	 */
	private CUAdminCallback callback = null;

	/**
	 * Each cache is replaced wholesale by a handler while a command runs, so a getter must re-read
	 * the field after executeCmd instead of keeping an earlier reference.
	 */
	private InfoCache ramCache = null;
	private InfoCache osCache = null;
	private InfoCache cpuCUCache = null;
	private InfoCache trafficCache = null;
	private InfoCache currentTrafficCache = null;

	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public String getId() {
		return CU_ID;
	}

	public String getType() {
		return CU_TYPE;
	}

	/**
	 * No actions are supported; every action request yields null.
	 */
	public Object invokeAction(String actionId, Object input) throws Exception {
		return null;
	}

	/**
	 * Unknown ids and any exception thrown by a getter both give "not monitored". A null returned
	 * by the RAM, OS, CPU name or CPU usage getters is passed back as null, not replaced.
	 */
	public Object queryStateVariable(String varID) {
        SystemAgentActivator.debug("[SystemInfoControlUnit] queryStateVariable request for: " + varID);
		try {
			if (varID.equals(USED_RAM) || varID.equals(FREE_RAM) || varID.equals(TOTAL_RAM)) {
				return getRamInfo(varID);
			} else if (varID.equals(CPU_USAGE)) {
				return getCPUUsage();
			} else if (varID.equals(OS_NAME) || varID.equals(OS_VERSION)) {
				return getOSInfo(varID);
			} else if (varID.equals(CPU_NAME)) {
				return getCPUInfo(varID);
			} else if (varID.equals(CURRENT_INCOMING_TRAFFIC) || varID.equals(CURRENT_OUTCOMING_TRAFFIC)) {
				return getCurrentTraffic(varID);
			} else if (varID.equals(AVERAGE_INCOMING_TRAFFIC) || varID.equals(AVERAGE_OUTCOMING_TRAFFIC)) {
				return getAverageTraffic(varID);
			} else if (varID.equals(INCOMING_TRAFFIC) || varID.equals(OUTCOMING_TRAFFIC)) {
				return getTraffic(varID);
			}
		} catch (Exception ex) {
			SystemAgentActivator.error("Exception occured while getting varID = " + varID, ex);
			return ERROR_MESSAGE;
		}
		return ERROR_MESSAGE;
	}

	private String getTraffic(String varID) {
		// Runs the command only if the cache is missing or the requested direction's slot has been
		// cleared, so a fresh sample serves one incoming and one outgoing read.
		if (trafficCache == null || (varID.equals(INCOMING_TRAFFIC) ? trafficCache.firstSlot : trafficCache.secondSlot) == null) {
			executeCmd(null, new String[] { "cat", "/proc/net/dev" }, new TerminalTrafficHandler());
		}
		String trafficInfo = null;
		try {
			if (trafficCache != null) {
				if (varID.equals(INCOMING_TRAFFIC)) {
					if (trafficCache.firstSlot != null) {
						// Converts the cumulative byte counter to whole mebibytes by integer
						// division, e.g. 5,242,880 bytes gives 5.
						trafficInfo = (Long.parseLong(trafficCache.firstSlot) / 1024 / 1024) + "";
						// The traffic cache is built with validReadings 2, so this slot is cleared
						// only on every second read and the following read uses a fresh
						// /proc/net/dev sample.
						trafficCache.invalidateFirstSlot();
					}
				} else if (varID.equals(OUTCOMING_TRAFFIC)) {
					if (trafficCache.secondSlot != null) {
						trafficInfo = (Long.parseLong(trafficCache.secondSlot) / 1024 / 1024) + "";
						trafficCache.invalidateSecondSlot();
					}
				}
			}
		} catch (NumberFormatException nex) {
			SystemAgentActivator.warning("Exception while calculating traffic info", nex);
			trafficInfo = null;
		}

		return trafficInfo != null ? trafficInfo : ERROR_MESSAGE;
	}

	private String getAverageTraffic(String varID) {
		// Shares trafficCache with getTraffic, so a read here also advances the read counters that
		// getTraffic depends on.
		if (trafficCache == null || (varID.equals(AVERAGE_INCOMING_TRAFFIC) ? trafficCache.firstSlot : trafficCache.secondSlot) == null) {
			executeCmd(null, new String[] { "cat", "/proc/net/dev" }, new TerminalTrafficHandler());
		}
		TerminalUptimeHandler uptimeHandler = new TerminalUptimeHandler();
		// Uptime is read on every call because it keeps changing, unlike the cached byte counters.
		executeCmd(null, new String[] { "cat", "/proc/uptime" }, uptimeHandler);
		String averageInfo = null;
		try {
			float uptime = uptimeHandler.getUptime();
			if (trafficCache != null) {
				if (varID.equals(AVERAGE_INCOMING_TRAFFIC)) {
					// If the slot is null, Long.parseLong throws NumberFormatException, which is
					// caught below and turned into "not monitored".
					long trafficIncoming = Long.parseLong(trafficCache.firstSlot);
					trafficCache.invalidateFirstSlot();
					// Average rate in bytes per second since boot, truncated to int: 1,000,000
					// bytes over 500.0 seconds gives 2000.
					averageInfo = (int) (trafficIncoming / uptime) + "";
				} else {
					long trafficOutcoming = Long.parseLong(trafficCache.secondSlot);
					trafficCache.invalidateSecondSlot();
					averageInfo = (int) (trafficOutcoming / uptime) + "";
				}
			}
		} catch (NumberFormatException nex) {
			SystemAgentActivator.warning("Exception while calculating average traffic", nex);
			averageInfo = null;
		}

		return averageInfo != null ? averageInfo : ERROR_MESSAGE;
	}

	private String getCurrentTraffic(String varID) {
		TerminalCurrentTrafficHandler trafficHandler = null;
		TerminalCurrentTrafficHandler newTrafficHandler = null;
		String currentInfo = null;
		try {
			// A fresh pair of samples is taken only when the requested slot is empty. Reading
			// incoming computes both deltas and returns incoming; a later outgoing read then uses
			// the stored delta before the next pair is taken.
			if (currentTrafficCache == null || (varID.equals(CURRENT_INCOMING_TRAFFIC) ? currentTrafficCache.firstSlot == null
					: currentTrafficCache.secondSlot == null)) {
				trafficHandler = new TerminalCurrentTrafficHandler();
				executeCmd(null, new String[] { "cat", "/proc/net/dev" }, trafficHandler);
				try {
					// The one-second gap between samples makes each difference a bytes-per-second
					// figure, e.g. 10,500,000 and then 10,620,000 received bytes give 120000.
					Thread.sleep(1000);
				} catch (Exception ex) {
					SystemAgentActivator.warning("[TerminalRamHandler] Failed to wait 1 second between net traffic measurement", ex);
				}
				newTrafficHandler = new TerminalCurrentTrafficHandler();
				executeCmd(null, new String[] { "cat", "/proc/net/dev" }, newTrafficHandler);
				// A sample whose handler never matched the interface keeps -1, so no delta is
				// computed. Any existing cache stays as it is, and if none exists the caller gets
				// "not monitored".
				if (newTrafficHandler.incoming != -1 && newTrafficHandler.outcoming != -1 && trafficHandler.incoming != -1
						&& trafficHandler.outcoming != -1) {
					String incomingDiff = newTrafficHandler.incoming - trafficHandler.incoming + "";
					String outcomingDiff = newTrafficHandler.outcoming - trafficHandler.outcoming + "";
					// validReadings 1 clears each slot after its single read.
					currentTrafficCache = new InfoCache(incomingDiff, outcomingDiff, null, 1);
				}
			}
			if (currentTrafficCache != null) {
				if (varID.equals(CURRENT_INCOMING_TRAFFIC)) {
					currentInfo = currentTrafficCache.firstSlot;
					currentTrafficCache.invalidateFirstSlot();
				} else {
					currentInfo = currentTrafficCache.secondSlot;
					currentTrafficCache.invalidateSecondSlot();
				}
			}
		} catch (NumberFormatException nex) {
			SystemAgentActivator.warning("Exception while calculating current traffic: ", nex);
			currentInfo = null;
		}

		return currentInfo != null ? currentInfo : ERROR_MESSAGE;
	}

	private String getCPUInfo(String varID) {
		// The CPU name cache is built with validReadings -1, so after the first parse
		// /proc/cpuinfo is never read again.
		if (cpuCUCache == null) {
			executeCmd(cpuCUCache, new String[] { "cat", "/proc/cpuinfo" }, new TerminalCPUHandler());
		}
		String info = null;
		if (varID.equals(CPU_NAME)) {
			info = cpuCUCache.firstSlot;
		}
		return info;
	}

	private String getOSInfo(String varID) {
		// The OS cache also uses validReadings -1, so /proc/version is parsed only once.
		if (osCache == null) {
			executeCmd(osCache, new String[] { "cat", "/proc/version" }, new TerminalOSHandler());
		}
		String info = null;
		if (varID.equals(OS_NAME)) {
			info = osCache.firstSlot;
		} else if (varID.equals(OS_VERSION)) {
			info = osCache.secondSlot;
		}
		return info;
	}

	private String getRamInfo(String varID) {
		// RAM values are re-read whenever the requested slot has been cleared; with validReadings
		// 1 that is after every read of that slot.
		if (ramCache == null || (varID.equals(USED_RAM) && ramCache.firstSlot == null)
				|| (varID.equals(FREE_RAM) && ramCache.secondSlot == null)
				|| (varID.equals(TOTAL_RAM) && ramCache.thirdSlot == null)) {
			executeCmd(null, new String[] { "cat", "/proc/meminfo" }, new TerminalRamHandler());
		}

		String ramInfo = null;
		if (varID.equals(USED_RAM)) {
			ramInfo = ramCache.firstSlot;
			ramCache.invalidateFirstSlot();
		} else if (varID.equals(FREE_RAM)) {
			ramInfo = ramCache.secondSlot;
			ramCache.invalidateSecondSlot();
		} else if (varID.equals(TOTAL_RAM)) {
			ramInfo = ramCache.thirdSlot;
			ramCache.invalidateThirdSlot();
		}
		return ramInfo;
	}

	private String getCPUUsage() {
		int cpuUsage = 0;
		try {
			TerminalCPUUsageHandler terminal = new TerminalCPUUsageHandler();
			executeCmd(null, new String[] { "cat", "/proc/stat" }, terminal);
			// Counters are sampled two seconds apart; the differences are the clock ticks spent in
			// each state during that window.
			Thread.sleep(2000);
			TerminalCPUUsageHandler terminalNew = new TerminalCPUUsageHandler();
			executeCmd(null, new String[] { "cat", "/proc/stat" }, terminalNew);
			int u_frame = (int) (terminalNew.used - terminal.used);
			int n_frame = (int) (terminalNew.nice - terminal.nice);
			int s_frame = (int) (terminalNew.system - terminal.system);
			int idl_frame = (int) (terminalNew.idle - terminal.idle);
			int tot_frame = u_frame + s_frame + n_frame + idl_frame;
			// Clamping the total to at least 1 keeps the division below from dividing by zero when
			// the counters did not move.
			tot_frame = (tot_frame < 1) ? 1 : tot_frame;
			double scale = 100.0 / (float) tot_frame;
			// Busy share = (user + nice + system) / total * 100, truncated: user 30, nice 0,
			// system 10, idle 160 gives total 200, scale 0.5 and 20%.
			cpuUsage = (int) (((float) u_frame) * scale
					+ ((float) n_frame) * scale
					+ ((float) s_frame) * scale);

			return cpuUsage + "%";
		} catch (Exception ex) {
			SystemAgentActivator.warning("[TerminalRamHandler] Exception while measuring CPU usage", ex);
			return null;
		}
	}

	private void executeCmd(InfoCache infoCache, String[] cmd, TerminalHandler terminal) {
		try {
			// Callers that pass null always run the command; a non-null cache skips it only when
			// at least one slot still holds a value.
			if (infoCache == null || (infoCache.firstSlot == null && infoCache.secondSlot == null
					&& infoCache.thirdSlot == null)) {
				TerminalMonitoredProcess monitor = new TerminalMonitoredProcess(cmd,
						EXECUTION_TIMEOUT, true, terminal);
				// Blocks the caller until the process finishes, so all handler callbacks, and with
				// them the cache updates, are done before the getter reads the cache.
				while (monitor.isRunning()) {
					Thread.sleep(EXECUTION_TIMEOUT);
				}
			}
		} catch (Exception ex) {
			// Failures are only printed; the getter then finds the cache unchanged or null.
			ex.printStackTrace();
		}
	}

	/**
	 * Parses /proc/meminfo, whose values are in kB; each field starts at -1 to mark "not seen
	 * yet".
	 */
	private class TerminalRamHandler extends TerminalHandler {
		private long totalRam = -1;

		private long freeRam = -1;

		private long usedRam = -1;

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalRamHandler] line: " + line);
			String trimedLine = line.trim();
			if (trimedLine.startsWith("MemTotal")) {
				StringTokenizer tokenizer = new StringTokenizer(trimedLine, " \t");
				tokenizer.nextToken();
				totalRam = Long.parseLong(tokenizer.nextToken().trim());
			} else if (trimedLine.startsWith("MemFree")) {
				StringTokenizer tokenizer = new StringTokenizer(trimedLine, " \t");
				tokenizer.nextToken(); // skip identifier
				freeRam = Long.parseLong(tokenizer.nextToken().trim());
				// Used memory is derived on the MemFree line from the MemTotal already seen, e.g.
				// 8,000,000 minus 3,000,000 gives 5,000,000 KB; this depends on MemTotal coming
				// first.
				usedRam = totalRam - freeRam;
			} else {
				return;
			}
			// The cache is published only once all three values are known; lines that match
			// neither key have already returned.
			if (totalRam != -1 && usedRam != -1 && freeRam != -1) {
				ramCache = new InfoCache(usedRam + " KB", freeRam + " KB", totalRam + " KB", 1);
			}
		}
	}

	private class TerminalCPUHandler extends TerminalHandler {
		private String cpuName = null;

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalCPUHandler] line: " + line);
			// Matches any line containing "model", so a later matching line overwrites cpuName.
			// The value is the text after the first colon, kept untrimmed.
			if (line.indexOf("model") != -1) {
				StringTokenizer tokenizer = new StringTokenizer(line, ":");
				tokenizer.nextToken();
				cpuName = tokenizer.nextToken();
			}
			if (cpuName != null) {
				cpuCUCache = new InfoCache(cpuName, null, null, -1);
			}
		}
	}

	private class TerminalOSHandler extends TerminalHandler {
		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalOSHandler] line: " + line);
			// /proc/version is a single line; token 0 is taken as the OS name and token 2 as the
			// release string.
			StringTokenizer tokenizer = new StringTokenizer(line, " \t");
			Vector output = new Vector(15);

			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				output.addElement(token.trim());
			}

			String osName = (String) output.elementAt(0);
			String osVersion = (String) output.elementAt(2);
			osCache = new InfoCache(osName, osVersion, null, -1);
		}
	}

	private class TerminalCPUUsageHandler extends TerminalHandler {
		public long used = 0;

		public long nice = 0;

		public long system = 0;

		public long idle = 0;

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalCPUUsageHandler] line: " + line);
			String trimmedLine = line.trim();
			// Only the aggregate "cpu" line sets the fields; the per-core lines are skipped.
			if (!trimmedLine.startsWith("cpu ") && !trimmedLine.startsWith("cpu\t")) {
				return;
			}
			StringTokenizer tokenizer = new StringTokenizer(trimmedLine, " \t");
			Vector output = new Vector(15);

			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				output.addElement(token.trim());
			}
			used = Long.parseLong((String) output.elementAt(1));
			nice = Long.parseLong((String) output.elementAt(2));
			system = Long.parseLong((String) output.elementAt(3));
			idle = Long.parseLong((String) output.elementAt(4));
		}
	}

	private class TerminalTrafficHandler extends TerminalHandler {
		/**
		 * Interface to watch, taken from a system property with eth0 as the default; the handler
		 * changes it during parsing, so each sample uses a new handler.
		 */
		protected String targetInterface = System.getProperty("mbs.interface.monitor", "eth0");

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalTrafficHandler] line: " + line);
			String trimedLine = line.trim();
			if (!trimedLine.startsWith(targetInterface)) {
				return;
			}
			if (trimedLine.indexOf(":") != -1) {
				// Appending the colon makes the substring below start right after "eth0:", so
				// token 0 is the first counter even when there is no space after the colon.
				targetInterface = targetInterface + ":";
			}
			StringTokenizer tokenizer = new StringTokenizer(trimedLine.substring(trimedLine.indexOf(targetInterface) + targetInterface.length()),
					" \t");
			Vector output = new Vector(15);

			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				output.addElement(token.trim());
			}
			// In /proc/net/dev, token 0 after the interface name is received bytes and token 8 is
			// transmitted bytes, both cumulative since boot.
			long incoming = Long.parseLong((String) output.elementAt(0));
			String incomingBytes = incoming + "";
			long outcoming = Long.parseLong((String) output.elementAt(8));
			String outcomingBytes = outcoming + "";
			// Two reads are allowed per slot before it is cleared, as set by the last argument.
			trafficCache = new InfoCache(incomingBytes, outcomingBytes, null, 2);
		}
	}

	/**
	 * Reuses the parent's interface matching, but keeps the counters in its own fields instead of
	 * touching trafficCache, so the two samples can be compared.
	 */
	private class TerminalCurrentTrafficHandler extends TerminalTrafficHandler {
		private long incoming = -1;

		private long outcoming = -1;

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalCurrentTrafficHandler] line: " + line);
			String trimedLine = line.trim();

			if (!trimedLine.startsWith(targetInterface)) {
				return;
			}
			if (trimedLine.indexOf(":") != -1) {
				targetInterface = targetInterface + ":";
			}
			StringTokenizer tokenizer = new StringTokenizer(trimedLine.substring(trimedLine.indexOf(targetInterface) + targetInterface.length()),
					" \t");
			Vector output = new Vector(15);

			while (tokenizer.hasMoreElements()) {
				String token = tokenizer.nextToken();
				output.addElement(token.trim());
			}
			incoming = Long.parseLong((String) output.elementAt(0));
			outcoming = Long.parseLong((String) output.elementAt(8));
		}
	}

	private class TerminalUptimeHandler extends TerminalHandler {
		private float uptime = 0;

		public float getUptime() {
			return uptime;
		}

		public void onOutLine(String line, TerminalMonitoredProcess process) {
            SystemAgentActivator.debug("[TerminalUptimeHandler] line: " + line);
			String trimedLine = line.trim();

			// The first token of /proc/uptime is the number of seconds since boot, with a
			// fractional part.
			StringTokenizer tokenizer = new StringTokenizer(trimedLine, " \t");
			String parsedToken = tokenizer.nextToken();
			uptime = Float.valueOf(parsedToken);
            SystemAgentActivator.debug("[TerminalUptimeHandler] --> parsed  " + parsedToken + " value = " + uptime);
		}
	}

	/**
	 * Holds up to three string values, each with its own read counter. validReadings is the number
	 * of reads a slot serves before it is cleared; -1 keeps values for good.
	 */
	private class InfoCache {
		private int readsFirstCounter = 0;

		private int readsSecondCounter = 0;

		private int readsThirdCounter = 0;

		private int validReadings = 0;

		private String firstSlot = null;

		private String secondSlot = null;

		private String thirdSlot = null;

		public InfoCache(String firstSlot, String secondSlot, String thirdSlot, int validReadings) {
			this.firstSlot = firstSlot;
			this.secondSlot = secondSlot;
			this.thirdSlot = thirdSlot;
			this.validReadings = validReadings;
		}

		public synchronized void invalidateFirstSlot() {
			if (validReadings == -1) {
				return;
			}
			// With validReadings 2, the first call raises the counter to 1 and keeps the value,
			// and the second raises it to 2, resets it to 0 and clears the slot. The modulo keeps
			// the counter below validReadings.
			if (++readsFirstCounter >= validReadings) {
				readsFirstCounter = readsFirstCounter % validReadings;
				// read next time;
				firstSlot = null;
			}
		}

		public synchronized void invalidateSecondSlot() {
			if (validReadings == -1) {
				return;
			}
			if (++readsSecondCounter >= validReadings) {
				readsSecondCounter = readsSecondCounter % validReadings;
				// read next time;
				secondSlot = null;
			}
		}

		public synchronized void invalidateThirdSlot() {
			if (validReadings == -1) {
				return;
			}
			if (++readsThirdCounter >= validReadings) {
				readsThirdCounter = readsThirdCounter % validReadings;
				// read next time;
				thirdSlot = null;
			}
		}
	}
}
