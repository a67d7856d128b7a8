package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.util.Vector;

/**
 * Queue of jobs that are executed one at a time.
 */
public class ActionQueue implements Runnable {

  private boolean fActive,
                  hold;
  private Vector  jobs;
  private Job     current;

  public ActionQueue() {
    jobs = new Vector(10);
    fActive = true;
    current = null;
  }

  //Stops the queue and wakes up the waiting threads.
  public void destroy() {
    fActive = false;
    Job c = current;
    if(c != null) {
      synchronized(c.getSync()) {
        c.getSync().notifyAll();
      }
    }
    synchronized(jobs) {
      // Wakes the runner so it sees fActive == false now rather than after its 500 ms wait.
      jobs.notify();
    }
  }

  private void addJob(Job job) {
    synchronized (jobs) {
      job.init();
      jobs.addElement(job);
      jobs.notifyAll();
    }
  }

  private long counter = 0;
  /**
   * Adds new job and waits up to timeout milliseconds for it to start.
   * Returns true if the new job started.
   *
   * @param job the Job to be added.
   * @param timeout timeout for waiting.
   *
   * @return true if the new job started.
   */
  //Adds new job and waits for it to start.
  //The new job waits for it's turn, so it can be executed.
  //Returns true if the new job started.
  public boolean addJobAndWait(Job job, long timeout) {
    boolean result;
    // The job's sync is taken before the job is queued, and run() must take the same sync before
    // it marks the job started. The start notification therefore cannot fire before this thread is
    // waiting.
    synchronized (job.getSync()) {
      job.setId(counter ++);
      addJob(job);

      if (timeout > 0){
        try {
          if (!job.isStarted()) {
            long start = Time.getTick();
            do {
              // Polls in 100 ms steps, so a missed notify costs at most 100 ms. It gives up once
              // timeout ms have passed.
              job.getSync().wait(100);
            } while(!job.isStarted() && Time.getTick() - start < timeout);
          }
        } catch (InterruptedException _ignored) {}
      }

      // True only while this job is the one the runner is executing. A timeout, an interrupt or an
      // already finished job gives false.
      result = current == job;
    }
    return result;
  }


  /**
   * Executes the queued jobs one after another until the queue is destroyed.
   */
  public void run() {
    while(fActive) {
      Job job;

      // While hold is set, jobs stay queued and the runner only sleeps.
      if(jobs.size() > 0 && !hold) {
        synchronized (jobs) {
          job = (Job)jobs.elementAt(0);
          jobs.removeElementAt(0);
        }
        // The sync stays held for the whole run. Waiters in addJobAndWait get it back only while
        // run(job) is inside wait().
        synchronized(job.getSync()) {
          current = job;
          job.setStarted(true);
          job.getSync().notifyAll();
          run(job);
          current = null;
        }
      } else {
        synchronized (jobs) {
          if(jobs.size() == 0) {
            try {
              jobs.wait(500);
            } catch (InterruptedException _ignored) {}
          }
        }
      }
    }
  }

  /**
   * Starts the job in a separate thread and waits until it finishes or until job.getTimeOut() milliseconds have elapsed.
   *
   * @param job the Job to be run.
   */
  private void run(Job job) {
    synchronized(job.getSync()) {
      ThreadPoolManager tp = (ThreadPoolManager)
        Activator.fThreadPoolTracker.getService();
      if (tp != null){
        tp.execute(job, "OatJob");
      } else {
        // With no thread pool service, falls back to a plain thread with a 60 * 1024 byte stack.
        new Thread(null, job, "OatJob", 60 * 1024).start();
      }

      try {
        long start = Time.getTick();
        // Returns when the job clears activeThread or after getTimeOut() ms, whichever comes
        // first. The queue then moves on even if the job thread is still running.
        do{
          job.getSync().wait(100);
        } while(job.activeThread != null && Time.getTick() - start < job.getTimeOut());
      } catch (InterruptedException _ignored) {}
    }
  }


  public void hold() { synchronized(jobs) { hold = true; } }


  public void unhold() {
    synchronized(jobs) {
      if(hold)
      {
        hold = false;
        jobs.notify();
      }
    }
  }
}
