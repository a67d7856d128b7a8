package com.zalnoren.util.threadpool;

/**
 * Thread pool service: runs jobs on reused threads. The name given with a job is the name of the
 * thread while it runs the job.
 */
public interface ThreadPoolManager {

	/**
	 * Runs the job with normal priority on a free pool thread, or queues it until one is free.
	 *
	 * @param job the job
	 * @param name the name of the thread while it runs the job
	 * @throws IllegalArgumentException if the job or the name is null
	 */
	public void execute(Runnable job, String name) throws IllegalArgumentException;

	/**
	 * Runs the job with the given thread priority on a free pool thread, or queues it until one is
	 * free.
	 *
	 * @param job the job
	 * @param priority the thread priority, from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY
	 * @param name the name of the thread while it runs the job
	 * @throws IllegalArgumentException if the job or the name is null or the priority is invalid
	 */
	public void execute(Runnable job, int priority, String name) throws IllegalArgumentException;

	/**
	 * Starts the job at once: on a free pool thread if there is one, otherwise on a new thread
	 * outside the pool.
	 *
	 * @return true if a pool thread took the job, false if an extra thread was started for it
	 * @throws IllegalArgumentException if the job or the name is null or the priority is invalid
	 */
	public boolean executeNoDelay(Runnable job, int priority, String name) throws IllegalArgumentException;

	/**
	 * Starts the job only if a pool thread is free for it.
	 *
	 * @return true if the job was started, false if all pool threads are busy
	 * @throws IllegalArgumentException if the job or the name is null or the priority is invalid
	 */
	public boolean executeIfFree(Runnable job, int priority, String name) throws IllegalArgumentException;

	/**
	 * Ends the idle threads of the pool; new threads are created again when jobs come.
	 */
	public void reset();
}
