package com.zalnoren.util.log.buffer;

import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Logger that keeps its entries until a {@link BufferLogDispatcher} is set, then hands them and
 * all later entries to it. Without a dispatcher at most {@value #CAPACITY} entries are kept; the
 * oldest are dropped first.
 */
public class BufferedLogger extends Logger {

	/** The number of entries kept without a dispatcher. */
	public static final int CAPACITY = 1000;

	private final ArrayDeque<LogEntry> buffer = new ArrayDeque<LogEntry>();

	private BufferLogDispatcher dispatcher;

	/**
	 * Sets where the entries go; the kept entries are handed over first. Null keeps the entries
	 * again until the next dispatcher.
	 *
	 * @param dispatcher the dispatcher, or null
	 */
	public void setBufferedLoggerDispatcher(BufferLogDispatcher dispatcher) {
		List<LogEntry> kept;
		// The buffer is also the lock guarding the dispatcher field.
		synchronized (buffer) {
			this.dispatcher = dispatcher;
			if (dispatcher == null || buffer.isEmpty()) {
				return;
			}
			// Kept entries are copied and dispatched outside the lock. Entries logged meanwhile
			// may reach the dispatcher before older kept ones.
			kept = new ArrayList<LogEntry>(buffer);
			buffer.clear();
		}
		for (LogEntry entry : kept) {
			dispatcher.dispatch(entry.level, entry.message, entry.throwable);
		}
	}

	@Override
	protected void entry(LogEntry entry) {
		BufferLogDispatcher target;
		synchronized (buffer) {
			target = dispatcher;
			if (target == null) {
				// At 1000 entries the oldest is removed, so the newest entry is always kept.
				if (buffer.size() >= CAPACITY) {
					buffer.removeFirst();
				}
				buffer.addLast(entry);
				return;
			}
		}
		// Dispatched outside the lock, so the dispatcher may be called from several threads at
		// once.
		target.dispatch(entry.level, entry.message, entry.throwable);
	}
}
