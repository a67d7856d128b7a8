package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.util.time.Time;

import java.util.LinkedList;
import java.util.List;

/**
 * Serial job processor with timeout. Runs in a separate, non-daemon thread, which stops
 * after inactivity, timeout or interrupt; a new thread is started when needed.
 */
public class Worker {

  /**
   * A job to be run by the worker.
   */
  public interface Job {

    /**
     * @return the time in ms, when this job must stop execution since started
     * Note, that the actual timeout may depend on the worker activity.
     */
    long getTimeout();

    /**
     * Called from the worker to perform the job.
     */
    void run() throws Throwable;

    /**
     * Called when job was interrupted by timeout
     */
    void onTimeout(long timeSpend);

    /**
     * Called when run() throws an error
     */
    void onError(Throwable t);
  }

  /**
   * The pending jobs
   */
  final List<Job> queue = new LinkedList<Job>();

  /**
   * Milliseconds an idle runner waits for a job before its thread ends.
   */
  final long inactivityTime;

  final String threadName;

  private Runner runner;

  private volatile boolean isDisposed = false;

  public Worker(long pInactivityTime, String pThreadName) {
    this.inactivityTime = pInactivityTime;
    this.threadName = pThreadName;
  }

  /**
   * Places a job to be executed
   */
  public void add(Job job) {
    synchronized (queue) {
      // An idle runner may have ended, so a fresh one is started before queuing.
      if (runner == null || !runner.active) {
        startNewRunner();
      }
      queue.add(job);
      queue.notifyAll();
    }
  }

  public int size() {
    // not synchronized; the result may be stale
    return queue.size();
  }

  private void startNewRunner() {
    synchronized (queue) {
      if (isDisposed) {
        return;
      }
      if (runner != null) {
        // The old runner is only flagged; its thread stops after its current job, so a stuck job's
        // thread may keep running.
        runner.active = false;
      }
      runner = new Runner();
      startNewThread(runner);
    }
  }

  /**
   * Shuts down this worker
   */
  public void dispose() {
    synchronized (queue) {
      if (isDisposed) {
        return;
      }
      isDisposed = true;
      if (runner != null) {
        runner.active = false;
        // Pending jobs are dropped, not run; notifyAll wakes a waiting runner so it sees active
        // false and exits.
        queue.clear(); // notify afterwards
        queue.notifyAll();
      }
    }
  }

  /**
   * Checks if the current job has exceeded its timeout.
   * If yes, calls Job.onTimeout and starts a new thread.
   * This potentially happens when a job never returns, i.e. it is broken.
   */
  public void checkTimeout() {
    synchronized (queue) {
      if (runner != null && runner.hasTimeout()) {
        startNewRunner();
      }
    }
  }

  protected void startNewThread(Runnable jobQueue) {
    Thread t = new Thread(jobQueue);
    t.setDaemon(false);
    t.start();
  }

  class Runner implements Runnable {
    boolean active = true;
    private Job current;
    private long curentStart;

    public void run() {
      Thread c = Thread.currentThread();
      while (active) {
        Job job = null;
        synchronized (queue) {
          long start;
          // Each wait subtracts elapsed time plus 10 ms, so spurious wakeups cannot extend the
          // idle period forever; for example 1000 ms idle with immediate wakeups ends after about
          // 100 loops.
          for (long remaining = inactivityTime; remaining > 0 && queue.isEmpty() && active; remaining -= Time
            .getTick() - start + 10) {
            start = Time.getTick();
            try {
              queue.wait(remaining);
            } catch (InterruptedException ie) {
              active = false;
              return;
            }
          }
          // Inactivity timeout reached with no job; the thread ends and add starts a new one
          // later.
          if (queue.isEmpty()) {
            active = false;
            return;
          }
          job = queue.remove(0);
        }
        if (job == null) {
          continue;
        }
        synchronized (this) {
          current = job;
          curentStart = Time.getTick();
        }
        try {
          // Thread takes the job's name while running, making a hanging job visible in thread
          // dumps.
          c.setName(job.toString());
          job.run();
        } catch (Throwable t) {  // report error
          job.onError(t);
        } finally {
          c.setName(threadName);
        }
        synchronized (this) {
          current = null;
        }
      }
      active = false;
    }

    boolean hasTimeout() {
      long timeSpend;
      Job job;
      synchronized (this) {
        if (current == null) {
          return false;
        }
        long timeout = current.getTimeout();
        timeSpend = Time.getTick() - curentStart;
        // Clearing current under the lock ensures a job is reported as timed out at most once.
        if (timeSpend > timeout) {
          active = false;
          job = current;
          current = null;
        } else {
          job = null;
        }
      }
      // report the timed-out job
      if (job != null) {
        synchronized (queue) {
          // Wakes the stale runner if it is waiting so it can exit.
          queue.notifyAll();
        }
        try {
          job.onTimeout(timeSpend); // report broken job
        } catch (Throwable t) {
          //$JL-EXC$
        }
        return true;
      }
      return false;
    }
  }
}
