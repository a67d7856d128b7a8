package com.zalnoren.mbs.impl.services.core.threads;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The Timer service. One thread waits for the registration that is due next and notifies its
 * listener; a periodic registration is due again one period after its notification returned. A
 * registration is identified by the listener object and the event code; adding the same pair again
 * replaces it.
 */
public class TimerImpl implements Timer, Runnable {

	private final Log log;
	private final Map<Key, Entry> entries = new HashMap<Key, Entry>();
	private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
	private long sequence;
	private boolean running;

	TimerImpl(Log log) {
		this.log = log;
	}

	/** Starts the notifying thread. */
	synchronized void start() {
		running = true;
		Thread thread = new Thread(this, Messages.MAIN_QUEUE_HANDLER);
		thread.setDaemon(true);
		thread.start();
	}

	/** Drops all registrations and ends the notifying thread. */
	synchronized void stop() {
		// With running false, next returns null and run puts no periodic entry back.
		running = false;
		entries.clear();
		queue.clear();
		notifyAll();
	}

	public synchronized void addNotifyListener(TimerListener listener, int priority, int timerType, long periodMilis,
			int event) {
		if (listener == null) {
			throw new IllegalArgumentException(Messages.TIMER_LISTENER_NULL);
		}
		if (timerType < 0 || timerType > 3) {
			throw new IllegalArgumentException(Messages.INVALID_TIMER_TYPE);
		}
		if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
			throw new IllegalArgumentException(Messages.PRIORITY_BETWEEN_MIN_MAX);
		}
		// Keyed by listener identity and event: the old registration for the same pair leaves both
		// map and queue first, so it is never notified twice.
		Key key = new Key(listener, event);
		Entry old = entries.remove(key);
		if (old != null) {
			queue.remove(old);
		}
		// types 1 and 3 are the periodic ones
		Entry entry = new Entry(key, priority, (timerType & 1) != 0, periodMilis, now() + periodMilis * 1000000L, sequence++);
		// Due times are System.nanoTime values, e.g. a period of 250 ms puts due 250,000,000 ns
		// ahead; the sequence orders equal due times by when they were added.
		entries.put(key, entry);
		queue.add(entry);
		// Wakes the notifying thread, which may be waiting for a later head.
		notifyAll();
	}

	public synchronized void removeListener(TimerListener listener, int event) {
		Entry old = entries.remove(new Key(listener, event));
		if (old != null) {
			queue.remove(old);
		}
	}

	public void notifyAfter(TimerListener listener, int seconds, int event) {
		// Seconds become milliseconds; type 0 has bit 0 clear, so the registration fires once.
		addNotifyListener(listener, Thread.NORM_PRIORITY, 0, seconds * 1000L, event);
	}

	public void notifyAfterMillis(TimerListener listener, int millis, int event) {
		addNotifyListener(listener, Thread.NORM_PRIORITY, 0, millis, event);
	}

	public void run() {
		Thread thread = Thread.currentThread();
		while (true) {
			Entry entry = next();
			if (entry == null) {
				return;
			}
			thread.setPriority(entry.priority);
			try {
				// Notified outside the lock, so the listener can add or remove registrations.
				entry.key.listener.timer(entry.key.event);
			} catch (Throwable t) {
				log.error(MessageFormat.format(Messages.ERROR_NOTIFYING, entry.key.listener), t);
			}
			if (entry.periodic) {
				synchronized (this) {
					// only if it was neither removed nor replaced while notifying
					if (running && entries.get(entry.key) == entry) {
						// The period counts from when the notification returned, so a slow
						// listener pushes back its next turn.
						entry.due = now() + entry.period * 1000000L;
						queue.add(entry);
					}
				}
			}
		}
	}

	/**
	 * Waits until a registration is due and takes it from the queue; a one-shot one is dropped.
	 *
	 * @return the due registration, or null when the timer is stopped
	 */
	private synchronized Entry next() {
		while (running) {
			Entry head = queue.peek();
			if (head == null) {
				// A wait of 0 lasts until addNotifyListener or stop notifies.
				waitFor(0);
				continue;
			}
			// Nanoseconds left, rounded up to whole milliseconds, e.g. 1,500,000 ns waits 2 ms; 1
			// ns waits 1 ms, never 0, which would wait until notified.
			long delay = head.due - now();
			if (delay > 0) {
				// whole milliseconds, rounded up, so that no registration is notified early
				waitFor((delay + 999999L) / 1000000L);
				continue;
			}
			queue.poll();
			if (!head.periodic) {
				// A one-shot entry leaves the map now, so removeListener during its notification
				// finds nothing; a periodic one stays, so run can tell it is still current.
				entries.remove(head.key);
			}
			return head;
		}
		return null;
	}

	private void waitFor(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			// looks at the queue again
		}
	}

	private static long now() {
		return System.nanoTime();
	}

	/** Listener and event code of a registration. */
	private static final class Key {
		final TimerListener listener;
		final int event;

		Key(TimerListener listener, int event) {
			this.listener = listener;
			this.event = event;
		}

		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).listener == listener && ((Key) o).event == event;
		}

		public int hashCode() {
			// Identity hash to match equals, which compares listeners with ==, not with their
			// equals.
			return System.identityHashCode(listener) * 31 + event;
		}
	}

	/** A registration, ordered by the time it is due. */
	private static final class Entry implements Comparable<Entry> {
		final Key key;
		final int priority;
		final boolean periodic;
		final long period;
		final long order;
		long due;

		Entry(Key key, int priority, boolean periodic, long period, long due, long order) {
			this.key = key;
			this.priority = priority;
			this.periodic = periodic;
			this.period = period;
			this.due = due;
			this.order = order;
		}

		public int compareTo(Entry o) {
			if (due != o.due) {
				return due < o.due ? -1 : 1;
			}
			// Equal due times go by sequence, the earlier added first.
			return order < o.order ? -1 : (order == o.order ? 0 : 1);
		}
	}
}
