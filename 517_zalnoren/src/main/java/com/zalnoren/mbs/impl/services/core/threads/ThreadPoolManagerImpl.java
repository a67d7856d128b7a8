package com.zalnoren.mbs.impl.services.core.threads;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.text.MessageFormat;
import java.util.LinkedList;

/**
 * The ThreadPoolManager service. Jobs run on pool threads, at most 100 of them; when all are busy,
 * jobs given to execute wait in a queue. A pool thread that finds no job for a minute ends. While a job runs, its thread has the job's name and
 * priority.
 */
public class ThreadPoolManagerImpl implements ThreadPoolManager {

	/** The most pool threads that run at the same time. */
	private static final int MAX_THREADS = 100;

	/** Milliseconds an idle pool thread waits for a job before it ends. */
	private static final long IDLE_TIMEOUT = 60000L;

	private final Log log;
	private final LinkedList<Job> queue = new LinkedList<Job>();
	private int threads;
	/**
	 * Threads waiting in take; toDismiss of them are asked to end, so idle - toDismiss can still
	 * take jobs.
	 */
	private int idle;
	private int toDismiss;
	private boolean running = true;

	ThreadPoolManagerImpl(Log log) {
		this.log = log;
	}

	public void execute(Runnable job, String name) {
		execute(job, Thread.NORM_PRIORITY, name);
	}

	public synchronized void execute(Runnable job, int priority, String name) {
		Job j = new Job(job, priority, name);
		// The job is queued either way; this check only logs when it has to wait.
		if (!isFree()) {
			if (log.getDebug()) {
				log.debug(MessageFormat.format(Messages.QUEUE, name, Integer.valueOf(queue.size() + 1)), null);
			}
		}
		dispatch(j);
	}

	public synchronized boolean executeNoDelay(Runnable job, int priority, String name) {
		Job j = new Job(job, priority, name);
		if (isFree()) {
			dispatch(j);
			return true;
		}
		// When the pool is busy the job gets its own thread, outside the pool and not counted
		// against MAX_THREADS; false tells the caller so.
		Thread thread = new Thread(j, name);
		thread.setPriority(priority);
		thread.setDaemon(true);
		thread.start();
		return false;
	}

	public synchronized boolean executeIfFree(Runnable job, int priority, String name) {
		Job j = new Job(job, priority, name);
		if (!isFree()) {
			return false;
		}
		dispatch(j);
		return true;
	}

	public synchronized void reset() {
		// Asks every thread idle now to end; each one uses up a dismissal as it wakes to an empty
		// queue.
		toDismiss = idle;
		notifyAll();
	}

	/** Ends the idle threads and drops the queued jobs; running jobs finish on their threads. */
	synchronized void stop() {
		running = false;
		queue.clear();
		notifyAll();
	}

	/** @return true if a pool thread can take a job at once */
	private boolean isFree() {
		// Idle threads not being dismissed must outnumber queued jobs, or a new thread can still
		// start; e.g. idle 3, toDismiss 1, queue 1 gives 2 > 1, free.
		return idle - toDismiss > queue.size() || threads < MAX_THREADS;
	}

	private void dispatch(Job job) {
		queue.add(job);
		// Checked after the add, so the new job counts: with a spare idle thread one is woken,
		// else a new thread starts, and at 100 threads the job just waits.
		if (idle - toDismiss >= queue.size()) {
			notifyAll();
		} else if (threads < MAX_THREADS) {
			threads++;
			Thread thread = new Thread(new Worker(), Messages.EX_IDLE_THREAD);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Waits for the next job.
	 *
	 * @return the job, or null if this pool thread has to end
	 */
	private synchronized Job take() {
		idle++;
		try {
			long waited = 0;
			while (queue.isEmpty()) {
				// A thread ends when stopped, dismissed or after IDLE_TIMEOUT without a job;
				// threads drops here, under the lock, so dispatch can start another.
				if (!running || toDismiss > 0 || waited >= IDLE_TIMEOUT) {
					if (toDismiss > 0) {
						toDismiss--;
					}
					threads--;
					return null;
				}
				long start = System.currentTimeMillis();
				try {
					wait(IDLE_TIMEOUT - waited);
				} catch (InterruptedException e) {
					// checks the queue again
				}
				// Counts only time spent waiting, so a wake-up without a job keeps the rest of the
				// minute; max keeps a clock step back from adding negative time.
				waited += Math.max(0, System.currentTimeMillis() - start);
			}
			return queue.removeFirst();
		} finally {
			// Runs on every return, so idle drops both when a job is taken and when the thread
			// ends.
			idle--;
		}
	}

	/** A job with the name and priority of its thread. */
	private final class Job implements Runnable {
		final Runnable job;
		final int priority;
		final String name;

		Job(Runnable job, int priority, String name) {
			// Checked here, so bad arguments throw in the caller's thread before anything is
			// queued.
			if (job == null || name == null) {
				throw new IllegalArgumentException(Messages.MISSING_JOB_NAME);
			}
			if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
				throw new IllegalArgumentException(Messages.PRIORITY_BETWEEN_MIN_MAX);
			}
			this.job = job;
			this.priority = priority;
			this.name = name;
		}

		public void run() {
			try {
				job.run();
			} catch (Throwable t) {
				log.error(MessageFormat.format(Messages.EX_JOB_ERROR, name, job), t);
			}
		}
	}

	/** The loop of a pool thread. */
	private final class Worker implements Runnable {
		public void run() {
			Thread thread = Thread.currentThread();
			Job job;
			while ((job = take()) != null) {
				thread.setName(job.name);
				thread.setPriority(job.priority);
				job.run();
				// Clears an interrupt the job left, so it does not cut short the next wait in
				// take.
				Thread.interrupted();
				thread.setName(Messages.EX_IDLE_THREAD);
				thread.setPriority(Thread.NORM_PRIORITY);
			}
		}
	}
}
