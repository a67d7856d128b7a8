package com.zalnoren.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one after another on a thread of its own, in the order they are given, and watches
 * each task: when one runs longer than the hang timeout, the {@link HangedTaskHandler} is told.
 * The threads come from the given thread factory.
 */
public class AsyncUtil {

	private final int hangTimeout;
	private final int idleTimeout;
	private final HangedTaskHandler handler;
	private final ThreadFactory factory;

	private volatile ThreadPoolExecutor executor;
	private volatile ScheduledExecutorService watchdog;

	/**
	 * @param hangTimeout milliseconds a task may run before it counts as hanged; 0 or less turns
	 *        the check off
	 * @param idleTimeout milliseconds the worker thread waits for a new task before it ends; 0 or
	 *        less keeps it until {@link #close()}
	 * @param handler told about hanged tasks
	 * @param factory creates the worker and watchdog threads
	 */
	public AsyncUtil(int hangTimeout, int idleTimeout, HangedTaskHandler handler, ThreadFactory factory) {
		this.hangTimeout = hangTimeout;
		this.idleTimeout = idleTimeout;
		this.handler = handler;
		this.factory = factory;
	}

	/**
	 * Prepares the worker; tasks can be executed after this.
	 */
	public synchronized void open() {
		// One worker and an unbounded queue: tasks run strictly in order and execute never rejects
		// while open. Keep-alive is 0 when idle timeout is off.
		executor = new ThreadPoolExecutor(1, 1, idleTimeout > 0 ? idleTimeout : 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), factory);
		if (idleTimeout > 0) {
			// Only with a positive keep-alive; allowing core timeout with a zero keep-alive throws
			// IllegalArgumentException.
			executor.allowCoreThreadTimeOut(true);
		}
		if (hangTimeout > 0) {
			ScheduledThreadPoolExecutor watchdog = new ScheduledThreadPoolExecutor(1, factory);
			// Cancelled checks of finished tasks are removed at once instead of waiting in the
			// queue for their delay.
			watchdog.setRemoveOnCancelPolicy(true);
			this.watchdog = watchdog;
		}
	}

	/**
	 * Queues the task for the worker thread.
	 *
	 * @param task the task
	 * @param blacklist if true and the task hangs, the tasks still waiting behind it are dropped
	 */
	public synchronized void executeAsyncTask(Runnable task, boolean blacklist) {
		// Before open the executor is null. After close, execute throws
		// RejectedExecutionException.
		executor.execute(new Watched(task, blacklist));
	}

	/**
	 * Stops accepting tasks; tasks already queued still run, then the threads end.
	 */
	public synchronized void close() {
		// Does not wait: the current and queued tasks still finish on the worker.
		if (executor != null) {
			executor.shutdown();
		}
		if (watchdog != null) {
			watchdog.shutdown();
		}
	}

	/**
	 * Runs one task with a hang check scheduled for its duration.
	 */
	private class Watched implements Runnable {
		private final Runnable task;
		private final boolean blacklist;

		Watched(Runnable task, boolean blacklist) {
			this.task = task;
			this.blacklist = blacklist;
		}

		public void run() {
			ScheduledFuture<?> check = null;
			ScheduledExecutorService watchdog = AsyncUtil.this.watchdog;
			// After close the watchdog rejects new schedules, so tasks still queued then run
			// without a hang check.
			if (watchdog != null && !watchdog.isShutdown()) {
				check = watchdog.schedule(new Runnable() {
					public void run() {
						hanged(task, blacklist);
					}
				}, hangTimeout, TimeUnit.MILLISECONDS);
			}
			try {
				task.run();
			} finally {
				if (check != null) {
					// Not interrupting: a check already firing may still report a task that just
					// finished.
					check.cancel(false);
				}
			}
		}
	}

	/**
	 * Runs on the watchdog thread while the task keeps running; the task is not stopped. Clearing
	 * the queue drops the waiting tasks silently, and the handler is told only about the hanged
	 * one.
	 */
	void hanged(Runnable task, boolean blacklist) {
		if (blacklist) {
			ThreadPoolExecutor executor = this.executor;
			if (executor != null) {
				executor.getQueue().clear();
			}
		}
		handler.hanged(task);
	}
}
