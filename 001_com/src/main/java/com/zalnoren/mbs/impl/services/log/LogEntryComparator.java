package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;

import java.util.Comparator;

import org.osgi.service.log.LogEntry;

/**
 * Orders log entries from the most recent to the oldest, as LogReaderService.getLog() returns
 * them; entries of the same time are ordered by their counter, the later created first.
 */
public final class LogEntryComparator implements Comparator<LogEntry> {

	public static final LogEntryComparator SINGLETON = new LogEntryComparator();

	private LogEntryComparator() {
	}

	public int compare(LogEntry a, LogEntry b) {
		// Arguments swapped so the later time sorts first: times 200 and 100 give -1, putting 200
		// ahead.
		int ret = Long.compare(b.getTime(), a.getTime());
		if (ret == 0 && a instanceof Entry && b instanceof Entry) {
			// Only the module's own Entry has a counter; other entries of the same time compare as
			// equal.
			ret = Long.compare(((Entry) b).getCounter(), ((Entry) a).getCounter());
		}
		return ret;
	}
}
